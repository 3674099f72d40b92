package seldabex.servletexec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * TemplateServlet is a servlet that implements a server-side 
 * template.<p>
 *
 * The template is read from the first default.template file found in the
 * directory of the requested file or in one of its parent directories.
 * Each &lt;SUBST data=...&gt; tag in the template is replaced: HEAD and
 * BODY with the contents of the matching tags of the requested HTML file,
 * any other keyword with its definition from the first default.definitions
 * file that defines it, searched for in the same directories.<p>
 *
 * A default.definitions file holds one keyword=value entry per line.  A
 * line ending in a backslash is continued on the next line, and lines
 * starting with '#' are ignored.
 */

public final class TemplateServlet extends HttpServlet {

    // Parsed .definitions files, keyed by the path of the file.
    // Each value maps the keywords of that file (case sensitive)
    // to their definitions.
    private Hashtable definitionTables = new Hashtable();
    // Holds the most recently seen modification date of each file
    // in the definitionTables hashtable.  This is used to verify
    // if a reload is needed.
    private Hashtable definitionLastModified = new Hashtable();

    // ---------------------------------------------------------- 
    // Override HttpServlet methods
    // ---------------------------------------------------------- 

    /**
     * Initalize the Servlet. Just call the superclass init().
     *
     * @param config Servlet configuration
     * @exception ServletException Normally thrown by the superclass.
     */
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
    }

    /**
     * Handle a request.  HTML files (and forwarded data) are merged
     * with their template, any other file is sent back unchanged.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException {

	String fileName = null;
	ServletOutputStream out = response.getOutputStream();
	InputStream in = request.getInputStream();

	try {
	    byte[] file = null;
	    StringBuffer errorCode = new StringBuffer();

	    fileName = request.getRealPath(request.getServletPath());
	    if (in instanceof SEPipedInputStream) { // get the data from forward
		try {
		    // available() is taken as the whole forwarded body, and a single read() fills the
		    // array; any bytes beyond what available() reported are not read.
		    file = new byte[in.available()];
		    in.read(file); // Ignore bytes read return value
		  } catch (IOException ioex) {
		    System.err.println("TemplateServlet: service received IOException: " + ioex.getMessage());
		    ioex.printStackTrace();
		    errorCode.append(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		    file = null;
		  }
	      } else { // get the data from a file
		file = getFile(fileName, errorCode);
	      }

	    if (file == null) {  // abort - errorCode should be set here
		// errorCode holds the decimal text of one status code here, since each failure path
		// appends exactly one code before returning null. An empty buffer would make parseInt
		// throw NumberFormatException.
		response.setStatus(Integer.parseInt(errorCode.toString()));
		switch (Integer.parseInt(errorCode.toString())) {
		  case HttpServletResponse.SC_FORBIDDEN:
		    out.print("Error.  Permission Denied.(file = " + Response.escapeHtml(fileName) + ")");
		    break;
		  case HttpServletResponse.SC_NO_CONTENT:
		    out.print("Error.  The file contains no data.(file = " + Response.escapeHtml(fileName) + ")");
		    break;
		  case HttpServletResponse.SC_NOT_FOUND:
		    out.print("Error.  The file was not found.(file = " + Response.escapeHtml(fileName) + ")");
		    break;
		  case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
		    out.print("Error.  The server encountered an unexpected condition which prevented it from fulfilling the request.(file = " + Response.escapeHtml(fileName) + ")");
		    break;
		}
		return;
	    }

	    String contentType = getServletContext().getMimeType(fileName);
	    String servletPath = request.getServletPath();
	    // Forwarded data and requests without a servlet path are always treated as HTML and merged
	    // with a template, whatever their MIME type.
	    if ((in instanceof SEPipedInputStream) || servletPath == null
		|| (contentType != null && contentType.equalsIgnoreCase("text/html"))
		|| (contentType == null && fileName.toLowerCase().endsWith(".html"))
	    ) {
		response.setContentType("text/html");
		if (servletPath == null) {
		    processFile(null, fileName, file, out);
		} else {
		    // The document root bounds the upward search for default.template and
		    // default.definitions; the walk stops once it reaches that directory.
		    processFile(new File(request.getRealPath("/")).getPath(), fileName, file, out);
		}
	    } else {	// just write the file out
		if (contentType != null) 
		    response.setContentType(contentType);
		out.write(file);
	    }
	}
	catch(SecurityException ex) {
	    System.out.println("ServletExec:  TemplateServlet exception: " + ex);
	    System.out.println("ServletExec:  Add document directory to read/write directories and files.");
	    ex.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    out.print("Error.  The server encountered an unexpected condition which prevented it from fulfilling the request.(file = " + fileName + ")");
	}
    }


    /**
     * Deallocate resources.  Just call the superclass destroy().
     */
    public void destroy() {
	super.destroy();
    }


    /**
     * Return information about this Servlet
     * @return a string with information
     */

    public String getServletInfo() {
	return "TemplateServlet";
    }

    // ---------------------------------------------------------- 
    // Methods unique to this Servlet 
    // ---------------------------------------------------------- 

    /**
     * Get the associated .template file, then parse the template
     * and write the results to the client.
     *
     * @param realPath the physical path to the servlet.
     * @param filePath the physical path to the HTML file to process.
     * @param file the contents of the HTML file to process.
     * @param out the stream to write the results to.
     */
    private void processFile(String realPath, String filePath, byte[] file, ServletOutputStream out) 
	throws IOException {

	String template = getTemplate(realPath, filePath);
	if (template == null) {	// no template found - just send back the unprocessed file
	    System.out.println("ServletExec:  TemplateServlet couldn't find template for " + filePath);
	    out.write(file);
	} else {
	    // Both the template and the HTML file are decoded with the platform default charset.
	    parseTemplate(realPath, filePath, template, new String(file), out);
	}
    }

    /**
     * Parse the template for <subst> tags and writes the template portions
     * and file portions to the client.
     *
     * @param realPath the physical path to the servlet.
     * @param filePath the physical path to the HTML file to process.
     * @param template the contents of the template file.
     * @param file the contents of the HTML file to process.
     * @param out the stream to write the results to.
     */
    private void parseTemplate(String realPath, String filePath, String template, String file, ServletOutputStream out) throws IOException {

	int endOfLastTag = 0;
	int currentPos = 0;

	while (currentPos < template.length()) {
	    // Scans for the next '<'; text between tags is written later in one piece from
	    // endOfLastTag, so non-subst tags pass through unchanged.
	    currentPos = template.indexOf('<', currentPos);
	    if (currentPos == -1) {	// couldn't find any more tags
		break;
	    }
	    // check to see if this is actually a subst tag
	    // by comparing to the string "<subst".
	    if (! template.regionMatches(true, currentPos, "<subst", 0, 6)) {
		currentPos++;
		continue;
	    }

	    // look for the "data=" text next, but first find the equals sign,
	    // then remove extraneous whitespace
	    int equalPos = template.indexOf('=', currentPos + 6);
	    if (equalPos == -1) {	// no '=' after the <subst> tag
		System.out.println("ServletExec:  TemplateServlet found <subst> tag but no data parameter(1).");
		break;
	    }
	    // Only the text between "<subst" and the first '=' is compared, so "<SUBST   data =x>"
	    // matches but any other attribute placed before data fails this test.
	    if (template.substring(currentPos + 6, equalPos).trim().equalsIgnoreCase("data")) {
		boolean insideQuotes = false;
		boolean finished = false;
		int endOfTag = equalPos + 1;
		// A '>' inside double quotes does not end the tag, so a quoted value such as "a>b" stays
		// whole.
		while (endOfTag < template.length()) {
		    if (finished) {
			break;
		    }
		    if (template.charAt(endOfTag) == '"') {
			insideQuotes = insideQuotes ? false : true;
		    } else if (! insideQuotes && template.charAt(endOfTag) == '>') {
			finished = true;
			break;  // don't increment pointer
		    }
		    endOfTag++;
		}
		if (endOfTag == template.length()) { // couldn't find end of subst tag
		    System.out.println("ServletExec:  TemplateServlet didn't find end to <subst> tag.");
		    break;
		}
		String keyword = null;
		// Assume <subst> tags are either self-closing or followed by a closing tag
		if (template.charAt(endOfTag - 1) == '/') {	// self-closing (<subst data=banner.html/>)
		    // just extract the filename from the tag
		    keyword = template.substring(equalPos + 1, endOfTag - 1).trim();
		} else {    // with closing tag (<subst data=footer.html></subst>)
		    keyword = template.substring(equalPos + 1, endOfTag).trim();
		    endOfTag = template.indexOf('>', endOfTag + 1);
		    if (endOfTag == -1) { // couldn't find closing </subst>
			System.out.println("ServletExec:  TemplateServlet didn't find </subst> tag.");
			break;
		    }
		}
		// Writes the literal template text between the previous subst tag and this one before
		// inserting the replacement, so output order matches the template.
		out.print(template.substring(endOfLastTag, currentPos));
		endOfLastTag = endOfTag + 1;
		currentPos = endOfTag + 1;
		// if keyword was in double quotes, strip the quotes off
		if (keyword.charAt(0) == '"' && keyword.charAt(keyword.length() - 1) == '"') {
		    keyword = keyword.substring(1, keyword.length() - 1);
		}
		insertElement(keyword, realPath, filePath, file, out);
		continue;
	    } else {	// subst tag without a data parameter
		System.out.println("ServletExec:  TemplateServlet found <subst> tag but no data parameter(2).");
		currentPos = equalPos + 1;
		continue;
	    }
	}
	// write out any remaining text
	out.print(template.substring(endOfLastTag));
    }

    /**
     * Get and write the information for the given keyword either from the 
     * current .html file, or the proper .definitions file.
     *
     * @param keyword the keyword in the <subst> tag.
     * @param realPath the physical path to the servlet.
     * @param filePath the physical path to the HTML file being processed.
     * @param fileData the contents of the HTML file being processed.
     * @param out the stream to write the results to.
     */
    private void insertElement(String keyword, String realPath, String filePath, String fileData, ServletOutputStream out) 
	throws IOException {

	// HEAD and BODY, in any case, come from the requested HTML file; every other keyword is looked
	// up in default.definitions files.
	if (keyword.equalsIgnoreCase("HEAD") || keyword.equalsIgnoreCase("BODY")) {
	    insertDataFromFile(filePath, fileData, out, keyword);
	} else {
	  insertElementDefinition(keyword, realPath, filePath, out);
	}
    }


    /**
     * Get the definition of a keyword from the .definitions files
     * and write it to the client.
     *
     * @param keyword the keyword to look for.
     * @param realPath the physical path to the servlet.
     * @param filePath the physical path to the HTML file being processed.
     * @param stream the stream to write the definition to.
     */
    private void insertElementDefinition(String keyword, String realPath, String filePath, ServletOutputStream stream) 
	throws IOException {

	String definition = getElementDefinition(keyword, realPath, filePath);
	if (definition != null) {
	    stream.print(definition);
	} else {
	    System.out.println ("ServletExec:  TemplateServlet couldn't find definition for element: " + keyword);
	    stream.print("<!-- ERROR: Couldn't find definition for element: " + keyword + " -->");
	}
    }
	

    /**
     * Walk up the given file path until a definition for the specified keyword
     * is found, or a root directory is hit.
     *
     * @param keyword the keyword to look for.
     * @param realPath the physical path to the servlet.
     * @param filePath the physical path to the HTML file being processed.
     * @return a String value from a .definitions file, or null.
     */
    private String getElementDefinition(String keyword, String realPath, String filePath) 
	throws IOException {

	String dfnFile = null;
	int dirEnd = -1;

        // Each call moves up one directory; dirEnd is the last separator, so "/a/b/x.html" looks
        // in "/a/b" first, then "/a", and so on.
        dirEnd = filePath.lastIndexOf(ServletExec.FS);
	if (dirEnd == -1) {	// no more directories to search for template
	    return null;
	}

	String newFilePath = filePath.substring(0, dirEnd);

	dfnFile = newFilePath + "/default.definitions";
	Hashtable hashTable = null;
	File file = new File(dfnFile);
	if (! file.exists()) {
	  // A definitions file that has disappeared is dropped from both caches, so a later file at
	  // the same path is parsed fresh.
	  definitionTables.remove(dfnFile);
	    definitionLastModified.remove(dfnFile);
	} else {
	    Long fileLastModified = new Long(file.lastModified());
	    // First check to see if the definitions file has been
	    // loaded yet, or has changed since it was loaded.
	    hashTable = (Hashtable)definitionTables.get(dfnFile);
	    Long dateInHash = (Long) definitionLastModified.get(dfnFile);
	    // The file is re-parsed when it is not cached yet or when its modification time differs
	    // from the one stored when it was parsed.
	    if (hashTable == null || (dateInHash != null && ! dateInHash.equals(fileLastModified))) {
		// load definitions into memory
		hashTable = parseDefinitions(dfnFile, fileLastModified);
	    }
	}

	if (hashTable != null) {
	    String result = (String)hashTable.get(keyword);
	    if (result != null) {
		return result;
	    } else {
		// The search continues upward until a definition is found, the document root
		// (compared ignoring case) is reached, or no separator is left. A null realPath means no
		// upper bound.
		if (realPath == null || (! realPath.equalsIgnoreCase(newFilePath))) {
		    return getElementDefinition(keyword, realPath, newFilePath);
		} else {
		    return null;
		}
	    }
	} else {
	    if (realPath == null || (! realPath.equalsIgnoreCase(newFilePath))) {
		return getElementDefinition(keyword, realPath, newFilePath);
	    } else {
		return null;
	    }
	}
    }


    /**
     * Parse the .definitions file and store the values in a Hashtable.
     *
     * @param dfnFile the physical path to the .definitions file.
     * @param lastModified the last modified date of the .definitions file.
     * @return the Hashtable containing definitions.
     */
    private Hashtable parseDefinitions(String dfnFile, Long lastModified) {

	Hashtable definitions = parsePropertyFile(dfnFile);
	// Unreadable files are not cached, so they are tried again on every lookup.
	if (definitions != null) {
	    definitionTables.put(dfnFile, definitions);
	    definitionLastModified.put(dfnFile, lastModified);
	}
	return definitions;
    }

    /**
     * Parse the .definitions property file into a Hashtable.
     * In order for a value to span more than one line it must include a
     * backslash at the end of the line.
     *
     * @param dfn the physical path to the .definitions file.
     * @return the Hashtable of definitions.
     */
    private Hashtable parsePropertyFile(String dfn) {

	Hashtable definitions = new Hashtable();
	File file = new File(dfn);
	// Lines without '=' are skipped. A keyword keeps any spaces before '=', and a later entry with
	// the same keyword replaces an earlier one.
	if (file.exists() && file.isFile()) {
	    if (file.canRead()) {
		try {
		    FileReader fr = new FileReader(file);
		    BufferedReader br = new BufferedReader(fr);
		    String keyword = null;
		    String result = null;

		    String line;
		    while ((line = br.readLine()) != null) {
			line = line.trim();     // remove all leading/trailing blanks
			if (line.length() > 0 && line.charAt(0) != '#') {
			    if (keyword == null) {
			      int keywordPos = line.indexOf('=');
			      if (keywordPos != -1) {
				keyword = line.substring(0, keywordPos);
				// A trailing backslash continues the value on the next line. The backslash is
				// removed and the next trimmed line is appended directly, with no separator.
				if (line.charAt(line.length() - 1) != '\\') {   // not a continuation line
				  definitions.put(keyword, unescapeString(line.substring(keywordPos + 1)));
				  keyword = null;
				  result = null;
				} else {    // want to store result minus backslashes
				  result = line.substring(keywordPos + 1, line.length() - 1);
				}
			      }
			    } else {                    // must be a line in the middle of a multiple line definition
				if (line.charAt(line.length() - 1) != '\\') {   // not a continuation line
				  definitions.put(keyword, unescapeString(result + line));
				  keyword = null;
				  result = null;
				} else {    // want to store result minus backslashes
				  result += line.substring(0, line.length() - 1);
				}
			    }
			}
		    }
		    br.close();
		} catch (FileNotFoundException fnfe) {
		  System.out.println("ServletExec:  TemplateServlet exception: " + fnfe);
		  fnfe.printStackTrace();
		} catch (IOException ie) {
		  System.out.println("ServletExec:  TemplateServlet exception: " + ie);
		  ie.printStackTrace();
		}
	    } else {
		System.out.println("ServletExec:  TemplateServlet couldn't read: " + dfn);
		return null;
	    }
	} else {
	    System.out.println("ServletExec:  TemplateServlet couldn't find: " + dfn);
	    return null;
	}
	// If reading fails partway, the entries parsed so far are still returned and cached.
	return definitions;	// may be incomplete if reading the file failed
    }


    /**
     * Replace escaped whitespace with the corresponding escaped characters.
     *
     * @param string the String to process.
     * @return a String with whitespace replaced.
     */
    private String unescapeString(String string) {

	StringBuffer result = new StringBuffer(string.length());
	for (int i = 0; i < string.length(); i++) {
	    // Only \t, \n and \r are translated. Any other escaped character is logged and dropped,
	    // and a backslash at the very end makes charAt throw StringIndexOutOfBoundsException.
	    if (string.charAt(i) == '\\') {
		i++;
		switch (string.charAt(i)) {
		  case 't':
		    result.append('\t');
		    break;
		  case 'n':
		    result.append('\n');
		    break;
		  case 'r':
		    result.append('\r');
		    break;
		  default:
		    System.out.println("ServletExec:  TemplateServlet illegal char: " + string.charAt(i));
		}
	    } else {
		result.append(string.charAt(i));
	    }
	}
	return result.toString();
    }

    /**
     * Filter a file looking for the given tag.
     * It then writes the result to the client.
     *
     * @param filePath the physical path to the HTML file to process.
     * @param fileData the contents of the HTML file to process.
     * @param stream the stream to write the results to.
     * @param tag the tag to look for.
     */
    private void insertDataFromFile(String filePath, String fileData, ServletOutputStream stream, String tag) 
	throws IOException {

	int openTagStart = -1;
	int openTagEnd = -1;
	int closeTagStart = -1;
	int closeTagEnd = -1;
	int searchPos = 0;
	int base = 0;

      while (true) {
          if (searchPos >= fileData.length()) {        // end of string
              return;
          }
          openTagStart = fileData.indexOf('<', searchPos);
          if (openTagStart == -1) {  // no more tags
              return;
          } else {
              // Skips '<' and any spaces after it, so "< head >" matches the tag "head". A '<' at
              // the end of the data makes charAt throw.
              openTagStart++;   // if the char is '<', set it to the next character
              while (fileData.charAt(openTagStart) == ' ') {
                  openTagStart++;
              }
              openTagEnd = fileData.indexOf('>', openTagStart);
              if (openTagEnd == -1) { // didn't finish tag
                  return;
              }
              // Trailing spaces before '>' are trimmed the same way; tags with attributes, such as
              // <body bgcolor=x>, never match.
              base = openTagEnd - 1;
              while (fileData.charAt(base) == ' ') {
                  base--;
              }
              if (fileData.substring(openTagStart, base + 1).equalsIgnoreCase(tag)) {   // found a match
                  break;
              } else {
                  searchPos = openTagEnd + 1;
                  continue;
              }
          }
      }
      // search for a closing tag
      searchPos = openTagEnd + 1;
      // The first closing tag with the same name ends the section, so nested same-named tags are
      // cut short.
      closeTagStart = fileData.indexOf("</", searchPos);
	while (closeTagStart != -1) {
	    searchPos = closeTagStart + 2;  // it's a '<' and a '/'
	    while (fileData.charAt(searchPos) == ' ') {
	        searchPos++;
	    }
	    if ((closeTagEnd = fileData.indexOf('>', searchPos)) == -1) {
	        break;
	    }
	    base = closeTagEnd - 1;
	    while (fileData.charAt(base) == ' ') {  // pointing at the non-space char
	        base--;
	    }
	    if (fileData.substring(searchPos, base + 1).equalsIgnoreCase(tag)) {
	        // Only the content between the tags is written, never the tags themselves.
	        stream.print(fileData.substring(openTagEnd + 1, closeTagStart));
	        return;
	    }
	    closeTagStart = fileData.indexOf("</", closeTagEnd + 1);
	}
	// Didn't find complete <tag></tag>, so write an error string back
	System.out.println("ServletExec: TemplateServlet couldn't find </" + tag + "> tag in " + filePath);
	// A missing closing tag yields an HTML comment in the page rather than an error status.
	stream.print("<!-- ERROR:  Couldn't find closing " + tag + " tag in " + filePath + " -->");
    }


    /**
     * Get the contents of the first .template file found in the directory tree.
     *
     *  We have to search for a "default.template" file in the directory
     *  tree, starting from the directory the requested file resides in
     *  and moving up one directory at a time.
     *
     * @param directoryName the physical path to the servlet.
     * @param fileName the physical path to the HTML file.
     * @return a String containing the contents of the .template file.
     */
    private String getTemplate(String directoryName, String fileName) {

	int lastIndex = fileName.lastIndexOf(ServletExec.FS);
	if (lastIndex == -1) {  // no more directories to search for template
	    return null;
	}

	String newFileName = fileName.substring(0, lastIndex);
	StringBuffer errorCode = new StringBuffer();
	byte[] templateFile = null;
	try {
	    // The search begins in the requested file's own directory and moves up, with the same stop
	    // rule as the definitions search.
	    templateFile = getFile(newFileName + "/default.template", errorCode);
	} catch (IOException ie) {
	    System.out.println("ServletExec:  TemplateServlet exception: " + ie);
	    ie.printStackTrace();
	}
	if (templateFile != null) {
	    return new String(templateFile);
	} else {	// couldn't find template, try one directory up
	    // A template that is present but unreadable or empty also causes the search to move up to
	    // the parent directory.
	    if (directoryName == null || (! directoryName.equalsIgnoreCase(newFileName))) {
		return getTemplate(directoryName, newFileName);
	    } else {
		return null;
	    }
	}
    }


    /**
     * Retreive the contents of the file specified by the given file
     * name and returns it as a byte array.  This method relies on
     * readFile to actually read the file.
     *
     * @param fileName the physical path to the file to retreive.
     * @param errorCode the error code if an exception occurred.
     * @return a byte array containing the contents of the file.
     */
    private byte[] getFile(String fileName, StringBuffer errorCode) 
	throws IOException {

	File file = new File(fileName);
	if (file.exists() && file.isFile()) {
	    if (file.canRead()) {
		return readFile(errorCode, file);
	    } else {	// don't have read permission
		errorCode.append(HttpServletResponse.SC_FORBIDDEN);
	    }
	} else {	// couldn't find file with given name
	    // errorCode is only appended to, so a caller that reuses the buffer for a second failure
	    // would get two codes joined, and parseInt would misread them.
	    errorCode.append(HttpServletResponse.SC_NOT_FOUND);
	}
	return null;
    }

    /**
     * Read a file and return the contents.  If an errorCode was
     * encountered it is passed into the errorCode parameter.
     *
     * @param errorCode a StringBuffer to store any error codes.
     * @param file the file to read.
     * @return the file's contents in a byte array, or null.
     */
    private byte[] readFile(StringBuffer errorCode, File file) 
	throws IOException {

	InputStream in = null;
	try {
	    // A zero-length file is reported as SC_NO_CONTENT, never as empty data. The cast to int
	    // assumes the file is under 2 GB.
	    if (file.length() > 0) {
		int fileSize = (int) file.length();
		in = new FileInputStream(file);
		byte[] fileData = new byte[fileSize];
		// make sure we read in the entire file
		int bytesReadSoFar = 0;
		int count;
		while (bytesReadSoFar < fileSize) {
		    if ((count = in.read(fileData, bytesReadSoFar, fileSize - bytesReadSoFar)) != -1) {
			bytesReadSoFar += count;
		    } else {
			// An early end of stream leaves the rest of the array zero-filled, and it is still
			// returned as the full file.
			break;
		    }
		}
		// close the input stream
		in.close();
		in = null;
		return fileData;
	    } else {
		errorCode.append(HttpServletResponse.SC_NO_CONTENT);
	    }
	}
	catch(FileNotFoundException fnfex) {
	    System.err.println("readFile received FileNotFoundException: " + fnfex.getMessage());
	    fnfex.printStackTrace();
	    errorCode.append(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
	catch(IOException ioex) {
	    System.err.println("readFile received IOException: " + ioex.getMessage());
	    ioex.printStackTrace();
	    errorCode.append(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
	return null;
    }
}
