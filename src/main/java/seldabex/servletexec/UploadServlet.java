/*
 * Handles multipart/form-data uploads. init reads the settings; service walks the form parts in
 * stream order through MultiForm, writes each named file part into a resolved folder, applies
 * client control fields, then answers with a configured page or a generated HTML table. The fields
 * uploadDir and uploadFileName affect only file parts that come after them in the stream, and
 * uploadFileName covers just the next file. Every form value, plus a success flag, is gathered as
 * String arrays and stored on the Request after the response is written. On Mac OS, paths pass
 * through EncodeDirString, and uploaded files can get a creator code picked by content type.
 */
package seldabex.servletexec;

import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOSType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UploadServlet extends HttpServlet
{
	/**
	 * Set by the presence of a "debug" init parameter, whatever its value; it only adds console
	 * tracing.
	 */
	private boolean DEBUG = false;
	private String defaultDir = "/upload";
	private String defaultSuccessPage = null;
	private String defaultErrorPage = null;
	/**
	 * Maximum request size in bytes, or -1 for no limit (the default, and also the result of an
	 * unparsable "limit" value).
	 */
	private int limit = -1;
	/**
	 * Maps a content type to a four-character creator code, filled from every init parameter that
	 * is not one of the recognised settings.
	 */
	private Hashtable creators = new Hashtable();

	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);

		Enumeration initParameters = config.getInitParameterNames();
		if (initParameters != null)
		{
			while (initParameters.hasMoreElements())
			{
				String key = (String) initParameters.nextElement();
				// Setting names match without regard to case, so "DefaultDir" and "defaultdir"
				// both set the upload folder.
				if (key.equalsIgnoreCase("defaultDir"))
					this.defaultDir = EncodeDirString(config.getInitParameter(key));
				else if (key.equalsIgnoreCase("defaultSuccessPage"))
					this.defaultSuccessPage = EncodeDirString(config.getInitParameter(key));
				else if (key.equalsIgnoreCase("defaultErrorPage"))
					this.defaultErrorPage = EncodeDirString(config.getInitParameter(key));
				else if (key.equalsIgnoreCase("debug"))
					this.DEBUG = true;
				else if (key.equalsIgnoreCase("limit"))
					setLimit(config.getInitParameter(key));
				else
				{
					// init parameters not associated with UploadServlet are assumed to represent mime types
					creators.put(key, config.getInitParameter(key));
				}
			}
		}
	}

	/**
	 * Turns a size such as "5k" or "2m" into bytes; "5k" gives 5 * 1024 = 5120, and "2" or "2m"
	 * gives 2 * 1024 * 1024 = 2097152.
	 */
	private void setLimit(String string)
	{
		// no suffix or "m" means megabytes, "k" means kilobytes
		int mul = 1024;
		if (string.endsWith("m") || string.endsWith("M"))
		{
			string = string.substring(0, string.length() - 1);
		}
		else if (string.endsWith("k") || string.endsWith("K"))
		{
			// Kilobytes need only the single multiply by 1024 below, so the extra factor becomes
			// 1.
			mul = 1;
			string = string.substring(0, string.length() - 1);
		}
		try
		{
			limit = Integer.parseInt(string);
			limit *= 1024;
			limit *= mul;
		}
		catch (Exception e)
		{
			// A non-numeric value, such as "abc" or an empty string, turns the limit off rather
			// than failing init.
			limit = -1;
		}
	}


	/**
	* Handle multipart file upload requests.
	**/
	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		if (DEBUG)
			System.out.println("Called UploadServlet.");

		String sDefaultDir = defaultDir;
		String sFileName = null;
		String sSuccessPage = defaultSuccessPage;
		String sErrorPage = defaultErrorPage;
		Vector vFileNames = new Vector(1);
		Vector vUploadDirs = new Vector(1);
		Vector vUploadFileNames = new Vector(1);

		String contentType = req.getHeader("Content-Type");
		boolean err = false;
		// need this for parameters
		Hashtable params = new Hashtable();

		// -1 when the client sent no Content-Length, which is rejected whenever a limit is set.
		int requestLength = ((ServletRequest) req).getContentLength();

		// See if the request is a multipart
		if (contentType == null || !contentType.startsWith("multipart/form-data") || (limit != -1 && (requestLength == -1 || requestLength >= limit)))
		{
			// Rejects non-multipart requests and, when a limit is set, any request of unknown
			// length or of at least the limit; with a limit of 5120, a 5120-byte request already
			// fails.
			if (contentType == null || !contentType.startsWith("multipart/form-data"))
				System.out.println("UploadServlet received a bad request, Content-Type: " + contentType);
			else
				System.out.println("UploadServlet received request greater than limit, length: " + requestLength + ", limit:" + limit);
			err = true;
		}
		else
		{
			try
			{
				if (DEBUG)
					System.out.println("Creating multiform object. (length = " + requestLength + ")");
				// MultiForm reads the raw request body, so nothing else may consume the input
				// stream before this.
				MultiForm file = new MultiForm(((ServletRequest)req).getInputStream());
				if (file.getInitPassed())
				{
					if (DEBUG)
						System.out.println("Retrieving multiform data.");
					FormData fd;
					while ((fd = file.getNextFormData()) != null)
					{
						String name = fd.getFileName();
						// A part with a file name, even an empty one, is a file input; one without
						// is an ordinary field.
						if (name != null)
						{
							String tempName = fd.getName();
							// The file name is also recorded as the field's value, so later code
							// sees which file each input carried.
							if (tempName != null)
								addParameter(params, tempName, name);
							if (DEBUG)
								System.out.println("Filename = \"" + name + "\"");
							// An empty file name is a file input left blank; its data must still
							// be read past so the next part can be parsed.
							if (name.length() == 0)
							{
								if (!fd.flushData())
								{
									err = true;
									break;
								}
							}
							else
							{
								String uploadDir;
								// A leading '/' marks a virtual path resolved under the web
								// application's real path; otherwise the folder is taken as a
								// file-system path, with a '/' prepended on Mac OS.
								if (sDefaultDir.charAt(0) == '/')
									uploadDir = ((ServletRequest)req).getRealPath(sDefaultDir);
								else if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
									uploadDir = "/" + sDefaultDir;
								else
									uploadDir = sDefaultDir;

								File docDir = new File(uploadDir);
								// Creates any missing folders; its result is not checked, and a
								// folder that cannot be made shows up as a writeData failure.
								docDir.mkdirs();
								if (DEBUG)
								{
									if (sFileName == null)
										System.out.println("Writing \"" + name + "\" to \"" + uploadDir + "\" as \"" + name + "\"");
									else
										System.out.println("Writing \"" + name + "\" to \"" + uploadDir + "\" as \"" + sFileName + "\"");
								}

								String val = null;
								if (uploadDir.charAt(uploadDir.length() - 1) == ServletExec.FS.charAt(0))
								{
									if (sFileName == null)
										val = uploadDir + name;
									else
										val = uploadDir + sFileName;
								}
								else
								{
									if (sFileName == null)
										val = uploadDir + ServletExec.FS + name;
									else
										val = uploadDir + ServletExec.FS + sFileName;
								}
								// A failed write ends the loop; the three vectors then list only
								// files written before it, which the error page shows.
								if (!fd.writeData(val))
								{
									err = true;
									break;
								}

								vFileNames.addElement(name);
								vUploadDirs.addElement(uploadDir);
								if (sFileName == null)
									vUploadFileNames.addElement(name);
								else
									vUploadFileNames.addElement(sFileName);

								if (DEBUG)
								{
									if (sFileName == null)
										System.out.println("Wrote \"" + name + "\" to \"" + uploadDir + "\" as \"" + name + "\"");
									else
										System.out.println("Wrote \"" + name + "\" to \"" + uploadDir + "\" as \"" + sFileName + "\"");
								}

								// uploadFileName renames just one file, so it is cleared once that
								// file is written.
								sFileName = null;

								// The exact, case-sensitive "Mac OS" test here differs from the
								// case-insensitive tests elsewhere in this method.
								if (ServletExec.OS.equals("Mac OS"))
									this.SetCreator(fd.getHeader("Content-type"), val);
							}
						}
						else if (name == null)
						{
							String fieldName = fd.getName();
							String sData = fd.getData();
							// A null value means the field's data could not be read, which fails
							// the whole request.
							if (sData == null)
							{
								err = true;
								break;
							}
							addParameter(params, fieldName, sData);
							// Empty values are still recorded as parameters but never change the
							// folder, name or pages.
							if (sData.length() > 0)
							{
								// the folder and pages a client names are virtual paths, and its file name stays in the upload folder
								if ((fieldName.equalsIgnoreCase("uploadDir") || fieldName.equalsIgnoreCase("successPage") || fieldName.equalsIgnoreCase("errorPage"))
									&& (sData.charAt(0) != '/' || HostServletContext.hasParentSegment(((ServletRequest)req).getRealPath(sData)))
									|| (fieldName.equalsIgnoreCase("uploadFileName") && HostServletContext.hasParentSegment(sData)))
								{
									err = true;
									break;
								}
								// Not chained with the checks below, so an uploadDir field can
								// never also match them; the outcome is the same as a chain.
								if (fieldName.equalsIgnoreCase("uploadDir"))
									sDefaultDir = EncodeDirString(sData);
								if (fieldName.equalsIgnoreCase("uploadFileName"))
									sFileName = EncodeDirString(sData);
								else if (fieldName.equalsIgnoreCase("successPage"))
									sSuccessPage = EncodeDirString(sData);
								else if (fieldName.equalsIgnoreCase("errorPage"))
									sErrorPage = EncodeDirString(sData);
							}
						}
					}
				}
				else
				{
					System.out.println("UploadServlet failed to create MultiForm object.");
					err = true;
				}
			}
			catch (IOException ioe)
			{
				System.out.println("UploadServlet exception: " + ioe);
				ioe.printStackTrace();
				err = true;
			}
		}

		// The response page is picked by the final state, so pages or folders named by fields
		// after a failing part never take effect.
		if (err)
		{
			ReturnError(req, res, sErrorPage, vFileNames, vUploadDirs, vUploadFileNames);
			addParameter(params, "success", "false");
		}
		else
		{
			ReturnSuccess(req, res, sSuccessPage, vFileNames, vUploadDirs, vUploadFileNames);
			addParameter(params, "success", "true");
		}
		((Request) req).parameters = params;
	}

	/**
	 * Stores every value as a String array so repeated keys keep all values in arrival order;
	 * adding "b" to a key holding {"a"} gives {"a", "b"}.
	 */
	private void addParameter(Hashtable params, String key, String value)
	{
		if (params.containsKey(key))
		{
			String[] values = (String[]) params.get(key);
			String[] newValues = new String[values.length + 1];
			for (int x = 0; x < values.length; x++)
				newValues[x] = values[x];
			newValues[values.length] = value;
			params.put(key, newValues);
		}
		else
		{
			String[] values = new String[1];
			values[0] = value;
			params.put(key, values);
		}
	}

	private void ReturnSuccess(HttpServletRequest req, HttpServletResponse res, String page, Vector vFileNames, Vector vUploadDirs, Vector vUploadFileNames)
	{
		try
		{
			ServletOutputStream out = ((ServletResponse)res).getOutputStream();
			// if no success page, return a default success result
			boolean success = true;
			((ServletResponse)res).setContentType("text/html");
			// A relative page on Mac OS gets a leading '/', as upload folders do.
			if (page != null)
			{
				if (page.charAt(0) == '/')
					page = ((ServletRequest)req).getRealPath(page);
				else if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
					page = "/" + page;
				// ReturnFile returns true once the page has been sent, which suppresses the
				// generated page below.
				if (ReturnFile(out, page))
					success = false;
			}
			if (success)
			{
				out.print("<html><head><title>Upload Completed Successfully</title><head><body><center>");
				out.print("<h1>Upload Completed Successfully</h1>");
				out.print("<p>The following files were uploaded successfully:");
				out.print("<p><table border=1><th>File</th><th>Upload Directory</th><th>Upload File Name</th>");
				// Names are HTML-escaped and the folder and stored name are decoded from the Mac
				// OS form before display, so client text cannot inject markup.
				for (int i = 0; i < vFileNames.size(); i++)
					out.print("<tr><td>" + Response.escapeHtml((String) vFileNames.elementAt(i)) + "</td><td>" + Response.escapeHtml(AdminServlet.DecodeDirString((String) vUploadDirs.elementAt(i))) + "</td><td>" + Response.escapeHtml(AdminServlet.DecodeDirString((String) vUploadFileNames.elementAt(i))) + "</td></tr>");
				out.print("</table></center></body></html>");
			}
		}
		catch (IOException ioe)
		{
			System.out.println("UploadServlet ReturnSuccess exception: " + ioe);
			ioe.printStackTrace();
		}
	}

	private void ReturnError(HttpServletRequest req, HttpServletResponse res, String page, Vector vFileNames, Vector vUploadDirs, Vector vUploadFileNames)
	{
		try
		{
			ServletOutputStream out = ((ServletResponse)res).getOutputStream();
			// if no error page, return a default failure result
			boolean success = true;
			((ServletResponse)res).setContentType("text/html");
			if (page != null)
			{
				if (page.charAt(0) == '/')
					page = ((ServletRequest)req).getRealPath(page);
				else if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
					page = "/" + page;
				// As in ReturnSuccess, a page that is missing, unreadable or empty falls back to
				// the generated failure page.
				if (ReturnFile(out, page))
					success = false;
			}
			if (success)
			{
				out.print("<html><head><title>Upload Failed</title><head><body><center>");
				out.print("<h1>Upload Failed</h1>");
				// The table lists only files already written; a failure before any write gives an
				// empty table.
				out.print("<p>The following files were uploaded successfully before the failure occurred:");
				out.print("<p><table border=1><th>File</th><th>Upload Directory</th><th>Upload File Name</th>");
				for (int i = 0; i < vFileNames.size(); i++)
					out.print("<tr><td>" + Response.escapeHtml((String) vFileNames.elementAt(i)) + "</td><td>" + Response.escapeHtml(AdminServlet.DecodeDirString((String) vUploadDirs.elementAt(i))) + "</td><td>" + Response.escapeHtml(AdminServlet.DecodeDirString((String) vUploadFileNames.elementAt(i))) + "</td></tr>");
				out.print("</table></center></body></html>");
			}
		}
		catch (IOException ioe)
		{
			System.out.println("UploadServlet ReturnError exception: " + ioe);
			ioe.printStackTrace();
		}
	}

	/**
	* Return a file from the file system to the output stream. Returns true if successful,
	* false otherwise.
	**/
	private boolean ReturnFile(ServletOutputStream out, String page)
	{
		try
		{
			File file = new File(page);
			// Each failed check only logs, then falls through to return false.
			if (!file.exists())
			{
				System.out.println("UploadServlet ReturnFile couldn't find file: " + page);
			}
			else if (!file.canRead())
			{
				System.out.println("UploadServlet ReturnFile couldn't read file: " + page);
			}
			else if (file.length() <= 0)
			{
				System.out.println("UploadServlet ReturnFile found empty file: " + page);
			}
			else
			{
				InputStream in = new FileInputStream(file);
				// The buffer is sized from available(), the bytes the stream reports it can give
				// without blocking.
				byte[] buf = new byte[in.available()];
				int n;
				while ((n = in.read(buf)) >= 0)
					((OutputStream) out).write(buf);
				in.close();
				return true;
			}
		}
		catch (FileNotFoundException fe)
		{
			System.out.println("UploadServlet ReturnFile received FileNotFoundException: " + fe);
			fe.printStackTrace();
		}
		catch (IOException ioe)
		{
			System.out.println("UploadServlet ReturnFile received IOException: " + ioe);
			ioe.printStackTrace();
		}
		return false;
	}

	/**
	 * Looks up the creator code for the part's Content-type and applies it to the written file
	 * through the MRJ file utilities.
	 */
	private void SetCreator(String contentType, String path)
	{
		if (DEBUG)
			System.out.println("The content-type of " + path + " is " + contentType);
		if (contentType != null)
		{
			// Only content types named as init parameters, matched exactly, get a creator; others
			// are left alone.
			String creator = (String) creators.get(contentType);
			if (creator != null)
			{
				if (DEBUG)
					System.out.println("Setting creator of " + path + " to " + creator);
				File file = new File(path);
				try
				{
					// skip silently when the MRJ classes are not available
					Class.forName("com.apple.mrj.MRJFileUtils");
					// pack the four-character creator code into an OSType value
					int n = (creator.charAt(0) << 24) + (creator.charAt(1) << 16) + (creator.charAt(2) << 8) + creator.charAt(3);
					// Packs the first four characters into one int, one per byte; "ABCD" gives
					// 0x41424344.
					MRJFileUtils.setFileCreator(file, new MRJOSType(n));
					if (DEBUG)
						System.out.println("Set creator of " + path + " to " + creator);
				}
				catch (ClassNotFoundException cnfe) {}
				catch (IOException ioe)
				{
					System.out.println("ServletExec: MRJFileUtils.setFileCreator threw exception: " + ioe);
					ioe.printStackTrace();
				}
			}
		}
	}
	//Encode the directory correctly

	private static String EncodeDirString(String dir)
	{
		// Elsewhere paths pass through unchanged; only Mac OS uses the encoded form.
		if (!ServletExec.OS.equalsIgnoreCase("Mac OS"))
			return dir;
		else
		{
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < dir.length(); i++)
			{
				// Percent-encodes space, '#', '%', '/', the ranges '<' to '@', '[' to '^', '{' to
				// '~', '`' and non-ASCII characters, while ':' becomes '/'; "a b:c" gives
				// "a%20b/c".
				if (dir.charAt(i) == ' ' || dir.charAt(i) == '#' || dir.charAt(i) == '%' || dir.charAt(i) == '/' || (dir.charAt(i) >= 0x3c && dir.charAt(i) <= 0x40) || (dir.charAt(i) >= 0x5b && dir.charAt(i) <= 0x5e) || dir.charAt(i) == '`' || (dir.charAt(i) >= 0x7b && dir.charAt(i) <= 0x7e) || dir.charAt(i) > 0x7f)
				{
					buf.append('%');
					// Only the low eight bits are encoded, as two lowercase hex digits: '/'
					// becomes "%2f" and 0xE9 becomes "%e9".
					buf.append(Character.forDigit((dir.charAt(i) >> 4) & 0xF, 16));
					buf.append(Character.forDigit(dir.charAt(i) & 0xF, 16));
				}
				else if (dir.charAt(i) == ':')
					buf.append('/');
				else
					buf.append(dir.charAt(i));
			}
			return buf.toString();
		}
	}
}
