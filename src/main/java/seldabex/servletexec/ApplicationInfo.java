/*
 * Holds one web application's configuration and runtime parts for a server host. The constructor
 * unpacks a .war when given one, creates the application's preference, temp and log folders, and
 * then parses WEB-INF/web.xml into public tables that request routing reads. Parsing runs ReadDD,
 * then processDD, then one parseX method per top-level tag; most of these check their children
 * with containsOnlyPCData and store the results in fields. WriteDD goes the other way: it rebuilds
 * the parsed DOM from the same fields through the formatX methods and replaces web.xml.
 * getServletName and isServletAlias match request paths against the exact, prefix and suffix alias
 * vectors (each kept longest first and paired index for index with a servlet-name vector) and
 * against the default servlet. processApplRequest forwards requests through the context,
 * LoadExternalServlets loads load-on-startup servlets through it, and destroyServlet and Shutdown
 * destroy the instances held in servlets.
 */
package seldabex.servletexec;

import com.sun.xml.parser.Parser;
import com.sun.xml.parser.Resolver;
import com.sun.xml.tree.XmlDocument;
import com.sun.xml.tree.XmlDocumentBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;

import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Most InfoIntf queries here return fixed answers: true for every permission, empty credentials,
 * "all" for directories, or null with a console note. What differs from one application to another
 * lives in the fields below, which are filled from the DD.
 */
public final class ApplicationInfo implements InfoIntf
{
	/**
	 * Both slashes are part of each prefix, so a path such as "/WEB-INFO/x" is not refused: its
	 * first nine characters are "/WEB-INFO", not "/WEB-INF/". processApplRequest compares these
	 * prefixes case-insensitively.
	 */
	private static final String WEB_INF = "/WEB-INF/";
	private static final String META_INF = "/META-INF/";

	/**
	 * Supplies the server host name. The preference, temp and log folder paths are built from it,
	 * and getServerHost returns it.
	 */
	private ServerHostInfo info;
	private String name;
	/**
	 * Always ends in a separator once the constructor has run. ReadDD and WriteDD append "WEB-INF"
	 * to it directly.
	 */
	private String path;
	private String location;
	/**
	 * Must exist before ReadDD runs, because processDD passes it into every JSServletConfig it
	 * creates. processApplRequest and LoadExternalServlets also route through it.
	 */
	private ApplServletContext context;
	/**
	 * Receives its invalidation time in milliseconds, converted from the sessionTimeout minutes by
	 * setSessionTimeout and parseSessionConfig.
	 */
	public SEHttpSessionContext sessionContext;
	public Logger logger;
	/**
	 * Set by the constructor to the application's preference folder plus a trailing separator.
	 * getServletsFolder returns it.
	 */
	public String pageCompileFolder = null;
	DocumentType docType = null;
	/**
	 * Assigned only at the end of a successful ReadDD, after processDD has run. WriteDD swaps in a
	 * new root element on this same document and writes it out, so WriteDD needs ReadDD to have
	 * succeeded first.
	 */
	XmlDocument parsedXmlDoc;

	/**
	 * The top-level DD values stay null (or false) until their tag is read. The parse methods
	 * treat a non-null value as "already seen" and reject later duplicates on that basis.
	 */
	public String smallIcon = null;
	public String largeIcon = null;
	public String displayName = null;
	public String description = null;
	public boolean distributable = false;
	/**
	 * Maps each context-param name to its InitParam. A later param with the same name replaces the
	 * earlier one through put.
	 */
	public Hashtable contextParams = new Hashtable();

	/**
	 * Holds live Servlet instances keyed by servlet name: destroyServlet and Shutdown cast its
	 * values to Servlet. servletsPrefs, below, instead holds the JSServletConfig read from the DD,
	 * plus the three built-in servlets.
	 */
	public Hashtable servlets = new Hashtable();
	public Hashtable servletsPrefs = new Hashtable();
	/**
	 * Each alias vector is paired index for index with the servlet-name vector of the same kind.
	 * Every insert and every walk must move both together, or names would attach to the wrong
	 * patterns. parseServletMapping keeps each pair ordered from longest pattern to shortest.
	 */
	public Vector exactAliases = new Vector();
	public Vector prefixAliases = new Vector();
	public Vector suffixAliases = new Vector();
	public Vector exactServlets = new Vector();
	public Vector prefixServlets = new Vector();
	public Vector suffixServlets = new Vector();
	/**
	 * Name of the servlet mapped to the pattern "/". If it is set, getServletName falls back to it
	 * and isServletAlias answers true for any path.
	 */
	public String defaultServlet = null;
		
	/**
	 * Session timeout in minutes. It stays 30 unless a session-config tag holds a valid integer or
	 * setSessionTimeout is called.
	 */
	public int sessionTimeout = 30;
	/**
	 * Maps an extension, stored without a leading dot (for example "txt"), to a MIME type string.
	 */
	public Hashtable mimeMapping = new Hashtable();
	public Vector welcomeFiles = new Vector();
	/**
	 * Keys are the trimmed error-code text as written in the DD, for example "404".
	 * processApplRequest looks up the literal string "404".
	 */
	public Hashtable errorPageForCode = new Hashtable();
	/**
	 * Keys are exception class names exactly as written in the DD. The lookup in
	 * processApplRequest uses e.getClass().getName(), so only an exact class match finds a page.
	 */
	public Hashtable errorPageForException = new Hashtable();
	/**
	 * taglibs maps a taglib URI to its location. resourceRefs, securityRoles, envEntries and
	 * ejbRefs are keyed by their DD names, so a repeated name overwrites the earlier entry.
	 */
	private Hashtable taglibs = new Hashtable();
	private Hashtable resourceRefs = new Hashtable();
 	/**
 	 * Holds SecurityConstraint objects in DD order. The capacity increment of 1 grows the vector
 	 * one slot at a time.
 	 */
 	private Vector securityConstraints = new Vector(0,1);
 	private Hashtable securityRoles = new Hashtable();
 	private Hashtable envEntries = new Hashtable();
 	private Hashtable ejbRefs = new Hashtable();
 	/**
 	 * Filled only by parseLoginConfig. formLoginPage and formErrorPage are always stored together
 	 * there, so formatLoginConfig can write both whenever formLoginPage is set.
 	 */
 	private String authMethod = null;
	private String realmName = null;
	private String formLoginPage = null;
	private String formErrorPage = null;

	/**
	 * Mark that a session-config or login-config tag has already been seen. Later tags of the same
	 * kind are then logged and ignored. Each flag is set before the tag's content is checked, so
	 * an empty first tag still blocks any later one.
	 */
	private boolean haveSessionConfig = false;
	private boolean haveLoginConfig = false;

	/**
	 * Collects every DD problem message from ReadDD and the parse methods, without the file path.
	 * It is emptied only at the end of a successful WriteDD.
	 */
	public Vector xmlParsingErrors = new Vector(0,1);

	public boolean isAppServlet()
	{
		return true;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public String getLocation()
	{
		return location;
	}

	public Context getContext()
	{
		return context;
	}

	public String getServletsFolder()
	{
		return pageCompileFolder;
	}

	public String getServerHost()
	{
		// Delegates to the ServerHostInfo given to the constructor.
		return info.getServerHost();
	}

	public String getUsername()
	{
		// getUsername and getPassword both return empty strings rather than null.
		return "";
	}

	public String getPassword()
	{
		return "";
	}

	public Vector getSuffixAliases()
	{
		return suffixAliases;
	}

	public Vector getSuffixServlets()
	{
		return suffixServlets;
	}

	public Hashtable getServlets()
	{
		return servlets;
	}

	/**
	 * This method and the four after it print a console note and return null. A caller that uses
	 * the result therefore gets null, never a table or a file name.
	 */
	public Hashtable getServletsUntrusted()
	{
		System.out.println("ApplicationInfo.getServletsUntrusted() should not be called");
		return null;
	}

	public Hashtable getServletsLastMod()
	{
		System.out.println("ApplicationInfo.getServletsLastMod() should not be called");
		return null;
	}

	public Hashtable getServletsLock()
	{
		System.out.println("ApplicationInfo.getServletsLock() should not be called");
		return null;
	}

	public String GetClassFileName(String servletName)
	{
		System.out.println("ApplicationInfo.GetClassFileName() should not be called");
		return null;
	}

	public String GetZipJarFileName(String realServletName, String actualServletName)
	{
		System.out.println("ApplicationInfo.GetZipJarFileName() should not be called");
		return null;
	}

	public boolean getNetworkingListen()
	{
	  	// Every permission query from here to getClipboardAccess returns true, whatever the
	  	// application.
	  	return true;
	}

	public boolean getNetworkingConnect()
	{
		return true;
	}

	public boolean getExecute()
	{
		return true;
	}

	public boolean getLink()
	{
		return true;
	}

	public boolean getPropertiesRead()
	{
		return true;
	}
	  
	public boolean getPropertiesWrite()
	{
		return true;
	}

	public boolean getClassloader()
	{
		return true;
	}
	
	public boolean getSetFactory()
	{
		return true;
	}
	
	public boolean getPrintJobAccess()
	{
		return true;
	}
	
	public boolean getClipboardAccess()
	{
		return true;
	}
	
	public Vector getReadDirs()
	{
		// A new one-element Vector holding "all" is built on each call, so a caller may change it
		// without affecting later calls. getWriteDirs works the same way.
		Vector v = new Vector(1);
		v.addElement("all");
		return v;
	}
	
	public Vector getWriteDirs()
	{
		Vector v = new Vector(1);
		v.addElement("all");
		return v;
	}

	/**
	 * addToXmlParseLog - stores a DD parsing error message.
	 */
	private void addToXmlParseLog(String message)
	{
		// Messages pile up over the whole DD read and are cleared only when WriteDD finishes
		// rewriting web.xml.
		xmlParsingErrors.addElement(message);
	}
	/**
	 * logError - logs then stores the passed message and the location
	 * of the applications DD file.
	 *
	 */
	private void logError(String message, String ddLocation)
	{
		// Print it as well as storing it.
		System.out.println("ServletExec: " +  message);
		// Both the message and the DD path go to the console, but only the message is kept in
		// xmlParsingErrors.
		System.out.println("ServletExec:  DD file = " + ddLocation);
		addToXmlParseLog(message);
	}

	public int getSessionTimeout()
	{
		// Returns minutes, not the milliseconds handed to the session context.
		return sessionTimeout;
	}

	public void setSessionTimeout(int to)
	{
		// Minutes become milliseconds: 30 gives 30*60*1000 = 1,800,000. The product is computed in
		// int arithmetic, so any value above 35791 minutes exceeds Integer.MAX_VALUE and wraps.
		sessionTimeout = to;
		sessionContext.setInvalidationtime(sessionTimeout * 60 * 1000);
	}

	public Hashtable getTagLibs()
	{
		// Returns the live table, keyed by taglib URI, as filled by parseTagLib.
		return taglibs;
	}

	public ApplicationInfo(ServerHostInfo info, String name, String path, String location)
	{
		// The order below matters. location must be final before ReadDD reads web.xml, and context
		// and sessionContext must exist before ReadDD, because processDD and parseSessionConfig
		// use them.
		this.info = info;
		this.name = name;
		this.path = path;

		// Preference folder for this application: prefFolder + host + FS + name, for example
		// prefFolder + "h1" + FS + "shop". It also holds the temp folder and any unpacked WAR, and
		// DeleteFiles removes it later.
		String folderLocation = ServletExec.prefFolder + info.serverHost + ServletExec.FS + name;
		// A path ending in .war is unpacked into <preference folder>/WAR/, and that folder becomes
		// the location. Otherwise the given folder is used as is, with a separator appended when
		// it lacks one, so "/apps/shop" becomes "/apps/shop" + FS. In every case location ends
		// with a separator.
		if (location.endsWith(".war"))
		{
			this.location = folderLocation + ServletExec.FS + "WAR" + ServletExec.FS;
			// UnzipWarFile first deletes any existing WAR folder, so each construction unpacks a
			// fresh copy of the archive.
			UnzipWarFile(location, this.location);
		}
		else if (location.endsWith("/") || location.endsWith("\\"))
			this.location = location;
		else
			this.location = location + ServletExec.FS;

		// Created only after location is settled. ReadDD, three steps later, hands this context to
		// each servlet config.
		context = new ApplServletContext(this);

		// setup application folders

		// application preferences folder
		File folder = new File(folderLocation);
		// mkdirs returns false when the folder already exists, so success is judged by exists()
		// afterwards; an existing folder is therefore not reported as a failure.
		folder.mkdirs();
		// Folder problems are only printed; construction always continues. The write-access
		// warning is left out when ServletExec.context reports server type 4.
		if (!folder.exists())
		{
			System.out.println("ServletExec:  Failed to create \"" + folderLocation + "\"");
		}
		else if (!folder.canWrite() &&
				 ServletExec.context.getServerType()!=4)
		{
			System.out.println("ServletExec:  Need write access to \"" + folderLocation + "\"");
		}

		// temporary folder of the context
		String tempDirString = folderLocation + ServletExec.FS + "temp";
		// The temp folder sits inside the preference folder, so DeleteFiles removes it along with
		// everything else there.
		File tempDir = new File(tempDirString);
		tempDir.mkdirs();
		if (!tempDir.exists())
		{
			System.out.println("ServletExec:  Failed to create \"" + tempDirString + "\"");
		}
		else if (!tempDir.canWrite() &&
				 ServletExec.context.getServerType()!=4)
		{
			System.out.println("ServletExec:  Need write access to \"" + tempDirString + "\"");
		}
		// The File is published as the tempdir attribute even when creating it failed, so servlets
		// may receive a folder that does not exist.
		context.setAttribute("javax.servlet.context.tempdir",tempDir);
		// JSP page compilation output goes under the preference folder. The trailing separator
		// lets file names be appended directly.
		pageCompileFolder = folderLocation + ServletExec.FS;

		// The log folder path leaves out the host for the host named "default" (any case). Host
		// "default" with app "shop" gives servletLogsDir + "shop" + FS; host "h1" gives
		// servletLogsDir + "h1" + FS + "shop" + FS.
		if (info.serverHost.equalsIgnoreCase("default"))
			folderLocation = ServletExec.servletLogsDir + name + ServletExec.FS;
		else
      		folderLocation = ServletExec.servletLogsDir +
				info.serverHost + ServletExec.FS + name + ServletExec.FS;

		// logs go into this folder
		folder = new File(folderLocation);
		folder.mkdirs();
		if (!folder.exists())
		{
			System.out.println("ServletExec:  Failed to create \"" + folderLocation + "\"");
		}
		else if (!folder.canWrite() &&
				 ServletExec.context.getServerType()!=4)
		{
			System.out.println("ServletExec:  Need write access to \"" + folderLocation + "\"");
		}

		// The log file is Servlet.log inside the log folder. The logger is started only after
		// ReadDD, at the end of the constructor.
		logger = new Logger(folderLocation + "Servlet.log");
		// The session cookie's path is the context path: "/shop/" gives "/shop", and "/" stays.
		sessionContext = new SEHttpSessionContext(info.serverHost, name,
			(path.length() > 1) ? path.substring(0, path.length()-1) : path, context.getApplClassLoader());
		// A missing or unreadable web.xml, or a parse failure, ends ReadDD before processDD runs.
		// In that case not even the built-in servlets and mappings are registered, and
		// parsedXmlDoc stays null.
		ReadDD();
      	// Started last, after the DD has been read.
      	logger.Start();
    }

    public void processApplRequest(Request req, Response res, JSOutputStream out) throws IOException, ServletException, Exception
    {
    	// Stays null when the path is refused, when nothing matches, and when no 404 page is
    	// configured; each of these ends in the 404 handling below.
    	RequestDispatcher disp = null;
    	String uri = req.getServletPath();
    	// Paths under /WEB-INF/ or /META-INF/ (any case) never get a dispatcher and fall straight
    	// through to the 404 handling.
    	if (!uri.regionMatches(true,0,WEB_INF,0,WEB_INF.length()) &&
    		 !uri.regionMatches(true,0,META_INF,0,META_INF.length()))
    	{
	    	String pathInfo = req.getPathInfo();
	    	String queryString = req.getQueryString();
    		// Rebuilds the request target from its parts, for example "/cat" + "/x" + "?a=1" gives
    		// "/cat/x?a=1". The query is kept so the dispatcher sees the original parameters.
    		if (pathInfo==null)
				if (queryString==null)
					disp = context.getRequestDispatcher(uri);
				else
					disp = context.getRequestDispatcher(uri + "?" + queryString);
    		else
				if (queryString==null)
					disp = context.getRequestDispatcher(uri + pathInfo);
				else
					disp = context.getRequestDispatcher(uri + pathInfo + "?" + queryString);
			// Welcome files are tried only when nothing matched and the path ends in "/". They are
			// tried in DD order and the first match wins, so "/docs/" tries "/docs/index.html"
			// before "/docs/default.jsp" if the list has them in that order.
			if (disp==null && uri.endsWith("/"))
			{
				for (int i=0; i < welcomeFiles.size(); i++)
				{
					String welcomeFile = (String)welcomeFiles.elementAt(i);
					disp = context.getRequestDispatcher(uri + welcomeFile);
					if (disp != null)
						break;
				}
			}
 		}
 		if (disp==null)
		{
			// The key is the string "404", matching how parseErrorPage stores error codes. The
			// error attributes below are set only when that page yields a dispatcher.
			String errorLoc = (String)errorPageForCode.get("404");
			if (errorLoc != null)
				disp = context.getRequestDispatcher(errorLoc);
			if (disp != null)
			{
				req.setAttribute("javax.servlet.error.status_code",new Integer(404));
				req.setAttribute("javax.servlet.error.message","Not found");
			}
		}
		if (disp==null)
		{
			// Last resort when no resource and no 404 page exist: set the status and write a plain
			// message.
			res.setStatus(Response.SC_NOT_FOUND);
			((ServletOutputStream)out).print("The application could not find a file or servlet for this URL.");
			return;
		}
		try
		{
			// Any exception thrown by the target is caught, so a matching error page can take over
			// before the exception propagates.
			disp.forward(req,res);
		}
		catch (Exception e)
		{
			// The lookup is by exact class name. A FileNotFoundException does not match a page
			// registered for java.io.IOException, and is rethrown unless its own class name is
			// listed.
			String errorLoc =
				(String)errorPageForException.get(e.getClass().getName());
			if (errorLoc != null)
			{
				RequestDispatcher edisp = context.getRequestDispatcher(errorLoc);
				if (edisp != null)
				{
					e.printStackTrace();
					req.setAttribute("javax.servlet.error.exception_type",e);
					edisp.forward(req,res);
					return;
				}
			}
			// Rethrown as is when no error page exists for the class, or when its location gives
			// no dispatcher.
			throw e;
		}
	}

	private void formatIcon(XmlDocument xmlDoc)
	{
		// Nothing is written when neither icon was read. The icon element holds only the
		// sub-elements that are set.
		if (smallIcon==null && largeIcon==null)
			return;
		Node root = xmlDoc.getDocumentElement();

		Node iconNode = xmlDoc.createElement("icon");
		if (smallIcon != null)
		{
			Node smallIconNode = xmlDoc.createElement("small-icon");
			smallIconNode.appendChild(xmlDoc.createTextNode(smallIcon));
			iconNode.appendChild(smallIconNode);
		}
		if (largeIcon != null)
		{
			Node largeIconNode = xmlDoc.createElement("large-icon");
			largeIconNode.appendChild(xmlDoc.createTextNode(largeIcon));
			iconNode.appendChild(largeIconNode);
		}
		root.appendChild(iconNode);
	}

	/**
	 * Like formatDescription and formatDistributable, appends one element directly under the root,
	 * and only when the value was set by the DD.
	 */
	private void formatDisplayName(XmlDocument xmlDoc)
	{
		if (displayName == null)
			return;
		Node root = xmlDoc.getDocumentElement();
		Node displayNameNode = xmlDoc.createElement("display-name");
		displayNameNode.appendChild(xmlDoc.createTextNode(displayName));
		root.appendChild(displayNameNode);
	}

	private void formatDescription(XmlDocument xmlDoc)
	{
		if (description == null)
			return;
		Node root = xmlDoc.getDocumentElement();
		Node descriptionNode = xmlDoc.createElement("description");
		descriptionNode.appendChild(xmlDoc.createTextNode(description));
		root.appendChild(descriptionNode);
	}

	/**
	 * distributable is written as an empty element, which matches how parseDistributable reads it:
	 * presence alone counts.
	 */
	private void formatDistributable(XmlDocument xmlDoc)
	{
		if (distributable)
		{
			Node root = xmlDoc.getDocumentElement();
			Node distributableNode = xmlDoc.createElement("distributable");
			root.appendChild(distributableNode);
		}
	}

	/**
	 * Writes one context-param element per table entry, in Hashtable enumeration order. The
	 * written order can therefore differ from the order in the original file.
	 */
	private void formatContextParams(XmlDocument xmlDoc)
	{
		if (contextParams.isEmpty())
			return;
		Node root = xmlDoc.getDocumentElement();
		Enumeration keys = contextParams.keys();
		if (keys==null)
			return;
		while (keys!=null && keys.hasMoreElements())
		{
			// Each InitParam already holds name, value and optional description, so the table key
			// is not needed beyond fetching the entry.
			InitParam item = (InitParam)contextParams.get(keys.nextElement());
			Node contextNode = xmlDoc.createElement("context-param");
			Node paramNameNode = xmlDoc.createElement("param-name");
			paramNameNode.appendChild(xmlDoc.createTextNode(item.getName()));
			contextNode.appendChild(paramNameNode);
			Node paramValueNode = xmlDoc.createElement("param-value");
			paramValueNode.appendChild(xmlDoc.createTextNode(item.getValue()));
			contextNode.appendChild(paramValueNode);
			if (item.getDescription()!=null)
			{
				Node descriptionNode = xmlDoc.createElement("description");
				descriptionNode.appendChild(xmlDoc.createTextNode(item.getDescription()));
				contextNode.appendChild(descriptionNode);
			}
			root.appendChild(contextNode);
		}
	}

	/**
	 * Writes every configured servlet except the three built-ins. processDD registers those again
	 * on each read, so leaving them out of web.xml keeps them from being declared twice.
	 */
	private void formatServlets(XmlDocument xmlDoc)
	{
		if (servletsPrefs.isEmpty())
			return;
		Node root = xmlDoc.getDocumentElement();
		Enumeration keys = servletsPrefs.keys();
		if (keys==null)
			return;
		while (keys!=null && keys.hasMoreElements())
		{
			JSServletConfig item = (JSServletConfig)servletsPrefs.get(keys.nextElement());
			// Internal servlets are recognised by name alone, so a DD servlet using one of these
			// names is also left out.
			String itemName = item.getServletName();

			// do not retrieve any internal servlets
			if (itemName.equals("JSP10Servlet") ||
				itemName.equals("SSIServlet") ||
				itemName.equals("ApplAdminServlet"))
				continue;

			Node servletNode = xmlDoc.createElement("servlet");
			Node iconNode = xmlDoc.createElement("icon");
			String smallIcon = item.getSmallIcon();
			String largeIcon = item.getLargeIcon();
			if (smallIcon!=null)
			{
				Node iconSubNode = xmlDoc.createElement("small-icon");
				iconSubNode.appendChild(xmlDoc.createTextNode(smallIcon));
				iconNode.appendChild(iconSubNode);
			}
			if (largeIcon!=null)
			{
				Node iconSubNode = xmlDoc.createElement("large-icon");
				iconSubNode.appendChild(xmlDoc.createTextNode(largeIcon));
				iconNode.appendChild(iconSubNode);
			}
			// The icon wrapper element is appended only when it got at least one child.
			if (smallIcon!=null || largeIcon!=null)
				servletNode.appendChild(iconNode);
			Node subNode = xmlDoc.createElement("servlet-name");
			subNode.appendChild(xmlDoc.createTextNode(itemName));
			servletNode.appendChild(subNode);
			String displayName = item.getDisplayName();
			if (displayName!=null)
			{
				subNode = xmlDoc.createElement("display-name");
				subNode.appendChild(xmlDoc.createTextNode(displayName));
				servletNode.appendChild(subNode);
			}
			String description = item.getDescription();
			if (description!=null)
			{
				subNode = xmlDoc.createElement("description");
				subNode.appendChild(xmlDoc.createTextNode(description));
				servletNode.appendChild(subNode);
			}
			// parseServlet stores a config only when exactly one of class name and JSP name is
			// set, so this branch writes whichever one exists.
			if (item.getClassName()!=null)
			{
				subNode = xmlDoc.createElement("servlet-class");
				subNode.appendChild(xmlDoc.createTextNode(item.getClassName()));
				servletNode.appendChild(subNode);
			}
			else if (item.getJspName()!=null)
			{
				subNode = xmlDoc.createElement("jsp-file");
				subNode.appendChild(xmlDoc.createTextNode(item.getJspName()));
				servletNode.appendChild(subNode);
			}
			// Init params are keyed by name, and each value is an InitParam carrying the value and
			// an optional description.
			Hashtable initParams = item.getInitParameters();
			Enumeration ipkeys = initParams.keys();
			while (ipkeys.hasMoreElements())
			{
				Node paramNode = xmlDoc.createElement("init-param");
				Node paramNameNode = xmlDoc.createElement("param-name");
				String ipname = (String)ipkeys.nextElement();
				paramNameNode.appendChild(xmlDoc.createTextNode(ipname));
				paramNode.appendChild(paramNameNode);
				InitParam ip = (InitParam)initParams.get(ipname);
				Node paramValueNode = xmlDoc.createElement("param-value");
				paramValueNode.appendChild(xmlDoc.createTextNode(ip.getValue()));
				paramNode.appendChild(paramValueNode);
				if (ip.getDescription()!=null)
				{
					Node descriptionNode = xmlDoc.createElement("description");
					descriptionNode.appendChild(xmlDoc.createTextNode(ip.getDescription()));
					paramNode.appendChild(descriptionNode);
				}
				servletNode.appendChild(paramNode);
			}
			int loadOnStartup = item.getLoadOrder();
			// -1 means the DD had no load-on-startup tag, and nothing is written. A tag whose
			// content was empty, invalid or negative was stored as 0 and is written back as 0.
			if (loadOnStartup >= 0)
			{
				subNode = xmlDoc.createElement("load-on-startup");
				subNode.appendChild(xmlDoc.createTextNode(String.valueOf(loadOnStartup)));
				servletNode.appendChild(subNode);
			}
			// Role references are keyed by role name. Each one is written as description (if any),
			// role-name, then role-link.
			Hashtable roleRefs = item.getSecurityRoles();
			if (roleRefs != null)
			{
				if (!roleRefs.isEmpty())
				{
					Enumeration rkeys = roleRefs.keys();
					while (rkeys.hasMoreElements())
					{
						Node roleNode = xmlDoc.createElement("security-role-ref");
						String rname = (String)rkeys.nextElement();
						SecurityRoleRef rroleRef = (SecurityRoleRef)roleRefs.get(rname);
						String rdesc = rroleRef.getDescription();
						if (rdesc!=null)
						{
							subNode = xmlDoc.createElement("description");
							subNode.appendChild(xmlDoc.createTextNode(rdesc));
							roleNode.appendChild(subNode);
						}
						subNode = xmlDoc.createElement("role-name");
						subNode.appendChild(xmlDoc.createTextNode(rname));
						roleNode.appendChild(subNode);
						subNode = xmlDoc.createElement("role-link");
						subNode.appendChild(xmlDoc.createTextNode(rroleRef.getLink()));
						roleNode.appendChild(subNode);
						servletNode.appendChild(roleNode);
					}
				}
			}
			root.appendChild(servletNode);
		}
	}

	/**
	 * Walks each alias vector and its servlet vector together. The built-in patterns are skipped,
	 * but the servlet enumeration is still advanced for them so later pairs stay aligned;
	 * otherwise "/admin" would, for example, hand its servlet name to the next pattern.
	 */
	private void formatServletMappings(XmlDocument xmlDoc)
	{
		Node root = xmlDoc.getDocumentElement();
		if (!exactAliases.isEmpty())
		{
			Enumeration aliases = exactAliases.elements();
			Enumeration servlets = exactServlets.elements();
			while (aliases.hasMoreElements())
			{
				Node servletNode = xmlDoc.createElement("servlet-mapping");
				Node subNode = xmlDoc.createElement("servlet-name");
				Node patternNode = xmlDoc.createElement("url-pattern");
				String pattern = (String)aliases.nextElement();
				// "/admin" is the built-in exact alias added by processDD. Any mapping with this
				// exact pattern is left out of the written file.
				if (pattern.equals("/admin"))
				{
					servlets.nextElement();
					continue;
				}
				String name = (String)servlets.nextElement();
				subNode.appendChild(xmlDoc.createTextNode(name));
				servletNode.appendChild(subNode);
				patternNode.appendChild(xmlDoc.createTextNode(pattern));
				servletNode.appendChild(patternNode);
				root.appendChild(servletNode);
			}
		}
		if (!prefixAliases.isEmpty())
		{
			Enumeration aliases = prefixAliases.elements();
			Enumeration servlets = prefixServlets.elements();
			while (aliases.hasMoreElements())
			{
				Node servletNode = xmlDoc.createElement("servlet-mapping");
				Node subNode = xmlDoc.createElement("servlet-name");
				Node patternNode = xmlDoc.createElement("url-pattern");
				String pattern = (String)aliases.nextElement();
				if (pattern.equals("/servlet/*"))
				{
					servlets.nextElement();
					continue;
				}
				String name = (String)servlets.nextElement();
				subNode.appendChild(xmlDoc.createTextNode(name));
				servletNode.appendChild(subNode);
				patternNode.appendChild(xmlDoc.createTextNode(pattern));
				servletNode.appendChild(patternNode);
				root.appendChild(servletNode);
			}
		}
		if (!suffixAliases.isEmpty())
		{
			Enumeration aliases = suffixAliases.elements();
			Enumeration servlets = suffixServlets.elements();
			while (aliases.hasMoreElements())
			{
				Node servletNode = xmlDoc.createElement("servlet-mapping");
				Node subNode = xmlDoc.createElement("servlet-name");
				Node patternNode = xmlDoc.createElement("url-pattern");
				String pattern = (String)aliases.nextElement();
				// "*.shtml" and "*.jsp" are the built-in suffix mappings added by processDD. They
				// are skipped by pattern alone.
				if (pattern.equals("*.shtml"))
				{
					servlets.nextElement();
					continue;
				}
				if (pattern.equals("*.jsp"))
				{
					servlets.nextElement();
					continue;
				}
				String name = (String)servlets.nextElement();
				subNode.appendChild(xmlDoc.createTextNode(name));
				servletNode.appendChild(subNode);
				patternNode.appendChild(xmlDoc.createTextNode(pattern));
				servletNode.appendChild(patternNode);
				root.appendChild(servletNode);
			}
		}
		// The default servlet is written back with the pattern "/", which parseServletMapping
		// turns into defaultServlet again on the next read.
		if (defaultServlet!=null)
		{
			Node servletNode = xmlDoc.createElement("servlet-mapping");
			Node subNode = xmlDoc.createElement("servlet-name");
			Node patternNode = xmlDoc.createElement("url-pattern");
			subNode.appendChild(xmlDoc.createTextNode(defaultServlet));
			servletNode.appendChild(subNode);
			patternNode.appendChild(xmlDoc.createTextNode("/"));
			servletNode.appendChild(patternNode);
			root.appendChild(servletNode);
		}
	}

	/**
	 * Always written, even when the original file had no session-config. It carries the current
	 * timeout, which is 30 unless something changed it.
	 */
	private void formatSessionConfig(XmlDocument xmlDoc)
	{
		Node root = xmlDoc.getDocumentElement();
		Node sessionNode = xmlDoc.createElement("session-config");
		Node subNode = xmlDoc.createElement("session-timeout");
		subNode.appendChild(xmlDoc.createTextNode(String.valueOf(sessionTimeout)));
		sessionNode.appendChild(subNode);
		root.appendChild(sessionNode);
	}

	/**
	 * Extensions are written without a leading dot, because parseMimeMapping strips one when
	 * reading.
	 */
	private void formatMimeMappings(XmlDocument xmlDoc)
	{
		if (mimeMapping.isEmpty())
			return;
		Node root = xmlDoc.getDocumentElement();
		Enumeration extenstions = mimeMapping.keys();
		while (extenstions.hasMoreElements())
		{
			Node mappingNode = xmlDoc.createElement("mime-mapping");
			String ext = (String)extenstions.nextElement();
			String type = (String)mimeMapping.get(ext);
			Node subNode = xmlDoc.createElement("extension");
			subNode.appendChild(xmlDoc.createTextNode(ext));
			mappingNode.appendChild(subNode);
			subNode = xmlDoc.createElement("mime-type");
			subNode.appendChild(xmlDoc.createTextNode(type));
			mappingNode.appendChild(subNode);
			root.appendChild(mappingNode);
		}
	}

	/**
	 * Keeps list order, which is the order processApplRequest tries welcome files in.
	 */
	public void formatWelcomeFileList(XmlDocument xmlDoc)
	{
		if (welcomeFiles.isEmpty())
			return;
		Node root = xmlDoc.getDocumentElement();
		Node listNode = xmlDoc.createElement("welcome-file-list");
		for (int i=0; i < welcomeFiles.size(); i++)
		{
			Node fileNode = xmlDoc.createElement("welcome-file");
			fileNode.appendChild(xmlDoc.createTextNode((String)welcomeFiles.elementAt(i)));
			listNode.appendChild(fileNode);
		}
		root.appendChild(listNode);
	}

	/**
	 * One taglib element per URI, in Hashtable enumeration order.
	 */
	private void formatTagLibs(XmlDocument xmlDoc)
	{
		if (taglibs.isEmpty())
			return;
		Node root = xmlDoc.getDocumentElement();
		Enumeration keys = taglibs.keys();
		while (keys.hasMoreElements())
		{
			Node taglibNode = xmlDoc.createElement("taglib");
			Node uriNode = xmlDoc.createElement("taglib-uri");
			Node locNode = xmlDoc.createElement("taglib-location");
			String uri = (String)keys.nextElement();
			String loc = (String)taglibs.get(uri);
			uriNode.appendChild(xmlDoc.createTextNode(uri));
			taglibNode.appendChild(uriNode);
			locNode.appendChild(xmlDoc.createTextNode(loc));
			taglibNode.appendChild(locNode);
			root.appendChild(taglibNode);
		}
	}

	/**
	 * All exception-type pages are written first, then all error-code pages, each group in
	 * Hashtable order.
	 */
	public void formatErrorPages(XmlDocument xmlDoc)
	{
		if (errorPageForException.isEmpty() && errorPageForCode.isEmpty())
			return;
		Node root = xmlDoc.getDocumentElement();
		if (!errorPageForException.isEmpty())
		{
			Enumeration keys = errorPageForException.keys();
			while (keys.hasMoreElements())
			{
				Node errorNode = xmlDoc.createElement("error-page");
				Node typeNode = xmlDoc.createElement("exception-type");
				String type = (String)keys.nextElement();
				typeNode.appendChild(xmlDoc.createTextNode(type));
				errorNode.appendChild(typeNode);
				Node locNode = xmlDoc.createElement("location");
				String loc = (String)errorPageForException.get(type);
				locNode.appendChild(xmlDoc.createTextNode(loc));
				errorNode.appendChild(locNode);
				root.appendChild(errorNode);
			}
		}
		if (!errorPageForCode.isEmpty())
		{
			Enumeration keys = errorPageForCode.keys();
			while (keys.hasMoreElements())
			{
				Node errorNode = xmlDoc.createElement("error-page");
				Node codeNode = xmlDoc.createElement("error-code");
				String code = (String)keys.nextElement();
				codeNode.appendChild(xmlDoc.createTextNode(code));
				errorNode.appendChild(codeNode);
				Node locNode = xmlDoc.createElement("location");
				String loc = (String)errorPageForCode.get(code);
				locNode.appendChild(xmlDoc.createTextNode(loc));
				errorNode.appendChild(locNode);
				root.appendChild(errorNode);
			}
		}
	}

	/**
	 * Writes description (if any), res-ref-name, res-type and res-auth for each reference.
	 * parseResourceRef guarantees the last three are set.
	 */
	private void formatResourceRefs(XmlDocument xmlDoc)
	{
		if (resourceRefs.isEmpty())
			return;
		Node root = xmlDoc.getDocumentElement();
		Enumeration keys = resourceRefs.keys();
		while (keys.hasMoreElements())
		{
			Node resourceNode = xmlDoc.createElement("resource-ref");
			Node typeNode = xmlDoc.createElement("res-ref-name");
			Node refNode = xmlDoc.createElement("res-type");
			Node authNode = xmlDoc.createElement("res-auth");
			String ref = (String)keys.nextElement();
			ResourceRef rr = (ResourceRef)resourceRefs.get(ref);
			if (rr.getDescription()!=null)
			{
				Node descriptionNode = xmlDoc.createElement("description");
				descriptionNode.appendChild(xmlDoc.createTextNode(rr.getDescription()));
				resourceNode.appendChild(descriptionNode);
			}
			typeNode.appendChild(xmlDoc.createTextNode(ref));
			resourceNode.appendChild(typeNode);
			refNode.appendChild(xmlDoc.createTextNode(rr.getType()));
			resourceNode.appendChild(refNode);
			authNode.appendChild(xmlDoc.createTextNode(rr.getAuth()));
			resourceNode.appendChild(authNode);
			root.appendChild(resourceNode);
		}
	}

	/**
	 * Each stored constraint has at least one web-resource-collection, because
	 * parseSecurityConstraint drops any constraint without one. The auth and user-data parts are
	 * written only when present.
	 */
	private void formatSecurityConstraints(XmlDocument xmlDoc)
	{
		if (securityConstraints==null || securityConstraints.isEmpty())
			return;
		Node root = xmlDoc.getDocumentElement();
		Hashtable resourceCollections = new Hashtable();
		Enumeration scEle = securityConstraints.elements();
		while (scEle.hasMoreElements())
		{
			Node securityNode = xmlDoc.createElement("security-constraint");
			SecurityConstraint sc = (SecurityConstraint)scEle.nextElement();
			// Collections are keyed by web-resource-name, so their written order follows the
			// Hashtable, not the DD.
			resourceCollections = sc.getWebResourceCollections();
			Enumeration wrcs = resourceCollections.keys();
			while (wrcs.hasMoreElements())
			{
				String wrcName = (String)wrcs.nextElement();
				WebResourceCollection wrc = (WebResourceCollection)
										resourceCollections.get(wrcName);
				Node wrcNode = xmlDoc.createElement("web-resource-collection");
				Node wrName = xmlDoc.createElement("web-resource-name");
				wrName.appendChild(xmlDoc.createTextNode(wrcName));
				wrcNode.appendChild(wrName);
				String wrcDesc = wrc.getDescription();
				if (wrcDesc==null)
				{
				}
				else
				{
					Node descNode = xmlDoc.createElement("description");
					descNode.appendChild(xmlDoc.createTextNode(wrcDesc));
					wrcNode.appendChild(descNode);
				}
				Vector wrcUrlPatterns = wrc.getUrlPatterns();
				if (wrcUrlPatterns==null || wrcUrlPatterns.isEmpty())
				{
				}
				else
				{
					Enumeration wrcUrlEnum = wrcUrlPatterns.elements();
					while (wrcUrlEnum.hasMoreElements())
					{
						String pattern = (String)wrcUrlEnum.nextElement();
						Node urlPatternNode = xmlDoc.createElement("url-pattern");
						urlPatternNode.appendChild(xmlDoc.createTextNode(pattern));
						wrcNode.appendChild(urlPatternNode);
					}
				}
				Vector wrcHttpMethods = wrc.getHttpMethods();
				if (wrcHttpMethods==null || wrcHttpMethods.isEmpty())
				{
				}
				else
				{
					Enumeration wrcMethodEnum = wrcHttpMethods.elements();
					while (wrcMethodEnum.hasMoreElements())
					{
						String method = (String)wrcMethodEnum.nextElement();
						Node methodNode = xmlDoc.createElement("http-method");
						methodNode.appendChild(xmlDoc.createTextNode(method));
						wrcNode.appendChild(methodNode);
					}
				}
				securityNode.appendChild(wrcNode);
			}
			// Role names are written in the order they were read, after the optional description.
			AuthConstraint auc = sc.getAuthConstraint();
			if (auc == null)
			{
			}
			else
			{
				Node aucNode = xmlDoc.createElement("auth-constraint");
				if (auc.getDescription()==null)
				{
				}
				else
				{
					Node descNode = xmlDoc.createElement("description");
					descNode.appendChild(xmlDoc.createTextNode(auc.getDescription()));
					aucNode.appendChild(descNode);
				}
				Vector roleNames = auc.getRoleNames();
				if (roleNames==null)
				{
				}
				else
				{
					Enumeration rolesEnum = roleNames.elements();
					while (rolesEnum.hasMoreElements())
					{
						String rn = (String)rolesEnum.nextElement();
						Node rnNode = xmlDoc.createElement("role-name");
						rnNode.appendChild(xmlDoc.createTextNode(rn));
						aucNode.appendChild(rnNode);
					}
				}
				securityNode.appendChild(aucNode);
			}
			// transport-guarantee is always set on a stored UserDataConstraint, because
			// parseSecurityConstraint refuses one without it.
			UserDataConstraint udc = sc.getUserDataConstraint();
			if (udc == null)
			{
			}
			else
			{
				Node udcNode = xmlDoc.createElement("user-data-constraint");
				if (udc.getDescription()==null)
				{
				}
				else
				{
					Node descNode = xmlDoc.createElement("description");
					descNode.appendChild(xmlDoc.createTextNode(udc.getDescription()));
					udcNode.appendChild(descNode);
				}
				Node transportNode = xmlDoc.createElement("transport-guarantee");
				transportNode.appendChild(xmlDoc.createTextNode(udc.getTransportGuarantee()));
				udcNode.appendChild(transportNode);
				securityNode.appendChild(udcNode);
			}
			root.appendChild(securityNode);
		}
	}

	/**
	 * Written whenever a login-config tag was read, even an empty one, in which case an empty
	 * login-config element results.
	 */
	private void formatLoginConfig(XmlDocument xmlDoc)
	{
		if (!haveLoginConfig)
			return;
		Node root = xmlDoc.getDocumentElement();
		Node loginConfigNode = xmlDoc.createElement("login-config");
		if (authMethod != null)
		{
			Node authMethodNode = xmlDoc.createElement("auth-method");
			authMethodNode.appendChild(xmlDoc.createTextNode(authMethod));
			loginConfigNode.appendChild(authMethodNode);
		}
		if (realmName != null)
		{
			Node realmNameNode = xmlDoc.createElement("realm-name");
			realmNameNode.appendChild(xmlDoc.createTextNode(realmName));
			loginConfigNode.appendChild(realmNameNode);
		}
		// formErrorPage is stored together with formLoginPage, so it is non-null here too.
		if (formLoginPage != null)
		{
			Node formNode = xmlDoc.createElement("form-login-config");
			Node formLoginNode = xmlDoc.createElement("form-login-page");
			formLoginNode.appendChild(xmlDoc.createTextNode(formLoginPage));
			formNode.appendChild(formLoginNode);
			Node formErrorNode = xmlDoc.createElement("form-error-page");
			formErrorNode.appendChild(xmlDoc.createTextNode(formErrorPage));
			formNode.appendChild(formErrorNode);
			loginConfigNode.appendChild(formNode);
		}
		root.appendChild(loginConfigNode);
	}

	/**
	 * Role names are the table keys, and a repeated name in the DD has already overwritten the
	 * earlier role.
	 */
	private void formatSecurityRoles(XmlDocument xmlDoc)
	{
		if (securityRoles==null || securityRoles.isEmpty())
			return;
		Node root = xmlDoc.getDocumentElement();
		Enumeration srKeys = securityRoles.keys();
		while (srKeys.hasMoreElements())
		{
			Node srNode = xmlDoc.createElement("security-role");
			String srKey = (String)srKeys.nextElement();
			SecurityRole sr = (SecurityRole)securityRoles.get(srKey);
			if (sr.getDescription()==null)
			{
			}
			else
			{
				Node descNode = xmlDoc.createElement("description");
				descNode.appendChild(xmlDoc.createTextNode(sr.getDescription()));
				srNode.appendChild(descNode);
			}
			Node roleNode = xmlDoc.createElement("role-name");
			roleNode.appendChild(xmlDoc.createTextNode(srKey));
			srNode.appendChild(roleNode);
			root.appendChild(srNode);
		}
	}

	/**
	 * env-entry-value is optional and written only when set; the name and type are always present.
	 */
	private void formatEnvEntries(XmlDocument xmlDoc)
	{
		if (envEntries==null || envEntries.isEmpty())
			return;
		Node root = xmlDoc.getDocumentElement();
		Enumeration envKeys = envEntries.keys();
		while (envKeys.hasMoreElements())
		{
			Node envNode = xmlDoc.createElement("env-entry");
			String envKey = (String)envKeys.nextElement();
			EnvEntry envEntry = (EnvEntry)envEntries.get(envKey);
			if (envEntry.getDescription() == null)
			{
			}
			else
			{
				Node descriptionNode = xmlDoc.createElement("description");
				descriptionNode.appendChild(xmlDoc.createTextNode(envEntry.getDescription()));
				envNode.appendChild(descriptionNode);
			}
			Node nameNode = xmlDoc.createElement("env-entry-name");
			nameNode.appendChild(xmlDoc.createTextNode(envKey));
			envNode.appendChild(nameNode);
			// The value is optional in parseEnvEntry, so an entry can come back without
			// env-entry-value.
			if (envEntry.getValue()==null)
			{
			}
			else
			{
				Node valueNode = xmlDoc.createElement("env-entry-value");
				valueNode.appendChild(xmlDoc.createTextNode(envEntry.getValue()));
				envNode.appendChild(valueNode);
			}
			Node typeNode = xmlDoc.createElement("env-entry-type");
			typeNode.appendChild(xmlDoc.createTextNode(envEntry.getType()));
			envNode.appendChild(typeNode);
			root.appendChild(envNode);
		}
	}

	/**
	 * Name, type, home and remote are required by parseEjbRef and are always written; description
	 * and ejb-link only when set.
	 */
	private void formatEjbRefs(XmlDocument xmlDoc)
	{
		if (ejbRefs==null || ejbRefs.isEmpty())
			return;
		Node root = xmlDoc.getDocumentElement();
		Enumeration ejbKeys = ejbRefs.keys();
		while (ejbKeys.hasMoreElements())
		{
			Node ejbNode = xmlDoc.createElement("ejb-ref");
			String ejbKey = (String)ejbKeys.nextElement();
			EjbRef ejbRef = (EjbRef)ejbRefs.get(ejbKey);
			if (ejbRef.getDescription()==null)
			{
			}
			else
			{
				Node descriptionNode = xmlDoc.createElement("description");
				descriptionNode.appendChild(xmlDoc.createTextNode(ejbRef.getDescription()));
				ejbNode.appendChild(descriptionNode);
			}
			Node nameNode = xmlDoc.createElement("ejb-ref-name");
			nameNode.appendChild(xmlDoc.createTextNode(ejbKey));
			ejbNode.appendChild(nameNode);
			Node typeNode = xmlDoc.createElement("ejb-ref-type");
			typeNode.appendChild(xmlDoc.createTextNode(ejbRef.getType()));
			ejbNode.appendChild(typeNode);
			Node homeNode = xmlDoc.createElement("home");
			homeNode.appendChild(xmlDoc.createTextNode(ejbRef.getHome()));
			ejbNode.appendChild(homeNode);
			Node remoteNode = xmlDoc.createElement("remote");
			remoteNode.appendChild(xmlDoc.createTextNode(ejbRef.getRemote()));
			ejbNode.appendChild(remoteNode);
			// ejb-link is optional and written only when the DD had one.
			if (ejbRef.getLink()==null)
			{
			}
			else
			{
				Node linkNode = xmlDoc.createElement("ejb-link");
				linkNode.appendChild(xmlDoc.createTextNode(ejbRef.getLink()));
				ejbNode.appendChild(linkNode);
			}
			root.appendChild(ejbNode);
		}
	}

	/**
	 * WriteDD - Creates a new "DD" style XML Document with the information
	 * that was read in during startup (any startup files read in) and any
	 * information that has been changed at runtime.
	 */
	public void WriteDD( )
	{
		// First Create the "Root Element"
		Element root = parsedXmlDoc.createElement("web-app");
		// Now insert it into the XMLDocument tree, replacing the previous "Root Node".
		try
		{
			// Swaps the old web-app element for an empty one. Everything under it is rebuilt from
			// the fields below, so DD content that was not parsed into a field is not carried
			// over.
			parsedXmlDoc.replaceChild( (Node) root , parsedXmlDoc.getDocumentElement());
		}
		catch (DOMException e)
		{
			// Error, couldn't replace the <web-app> child Node
			System.out.println("Unable to replace the <web-app> child with the newly " +
				"built one. " + e.toString());
			return;
		}
		// Add all of the Top Level Nodes in the XMLDocument tree.
		XmlDocument xmlDoc = parsedXmlDoc;
		// The order of these calls sets the order of the top-level elements in the written file.
		formatIcon(xmlDoc);
		formatDisplayName(xmlDoc);
		formatDescription(xmlDoc);
		formatDistributable(xmlDoc);
		formatContextParams(xmlDoc);
		formatServlets(xmlDoc);
		formatServletMappings(xmlDoc);
		formatSessionConfig(xmlDoc);
		formatMimeMappings(xmlDoc);
		formatWelcomeFileList(xmlDoc);
		formatErrorPages(xmlDoc);
		formatTagLibs(xmlDoc);
		formatResourceRefs(xmlDoc);
		formatSecurityConstraints(xmlDoc);
		formatLoginConfig(xmlDoc);
		formatSecurityRoles(xmlDoc);
		formatEnvEntries(xmlDoc);
		formatEjbRefs(xmlDoc);
		// Now write the XMLDocument to the file.
		// Create the temporary file to write to
		String filePathName = location + "WEB-INF" + ServletExec.FS + "web.na.tmp";
		File fileName = new File(filePathName);
        FileOutputStream out;
		try
		{
			// Creating the stream creates or truncates the temporary file.
			out = new FileOutputStream(fileName);
		}
		catch (IOException e)
		{
			// Unable to create/open the temporary file.
			System.out.println("Attempt to create/open a file by creating a " +
				"FileOutputStream for " + filePathName + " failed.");
			return;
		}
		// Make sure it's writable
		if (!fileName.canWrite())
		{
			System.out.println("Unable to write to " + filePathName + ". " +
				"SE requires Write access.");
			return;
		}
		// Now write to the file.
		root.normalize();
		try
		{
			// An IOException here returns before the rename, so web.xml still holds the previous
			// contents.
			xmlDoc.write(out);
		}
		catch (IOException e)
		{
			System.out.println("Unable to write the XMLDocument tree to the " +
				"temporary file at " + filePathName + ". " + e.toString());
			return;
		}
		// Need to close the file, to free it up for further use by App and Servlets.
		try
		{
			out.close();
		}
		catch (IOException ioe)
		{
			System.out.println("Unable to close " + filePathName + ". " + ioe.toString());
			return;
		}
		// Built successfully, now delete the old DD file (in case there was changed information)
		// and then rename the temporary file to web.xml
		String pathName = location + "WEB-INF" + ServletExec.FS +"web.xml";
		File applNaDDFile = new File(pathName);
		// File.renameTo depends on the platform and commonly fails when the target exists, so
		// web.xml is deleted before the temporary file is renamed onto it.
		applNaDDFile.delete();
        fileName.renameTo(applNaDDFile);
        // Clear out the Vector to stop storing error messages.
        xmlParsingErrors.removeAllElements();
        // trimToSize releases the storage the cleared error list had grown to.
        xmlParsingErrors.trimToSize();
	}
	/*-------------------------------------------------------------------------------*/
	/*--------------------------------ReadDD Code------------------------------------*/
	/*-------------------------------------------------------------------------------*/

	/**
	 * containsOnlyPCData - Determines if the node specified is a text Node
	 * with a value that is not just white space, logging an error otherwise.
	 * @param node The first child node of the tag being checked.
	 */
	private boolean containsOnlyPCData (Node node)
	{
		// The caller passes an element's first child, so null means an empty tag. That is reported
		// as invalid by returning false, with no message.
		if (node == null)
			return false;
		String type;
		String parentType;
		type = node.getNodeName();
		// A node reached as a first child always has a parent, so getParentNode is not null here.
		parentType = node.getParentNode().getNodeName();
		// Only a plain text node passes. A nested element, a comment or a CDATA section as the
		// first child fails. Checking the first child alone works because ReadDD normalized the
		// tree, which merges adjacent text nodes into one.
		if (node.getNodeType() != Node.TEXT_NODE)
		{
			// not TEXT_NODE
			System.out.println("ServletExec: A " + type + " tag " +
				"(with a value of '" + node.getNodeValue() + "')" +
				" is an invalid Child Node for a " + parentType + " tag in the DD " +
				"file. The " + parentType + " tag should contain PCDATA and PCDATA " +
				"only.");
			addToXmlParseLog("A " + type + " tag (with a value of '" + node.getNodeValue() +
				"') is an invalid Child Node for a " + parentType + " tag in the DD " +
				"file. The " + parentType + " tag should contain PCDATA, and PCDATA " +
				"only.");
			return false;
		}
		else
		{
			// Is only a PCDATA Node, check to make sure it has a value.
			if (node.getNodeValue() == null || node.getNodeValue().trim().equals(""))
			{
               // Whitespace-only text, such as "  \n", is rejected, so every stored value is a
               // non-empty trimmed string.
               System.out.println("ServletExec: A " + type + " node has a value of " +
				  "null or just white space which is invalid. It's parent is a " +
				  parentType + " tag.");
			   addToXmlParseLog("A " + type + " node has a value of null or just " +
				  "white space which is invalid. It's parent is a " +
				  parentType + " tag.");
			   return false;
			}
		}
		return true;
	}
	/**
	 * ReadDD - Parses the application's WEB-INF/web.xml file.
	 */
	private void ReadDD()
	{
		// Built by appending to location, which the constructor ensures ends with a separator.
		String pathName = location + "WEB-INF" + ServletExec.FS +"web.xml";
		InputSource in;
		try
		{
			// First bump up against the web.xml file and verify that it exists
			// and that there is read access to it
			File applNaDDFile = new File(pathName);
			// A missing file returns without adding to xmlParsingErrors, while an unreadable file
			// adds a message.
			if (!applNaDDFile.exists())
			{
				System.out.println("ServletExec:  Failed to find \"" + pathName + "\"");
				return;
			}
			else if (!applNaDDFile.canRead())
			{
				System.out.println("ServletExec:  Need read access to \"" + pathName + "\"");
				addToXmlParseLog("Need read access to the DD file");
				return;
			}
					
			in = Resolver.createInputSource(applNaDDFile);
			Parser parser = new com.sun.xml.parser.Parser();
			Resolver resolver = new Resolver();
			XmlDocumentBuilder builder;
			builder = new XmlDocumentBuilder();
			// Public identifier from the DD's DOCTYPE. It is registered with the resolver so the
			// DTD is loaded from web.dtd on the class path instead of from the system identifier.
			String xmlString = "-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN";
			// Resolve the DTD to the web.dtd resource found on the class path
			java.net.URL temp = getClass().getResource("/web.dtd");
			String rName = temp.toString();
			resolver.registerCatalogEntry(xmlString, rName);
			parser.setEntityResolver(resolver);
			// Namespaces are turned off, so tag names are compared as plain strings such as
			// "web-app" and "servlet".
			builder.setDisableNamespaces(true);
			builder.setParser(parser);
			// The builder is attached to the parser before parse, and getDocument then returns the
			// tree built during this call.
			parser.parse(in);
			XmlDocument xmlDoc= builder.getDocument();
			Element xmlEl = xmlDoc.getDocumentElement();
			// Merges adjacent text nodes, so containsOnlyPCData finds a tag's whole text in its
			// first child.
			xmlEl.normalize();
			processDD(xmlEl,pathName);
			// Assigned only after processDD returns. Any exception above leaves parsedXmlDoc null,
			// and WriteDD then cannot run.
			parsedXmlDoc = xmlDoc;
		}
		catch (SAXParseException spe)
		{
			// Error generated by the parser
			System.out.println ("ServletExec: web.xml parsing error" + ", line = " +
				spe.getLineNumber() + ", uri = " + spe.getSystemId() );
			// Parser failures are printed but not added to xmlParsingErrors, and none of the DD
			// tables or built-ins are filled.
			System.out.println(spe);
		}
		catch (SAXException sxe)
		{
			// Error generated by this application
			// (or a parser-initialization error)
			Exception  x = sxe;
			// A SAXException can wrap another exception. The inner one is printed when present,
			// because it names the actual cause.
			if (sxe.getException() != null)
				x = sxe.getException();
			System.out.println("ServletExec: web.xml parsing exception: " + x);
		}
		catch (Exception e)
		{
			// Parsing error
			System.out.println("ServletExec: web.xml parsing exception: " + e);
		}
	}

	/**
	 * Registers the built-in servlets and mappings, then hands each child of web-app to its parse
	 * method by tag name. It is called only from ReadDD, once per instance, so the built-ins are
	 * added once.
	 */
	private void processDD(Element root, String filePathName)
	{
		// Root has to be the <web-app> element.
		String rootName = root.getTagName();
		// A root other than web-app is logged and nothing is registered, not even the built-ins.
		if (!rootName.equals("web-app"))
		{
			// error, file isn't a valid DD file
			logError("DD must have a web-app tag as the top element instead " +
				"of " + rootName ,filePathName);
			return;
		}
		// Run down the children of the root <web-app> element
		Node item = root.getFirstChild();
		// Check for an empty web-app tag.
		if (item == null)
		{
			// An empty web-app also returns before the built-ins are added.
			logError("The web-app tag is empty.",filePathName);
			return;
		}
		
		// Built-ins are registered before the children are parsed, so DD mappings are sorted in
		// among them. A DD servlet using one of these names replaces the built-in config through
		// put. The -1 is the same value parseServlet uses when there is no load-on-startup, so
		// LoadExternalServlets does not preload these.
		JSServletConfig servletConfigJSP10 = new
			JSServletConfig(context, "JSP10Servlet", "seldabex.servletexec.JSP10Servlet", new Hashtable(), -1);
		servletsPrefs.put("JSP10Servlet",servletConfigJSP10);
		JSServletConfig servletConfigSSI = new
			JSServletConfig(context, "SSIServlet", "seldabex.servletexec.SSIServlet", new Hashtable(), -1);
		servletsPrefs.put("SSIServlet",servletConfigSSI);
		JSServletConfig servletConfigAA = new
			JSServletConfig(context, "ApplAdminServlet", "seldabex.servletexec.ApplAdminServlet", new Hashtable(), -1);
		servletsPrefs.put("ApplAdminServlet",servletConfigAA);
		// Each built-in pattern is added to its alias vector and its servlet name to the paired
		// vector at the same index. The suffixes go in longest first, "*.shtml" (7) then "*.jsp"
		// (5), matching the order parseServletMapping keeps.
		prefixAliases.addElement("/servlet/*");
		prefixServlets.addElement("invoker");
		exactAliases.addElement("/admin");
		exactServlets.addElement("ApplAdminServlet");
		suffixAliases.addElement("*.shtml");
		suffixServlets.addElement("SSIServlet");
		suffixAliases.addElement("*.jsp");
		suffixServlets.addElement("JSP10Servlet");

		// Walks every sibling. Whitespace text nodes (named "#text") and unknown tags match no
		// branch and are ignored without a message.
		do
		{
			// Parse the node according to its name.
			String nodeType = item.getNodeName();
			// Each tag name goes to exactly one handler. Handlers for tags allowed once per
			// web-app check their own "already seen" state.
			if ( nodeType.equals( "icon") )
				parseIcon(item, filePathName);
			else if (nodeType.equals("display-name"))
				parseDisplayName(item, filePathName);
			else if (nodeType.equals("description"))
				parseDescription(item, filePathName);
			else if (nodeType.equals("distributable"))
				parseDistributable(item);
			else if (nodeType.equals("context-param"))
				parseContextParam(item, filePathName);
			else if (nodeType.equals("servlet"))
				parseServlet(item, filePathName);
			else if (nodeType.equals("servlet-mapping"))
				parseServletMapping(item, filePathName);
			else if (nodeType.equals("session-config"))
				parseSessionConfig(item, filePathName);
			else if (nodeType.equals("mime-mapping"))
				parseMimeMapping(item, filePathName);
			else if (nodeType.equals("welcome-file-list"))
				parseWelcomeFileList(item, filePathName);
			else if (nodeType.equals("error-page"))
				parseErrorPage(item, filePathName);
			else if (nodeType.equals("taglib"))
				parseTagLib(item, filePathName);
			else if (nodeType.equals("resource-ref"))
				parseResourceRef(item, filePathName);
			else if (nodeType.equals("security-constraint"))
				parseSecurityConstraint(item, filePathName);
			else if (nodeType.equals("login-config"))
				parseLoginConfig(item, filePathName);
			else if (nodeType.equals("security-role"))
				parseSecurityRole(item, filePathName);
			else if (nodeType.equals("env-entry"))
				parseEnvEntry(item, filePathName);
			else if (nodeType.equals("ejb-ref"))
				parseEjbRef(item, filePathName);
		} while ((item = item.getNextSibling()) != null);
	}
	/**
	 * A second top-level icon is detected only when the first one stored a small or large icon. An
	 * icon tag with no valid children therefore does not block a later one.
	 */
	private void parseIcon(Node iconEl, String filePathName)
	{
		if (smallIcon!=null || largeIcon!=null)
		{
			logError("A web-app tag element can only have 1 top-level icon " +
				"tag element. Extras were found and ignored.", filePathName);
			return;
		}
		else
		{
			// Children are read by index, and whitespace text nodes simply match neither name.
			NodeList iconColl = iconEl.getChildNodes();
			Node iconSub;
			String type;
			for (int iconSubI=0; iconSubI <  iconColl.getLength(); iconSubI++)
			{
				iconSub = (Node) iconColl.item(iconSubI);
				type = iconSub.getNodeName();
				// Now, check to see what kind of sub-element this icon is.
				if (type.equals("small-icon"))
				{
					// Handling the small-icon subElement
					if (smallIcon != null)
					{
						logError("An icon tag element can only have 1 small-icon " +
							"tag element. Extras were found and ignored.", filePathName);
						continue;
					}
					else
					{
						Node tmpNode = iconSub.getFirstChild();
						if (containsOnlyPCData(tmpNode))
						{
							if (tmpNode.getNodeValue()==null)
								continue;
							else
								smallIcon = tmpNode.getNodeValue().trim();
						}
						else
							continue;
					}
				}
				else if (type.equals("large-icon"))
				{
					// Handling the large-icon sub-element
					if (largeIcon != null)
					{
						logError("An icon tag element can only have 1 large-icon " +
							"tag element. Extras were found and ignored.", filePathName);
						continue;
					}
					else
					{
						Node tmpNode = iconSub.getFirstChild();
						if (containsOnlyPCData(tmpNode))
						{
							if (tmpNode.getNodeValue()==null)
								continue;
							else
								largeIcon = tmpNode.getNodeValue().trim();
						}
						else
							continue;
					}
				}
			}
			return;
		}
	}
	/**
	 * Reads only the first child text. Content that fails containsOnlyPCData leaves displayName
	 * null, so a later display-name tag is still accepted.
	 */
	private void parseDisplayName(Node displayNameEl, String filePathName)
	{
		if (displayName != null)
		{
			logError("There can only be 1 top-level display-name tag. Extras were found and ignored.", filePathName);
			return;
		}
		else
		{
			Node tmpNode = displayNameEl.getFirstChild();
			if (containsOnlyPCData(tmpNode))
			{
				if (tmpNode.getNodeValue()==null)
					return;
				else
					displayName = tmpNode.getNodeValue().trim();
			}
			else
				return;
		}
	}
	/**
	 * Unlike parseDisplayName, an empty description tag is logged here before containsOnlyPCData
	 * is consulted.
	 */
	private void parseDescription(Node descriptionEl, String filePathName)
	{
		if (description != null)
		{
			logError("There can only be 1 top-level description tag. Extras were found and ignored.", filePathName);
			return;
		}
		else
		{
			Node tmpNode = descriptionEl.getFirstChild();
			if (tmpNode == null)
			{
				logError("The top-level description tag is empty.", filePathName);
				return;
			}
			else if (containsOnlyPCData(tmpNode))
			{
				if (tmpNode.getNodeValue()==null)
					return;
				else
					description = tmpNode.getNodeValue().trim();
			}
			else
				return;
		}
	}
	/**
	 * Presence of the tag alone sets the flag; its content is not examined.
	 */
	private void parseDistributable(Node distributableEl)
	{
		distributable = true;
	}
	/**
	 * Collects name, value and optional description from the children, then stores an InitParam
	 * only when both name and value were found.
	 */
	private void parseContextParam(Node contextParam, String filePathName)
	{
		String paramName = null;
		String paramValue = null;
		String paramDescription = null;
		NodeList paramColl = contextParam.getChildNodes();
		Node paramSub;
		String type;
		// A duplicate param-name or param-value is logged and skipped, so the first valid one is
		// kept.
		for (int paramSubI = 0; paramSubI < paramColl.getLength(); paramSubI++)
		{
			paramSub = (Node) paramColl.item(paramSubI);
			type = paramSub.getNodeName();
			// Now, check to see what kind of sub-element this context param is.
			if (type.equals("param-name"))
			{
				// Handling the param-name subElement
				if (paramName != null)
				{
					logError("A context-param tag can only have 1 param-name " +
						"tag. Extras were found and ignored. ", filePathName);
				}
				else
				{
					// Check if PCDATA or inline Node tag
					Node tmpNode = paramSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							paramName = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (type.equals("param-value"))
			{
				// Handling the param-value element
				if (paramValue != null)
				{
					logError("A context-param tag can only have 1 param-value " +
						"tag. Extras were found and ignored. ", filePathName);
				}
				else
				{
					// Check if PCDATA or inline Node tag
					Node tmpNode = paramSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							paramValue = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (type.equals("description"))
			{
				// Handling the description element
				if (paramDescription != null)
				{
					logError("A context-param tag can only have 1 description " +
						"tag. Extras were found and ignored.", filePathName);
					break;
				}
				// Check if PCDATA or inline Node tag
				Node tmpNode = paramSub.getFirstChild();
				if (containsOnlyPCData(tmpNode))
				{
					if (tmpNode.getNodeValue()==null)
						continue;
					else
						paramDescription = tmpNode.getNodeValue().trim();
				}
				else
					continue;
			}
		}
		// Done checking the children nodes, now write
		// out errors for any missing elements.
		if (paramName == null)
		{
			logError("A context-param tag was found lacking the requried " +
				"param-name tag.", filePathName);
			return;
		}
		if (paramValue == null)
		{
			logError("A context-param tag was found lacking the required " +
				"param-value tag.", filePathName);
			return;
		}
		// Keyed by the trimmed name, so a later context-param with the same name replaces this
		// one.
		InitParam tmpInitParam = new InitParam(paramName,paramValue,paramDescription);
		this.contextParams.put(paramName,tmpInitParam);
	}
	/**
	 * Gathers one servlet's settings into locals and stores a JSServletConfig only when a name and
	 * exactly one of servlet-class or jsp-file are present.
	 */
	private void parseServlet(Node servletEl,String filePathName)
	{
		Node sub = servletEl.getFirstChild();
		// Check for an empty servlet tag
		if (sub == null)
		{
			logError("An empty servlet tag was found. Certain sub-tags are " +
				"required.", filePathName);
			return;
		}
		// These locals shadow the top-level icon, name and description fields, so servlet values
		// never touch the application-wide ones.
		boolean isServletClass = false;
		boolean isJspFile = false;
		boolean isIcon = false;
		String smallIcon = null;
		String largeIcon = null;
		String subName = null;
		String servletName = null;
		String displayName = null;
		String description = null;
		String className = null;
		String jspName = null;
		Hashtable initParams = new Hashtable();
		int loadOnStartup = -1;
		Hashtable roleRefs = new Hashtable();
		// In a do-while, continue jumps to the condition, which advances sub. A skipped child
		// still moves the walk on instead of repeating it.
		do
		{
			// Now that we have some element, parse it.
			subName = sub.getNodeName();
			// Now, check to see what kind of sub-element the current one is.
			if (subName.equals("icon"))
			{
				// Handling the icons subElement
				// Only permitted to have 1 icon element
				if (isIcon)
				{
					logError("A servlet tag element can only have 1 icon "
						+ "tag element. Extras were found and ignored.",
						filePathName);
					continue;
				}
				else
				{
					// Set before the icon's children are read, so a second icon tag is rejected
					// even if the first had no valid content.
					isIcon = true;
					// Loop through the Children of the icon and handle these.
					NodeList iconColl = sub.getChildNodes();
					Node iconSub;
					String iconSubName;
					for (int iconSubI=0; iconSubI <  iconColl.getLength(); iconSubI++)
					{
						iconSub = (Node) iconColl.item(iconSubI);
						iconSubName = iconSub.getNodeName();
						// Now, check to see what kind of sub-element the current icon is.
						if (iconSubName.equals("small-icon"))
						{
							// Handling the small-icon subElement
							if (smallIcon != null)
							{
								logError("A servlet tag can only have 1 small-icon " +
									"tag. Extras were found and ignored.", filePathName);
								continue;
							}
							else
							{
								Node tmpNode = iconSub.getFirstChild();
								if (containsOnlyPCData(tmpNode))
								{
									if (tmpNode.getNodeValue()==null)
										continue;
									else
										smallIcon = tmpNode.getNodeValue().trim();
								}
								else
									continue;
							}
						}
						else if (iconSubName.equals("large-icon"))
						{
							// Handling the large-icon sub-element
							if (largeIcon != null)
							{
								logError("A servlet tag can only have 1 large-icon " +
									"tag. Extras were found and ignored.", filePathName);
								continue;
							}
							else
							{
								Node tmpNode = iconSub.getFirstChild();
								if (containsOnlyPCData(tmpNode))
								{
									if (tmpNode.getNodeValue()==null)
										continue;
									else
										largeIcon = tmpNode.getNodeValue().trim();
								}
								else
									continue;
							}
						}
					}
				}
			}
			else if (subName.equals("servlet-name"))
			{
				// Handling the servlet-name element
				if (servletName != null)
				{
					logError("A servlet tag can only have 1 servlet-name " +
						"tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = sub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							servletName = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (subName.equals("display-name"))
			{
				// Handling the display-name element
				if (displayName != null)
				{
					logError("A servlet tag can only have 1 display-name " +
						"tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = sub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							displayName = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (subName.equals("description"))
			{
				// Handling the description element
				if (description != null)
				{
					logError("A servlet tag can only have 1 description " +
						"tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = sub.getFirstChild();
					if (tmpNode==null)
					{
						logError("A servlet tag contains an empty description tag. "
							+ "The description tag will be ignored.", filePathName);
						continue;
					}
					else if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							description = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (subName.equals("servlet-class"))
			{
				// Handling the servlet-class element
				if (isServletClass)
				{
					logError("A servlet tag can only have 1 servlet-class " +
						"tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else if (isJspFile)
				{
					logError("A servlet tag cannot have a servlet-class tag "
						+ "when a jsp-file tag is already in use there. ",
						filePathName);
					continue;
				}
				else
				{
					// Marked before the content is checked, so a servlet-class with invalid text
					// still blocks a later jsp-file or servlet-class; className then stays null
					// and the servlet is rejected below.
					isServletClass = true;
					Node tmpNode = sub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							className = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (subName.equals("jsp-file"))
			{
				// Handling the jsp-file element
				if (isJspFile)
				{
					logError("A servlet tag can only have 1 jsp-file " +
						"tag. Extras were found and ignored. ", filePathName);
					continue;
				}
				else if (isServletClass)
				{
					logError("A servlet tag cannot have a jsp-file tag when a "
						+ "servlet-class tag is already in use there.",
						filePathName);
					continue;
				}
				else
				{
					// The same rule as servlet-class, the other way round: the first of the two
					// tags claims the slot.
					isJspFile = true;
					Node tmpNode = sub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							jspName = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (subName.equals("init-param"))
			{
				// Handling the init-param(s) element
				parseInitParams(sub, filePathName, initParams);
			}
			else if (subName.equals("load-on-startup"))
			{
				// Handling the load-on-startup element
				Node tmpNode = sub.getFirstChild();
				// Missing tag keeps -1. A tag that is empty, not numeric or negative becomes 0
				// through the check below: "abc" leaves -1, which becomes 0, while "5" gives 5.
				try
				{
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()!=null)
							loadOnStartup = Integer.parseInt(tmpNode.getNodeValue().trim());
					}
				}
				catch (Exception e)
				{
				}
				// Zero is also the value LoadExternalServlets treats as "load, without a sorted
				// position".
				if (loadOnStartup < 0)
					loadOnStartup = 0;
			}
			else if (subName.equals("security-role-ref"))
			{
				// Handling the security-role-ref element
				parseSecurityRoleRef(sub, filePathName, roleRefs);
			}
		} while ((sub = sub.getNextSibling()) != null);
		// Done checking the children nodes, now
		// write out errors for any missing elements.
		if (servletName == null)
		{
			logError("A servlet tag was found lacking the required "
				+ "servlet-name tag. The servlet tag will be ignored.",
				filePathName);
			return;
		}
		// A servlet must name exactly one of a class or a JSP file. Both checks log and drop the
		// whole servlet tag.
		if (className == null && jspName == null)
		{
			logError("A servlet tag was found lacking the a servlet-class "
				+ "tag or a jsp-file tag. One or the other is required. "
				+ "The servlet tag will be ignored.", filePathName);
			return;
		}
		if (className != null && jspName != null)
		{
			logError("A servlet tag was found having both a servlet-class "
				+ "tag and a jsp-file tag. Only one or the other is allowed.",
				filePathName);
			return;
		}
		// className is null for JSP servlets. The JSP name, icons, texts and role refs are set
		// separately after construction.
		JSServletConfig servletConfig = new
			JSServletConfig(context, servletName, className, initParams, loadOnStartup);
		servletConfig.setSmallIcon(smallIcon);
		servletConfig.setLargeIcon(largeIcon);
		servletConfig.setDisplayName(displayName);
		servletConfig.setDescription(description);
		servletConfig.setJspName(jspName);
		servletConfig.setSecurityRoles(roleRefs);
		// put replaces any earlier config with the same servlet name, including a built-in one.
		servletsPrefs.put(servletName,servletConfig);
	}
	/**
	 * Adds at most one InitParam to the caller's table. A missing name or value logs and adds
	 * nothing.
	 */
	private void parseInitParams(Node initParam, String filePathName, Hashtable initParams)
	{
		String paramName = null;
		String paramValue = null;
		String paramDescription = null;
		// Uses a do-while over siblings like parseServlet, so each continue still advances
		// paramSub.
		Node paramSub = initParam.getFirstChild();
		// Check for an empty init-param tag
		if (paramSub == null)
		{
			logError("An empty init-param tag was found. Certain sub-elements "
				+ "are required.", filePathName);
			return;
		}
		String paramType;
		do
		{
			paramType = paramSub.getNodeName();
			// Now, check to see what kind of sub-element the current one is.
			if (paramType.equals("param-name"))
			{
				// Handling the param-name element
				if (paramName != null)
				{
					logError("An init-param tag can only have 1 " 
						+ "param-name element. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = paramSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							paramName = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (paramType.equals("param-value"))
			{
				// Handling the param-value element
				if (paramValue != null)
				{
					logError("An init-param tag can only have 1 param-value " 
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = paramSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							paramValue = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (paramType.equals("description"))
			{
				// Handling the description element
				if (paramDescription != null)
				{
					logError("An init-param tag can only have 1 description " 
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = paramSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							paramDescription = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
		} while ((paramSub = paramSub.getNextSibling()) != null);
		// Done checking the children nodes, now
		// write out errors for any missing elements.
		if (paramName == null)
		{
			logError("An init-param tag was found lacking the required "
				+ "param-name tag.", filePathName);
			return;
		}
		if (paramValue == null)
		{
			logError("An init-param tag was found lacking the "
				+ "required param-value tag.", filePathName);
			return;
		}
		InitParam tmpInitParam = new InitParam(paramName,paramValue,paramDescription);
		// Keyed by parameter name, so a repeated init-param name in one servlet overwrites the
		// earlier value.
		initParams.put(paramName,tmpInitParam);
		
	}
	/**
	 * Builds one SecurityRoleRef from description, role-name and role-link. Name and link are
	 * required; the result goes into the servlet's own table passed in by the caller.
	 */
	private void parseSecurityRoleRef(Node roleRef, String fileName, Hashtable roleRefs)
	{
		String description = null;
		String roleName = null;
		String roleLink = null;
		NodeList roleRefChildren = roleRef.getChildNodes();
		Node rrChild;
		String rrType;
		for (int rrI = 0; rrI < roleRefChildren.getLength(); rrI++)
		{
			rrChild = (Node) roleRefChildren.item(rrI);
			rrType = rrChild.getNodeName();
			// Now, check to see what kind of sub-element the current one is.
			if (rrType.equals("description"))
			{
				// Handling the description sub-element
				if (description != null)
				{
					logError("A security-role-ref tag can only have 1 description "
						+ "tag. Extras were found and ignored.", fileName);
					break;
				}
				else
				{
					Node tmpNode = rrChild.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							description = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (rrType.equals("role-name"))
			{
				// Handling the role-name sub-element
				if (roleName != null)
				{
					logError("A security-role-ref tag can only have 1 role-name "
						+ "tag. Extras were found and ignored.", fileName);
					break;
				}
				else
				{
					Node tmpNode = rrChild.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							roleName = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (rrType.equals("role-link"))
			{
				// Handling the role-link sub-element
				if (roleLink != null)
				{
					logError("A security-role-ref tag can only have 1 role-link "
						+ "tag. Extras were found and ignored.", fileName);
					break;
				}
				else
				{
					Node tmpNode = rrChild.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							roleLink = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
		}
		// Done checking the children nodes, now
		// write out errors for any missing elements.
		if (roleName == null)
		{
			logError("A security-role-ref tag was found lacking "
				+ "the required role-name tag.", fileName);
			return;
		}
		if (roleLink == null)
		{
			logError("A security-role-ref tag was found lacking "
				+ "the required role-link tag.", fileName);
			return;
		}
		SecurityRoleRef roleReference = new SecurityRoleRef(description, roleName, roleLink);
		// Keyed by role name, so two refs with the same role-name keep only the later one.
		roleRefs.put(roleName,roleReference);
	}
	/**
	 * Reads one servlet-name and one url-pattern, then files the pair under suffix, prefix,
	 * default or exact matching according to the pattern's shape.
	 */
	private void parseServletMapping(Node mapping, String filePathName)
	{
		String servletName = null;
		String urlPattern = null;
		NodeList mappingColl = mapping.getChildNodes();
		Node mappingSub;
		String type;
		// Duplicates of either tag are logged and ignored, so the first valid value wins.
		for (int mappingSubI = 0; mappingSubI < mappingColl.getLength(); mappingSubI++)
		{
			mappingSub = (Node) mappingColl.item(mappingSubI);
			type = mappingSub.getNodeName();
			// Now, check to see what kind of sub-element this servlet mapping is.
			if (type.equals("servlet-name"))
			{
				// Handling the servlet-name subElement
				if (servletName != null)
				{
					logError("A servlet-mapping tag can only have 1 servlet-name " +
						"tag. Extras were found and ignored.", filePathName);
				}
				else
				{
					// Check if PCDATA or inline Node tag
					Node tmpNode = mappingSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							servletName = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (type.equals("url-pattern"))
			{
				// Handling the url-pattern element
				if (urlPattern != null)
				{
					logError("A servlet-mapping tag can only have 1 url-pattern " +
						"tag. Extras were found and ignored.", filePathName);
				}
				else
				{
					// Check if PCDATA or inline Node tag
					Node tmpNode = mappingSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							urlPattern = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
		}
		// Done checking the children nodes, now write out
		// errors if either of the required elements are missing.
		if (servletName == null)
		{
			logError("A servlet-mapping tag was found lacking the " +
				"required servlet-name tag.", filePathName);
			return;
		}
		if (urlPattern == null)
		{
			logError("A servlet-mapping tag was found lacking the " +
				"required url-pattern tag.", filePathName);
			return;
		}
		// Valid servlet and mapping, now insert it in the correct
		// spot in the prefix, suffix, or exact Vector. Each Vector is
		// kept sorted longest to shortest, so that the first match
		// found when looking up a request path is the most specific one.
		// A pattern of "/" makes the servlet the default servlet.
		if (urlPattern.startsWith("*."))
		{
			// Patterns starting with "*." are suffix matches; they are not given a leading slash.
			int size = suffixAliases.size();
			int i=0;
			// Insertion goes before the first shorter alias, so equal lengths keep arrival order.
			// With the built-ins ["*.shtml", "*.jsp"], "*.html" (6) lands at index 1 and
			// "*.properties" (12) at index 0.
			for (;i<size;i++)
			{
				String matchedAlias = (String)suffixAliases.elementAt(i);
				if (urlPattern.length() > matchedAlias.length())
				{
					suffixAliases.insertElementAt(urlPattern,i);
					suffixServlets.insertElementAt(servletName,i);
					break;
				}
			}
			// Reaching the end means nothing was shorter, so the pattern is appended to both
			// vectors together.
			if (i==size)
			{
				suffixAliases.addElement(urlPattern);
				suffixServlets.addElement(servletName);
			}
		}
		else if (urlPattern.endsWith("/*"))
		{
			if (!urlPattern.startsWith("/"))
				urlPattern = '/' + urlPattern;
			int size = prefixAliases.size();
			int i=0;
			for (;i<size;i++)
			{
				String matchedAlias = (String)prefixAliases.elementAt(i);
				if (urlPattern.length() > matchedAlias.length())
				{
					prefixAliases.insertElementAt(urlPattern,i);
					prefixServlets.insertElementAt(servletName,i);
					break;
				}
			}
			if (i==size)
			{
				prefixAliases.addElement(urlPattern);
				prefixServlets.addElement(servletName);
			}
		}
		else if (urlPattern.equals("/"))
		{
			// A later "/" mapping replaces an earlier one; only one default servlet is kept.
			defaultServlet = servletName;
		}
		else
		{
			// Exact patterns also get a leading slash, so "login" is stored as "/login"; only
			// equality is tested against them, but the same length ordering is kept.
			if (!urlPattern.startsWith("/"))
				urlPattern = '/' + urlPattern;
			int size = exactAliases.size();
			int i=0;
			for (;i<size;i++)
			{
				String matchedAlias = (String)exactAliases.elementAt(i);
				if (urlPattern.length() > matchedAlias.length())
				{
					exactAliases.insertElementAt(urlPattern,i);
					exactServlets.insertElementAt(servletName,i);
					break;
				}
			}
			if (i==size)
			{
				exactAliases.addElement(urlPattern);
				exactServlets.addElement(servletName);
			}
		}
	}
	/**
	 * Applies at most one session-config per web-app. The first valid session-timeout sets both
	 * the minutes field and the session context's invalidation time.
	 */
	private void parseSessionConfig(Node sessionConfig, String filePathName)
	{
		if (haveSessionConfig)
		{
			logError("A web-app tag can only have 1 session-config tag. " +
			"Extras were found and ignored.", filePathName);
			return;
		}
		else
		{
			// Set before the content is read, so even an empty or invalid first session-config
			// blocks later ones.
			haveSessionConfig = true;
			String sessionTimeout = null;
			NodeList sessionColl = sessionConfig.getChildNodes();
			Node sessionSub;
			String type;
			for (int sessionSubI = 0; sessionSubI < sessionColl.getLength(); sessionSubI++)
			{
				sessionSub = (Node) sessionColl.item(sessionSubI);
				type = sessionSub.getNodeName();
				// Now, check to see what kind of sub-element this session-config child is.
				if (type.equals("session-timeout"))
				{
					// Handling the session-timeout subElement
					if (sessionTimeout != null)
					{
						logError("A session-config tag can only have 1 session-timeout "
							+ "tag.", filePathName);
						break;
					}
					else
					{
						// Check if PCDATA or inline Node tag
						Node tmpNode = sessionSub.getFirstChild();
						if (containsOnlyPCData(tmpNode))
						{
							if (tmpNode.getNodeValue()!=null)
								sessionTimeout = tmpNode.getNodeValue().trim();
						}
					}
				}
			}
			// Done with session-config checking, now apply
			// the session-timeout if one was found.
			if (sessionTimeout != null)
			{
				try
				{
					// parseInt accepts signed values, so "-5" is stored and passed through
					// unchanged. Non-numeric text leaves the previous value, 30 by default, in
					// place.
					this.sessionTimeout = Integer.parseInt(sessionTimeout);
					sessionContext.setInvalidationtime(this.sessionTimeout * 60 * 1000);
				}
				catch (NumberFormatException nfe)
				{
					logError("A session-config tag contains a session-timeout " +
						"tag that has Non-Integer PCData. The previously set "
						+ "value will be used instead.", filePathName);
				}
			}
		}
	}
	/**
	 * Needs one extension and one mime-type. A repeated extension in a later mapping replaces the
	 * earlier type.
	 */
	private void parseMimeMapping(Node mimeMapEl, String filePathName)
	{
		String mappingType = null;
		String mappingExtension = null;
		NodeList mimeMapColl = mimeMapEl.getChildNodes();
		Node mimeMapSub;
		String type;
		for (int mimeMapSubI = 0; mimeMapSubI < mimeMapColl.getLength(); mimeMapSubI++)
		{
			mimeMapSub = (Node) mimeMapColl.item(mimeMapSubI);
			type = mimeMapSub.getNodeName();
			// Now, check to see what kind of sub-element the mime-mapping sub-element is.
			if (type.equals("extension"))
			{
				// Handling the extension element
				if (mappingExtension != null)
				{
					logError("A mime-mapping tag can only have 1 extension tag. Extras "+ 
						"were found and ignored.", filePathName);
				}
				else
				{
					// Check if PCDATA or inline Node tag
					Node tmpNode = mimeMapSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							mappingExtension = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (type.equals("mime-type"))
			{
				// Handling the mime-type element
				if (mappingType != null)
				{
					logError("A mime-mapping tag can only have one mime-type " +
						"tag. Extras were found and ignored.", filePathName);
				}
				else
				{
					// Check if PCDATA or inline Node tag
					Node tmpNode = mimeMapSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							mappingType = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
		}
		// Done checking the children nodes, now write out
		// errors if either of the required elements are missing.
		if (mappingExtension == null)
		{
			logError("A mime-mapping tag was found without the " +
				"required extension.", filePathName);
			return;
		}
		if (mappingType == null)
		{
			logError("A mime-mapping tag was found without the " +
				"required mime-type tag.", filePathName);
			return;
		}
		// Valid mime mapping
		if (mappingExtension.charAt(0) == '.')
			mappingExtension = mappingExtension.substring(1);
		// One leading dot is removed, so ".txt" is stored as "txt". charAt(0) cannot fail here,
		// because the trimmed value passed containsOnlyPCData and so is not empty.
		mimeMapping.put(mappingExtension,mappingType);
	}
	/**
	 * Collects welcome-file names in DD order, skipping entries that fail the PCDATA check.
	 */
	private void parseWelcomeFileList(Node welcomeFileList, String filePathName)
	{
		// "Already seen" is judged by the list having entries, so a first welcome-file-list that
		// yielded no valid names does not block a later one.
		if (welcomeFiles.size()>0)
		{
			logError("A web-app tag can only have 1 welcome-file-list " +
				"tag. Extras were found and ignored. ", filePathName);
			return;
		}
		else
		{
			NodeList wFileListColl = welcomeFileList.getChildNodes();
			Node wFileSub;
			String type;
			for (int wFileSubI = 0; wFileSubI < wFileListColl.getLength(); wFileSubI++)
			{
				wFileSub = (Node) wFileListColl.item(wFileSubI);
				type = wFileSub.getNodeName();
				if (type.equals("welcome-file"))
				{
					// Check if PCDATA or inline Node tag
					Node tmpNode = wFileSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						// Appended in document order, which is the order processApplRequest tries
						// them.
						if (tmpNode.getNodeValue()!=null)
							welcomeFiles.addElement(tmpNode.getNodeValue().trim());
					}
				}
			}
		}
	}
	/**
	 * An error page needs a location and exactly one of error-code or exception-type. It is stored
	 * in the table matching the one present.
	 */
	private void parseErrorPage(Node errorPage, String filePathName)
	{
		String errorCode=null;
		String exceptionName=null;
		String location=null;
		NodeList errorPageColl = errorPage.getChildNodes();
		Node errorPageSub;
		String type;
		for (int errorPageSubI = 0; errorPageSubI < errorPageColl.getLength(); errorPageSubI++)
		{
			errorPageSub = (Node) errorPageColl.item(errorPageSubI);
			type = errorPageSub.getNodeName();
			// Now, check to see what kind of sub-element this error-page sub-element is.
			if (type.equals("error-code"))
			{
				// Handling the error-code element
				if (errorCode != null)
					logError("An error-page tag can only have 1 error-code tag. " +
						"Extras were found and ignored.", filePathName);
				else
				{
					// Check if PCDATA or inline Node tag
					Node tmpNode = errorPageSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							errorCode = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (type.equals("exception-type"))
			{
				// Handling the exception-type element
				if (exceptionName != null)
					logError("An error-page tag can only have 1 exception-type " +
						"tag. Extras were found and ignored.", filePathName);
				else
				{
					// Check if PCDATA or inline Node tag
					Node tmpNode = errorPageSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							exceptionName = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (type.equals("location"))
			{
				// Handling the location element
				if (location != null)
				{
					logError("An error-page tag can only have 1 location tag. " +
						"Extras were found and ignored.", filePathName);
					break;
				}
				// Check if PCDATA or inline Node tag
				Node tmpNode = errorPageSub.getFirstChild();
				if (containsOnlyPCData(tmpNode))
				{
					if (tmpNode.getNodeValue()==null)
						continue;
					else
						location = tmpNode.getNodeValue().trim();
				}
				else
					continue;
			}
		}
		// Done checking the children nodes, now write out errors
		// if location is missing and both error-code or exception type are missing.
		if (location == null)
		{
			// Missing location is checked first, so such a tag is dropped even when its code or
			// exception is valid.
			logError("An error-page tag element was found lacking the " +
				"required location tag.", filePathName);
			return;
		}
		// Exactly one of the two keys must be present: neither, or both, logs and drops the tag.
		if (errorCode == null)
		{
			if (exceptionName == null)
			{
				logError("An error-page tag was found lacking either an " +
					"error-code tag or an exception-type tag. One or the "+
					"other must be present.", filePathName);
				return;
			}
			// Keyed by the class name text as written, which processApplRequest later compares
			// with the thrown exception's class name.
			errorPageForException.put(exceptionName,location);
		}
		else
		{
			if (exceptionName != null)
			{
				logError("An error-page tag was found containing both an "
					+ "error-code tag and an exception-type tag. It should "
					+ "have only one or the other.", filePathName);
				return;
			}
			errorPageForCode.put(errorCode,location);
		}
	}
	/**
	 * Needs both a taglib-uri and a taglib-location. The pair is stored URI to location.
	 */
	private void parseTagLib(Node taglib, String filePathName)
	{
		String tagLibUri = null;
		String tagLibLoc = null;
		NodeList tagLibColl = taglib.getChildNodes();
		Node tagLibSub;
		String type;
		for (int tagLibSubI = 0; tagLibSubI < tagLibColl.getLength(); tagLibSubI++)
		{
			tagLibSub = (Node) tagLibColl.item(tagLibSubI);
			type = tagLibSub.getNodeName();
			// Now, check to see what kind of sub-element this taglib context param is.
			if (type.equals("taglib-uri"))
			{
				// Handling the taglib-uri subElement
				if (tagLibUri != null)
				{
					logError("A taglib tag can only have 1 taglib-uri tag. " +
						"Extras were found and ignored.", filePathName);
				}
				else
				{
					// Check if PCDATA or inline Node tag
					Node tmpNode = tagLibSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							tagLibUri = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			else if (type.equals("taglib-location"))
			{
				// Handling the taglib-location element
				if (tagLibLoc != null)
				{
					logError("A taglib tag can only have 1 taglib-location tag. " +
						"Extras were found and ignored.", filePathName);
					break;
				}
				// Check if PCDATA or inline Node tag
				Node tmpNode = tagLibSub.getFirstChild();
				if (containsOnlyPCData(tmpNode))
				{
					if (tmpNode.getNodeValue()==null)
						continue;
					else
						tagLibLoc = tmpNode.getNodeValue().trim();
				}
				else
					continue;
			}
		}
		// Done checking the children nodes, now write out errors
		// if either tag-lib-uri or tagLibLocation are missing.
		if (tagLibUri == null)
		{
			logError("A taglib tag was found lacking the required"
				+ " tablib-uri tag.", filePathName);
			return;
		}
		if (tagLibLoc == null)
		{
			logError("A taglib tag element was found lacking the required"
				+ " taglib-location tag.", filePathName);
			return;
		}
		// A later taglib with the same URI replaces this location.
		taglibs.put(tagLibUri,tagLibLoc);
	}
	/**
	 * Name, type and auth are required; the description is optional. The entry is keyed by
	 * res-ref-name.
	 */
	private void parseResourceRef(Node resource, String filePathName)
	{
		String resName = null;
		String resType = null;
		String resAuth = null;
		String resDescription = null;
		Node resourceRefSub = resource.getFirstChild();
		// Check for an empty res-ref tag
		if (resourceRefSub == null)
		{
			logError("An empty resource-ref tag was found. Certain sub-elements "
				+ "are required.", filePathName);
			return;
		}
		String resRefType;
		do
		{
			// Now that we have some element, parse it.
			resRefType = resourceRefSub.getNodeName();
			// Now, check to see what kind of sub-element the current resource is.
			if (resRefType.equals("res-ref-name"))
			{
				// Handling the res-ref-name element
				if (resName != null)
				{
					logError("A resource-ref tag can only have 1 res-ref-name " +
						"tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = resourceRefSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							resName = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			// These are separate ifs, not else-ifs, but a node has one name, so at most one of
			// them applies to each child.
			if (resRefType.equals("res-type"))
			{
				// Handling the res-type element
				if (resType != null)
				{
					logError("A resource-ref tag can only have 1 res-type " +
						"tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = resourceRefSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							resType = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			if (resRefType.equals("res-auth"))
			{
				// Handling the res-auth element
				if (resAuth != null)
				{
					logError("A resource-ref tag can only have 1 res-auth " +
						"tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = resourceRefSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							resAuth = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			if (resRefType.equals("description"))
			{
				// Handling the description element
				if (resDescription != null)
				{
					logError("A resource-ref tag can only have 1 description " +
						"tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					// Check if PCDATA or inline Node tag
					Node tmpNode = resourceRefSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							resDescription = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
		} while ((resourceRefSub = resourceRefSub.getNextSibling()) != null);
		// Done checking the children nodes, now
		// write out errors for any missing elements.
		if (resName == null)
		{
			logError("A resource-ref tag was found lacking the required "
				+ "res-ref-name tag.", filePathName);
			return;
		}
		if (resType == null)
		{
			logError("A resource-ref tag was found lacking the required "
				+ "res-type tag.", filePathName);
			return;
		}
		if (resAuth == null)
		{
			logError("A resource-ref tag was found lacking the required "
				+ "res-auth tag.", filePathName);
			return;
		}
		// The description is attached after construction and may be null.
		ResourceRef tmpResourceRef = new ResourceRef(resName, resType, resAuth);
		tmpResourceRef.setDescription(resDescription);
		resourceRefs.put(resName,tmpResourceRef);
	}
	/**
	 * Builds one SecurityConstraint from its web-resource-collections and optional auth and
	 * user-data constraints. It is stored only if at least one named collection was read.
	 */
	private void parseSecurityConstraint(Node securityConstraint, String filePathName)
	{
		// Collections are keyed by web-resource-name, so two collections with the same name in one
		// constraint keep only the later one.
		Hashtable resourceCollections = new Hashtable();
		AuthConstraint authConstraint = null;
		UserDataConstraint dataConstraint = null;
		Node securityConstraintSub = securityConstraint.getFirstChild();
		// Check for an empty security-constraint tag.
		if (securityConstraintSub == null)
		{
			logError("An empty security-constraint tag was found. Certain "
				+ "sub-elements are required.", filePathName);
			return;
		}
		String scType, scChildName;
		do
		{
			// Now that we have some element, parse it.
			scType = securityConstraintSub.getNodeName();
			// Now, check to see what kind of sub-element the current resource collection is.
			if (scType.equals("web-resource-collection"))
			{
				// lookging for web-resource-name, url-pattern(s) http-methods, and description.
				Node scChildNode = securityConstraintSub.getFirstChild();
				// check for empty web-resource-collection tag.
				if (scChildNode == null)
				{
					logError("An empty web-resource-collection tag was found. "
						+ "Certain sub-elements are required.", filePathName);
					// This continue belongs to the outer do-while, so it moves on to the next
					// child of the security-constraint.
					continue;
				}
				String webResourceName=null;
				// url-pattern and http-method may repeat. Every valid value is kept, in document
				// order.
				Vector urlPattern = new Vector(0,1);
				Vector httpMethods = new Vector(0,1);
				String wrcDescription=null;
				// Walk through the children of this web-resource-collection tag
				// Handle each one individually.
				do
				{
					scChildName = scChildNode.getNodeName();
					// Now, check to see what kind of sub-element the current one is.
					if (scChildName.equals("web-resource-name"))
					{
						// Handle the web-resource-name element
						if (webResourceName != null)
						{
							logError("A web-resource-collection tag can only have " +
								"1 web-resource-name tag. Extras were found and ignored.",
								filePathName);
							continue;
						}
						else
						{
							Node tmpNode = scChildNode.getFirstChild();
							if (containsOnlyPCData(tmpNode))
							{
								if (tmpNode.getNodeValue()==null)
									continue;
								else
									webResourceName = tmpNode.getNodeValue().trim();
							}
							else
								continue;
						}
					}
					// No duplicate check here: each url-pattern adds another entry.
					if (scChildName.equals("url-pattern"))
					{
						// Handle the url-pattern element
						Node tmpNode = scChildNode.getFirstChild();
						if (containsOnlyPCData(tmpNode))
						{
							if (tmpNode.getNodeValue()==null)
								continue;
							else
								urlPattern.addElement(tmpNode.getNodeValue().trim());
						}
						else
							continue;
					}
					if (scChildName.equals("http-method"))
					{
						// Handle the http-method element
						Node tmpNode = scChildNode.getFirstChild();
						if (containsOnlyPCData(tmpNode))
						{
							if (tmpNode.getNodeValue()==null)
								continue;
							else
								httpMethods.addElement(tmpNode.getNodeValue().trim());
						}
						else
							continue;
					}
					if (scChildName.equals("description"))
					{
						// handle the description element
						if (wrcDescription != null)
						{
							logError("A web-resource-collection tag can only have 1 "
								+ "description tag. Extras were found and ignored.",
								filePathName);
							continue;
						}
						else
						{
							Node tmpNode = scChildNode.getFirstChild();
							if (containsOnlyPCData(tmpNode))
							{
								if (tmpNode.getNodeValue()==null)
									continue;
								else
									wrcDescription = tmpNode.getNodeValue().trim();
							}
							else
								continue;
						}
					}
				} while ((scChildNode = scChildNode.getNextSibling()) != null);
				// check for a web-resource-name.
				if (webResourceName == null)
				{
					// error, no resource name given.
					logError("A web-resource-collection tag was found lacking " +
						"the required web-resource-name tag.", filePathName);
					// This continue is in the outer loop, after the inner walk, so a collection
					// without a name is dropped while the rest of the constraint is still read.
					continue;
				}
				// Okay to proceed, content verification has been done.
				WebResourceCollection tmpResCol = new WebResourceCollection(webResourceName);
				tmpResCol.setUrlPatterns(urlPattern);
				tmpResCol.setHttpMethods(httpMethods);
				tmpResCol.setDescription(wrcDescription);
				// Stored under its name; a same-named collection later in this constraint
				// overwrites it.
				resourceCollections.put(webResourceName,tmpResCol);
			}
			// Only one auth-constraint is kept. The object is created as soon as the first tag is
			// seen, so a later one is rejected even if the first was empty.
			if (scType.equals("auth-constraint"))
			{
				if (authConstraint != null)
				{
					logError("A security-constraint tag can only have 1 auth-constraint "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					// The auth-constraint tag may be empty; its role-name and
					// description sub-elements are all optional.
					authConstraint = new AuthConstraint();
					// going to walk through the sub-elements
					Node acNode = securityConstraintSub.getFirstChild();
					// Role names collect in document order, and an empty auth-constraint leaves
					// this list empty but still attached.
					Vector acRolenames = new Vector(0,1);
					if (acNode != null)
					{
						do
						{
							scChildName = acNode.getNodeName();
							// Now, check to see what kind of sub-element the current acNode is.
							if (scChildName.equals("role-name"))
							{
								// Handling the role-name element.
								Node tmpNode = acNode.getFirstChild();
								if (containsOnlyPCData(tmpNode))
								{
									if (tmpNode.getNodeValue()==null)
										continue;
									else
										acRolenames.addElement(tmpNode.getNodeValue().trim());
								}
								else
									continue;
							}
							if (scChildName.equals("description"))
							{
								// Handling the description element
								if (authConstraint.getDescription() != null)
								{
									logError("An auth-constraint tag can only have 1 " +
										"description tag. Extras were found and ignored.",
										filePathName);
									continue;
								}
								else
								{
									Node tmpNode = acNode.getFirstChild();
									if (containsOnlyPCData(tmpNode))
									{
										if (tmpNode.getNodeValue()==null)
											continue;
										else
											authConstraint.setDescription(tmpNode.getNodeValue().trim());
									}
									else
										continue;
								}
							}
						} while ((acNode = acNode.getNextSibling()) != null);
					}
					// The role list is set once, after all children, so every valid role-name is
					// included.
					authConstraint.setRoleNames(acRolenames);
				}
			}
			if (scType.equals("user-data-constraint"))
			{
				if (dataConstraint != null)
				{
					logError("A security-constraint tag can only have 1 "
						+ "user-data-constraint tag. Extras were found and ignored.",
						filePathName);
					continue;
				}
				// Collect transportGuarantee and description for the
				// UserDataConstraint object.
				String udcTransportGuarantee=null;
				String udcDescription=null;
				// going to walk through the sub-elements, looking for transportGuarantee
				// and description
				Node udcNode = securityConstraintSub.getFirstChild();
				// Unlike auth-constraint, an empty user-data-constraint is logged and produces
				// nothing.
				if (udcNode == null)
				{
					logError("An empty user-data-constraint tag was found. "
						+ "Certain sub-tags are required.", filePathName);
					continue;
				}
				do
				{
					scChildName = udcNode.getNodeName();
					// Now, check to see what kind of sub-element the current udcNode is.
					if (scChildName.equals("transport-guarantee"))
					{
						// Handling the transport-guarantee element.
						if (udcTransportGuarantee != null)
						{
							logError("A user-data-constraint tag can only have " +
								"1 transport-guarantee tag. Extras were found and " +
								"ignored.", filePathName);
							continue;
						}
						else
						{
							Node tmpNode = udcNode.getFirstChild();
							if (containsOnlyPCData(tmpNode))
							{
								if (tmpNode.getNodeValue()==null)
									continue;
								else
									udcTransportGuarantee = tmpNode.getNodeValue().trim();
							}
							else
								continue;
						}
					}
					if (scChildName.equals("description"))
					{
						// Handling the description element
						if (udcDescription != null)
						{
							logError("A user-data-constraint tag can only have 1 " +
								"description tag. Extras were found and ignored.",
								filePathName);
							continue;
						}
						else
						{
							Node tmpNode = udcNode.getFirstChild();
							if (containsOnlyPCData(tmpNode))
							{
								if (tmpNode.getNodeValue()==null)
									continue;
								else
									udcDescription = tmpNode.getNodeValue().trim();
							}
							else
								continue;
						}
					}
				} while ((udcNode = udcNode.getNextSibling()) != null);
				// Done looping through the sub-elements, time to do content verification
				// of the required elements.
				if (udcTransportGuarantee == null)
				{
					// Error, no transport-guarantee tag found.
					logError("A user-data-constraint tag was found lacking the " +
						"required transport-guarantee tag.", filePathName);
					// Without a transport-guarantee the data constraint stays null, so a later
					// user-data-constraint tag can still supply one.
					continue;
				}
				// Content verification done, create the UDC object
				dataConstraint = new UserDataConstraint(udcTransportGuarantee);
				dataConstraint.setDescription(udcDescription);
			}
		} while ((securityConstraintSub = securityConstraintSub.getNextSibling()) != null);
		// Verify that there is at least one Web Resource Collection.
		if (resourceCollections.isEmpty())
		{
			// Error, DD requires at least one web-resource-collection per security-contraint, none found, don't add constraint.
			logError("A security-constraint tag was found lacking " +
				"the required valid web-resource-name tag.", filePathName);
			return;
		}
		// Content verification complete, now create the SecurityConstraint
		// and add it to the Vector of securityContraints.
		SecurityConstraint tmpSecCon = new SecurityConstraint(resourceCollections);
		tmpSecCon.setAuthConstraint(authConstraint);
		tmpSecCon.setUserDataConstraint(dataConstraint);
		// Kept in DD order, which WriteDD reproduces.
		securityConstraints.addElement(tmpSecCon);
	}
	/**
	 * Reads auth-method, realm-name and form-login-config into the login fields. Each may appear
	 * once; the whole tag is allowed once per web-app.
	 */
	private void parseLoginConfig(Node loginConfig, String filePathName)
	{
		// haveLoginConfig is set even for an empty tag, so WriteDD will then write an empty
		// login-config element.
		if (haveLoginConfig)
		{
			logError("A web-app tag can only have 1 login-config tag. " +
				"Extras were found and ignored.", filePathName);
			return;
		}
		// turn on the "login-config already found" switch
		haveLoginConfig = true;
		// Walk through the children of the login-config.
		Node loginConfigSub = loginConfig.getFirstChild();
		// check for an empty login-config tag, there is nothing set in this case
		// so just ignore it
		if (loginConfigSub == null)
			return;
		// In this do-while, continue advances to the next sibling, so skipped or duplicate
		// children do not stall the walk.
		do
		{
			// Now that we have some element, parse it.
			String type = loginConfigSub.getNodeName();
			// Now, check to see what kind of sub-element the current one is.
			if (type.equals("auth-method"))
			{
				// Handling the auth-method element
				if (authMethod != null)
				{
					logError("A login-config tag can only have 1 auth-method "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = loginConfigSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							authMethod = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			if (type.equals("realm-name"))
			{
				// Handling the realm-name element
				if (realmName != null)
				{
					logError("A login-config tag can only have 1 realm-name "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = loginConfigSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							realmName = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			if (type.equals("form-login-config"))
			{
				// Handling the form-login-config element
				if (formLoginPage != null)
				{
					// Duplicates are detected through formLoginPage, which is set only when both
					// pages were valid, so a later form-login-config can follow an incomplete
					// first one.
					logError("A login-config tag can only have 1 form-login-config "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					// Sub-elements exist, but they are not optional, it requires the
					// from-login-page AND form-error-page elements
					Node loginConfigSub2 = loginConfigSub.getFirstChild();
					// An empty form-login-config is logged and leaves both pages null.
					if (loginConfigSub2 == null)
					{
						logError("An empty form-login-config tag was found. " +
							"Certain sub-elements are requried.", filePathName);
						continue;
					}
					// There are sub-elements to be read in.
					String loginPage = null;
					String errorPage = null;
					do
					{
						// Now that we have some element, parse it.
						type = loginConfigSub2.getNodeName();
						// Now, check to see what kind of sub-element the current one is.
						if (type.equals("form-login-page"))
						{
							// Handling the form-login-page element
							if (loginPage != null)
							{
								logError("A form-login-config tag can only have 1 " +
									"form-login-page tag.", filePathName);
								continue;
							}
							else
							{
								Node tmpNode = loginConfigSub2.getFirstChild();
								if (containsOnlyPCData(tmpNode))
								{
									if (tmpNode.getNodeValue()==null)
										continue;
									else
										loginPage = tmpNode.getNodeValue().trim();
								}
								else
									continue;
							}
						}
						if (type.equals("form-error-page"))
						{
							// Handling the form-error-page element
							if (errorPage != null)
							{
								logError("A form-login-config tag can only have 1 " +
									"form-error-page tag.", filePathName);
								continue;
							}
							else
							{
								Node tmpNode = loginConfigSub2.getFirstChild();
								if (containsOnlyPCData(tmpNode))
								{
									if (tmpNode.getNodeValue()==null)
										continue;
									else
										errorPage = tmpNode.getNodeValue().trim();
								}
								else
									continue;
							}
						}
					} while ((loginConfigSub2 = loginConfigSub2.getNextSibling()) != null);
					// Done checking the sub-sub-children under the form-login-config
					// element, now make sure there is both a form-login-page and
					// form-error-page element (if one is there but not the other, it's
					// an error.
					if (loginPage == null)
					{
						logError("A form-login-config tag was found lacking the " +
							"required form-login-page tag.", filePathName);
					}
					if (errorPage == null)
					{
						logError("A form-login-config tag was found lacking the " +
							"required form-error-page tag.", filePathName);
					}
					// Only store the pages when both were found.
					if (loginPage != null && errorPage != null)
					{
						// Both pages are stored together or not at all, which formatLoginConfig
						// relies on when it writes form-error-page.
						formLoginPage = loginPage;
						formErrorPage = errorPage;
					}
				}
			}
		} while ((loginConfigSub = loginConfigSub.getNextSibling()) != null);
	}
	/**
	 * Needs a role-name; the description is optional. The role is stored keyed by name.
	 */
	private void parseSecurityRole(Node securityRole, String filePathName)
	{
		// Walk through the children of the security-role.
		Node securityRoleSub = securityRole.getFirstChild();
		// check for an empty security-role tag
		if (securityRoleSub == null)
		{
			logError("An empty security-role tag was found. It should " +
				"contain at least a role-name tag.", filePathName);
			return;
		}
		String srRoleName = null;
		String srDescription = null;
		do
		{
			// Now that we have some element, parse it.
			String type = securityRoleSub.getNodeName();
			// Now, check to see what kind of sub-element the current one is.
			if (type.equals("role-name"))
			{
				// Handling the role-name element
				if (srRoleName != null)
				{
					logError("A security-role tag can only have 1 role-name "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = securityRoleSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							srRoleName = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			if (type.equals("description"))
			{
				// Handling the description element
				if (srDescription != null)
				{
					logError("A security-role tag can only have 1 description "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = securityRoleSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							srDescription = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
		
		} while ((securityRoleSub = securityRoleSub.getNextSibling()) != null);
		// Done checking the sub-sub-children under the security role, now make
		// sure it contains the role-name element
		if (srRoleName == null)
		{
			logError("A security-role tag was found lacking the required "
				+ "role-name tag.", filePathName);
			return;
		}
		// Content has been verified, now store it.
		// If there is a non-unique role-name tag element here, it
		// will overwrite the previous one.
		SecurityRole tmpSR = new SecurityRole(srRoleName);
		tmpSR.setDescription(srDescription);
		// The description may be null, and formatSecurityRoles writes it only when present.
		securityRoles.put(srRoleName,tmpSR);
	}
	/**
	 * Name and type are required; value and description are optional. The entry is keyed by name.
	 */
	private void parseEnvEntry(Node envEntry, String filePathName)
	{
		// Walk through the children of the env-entry.
		Node envEntrySub = envEntry.getFirstChild();
		// check for an empty env-entry tag, at least one sub tag should exist
		if (envEntrySub == null)
		{
			logError("An empty env-entry tag was found. Certain sub-tags are " +
				"required.", filePathName);
			return;
		}
		String eeName = null;
		String eeType = null;
		String eeValue = null;
		String eeDescription = null;
		do
		{
			// Now that we have some element, parse it.
			String type = envEntrySub.getNodeName();
			// Now, check to see what kind of sub-element the current one is.
			if (type.equals("env-entry-name"))
			{
				// Handling the env-entry-name element
				if (eeName != null)
				{
					logError("A env-entry tag can only have 1 env-entry-name "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = envEntrySub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							eeName = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			if (type.equals("env-entry-type"))
			{
				// Handling the env-entry-type element
				if (eeType != null)
				{
					logError("A env-entry tag can only have 1 env-entry-type "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = envEntrySub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							eeType = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			if (type.equals("env-entry-value"))
			{
				// Handling the env-entry-value element
				if (eeValue != null)
				{
					logError("A env-entry tag can only have 1 env-entry-value "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = envEntrySub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							eeValue = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			if (type.equals("description"))
			{
				// Handling the description element
				if (eeDescription != null)
				{
					logError("A env-entry tag can only have 1 description "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = envEntrySub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							eeDescription = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
		
		} while ((envEntrySub = envEntrySub.getNextSibling()) != null);
		// Done checking the sub-sub-children under the env-entry, now make sure
		// that the required fields are filled in.
		if (eeName == null)
		{
			logError("An env-entry tag was found lacking the required "
				+ "env-entry-name tag.", filePathName);
			return;
		}
		if (eeType == null)
		{
			logError("An env-entry-tag was found lacking the required "
				+ "env-entry-type tag.", filePathName);
			return;
		}
		// The value is attached after construction and may be null when the DD gave no
		// env-entry-value.
		EnvEntry tmpEE = new EnvEntry(eeName, eeType);
		tmpEE.setValue(eeValue);
		tmpEE.setDescription(eeDescription);
		envEntries.put(eeName,tmpEE);
	}
	/**
	 * Name, type, home and remote are required, checked in that order after the walk. Link and
	 * description are optional.
	 */
	private void parseEjbRef(Node ejbRef, String filePathName)
	{
		// Walk through the children of the ejb-ref.
		Node ejbRefSub = ejbRef.getFirstChild();
		// check for an empty ejb-ref tag, at least one sub tag should exist
		if (ejbRefSub == null)
		{
			logError("An empty ejb-ref tag was found. Certain sub-tags are " +
				"required.", filePathName);
			return;
		}
		String erName = null;
		String erType = null;
		String erHome = null;
		String erRemote = null;
		String erLink = null;
		String erDescription = null;
		do
		{
			// Now that we have some element, parse it.
			String type = ejbRefSub.getNodeName();
			// Now, check to see what kind of sub-element the current one is.
			if (type.equals("ejb-ref-name"))
			{
				// Handling the ejb-ref-name element
				if (erName != null)
				{
					logError("An ejb-ref tag can only have 1 ejb-ref-name "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = ejbRefSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							erName = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			if (type.equals("ejb-ref-type"))
			{
				// Handling the ejb-ref-type element
				if (erType != null)
				{
					logError("An ejb-ref tag can only have 1 ejb-ref-type "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = ejbRefSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							erType = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			if (type.equals("home"))
			{
				// Handling the home element
				if (erHome != null)
				{
					logError("An ejb-ref tag can only have 1 home "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = ejbRefSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							erHome = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			if (type.equals("remote"))
			{
				// Handling the remote element
				if (erRemote != null)
				{
					logError("An ejb-ref tag can only have 1 remote "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = ejbRefSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							erRemote = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			if (type.equals("ejb-link"))
			{
				// Handling the ejb-link element
				if (erLink != null)
				{
					logError("An ejb-ref tag can only have 1 ejb-link "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = ejbRefSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							erLink = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
			if (type.equals("description"))
			{
				// Handling the description element
				if (erDescription != null)
				{
					logError("An ejb-ref tag can only have 1 description "
						+ "tag. Extras were found and ignored.", filePathName);
					continue;
				}
				else
				{
					Node tmpNode = ejbRefSub.getFirstChild();
					if (containsOnlyPCData(tmpNode))
					{
						if (tmpNode.getNodeValue()==null)
							continue;
						else
							erDescription = tmpNode.getNodeValue().trim();
					}
					else
						continue;
				}
			}
		
		} while ((ejbRefSub = ejbRefSub.getNextSibling()) != null);
		// Done checking the sub-sub-children under the ejb-ref, now make
		// sure that ejb-ref-name, ejb-ref-type, home, and remote fields
		// were filled in.
		if (erName == null)
		{
			logError("An ejb-ref tag was found lacking the required "
				+ "ejb-ref-name tag.", filePathName);
			return;
		}
		if (erType == null)
		{
			logError("An ejb-ref tag was found lacking the required "
				+ "ejb-ref-type tag.", filePathName);
			return;
		}
		if (erHome == null)
		{
			logError("An ejb-ref tag was found lacking the required "
				+ "home tag.", filePathName);
			return;
		}
		if (erRemote == null)
		{
			logError("An ejb-ref tag was found lacking the required "
				+ "remote tag.", filePathName);
			return;
		}
		// Link and description are set after construction and may be null; formatEjbRefs writes
		// them only when present.
		EjbRef tmpER = new EjbRef(erName, erType, erHome, erRemote);
		tmpER.setLink(erLink);
		tmpER.setDescription(erDescription);
		ejbRefs.put(erName,tmpER);
	}
	
	/**
	 * Resolves a path to a servlet name by trying exact aliases, then prefixes, then suffixes,
	 * then the default servlet. Results are appended to the caller's StringBuffers, not reset, so
	 * callers pass empty ones. matchLength receives a decimal string, and is left untouched for
	 * suffix and default matches. It returns null when nothing matches.
	 */
	public String getServletName(String path, StringBuffer servletPath, StringBuffer pathInfo, StringBuffer objectImpl, StringBuffer matchLength)
	{
		// Drops the query or session suffix before matching. A ";jsessionid=" position takes
		// precedence over '?', so "/x.jsp;jsessionid=A?y=1" becomes "/x.jsp".
		int qm = path.indexOf('?');
		int semi = path.indexOf(";jsessionid=");
		if (semi != -1)
			qm = semi;
		if (qm != -1)
			path = path.substring(0,qm);

		// Exact aliases need full equality: "/admin" matches only "/admin", giving servletPath
		// "/admin" and matchLength "6".
		int size = exactAliases.size();	
		for (int i=0;i<size;i++)
		{
			String alias = (String)exactAliases.elementAt(i);
			if (path.equals(alias))
			{
				servletPath.append(path);
				matchLength.append(Integer.toString(alias.length()));
				return (String)exactServlets.elementAt(i);
			}
		}

		size = prefixAliases.size();
		for (int i=0;i<size;i++)
		{
			String alias = (String)prefixAliases.elementAt(i);
			// now strip off the wildcard
			alias = alias.substring(0,alias.length()-2);
			// The invoker needs a servlet name after its prefix; "/servlet" and "/servlet/" name none.
			if (prefixServlets.elementAt(i).equals("invoker") && path.length() <= alias.length()+1)
				continue;
			// startsWith alone would let "/catalogue" match "/catalog"; the length and slash
			// checks below reject that case, and the loop moves on.
			if (path.startsWith(alias))
			{
				int aliasLength = alias.length();
				// The bare prefix matches too: "/catalog" gives servletPath "/catalog" with no
				// path info.
				if (path.length()==aliasLength)
				{
					servletPath.append(path);
					matchLength.append(Integer.toString(aliasLength));
					return (String)prefixServlets.elementAt(i);
				}
				if (path.charAt(aliasLength)=='/')
				{
					String servlet = (String)prefixServlets.elementAt(i);
					if (servlet.equals("invoker"))
					{
						// The invoker takes the servlet name from the path itself.
						// "/servlet/Foo/extra" gives servlet "Foo", servletPath "/servlet/Foo",
						// pathInfo "/extra", matchLength "8", and objectImpl is marked "true".
						objectImpl.append("true");
						int slash = path.indexOf('/',aliasLength+1);
						if (slash != -1)
						{
							servlet = path.substring(aliasLength+1,slash);
							servletPath.append(path.substring(0,slash));
							pathInfo.append(path.substring(slash));
						}
						else
						{
							servlet = path.substring(aliasLength+1);
							servletPath.append(path);
						}
						matchLength.append(Integer.toString(aliasLength));
						return servlet;
					}
					else
					{
						// An ordinary prefix splits at the prefix: "/catalog/items" gives
						// servletPath "/catalog", pathInfo "/items", matchLength "8".
						servletPath.append(path.substring(0,aliasLength));
						pathInfo.append(path.substring(aliasLength));
						matchLength.append(Integer.toString(aliasLength));
						return servlet;
					}
				}
			}
		}

		size = suffixAliases.size();
		for (int i=0;i<size;i++)
		{
			// "*.jsp" becomes ".jsp" and is tested with endsWith, so "/a/b.jsp" matches with the
			// whole path as servletPath and no path info. Longer suffixes come first, so
			// "*.tar.gz" wins over "*.gz".
			String alias =
				((String)suffixAliases.elementAt(i)).substring(1);
			if (path.endsWith(alias))
			{
				servletPath.append(path);
				return (String)suffixServlets.elementAt(i);
			}
		}

		if (defaultServlet != null)
		{
			// Like a suffix match, the default servlet gets the whole path as its servlet path and
			// no path info.
			servletPath.append(path);
			return defaultServlet;
		}

		// Nothing matched and there is no default servlet.
		return null;
	}

	/**
	 * Answers whether any mapping would accept the path, using the same stripping and the same
	 * matching order as getServletName, but returning only a boolean.
	 */
	public boolean isServletAlias(String path)
	{
		// A default servlet accepts everything, so the answer is true before the path is even
		// examined.
		if (defaultServlet != null)
			return true;

		int qm = path.indexOf('?');
		int semi = path.indexOf(";jsessionid=");
		if (semi != -1)
			qm = semi;
		if (qm != -1)
			path = path.substring(0,qm);

		int size = exactAliases.size();	
		for (int i=0;i<size;i++)
		{
			String alias = (String)exactAliases.elementAt(i);
			if (path.equals(alias))
				return true;
		}

		size = prefixAliases.size();
		for (int i=0;i<size;i++)
		{
			String alias = (String)prefixAliases.elementAt(i);
			// now strip off the wildcard
			alias = alias.substring(0,alias.length()-2);
			// There is no invoker length check here, so "/servlet" counts as an alias even though
			// getServletName skips the invoker for it.
			if (path.startsWith(alias))
			{
				int plen = alias.length();
				if (path.length()==plen)
					return true;
				if (path.charAt(alias.length())=='/')
					return true;
			}
		}

		// Suffix patterns lose their leading "*" and are tested with endsWith, so the built-in
		// ".jsp" and ".shtml" count as well.
		size = suffixAliases.size();
		for (int i=0;i<size;i++)
		{
			String alias = (String)suffixAliases.elementAt(i);
			alias = alias.substring(1);
			if (path.endsWith(alias))
				return true;
		}
		return false;
	}

	/**
	 * Destroys one loaded instance and removes it from servlets by its config name. An unknown or
	 * already removed name is reported and left alone.
	 */
	public void destroyServlet(Servlet servlet)
	{
		String servletName = servlet.getServletConfig().getServletName();
		if (servletName==null)
		{
			System.out.println("ServletExec:  failed to get servlet name.");
			return;
		}
		// Guarding on the table means a second call for the same servlet does not destroy it
		// twice.
		if (!servlets.containsKey(servletName))
		{
			System.out.println("ServletExec:  servlet " + servletName + " was already released.");
			return;
		}
		try
		{
			ServletExec.CallServletDestroy(servlet);
		}
		catch (Exception e)
		{
			System.out.println("ServletExec:  ServerHostInfo.destroyServlet() exception: " + e);
			e.printStackTrace();
		}
		catch (Error ee)
		{
			System.out.println("ServletExec:  ServerHostInfo.destroyServlet() error: " + ee);
			ee.printStackTrace();
		}
		// Removed even when destroy threw, because the catches above swallow the problem.
		servlets.remove(servletName);
	}

	/**
	 * Destroys the loaded servlets, then shuts down the session context and the logger. Each stage
	 * has its own try, so a failure in one stage still lets the later ones run.
	 */
	public void Shutdown()
	{
		try
		{
			// The single try wraps the whole loop, so an exception from one destroy ends the loop
			// for the remaining servlets. Entries are not removed from servlets here.
			Enumeration keysE = servlets.keys();
			while (keysE!=null && keysE.hasMoreElements())
			{
				String name = (String)keysE.nextElement();
				if (name == null)
					continue;
				// null means we shouldn't do anything
				Object objectInfo = servlets.get(name);
				if (objectInfo == null)
					continue;
				Servlet s = (Servlet)objectInfo;
				ServletExec.CallServletDestroy(s);
			}
		}
		catch (Exception e)
		{
			System.out.println("ServletExec:  ApplicationInfo.Shutdown() exception: " + e);
			e.printStackTrace();
		}
		catch (Error ee)
		{
			System.out.println("ServletExec:  ApplicationInfo.Shutdown() error: " + ee);
			ee.printStackTrace();
		}

		try
		{
			// Runs whether or not the servlet loop finished.
			sessionContext.Shutdown();
		}
		catch (Exception e)
		{
			System.out.println("ServletExec:  sessionContext.Shutdown() exception: " + e);
			e.printStackTrace();
		}
		catch (Error ee)
		{
			System.out.println("ServletExec:  sessionContext.Shutdown() error: " + ee);
			ee.printStackTrace();
		}

		try
		{
			// The logger is shut down last, after servlets and sessions, whatever happened in
			// those stages.
			logger.Shutdown();
		}
		catch (Exception e)
		{
			System.out.println("ServletExec:  logger.Shutdown() exception: " + e);
			e.printStackTrace();
		}
		catch (Error ee)
		{
			System.out.println("ServletExec:  logger.Shutdown() error: " + ee);
			ee.printStackTrace();
		}
	}

	/**
	 * Removes the application's preference folder, which holds the temp folder, the unpacked WAR
	 * and the page-compile output. The log folder, built from ServletExec.servletLogsDir, is not
	 * part of this path.
	 */
	public void DeleteFiles()
	{
		// Built exactly as the constructor built the preference folder, so both point to the same
		// place.
		String scriptFileFolderString1 = ServletExec.prefFolder + info.serverHost + ServletExec.FS + name;
		try
		{
			File scriptFileFolder1 = new File(scriptFileFolderString1);
			DeleteDirectory(scriptFileFolder1);
		}
		catch (Exception ex)
		{
			System.out.println("ServletExec:  Exception occurred while deleting preference directory: " + scriptFileFolderString1);
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes depth-first: the files and subfolders of a folder first, then the folder itself. A
	 * failed delete is printed and the walk goes on.
	 */
	private static void DeleteDirectory (File folder)
	{
		// list() returns only names, so full paths are rebuilt from the folder's absolute path.
		String[] fileNames = folder.list();
		for (int i=0; i<fileNames.length ; ++i)
		{
			String fileName = fileNames[i];
			String filePathName = folder.getAbsolutePath() + ServletExec.FS + fileName;
			File file = new File(filePathName);
			if (file.isDirectory())
				DeleteDirectory(file);
			else
			{
				boolean result = file.delete();
				if (!result)
				{
					System.out.println("ServletExec:  Failed to delete application file: " + filePathName);
				}
			}
		}
		// Fails if any child could not be removed, because a folder must be empty to delete.
		boolean dirResult = folder.delete();
		if (!dirResult)
		{
			System.out.println("ServletExec:  Failed to delete application directory: " + folder.getAbsolutePath());
		}
	}

	/**
	 * Always reports that no error page was produced.
	 */
	public boolean ReturnErrorPage(String errorMessage, ServletRequest request, ServletResponse response)
	{
		return false;
	}

	/**
	 * Orders the servlets that have a load-on-startup value and loads them through the context.
	 * Configs with -1, which includes the built-ins, are skipped.
	 */
	public void LoadExternalServlets()
	{
		// determine what order the servlets should be loaded.
		Enumeration keysE = servletsPrefs.keys();
		// servletsToLoad and servletSorting are parallel: the name and its load order sit at the
		// same index.
		Vector servletsToLoad = new Vector();
		Vector servletSorting = new Vector();
		while (keysE.hasMoreElements())
		{
			String name = (String)keysE.nextElement();
			JSServletConfig config = (JSServletConfig)servletsPrefs.get(name);
			// Zero is appended where it arrives, never sorted. A positive order is inserted before
			// the first larger one: arrivals A=3, B=0, C=1 give [C, A, B].
			if (config.loadOrder == 0)
			{
				servletsToLoad.addElement(name);
				servletSorting.addElement(new Integer(config.loadOrder));
			}
			else if (config.loadOrder == -1)
			{
				// no load-on-startup element, not loaded here
			}
			else
			{
				// Zeros never count as larger than a positive order, so positive entries never
				// move ahead of them by this loop.
				int i=0;
				Integer loadOn;
				for (;i<servletSorting.size();i++)
				{
					loadOn = (Integer)servletSorting.elementAt(i);
					if (config.loadOrder < loadOn.intValue())
					{
						servletsToLoad.insertElementAt(name,i);
						servletSorting.insertElementAt
								(new Integer(config.loadOrder),i);
						break;
					}
				}
				if (i==servletSorting.size())
				{
					servletsToLoad.addElement(name);
					servletSorting.addElement
						(new Integer(config.loadOrder));
				}
			}
		}
		// Loaded in the computed order. Unavailable and servlet exceptions are printed and the
		// next servlet is still tried.
		for (int i = 0; i < servletsToLoad.size(); i++)	{
			try
			{
				context.loadConfiguredServlet((String)servletsToLoad.elementAt(i));
			}
			catch (UnavailableException e)
			{
				System.out.println("ServletExec: servlet " + servletsToLoad.elementAt(i) + " caused exception - " + e);
				e.printStackTrace();
			}
			catch (ServletException e)
			{
				System.out.println("ServletExec: servlet " + servletsToLoad.elementAt(i) + " caused exception - " + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unpacks every entry of the archive under newLocation, which ends with a separator. Entries
	 * that would resolve outside that folder are skipped.
	 */
	private static void UnzipWarFile(String filePathName, String newLocation)
	{
		File tempFile = new File(filePathName);
		if (!tempFile.exists())
		{
			System.out.println("ServletExec: WAR file doesn't exist: " + filePathName);
			return;
		}
		System.out.println("ServletExec: unpacking WAR file: " + filePathName);
		// Drops the trailing separator to get the folder itself: ".../shop/WAR/" becomes
		// ".../shop/WAR".
		File newFile = new File(newLocation.substring(0, newLocation.length()-1));
		// An existing WAR folder is deleted first, so files left from a previous unpack do not
		// survive.
		if (newFile.exists())
			DeleteDirectory(newFile);
		try
		{
			FileInputStream fis = new FileInputStream(filePathName);
			ZipInputStream zis = new ZipInputStream(fis);
			// Entries are read in archive order; getNextEntry returns null once all are read.
			ZipEntry ze = zis.getNextEntry();
			while (ze != null)
			{
				File entryFile = new File(newLocation + ze.getName());
				// A name such as "../../x" resolves outside the WAR folder, is reported, and is
				// not written.
				if (!isInsideFolder(newFile, entryFile))
				{
					System.out.println("ApplicationInfo.UnzipWarFile(): skipping entry outside of " + newLocation + ": " + ze.getName());
				}
				else if (ze.isDirectory())
				{
					// Directory entries are created only if missing; a failed creation is printed
					// and unpacking continues.
					File dir = new File(newLocation + ze.getName());
					if (!dir.exists())
					{
						boolean result = dir.mkdirs();
						if (!result)
						{
							System.out.println("ApplicationInfo.UnzipWarFile(): failed to create directory: " + newLocation + ze.getName());
						}
					}
				}
				else
				{
					int bufSize = 4096;
		    		byte[] buf = new byte[bufSize];
					// File entries are written to paths taken from the entry name; their folders
					// are made here, as a .war need not list them before its files.
					entryFile.getParentFile().mkdirs();
					// Opens the same path that isInsideFolder just checked, after the parent
					// folders are made.
					FileOutputStream fos = new FileOutputStream(newLocation + ze.getName());
					int len=0;
				    // Copies in 4096-byte chunks until read returns -1, the end of this entry's
				    // data.
				    do
					{
						len = zis.read(buf, 0, buf.length);
						if (len != -1)
					   		fos.write(buf, 0, len);
			   		}
					while (len != -1);
					fos.close();
				}
				ze = zis.getNextEntry();
			}
			// Any exception ends the unpacking at the current entry. Earlier entries stay on disk,
			// and the "unpacked" message below is printed anyway.
			zis.close();
		}
		catch (Exception e)
		{
			System.out.println("ApplicationInfo.UnzipWarFile(): " + e);
			e.printStackTrace();
		}
		// Printed after the try, so it also appears when an exception stopped the unpack early.
		System.out.println("ServletExec: unpacked WAR file: " + filePathName);
	}

	/**
	 * Compares canonical paths, which resolve "..", "." and symbolic links. getCanonicalPath can
	 * throw IOException, which reaches UnzipWarFile's catch and ends the unpack.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator is added before startsWith so that a sibling such as ".../WARX/a" is not
		// taken as inside ".../WAR".
		return targetPath.equals(basePath) ||
			targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

}
