/*
 * Holds the configuration and run-time state of one virtual server and routes requests to its
 * portable web applications. The constructor makes the host's preference, temp and log
 * directories, then calls the Read*Prefs methods in a fixed order. The servlet, filter, alias,
 * logging and security readers each prefer a .properties file, fall back to a legacy .pref file
 * that they convert and then delete, and then call the matching Write*Prefs so the file on disk is
 * in the new format. Prefix aliases, suffix aliases and application paths are kept longest first,
 * so the first match in isServletAlias or processApplRequest is the most specific one. Several
 * groups of Vectors are parallel and must be changed together at the same index.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;

/**
 * Implements InfoIntf for a whole virtual server rather than for a web application, so
 * isAppServlet answers false and getLocation has no location to report.
 */
public final class ServerHostInfo implements InfoIntf
{
	private String rootFolder;
	/**
	 * Prefix for the class and archive paths built by GetClassFileName and GetZipJarFileName; they
	 * add no separator after it, so the value is used exactly as stored.
	 */
	private String servletsFolder;
	/**
	 * Host name, also used as the name of this host's subdirectory under ServletExec.prefFolder.
	 * The name "internal" skips all disk setup in the constructor, and "default" writes its log
	 * straight into servletLogsDir.
	 */
	public String serverHost;
	private String username;
	private String password;
	/**
	 * Decoded by ServletExec.DecodeAllow when set through setAllow; the constructor stores the
	 * already decoded array as given.
	 */
	public int[] allow;
	/**
	 * Host-wide fallback used by ReturnErrorPage when the caller's own error path is null or does
	 * not resolve.
	 */
	public String errorPage;

	// configured servlets, keyed by servlet name
	public Hashtable servletsPrefs;
	/**
	 * Maps a mime type to the name of the servlet that handles it, loaded from
	 * mimeservlets.properties or the legacy Filters.pref.
	 */
	public Properties servletFilters;

	// servlet alias bindings
	// when storing in the Vectors, the longer prefixes and suffixes
	// are stored first; the shorter ones later
	public Vector prefixAliases, suffixAliases;
	/**
	 * Each element is a Vector of servlet names split from one comma list, stored at the same
	 * index as its alias, so an insert into one Vector must be made into the other too.
	 */
	public Vector prefixServlets, suffixServlets;	// corresponds to prefix & suffix Aliases

	// list of startup servlets (names of servlets from servletsPrefs)
	public Vector initOrder;

	// portable web applications
	// these vectors correspond with one another
	public Vector applName, applPath, applLocation;
	/**
	 * ApplicationInfo objects at the same index as applName, applPath and applLocation; every
	 * applPath entry ends with '/' and the list is ordered by path length, longest first.
	 */
	public Vector applications;

	/**
	 * Maps a servlet name to its loaded Servlet instance; destroyServlet and Shutdown read it, and
	 * this class fills none of these run-time tables itself.
	 */
	public Hashtable servlets;
	public Hashtable servletsUntrusted;
	public Hashtable servletsLastMod;
	public Hashtable servletsLock;
	/**
	 * Created only for hosts other than "internal"; for that host it stays null, which is why
	 * Shutdown checks the host name before calling it.
	 */
	public Logger					logger;
	public SEHttpSessionContext	sessionContext;
	/**
	 * Built in the constructor before any preferences are read, because every JSServletConfig made
	 * by the servlet readers is given this context.
	 */
	public HostServletContext context;

	public boolean isAppServlet()		{ return false;				}
	/**
	 * Returns a new empty table on each call, so the host itself offers no tag libraries and
	 * changes to the result are lost.
	 */
	public Hashtable getTagLibs()		{ return new Hashtable();	}
	public String getLocation()		{ return null;				}

	// public properties
	public String getServerHost()			{	return serverHost;			}
	public String getUsername()			{	return username;			}
	public String getPassword()			{	return password;			}
	public Vector getSuffixAliases()	{	return suffixAliases;	}
	public Vector getSuffixServlets()	{	return suffixServlets;	}
	public Hashtable getServlets()		{	return servlets;			}
	public Hashtable getServletsUntrusted()	{ return servletsUntrusted;}
	public Hashtable getServletsLastMod()	{ return servletsLastMod;	}
	public Hashtable getServletsLock()	{	return servletsLock;		}
	public Context getContext()			{	return context;			}

	// security restrictions for this virtual server
	public boolean networkingListen = true;
	/**
	 * Each flag starts as true and is changed only when ReadSecurityPrefs finds its key; a key
	 * missing from the file keeps the true default.
	 */
	public boolean networkingConnect = true;
	public boolean execute = true;					// default is everything is allowed
	public boolean link = true;
	public boolean propertiesRead = true;
	public boolean propertiesWrite = true;
	public boolean classloader = true;
	public boolean setFactory = true;
	public boolean printJobAccess = true;
	public boolean clipboardAccess = true;

	/**
	 * The string "all" is put in both lists when no security file of either format exists; entries
	 * are stored as read, with no trimming or duplicate check.
	 */
	public Vector readDirs, writeDirs;			// files servlets are allowed access to

	// for use with IIS Security only
	public Hashtable groups;
	/**
	 * Parallel Vectors filled by ReadResourcePrefs: a URL starting with '/', and its groups and
	 * users tables at the same index.
	 */
	public Vector urlResources, urlResourceGroups, urlResourceUsers;
	/**
	 * Keyed by servlet name (a resource that does not start with '/'), each value being a set-like
	 * Hashtable of user or group names mapped to "".
	 */
	public Hashtable servletResourceGroups, servletResourceUsers;

	// public properties
	public boolean getNetworkingListen()	{	return networkingListen;		}
	public boolean getNetworkingConnect()	{	return networkingConnect;		}
	public boolean getExecute()				{	return execute;					}
	public boolean getLink()					{	return link;						}
	public boolean getPropertiesRead()		{	return propertiesRead;			}
	public boolean getPropertiesWrite()		{	return propertiesWrite;			}
	public boolean getClassloader()			{	return classloader;				}
	public boolean getSetFactory()			{	return setFactory;				}
	public boolean getPrintJobAccess()		{	return printJobAccess;			}
	public boolean getClipboardAccess()		{	return clipboardAccess;			}
	public Vector getReadDirs()				{	return readDirs;					}
	public Vector getWriteDirs()			{	return writeDirs;					}

	/**
	 * Every collection is created before the context, since the HostServletContext is given this
	 * object and the readers below fill these collections. For hosts other than "internal" it then
	 * makes the directories, the logger and the session context, reads the preference files and
	 * starts the logger. For "internal" the logger, sessionContext and all preferences are left
	 * unset.
	 */
	public ServerHostInfo( String rt, String servletsFold, String sh, String un, String pwd, int[] allow, String errorPage )
	{
		servletsPrefs = new Hashtable();
		servletFilters = new Properties();
		
		prefixAliases = new Vector();
		suffixAliases = new Vector();
		prefixServlets = new Vector();
		suffixServlets = new Vector();

		initOrder = new Vector();

		applName = new Vector();
		applPath = new Vector();
		applLocation = new Vector();
		applications = new Vector();

		servlets = new Hashtable();
		servletsUntrusted = new Hashtable();	// saves list of untrusted servlets
		servletsLastMod = new Hashtable();
		servletsLock = new Hashtable();

		readDirs = new Vector();
		writeDirs = new Vector();

		groups = new Hashtable();
		urlResources = new Vector();
		urlResourceGroups = new Vector();
		urlResourceUsers = new Vector();
		servletResourceGroups = new Hashtable();
		servletResourceUsers = new Hashtable();

		rootFolder = rt;
		servletsFolder = servletsFold;
		serverHost = sh;
		username = un;
		password = pwd;
		this.allow = allow;
		this.errorPage = errorPage;

		// create servlet context for this virtual host
		context = new HostServletContext( this );

		// The host named "internal" needs no directories, logging, sessions or stored preferences,
		// so everything below is skipped for it.
		if (!sh.equalsIgnoreCase("internal"))
		{
			File file;
			
			// create pref dir for this virtual server
			file = new File(ServletExec.prefFolder + sh);
			// The result of mkdirs is not checked; the exists test covers both a directory made
			// just now and one that was already there. The write-access warning is not printed
			// when the server type is 4.
			file.mkdirs();
			if (!file.exists())
				System.out.println("ServletExec:  Failed to create \"" + ServletExec.prefFolder + sh + "\"");
			else if (!file.canWrite() && (ServletExec.context.getServerType() != 4))
				System.out.println("ServletExec:  Need write access to \"" + ServletExec.prefFolder + sh + "\"");

			// create temp dir for this virtual server
			String dirPath = ServletExec.prefFolder +sh+ ServletExec.FS +"temp";
			file = new File(dirPath);
			file.mkdirs();
			if (!file.exists())
				System.out.println("ServletExec:  Failed to create \"" + dirPath + "\"");
			else if (!file.canWrite() && (ServletExec.context.getServerType() != 4))
				System.out.println("ServletExec:  Need write access to \"" + dirPath + "\"");
			// The attribute is set whatever the outcome of the checks above, so a servlet may
			// receive a temp directory that could not be made.
			context.setAttribute("javax.servlet.context.tempdir", (Object)file);

			// create servlet log dir for this virtual server
			if (sh.equalsIgnoreCase("default"))
				dirPath = ServletExec.servletLogsDir;
			else
				dirPath = ServletExec.servletLogsDir + sh + ServletExec.FS;
			file = new File(dirPath);
			file.mkdirs();
			if (!file.exists())
				System.out.println("ServletExec:  Failed to create \"" + dirPath + "\"");
			else if (!file.canWrite() && (ServletExec.context.getServerType() != 4))
				System.out.println("ServletExec:  Need write access to \"" + dirPath + "\"");

			// For the default host the log file sits straight in servletLogsDir; any other host
			// gets a subfolder named after the host, followed by a separator.
			logger = new Logger( dirPath +"Servlet.log" );
			
			sessionContext = new SEHttpSessionContext( sh );

			// Order matters here: ReadLoggingPrefs writes into the logger made above,
			// ReadApplicationPrefs builds ApplicationInfo objects that are given this host, and
			// the logger is started only after its limits are set.
			ReadServletsPrefs();
			ReadFiltersPrefs();
			ReadAliasesPrefs();
			ReadLoggingPrefs();
			ReadSecurityPrefs();
			ReadApplicationPrefs();

			// Group and resource preferences are read only for server type 0, the same type for
			// which WriteResourcePrefs switches ISAPINativeLib security on or off.
			if (ServletExec.context.getServerType() == 0)
			{
				ReadGroupPrefs();
				ReadResourcePrefs();
			}

			logger.Start();
		}
	}

	/**
	 * Removes the servlet's configuration and its place in the startup list, but not any loaded
	 * instance in servlets or any alias that names it. The change stays in memory until
	 * WriteServletsPrefs is called.
	 */
	public void removeServlet(String servletName) {
		if (servletName == null)	return;
		
		servletsPrefs.remove(servletName);
		removeFromInitOrder(servletName);
	}

	/**
	 * A null, empty or all-blank name returns null without a lookup; the result is the stored
	 * configuration, not a loaded servlet.
	 */
	public JSServletConfig getServlet(String servletName) {
		if ( (servletName == null) || (servletName.trim().equals("")) ) return null;
		
		return (JSServletConfig) servletsPrefs.get(servletName);
	}

	/**
	 * Drops entries equal to servletName from the startup list; a null name matches nothing,
	 * because equals(null) is false.
	 */
	public void removeFromInitOrder(String servletName) {
		for ( Enumeration enumeration = initOrder.elements(); enumeration.hasMoreElements(); )
		{
			String curServlet = (String) enumeration.nextElement();
			if ( curServlet.equals(servletName) )
				initOrder.removeElement(curServlet);
		}
		
	}	
		
	public String getRootFolder()		{ return rootFolder;		}
	public String getServletsFolder()	{ return servletsFolder;	}

	public void setServletsFolder( String newRoot )
	{
		servletsFolder = newRoot;
	}

	public void setRootFolder( String newRoot )
	{
		rootFolder = newRoot;
	}

	public void setUsername( String username )
	{
		this.username = username;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}

	/**
	 * Takes the encoded text form and stores the array that ServletExec.DecodeAllow makes from it.
	 */
	public void setAllow( String allow )
	{
		this.allow = ServletExec.DecodeAllow( allow );
	}

	public void setErrorPage( String errorPage )
	{
		this.errorPage = errorPage;
	}

	/**
	 * Checks, in order, the web applications, the prefix aliases and then the suffix aliases, and
	 * returns true on the first hit. Suffix aliases are skipped when ServletExec.useIISExtMapping
	 * is set. Only the suffix test strips query parameters first; the application and prefix tests
	 * run on the full path.
	 */
	public boolean isServletAlias( String requestPath )
	{
		String applRoot = null;			// the URL that represents the context root

		// first see if the requestPath corresponds with an appliction
		int num = applPath.size();
		for (int ii = 0; ii < num; ii++)
		{
			String curPath = (String)applPath.elementAt(ii);
			
			// The root application does not claim every path; it is asked whether the path is one
			// of its own aliases.
			if (curPath.equals("/"))
			{
				ApplicationInfo appl = (ApplicationInfo)applications.elementAt(ii);
				if (appl.isServletAlias(requestPath))
					return true;
			}
			else
			{
				// Cuts the trailing '/' that UpdateApplicationPrefs adds to every path. For
				// "/shop/" the root is "/shop": "/shop" and "/shop/cart" match, but "/shopping"
				// does not, because the next character is 's'.
				applRoot = curPath.substring(0, curPath.length()-1);
				if (requestPath.startsWith(applRoot))
				{
					int len = applRoot.length();
					if (requestPath.length() == len)
						return true;		// only corresponds with the root and nothing more
					
					char c = requestPath.charAt(len);
					if ((c == '/') || (c == '?') || (c == ';'))
						return true;
				}
			}
		}
		
		// test against prefix aliases
		int pSize = prefixAliases.size();
		for (int ii = 0; ii < pSize; ii++)
		{
			String pAlias = (String)prefixAliases.elementAt(ii);
			// The prefix must end at a path boundary. Alias "/foo" matches "/foo", "/foo/x",
			// "/foo?a=1" and "/foo;x", but not "/foobar".
			if (requestPath.startsWith(pAlias))
			{
				// better check context boundaries
				int len = pAlias.length();
				if (requestPath.length() == len)
					return true;
				
				char c = requestPath.charAt(len);
				if ((c == '/') || (c == '?') || (c == ';'))
					return true;
			}
		}

		// if using IIS extension mapping
		if (ServletExec.useIISExtMapping)
			return false;

		// chop off query string params
		int i = requestPath.indexOf('?');
		// When ";jsessionid=" is present its position is used in place of the '?' position, so
		// "/a.jsp;jsessionid=X" becomes "/a.jsp" before the suffix test.
		int j = requestPath.indexOf(";jsessionid=");
		if (j != -1) i = j;
		if (i != -1)
			requestPath = requestPath.substring(0, i);

		// test against suffix aliases
		int sSize = suffixAliases.size();
		for (int ii = 0; ii < sSize; ii++)
		{
			String sAlias = (String)suffixAliases.elementAt(ii);
			// Suffix aliases are stored with a leading '*', which is cut off here: "*.jsp" becomes
			// ".jsp", so "/dir/page.jsp" matches.
			if (requestPath.endsWith(sAlias.substring(1)))
				return true;
		}

		return false;
	}

	/**
	 * Hands the request to the first application whose path matches and returns true; returns
	 * false when none matches, so the caller handles the request itself. Because applPath is
	 * ordered longest first, "/shop/" is tried before "/", which would match any path.
	 */
	public boolean processApplRequest(Request req, Response resp, JSOutputStream out, String requestPath) 
		throws IOException, ServletException, Exception
	{
		// is this the servlet mapping for the internal admin servlet
		// if so, return false here and let the admin be handled internally
		// within ServletExec
		if (requestPath.startsWith("/servlet/admin"))
			return false;

		String applRoot;

		int num = applPath.size();
		for (int i = 0; i < num; i++)
		{
			// A path of "/" gives an empty root, which becomes the empty context path. A request
			// equal to the root without its slash, such as "/shop" for "/shop/", also matches.
			String curPath = (String)applPath.elementAt(i);
			// remove '/' from appl root
			applRoot = curPath.substring(0, curPath.length()-1);
			
			// Check if the request path corresponds with this application
			if (curPath.equals("/") || requestPath.startsWith(curPath) || requestPath.equals(applRoot))
			{
				// yes, it does
				ApplicationInfo appl = (ApplicationInfo)applications.elementAt(i);

				// but NEVER call the filters on portable web-applications
				req.setContextPath(applRoot);
				// Requests handled by an application get its ApplicationInfo on the response, and
				// mime filters are turned off for them.
				resp.setApplicationInfo(appl);
				resp.setAllowFilter(false);
				appl.processApplRequest(req, resp, out);
				return true;
			}
		}

		return false;
	}

	/**
	 * Parses a comma-separated list of name=value pairs into three parallel Vectors, with the
	 * quote character (or "") in argOps. Names are trimmed, but only leading spaces are cut from a
	 * value. A value in double or single quotes may contain commas. Tracing a=1,b="x,y" gives
	 * names [a, b], values [1, x,y] and ops ["", "]. An empty value gives "" with op "". The loop
	 * ends when no '=' is left, and a string that starts with '=' gives no pairs at all.
	 */
	public static void ExtractInitArgs( String args, Vector argNames, Vector argValues, Vector argOps )
	{
		String name, value, op;
		int ii, i, j, k;

		for (i = 0; (i < args.length()) && ((j = args.indexOf('=', i)) != 0) && (j != -1); i++)
		{
			name = args.substring(i, j).trim();
			value = "";
			op = "";
			ii = j+1;	// pass equal sign

			// skip over white spaces
			while (ii < args.length())
			{
				char c = args.charAt(ii);
				if (c == ' ')
					ii++;
				else
					break;
			}

			if (ii != args.length())
			{
				// For a quoted value the end index k is the closing quote; the scan after the
				// value then walks past it to the next comma.
				if (args.charAt(ii) == '\"')
				{
					op = "\"";
					ii++;
					k = args.indexOf('\"', ii);
				}
				else if (args.charAt(ii) == '\'')
				{
					op = "'";
					ii++;
					k = args.indexOf('\'', ii);
				}
				else
				{
					k = args.indexOf(',', ii);
				}

				if (k != -1)
				{
					value = args.substring(ii, k);
					ii = k;	// set index to end quote
				}
				else
				{
					value = args.substring(ii);
					ii = args.length();
				}
			}

			argNames.addElement(name);
			argValues.addElement(value);
			argOps.addElement(op);

			// move 'i' to the comma before the next argument, if any
			i = ii;
			// Leaves i on the separating comma, or at the end; the for statement's i++ then steps
			// to the first character of the next name.
			while ((i < args.length()) && (args.charAt(i) != ','))
				i++;
		}
	}

	/**
	 * The startup list is read first so each servlet's startup flag can be set. A key of the form
	 * servlet.<name>.code gives the name between the 8-character "servlet." and the 5-character
	 * ".code": servlet.counter.code gives counter. initOrder keeps the order of servlets.startup,
	 * while servlets are visited in hash order.
	 */
	private void UpdateServletsPrefs( Properties prefs )
	{
		String tmp = (String)prefs.get("servlets.startup");
		// A missing startup key means no servlet loads at startup.
		if (tmp == null) tmp = new String("");
		StringTokenizer st = new StringTokenizer(tmp, " ");
		while (st.hasMoreTokens())
			initOrder.addElement(st.nextToken());

		Enumeration enumeration = prefs.keys();
		while (enumeration.hasMoreElements())
		{
			String k = (String)enumeration.nextElement();
			String v = (String)prefs.get(k);
			if (k.startsWith("servlet.") && k.endsWith(".code"))
			{
				// A trailing ".class" is cut from the class name, so counter.class and counter
				// both give the class name counter.
				String servletName = k.substring(8, k.length()-5);
				String className = v;
				if (className.endsWith(".class"))
					className = className.substring(0, className.length()-6);

				String cBase = (String)prefs.get("servlet."+servletName+".codebase");
				if (cBase == null) cBase = new String("");

				String startup = "no";
				// The configuration gets the text "yes" or "no", the same form the legacy reader
				// passes through from its file.
				if (initOrder.contains(servletName))
					startup = "yes";

				Vector argNames = new Vector();
				Vector argValues = new Vector();
				Vector argOps = new Vector();
				tmp = (String)prefs.get("servlet."+servletName+".initArgs");
				if (tmp != null)
					ExtractInitArgs(tmp, argNames, argValues, argOps);

				JSServletConfig servlet = new JSServletConfig(context, servletName, className, cBase, startup, argNames, argValues, argOps);
				servletsPrefs.put(servletName, servlet);
			}
		}
	}

	/**
	 * Reads servlets.properties if it loads. Otherwise it parses the legacy Servlets.pref, and if
	 * that is missing too it registers three built-in servlets. The result is then written back as
	 * servlets.properties. A legacy file that ends partway through an entry makes the method
	 * return at once, so the old file is neither deleted nor converted.
	 */
	private void ReadServletsPrefs()
	{
		String prefFile = ServletExec.prefFolder + serverHost + ServletExec.FS +"servlets.properties";

		String oldPrefFile;
		Properties prefs = new Properties();
		if (ServletExec.ReadProperties(prefs, prefFile)) {
			UpdateServletsPrefs(prefs);
			return;
		}
		else
			oldPrefFile = ServletExec.prefFolder + serverHost + ServletExec.FS +"Servlets.pref";
		
		String contents = ServletExec.ReadFile( oldPrefFile );
		if ( contents != null )
		{
			String servletName, className, codeBase, startOnLoad, initArg;
			// The legacy format is a flat token stream split on '=', CR and LF: name, class,
			// codebase, an unused type, the startup flag, and an optional block of name and value
			// tokens between "arguments" and "endarguments".
			StringTokenizer st = new StringTokenizer( contents, "=\r\n" );
			while ( st.hasMoreTokens() )
			{
				servletName = st.nextToken();
				if ( !st.hasMoreTokens()) return;
				className = st.nextToken();
				if (className.endsWith(".class"))
					className = className.substring(0, className.length()-6);
				if ( !st.hasMoreTokens()) return;
				codeBase = st.nextToken();
				if ( !st.hasMoreTokens()) return;
				// A legacy codebase of "local" is stored as an empty codebase, the same as a
				// missing codebase key in the new format.
				if ( codeBase.equalsIgnoreCase("local"))
					codeBase = new String("");
				if( !st.hasMoreTokens() ) return;
				st.nextToken();		// servlet type, not used
				if ( !st.hasMoreTokens()) return;
				startOnLoad = st.nextToken();
				// Only "yes", in any case, adds the servlet to the startup list; the raw flag text
				// is still passed to the configuration.
				if (startOnLoad.equalsIgnoreCase("yes"))
					initOrder.addElement(servletName);

				Vector argNames = new Vector();
				Vector argValues = new Vector();
				Vector argOps = new Vector();
				if ( st.hasMoreTokens() )
				{
					initArg = st.nextToken();
					if ( initArg.equalsIgnoreCase("arguments"))
					{
						while ( st.hasMoreTokens() )
						{
							initArg = st.nextToken();
							if ( initArg.equalsIgnoreCase("endarguments"))
								break;

							argNames.addElement(initArg);
							argValues.addElement(st.nextToken());
							// Legacy arguments had no quoting, so their op is always empty and
							// they are written back unquoted.
							argOps.addElement("");
						}
					}					
				}

				JSServletConfig servlet = new JSServletConfig( context, servletName, className, codeBase, startOnLoad, argNames, argValues, argOps );
				servletsPrefs.put( servletName, servlet );
			}

			// The legacy file is deleted only after every entry has been parsed;
			// WriteServletsPrefs below then saves them in the new format.
			new File(oldPrefFile).delete();
		}
		else
		{
			// no old prefs file either; register the built-in servlets
			JSServletConfig servlet = new JSServletConfig( context,
					"SSIServlet",
					"seldabex.servletexec.SSIServlet",
					new String(""),
					"no",
					new Vector(),
					new Vector(),
					new Vector() );
			servletsPrefs.put( "SSIServlet", servlet );

			servlet = new JSServletConfig( context,
					"UploadServlet",
					"seldabex.servletexec.UploadServlet",
					new String(""),
					"no",
					new Vector(),
					new Vector(),
					new Vector() );
			servletsPrefs.put( "UploadServlet", servlet );

			servlet = new JSServletConfig( context,
					"JSP10Servlet",
					"seldabex.servletexec.JSP10Servlet",
					new String(""),
					"no",
					new Vector(),
					new Vector(),
					new Vector() );
			servletsPrefs.put( "JSP10Servlet", servlet );
		}

		// new configuration will be written out
		WriteServletsPrefs();
	}


	// create servlets.properties
	public void WriteServletsPrefs()
	{
		// Rewrites the whole file from initOrder and servletsPrefs. An existing read-only file
		// makes it print a message and write nothing, and a missing file is created. Exceptions
		// are caught and printed, so callers are never told the save failed.
		try
		{
			String prefsFile = ServletExec.prefFolder+ serverHost + ServletExec.FS +"servlets.properties";
			File file = new File(prefsFile);
			if (file.exists() && !file.canWrite())
			{
				System.out.println("ServletExec: Couldn't write to existing file: "+ prefsFile);
				return;
			}

			FileOutputStream os = new FileOutputStream(file);
			PrintStream ps = new PrintStream(os);

			JSServletConfig servlet;
			Object key;
			int ii;

			// write comments at head of properties file
			ps.print("# \n\n"+
				"# This file contains the Servlets Properties.\n"+
				"# \n"+
				"# <servlet name>.codebase=URL where the code is located\n"+
				"# <servlet name>.code=class name (foo or foo.class)\n"+
				"# <servlet name>.initArgs=list of {name, value} pairs which can be accessed\n"+
				"#                         by the servlet using the servlet API calls\n"+
				"#\n"+
				"# For example:\n"+
				"# rcounter.codebase=http://www.foo.net/export/classes/\n"+
				"# rcounter.code=rcounter.class\n");

			ps.print("\n# servlets to be loaded at startup\n");
			ps.print("servlets.startup= ");
			// The startup names are written in list order, each followed by a space; the reader
			// splits on spaces, so the trailing space does no harm.
			for (ii = 0; ii < initOrder.size(); ii++)
				ps.print(initOrder.elementAt(ii) +" ");
			ps.print("\n");

			Enumeration enumeration = servletsPrefs.keys();
			while( enumeration.hasMoreElements() )
			{
				key = enumeration.nextElement();
				servlet = (JSServletConfig)servletsPrefs.get(key);

				ps.print("\n# "+ key +" servlet\n");
				ps.print("servlet."+ key +".code="+ servlet.getClassName() +"\n");
				// The codebase line is left out when empty, and the reader then falls back to "".
				if (servlet.cBase.length() > 0)
					ps.print("servlet."+ key +".codebase="+ servlet.cBase +"\n");

				// Each name and value goes through ServletExec.escapeSlash, and the stored quote
				// character is written around the value. A quoted value such as "x,y" can then be
				// read back as one value by ExtractInitArgs. Pairs are joined by commas, and the
				// last ends the line.
				if (servlet.argNames.size() > 0)
				{
					ps.print("servlet."+ key +".initArgs=");
					for (ii = 0; ii < servlet.argNames.size(); ii++)
					{
						if (ii+1 < servlet.argNames.size())
							ps.print(ServletExec.escapeSlash((String)servlet.argNames.elementAt(ii)) +"="+ servlet.argOps.elementAt(ii)+ServletExec.escapeSlash((String)servlet.argValues.elementAt(ii))+servlet.argOps.elementAt(ii) +",");
						else
							ps.print(ServletExec.escapeSlash((String)servlet.argNames.elementAt(ii)) +"="+ servlet.argOps.elementAt(ii)+ServletExec.escapeSlash((String)servlet.argValues.elementAt(ii))+servlet.argOps.elementAt(ii) +"\n");
					}
				}
			}

			// Both streams are closed before the file is handed to
			// ServletExec.setToWebSTARCreator.
			ps.close();
			os.close();
			ServletExec.setToWebSTARCreator(file);
		}
		catch( Exception e )
		{
			System.out.println("ServletExec: WriteServletsPrefs exception: "+ e);
			e.printStackTrace();
		}
	}

	/**
	 * The new file loads straight into servletFilters. Otherwise legacy mime=servlet pairs are
	 * read, and a last mime type with no servlet is dropped. Unlike the other legacy readers this
	 * one uses break, so the old file is always deleted and the new file always written, even when
	 * neither file existed; that case writes only the header.
	 */
	private void ReadFiltersPrefs()
	{
		String prefFile = ServletExec.prefFolder + serverHost + ServletExec.FS +"mimeservlets.properties";
		if (ServletExec.ReadProperties(servletFilters, prefFile)) return;

		String oldPrefFile = ServletExec.prefFolder + serverHost + ServletExec.FS +"Filters.pref";

		String contents = ServletExec.ReadFile( oldPrefFile );
		if ( contents != null )
		{
			String mimeType, servletName;
			StringTokenizer st = new StringTokenizer( contents, "=\r\n" );
			while ( st.hasMoreTokens() )
			{
				mimeType = st.nextToken();
				if ( !st.hasMoreTokens() )
					break;
				servletName = st.nextToken();
				servletFilters.put( mimeType, servletName );
			}
			
			new File(oldPrefFile).delete();
		}

		// savings servlet-mime mappings to the new format
		WriteFiltersPrefs();
	}


	// create mimeservlets.properties
	public void WriteFiltersPrefs()
	{
		try
		{
			String prefsFile = ServletExec.prefFolder+ serverHost + ServletExec.FS +"mimeservlets.properties";
			File file = new File(prefsFile);
			if (file.exists() && !file.canWrite())
			{
				System.out.println("ServletExec: Couldn't write to existing file: "+ prefsFile);
				return;
			}

			FileOutputStream os = new FileOutputStream(file);
			PrintStream ps = new PrintStream(os);

			// write comments at head of properties file
			ps.print("# \n\n"+
				"# This file maps mime-types to the servlets which process them.\n"+
				"# This is used by the filter manager to set up chains of servlets\n"+
				"# where the output of one servlet gets piped to the input of\n"+
				"# another servlet based on the mime-type that the servlet specifies\n"+
				"# with setContentType( \"mime-type\" ).\n"+
				"# \n"+
				"# Entries in this file should be of the form:\n"+
				"# mime-type=servletname\n"+
				"# ie.\n"+
				"# foo/bar=fooServlet\n"+
				"# where fooServlet is defined in servlets.properties.\n");

			String mimeType, servletName;
			// One mime=servlet line per entry, in hash order.
			Enumeration enumeration = servletFilters.keys();
			while ( enumeration.hasMoreElements() )
			{
				mimeType = (String)enumeration.nextElement();
				servletName = (String)servletFilters.get( mimeType );
				ps.print(mimeType +"="+ servletName +"\n");
			}

			ps.close();
			os.close();
			ServletExec.setToWebSTARCreator(file);
		}
		catch( Exception e )
		{
			System.out.println("ServletExec: WriteFiltersPrefs exception: "+ e);
			e.printStackTrace();
		}
	}

	/**
	 * Keys starting with '*' are suffix aliases and all others are prefix aliases; entries with an
	 * empty key or value are skipped. Each new alias goes before the first entry that is shorter
	 * than it. With ["/servlet/foo", "/a"], adding "/abc" gives ["/servlet/foo", "/abc", "/a"]. An
	 * alias equal in length to existing ones goes after them.
	 */
	private void UpdateAliasesPrefs( Properties prefs )
	{
		Enumeration enumeration = prefs.keys();

		while (enumeration.hasMoreElements())
		{
			String URL = (String)enumeration.nextElement();
			String v = (String)prefs.get(URL);

			if ((URL.length() > 0) && (v.length() > 0))
			{
				// The servlet chain is the comma list in order with each name trimmed; the first
				// name handles the request and the others filter its output.
				StringTokenizer st = new StringTokenizer(v, ",");
				Vector servlets = new Vector();
				while (st.hasMoreTokens())
					servlets.addElement(st.nextToken().trim());

				if (URL.charAt(0) == '*')
				{
					// find correct placement by longest suffix
					int ii, len = suffixAliases.size();
					for (ii = 0; ii < len; ii++)
					{
						String curStr = (String)suffixAliases.elementAt(ii);
						if (URL.length() > curStr.length())
						{
							suffixAliases.insertElementAt(URL, ii);
							suffixServlets.insertElementAt(servlets, ii);
							break;
						}
					}
					if (ii == len)
					{
						suffixAliases.addElement(URL);
						suffixServlets.addElement(servlets);
					}
				}
				else
				{
					// find correct placement by longest prefix
					int ii, len = prefixAliases.size();
					for (ii = 0; ii < len; ii++)
					{
						String curStr = (String)prefixAliases.elementAt(ii);
						if (URL.length() > curStr.length())
						{
							prefixAliases.insertElementAt(URL, ii);
							prefixServlets.insertElementAt(servlets, ii);
							break;
						}
					}
					if (ii == len)
					{
						prefixAliases.addElement(URL);
						prefixServlets.addElement(servlets);
					}
				}
			}
		}
	}

	/**
	 * Reads rules.properties if it loads; otherwise it reads the legacy Aliases.pref, and if that
	 * is missing too it maps *.shtml to SSIServlet and *.jsp to JSP10Servlet. The result is then
	 * written as rules.properties. A legacy file with a URL but no servlet list makes it return
	 * early, with no delete and no write.
	 */
	private void ReadAliasesPrefs()
	{
		String prefFile = ServletExec.prefFolder + serverHost + ServletExec.FS +"rules.properties";

		Properties prefs = new Properties();
		if (ServletExec.ReadProperties(prefs, prefFile)) {
			UpdateAliasesPrefs(prefs);
			return;
		}
		else
		{
			String oldPrefFile = ServletExec.prefFolder + serverHost + ServletExec.FS +"Aliases.pref";

			String contents = ServletExec.ReadFile( oldPrefFile );
			if ( contents != null )
			{
				String URL;
				Vector servlets;
				StringTokenizer st = new StringTokenizer( contents, "=\r\n" );
				while ( st.hasMoreTokens() )
				{
					URL = st.nextToken();
					if ( !st.hasMoreTokens()) return;

					String servletList = st.nextToken();
					servlets = new Vector();
					StringTokenizer st2 = new StringTokenizer(servletList, ",");
					while (st2.hasMoreTokens())
						servlets.addElement(st2.nextToken().trim());

					if (URL.charAt(0) == '*')
					{
						// Legacy entries are appended in file order with no length sort, unlike
						// the new-format path; they come back sorted only after the file is
						// written and read again.
						suffixAliases.addElement( URL );
						suffixServlets.addElement( servlets );
					}
					else
					{
						prefixAliases.addElement( URL );
						prefixServlets.addElement( servlets );
					}
				}

				new File(oldPrefFile).delete();
			}
			else
			{
				// if this is a new virtual host, then set default value for 
				// enabling SSI and JSP pages
				Vector servlets;

				servlets = new Vector();
				servlets.addElement("SSIServlet");

				suffixAliases.addElement("*.shtml");
				suffixServlets.addElement(servlets);

				servlets = new Vector();
				servlets.addElement("JSP10Servlet");
				suffixAliases.addElement("*.jsp");
				suffixServlets.addElement(servlets);
			}
		}

		// savings servlet alias mapping to the new format
		WriteAliasesPrefs();
	}


	// create rules.properties
	public void WriteAliasesPrefs()
	{
		// Writes every prefix alias and then every suffix alias as alias=name1,name2. An alias
		// with an empty chain is written as "alias=", which UpdateAliasesPrefs skips on the next
		// read because its value is empty. Only FileNotFoundException and IOException are caught
		// here.
		try
		{
			String prefsFile = ServletExec.prefFolder+ serverHost + ServletExec.FS +"rules.properties";
			File file = new File(prefsFile);
			if (file.exists() && !file.canWrite())
			{
				System.out.println("ServletExec: Couldn't write to existing file: "+ prefsFile);
				return;
			}

			FileOutputStream os = new FileOutputStream(file);
			PrintStream ps = new PrintStream(os);

			String alias;
			Vector servlets;
			int pSize = prefixAliases.size();
			int sSize = suffixAliases.size();

			// write comments at head of properties file
			ps.print("# \n\n"+
				"# Servlet rules properties\n"+
				"#\n"+
				"# This file specifies the translation rules for invoking servlets.\n"+
				"# The syntax is:\n"+
				"#\n"+
				"#   <virtual-path>=<servlet-name>\n"+
				"#\n"+
				"# where <virtual-path> is the virtual path used to invoke the servlet,\n"+
				"# and <servlet-name> is the name of the servlet.  Surrounding white space\n"+
				"# is ignored.  The ordering of the rules is not important, as the longest\n"+
				"# match will always be used first.\n"+
				"#\n"+
				"# Filtering can be triggered by\n"+
				"#   <virtual-path>=<servlet-name1>,<servlet-name2>\n"+
				"#\n"+
				"# for example,\n"+
				"# /simple.html=SimpleServlet,UpperCaseFilter\n"+
				"#\n\n");
			
			for (int ii = 0; ii < pSize; ii++)
			{
				alias = (String)prefixAliases.elementAt(ii);
				servlets = (Vector)prefixServlets.elementAt(ii);
				ps.print(alias +"=");
				if (servlets.size() > 0)
				{
					for (int jj = 0; jj < servlets.size(); jj++)
					{
						ps.print(servlets.elementAt(jj));
						if (jj+1 < servlets.size()) ps.print(",");
					}
				}
				ps.print("\n");
			}

			for (int ii = 0; ii < sSize; ii++)
			{
				alias = (String)suffixAliases.elementAt(ii);
				servlets = (Vector)suffixServlets.elementAt(ii);
				ps.print(alias +"=");
				if (servlets.size() > 0)
				{
					for (int jj = 0; jj < servlets.size(); jj++)
					{
						ps.print(servlets.elementAt(jj));
						if (jj+1 < servlets.size()) ps.print(",");
					}
				}
				ps.print("\n");
			}

			ps.close();
			os.close();
			ServletExec.setToWebSTARCreator(file);
		}
		catch( FileNotFoundException e2 )
		{
			System.out.println("ServletExec: WriteAliasesPrefs Received FileNotFoundException: "+ e2.getMessage());
			e2.printStackTrace();
		}
		catch( IOException e3 )
		{
			System.out.println("ServletExec: WriteAliasesPrefs Received IOException: "+ e3.getMessage());
			e3.printStackTrace();
		}
	}

	/**
	 * Keys are matched in any case. Enabled is true only for "true" in any case, and any other
	 * value turns logging off. The rollover value is in kilobytes, so "512" is stored as 524288
	 * bytes. A value that is not a number prints an error and keeps the logger's earlier value.
	 */
	private void UpdateLoggingPrefs(Properties prefs)
	{
		String k, v;

		Enumeration enumeration = prefs.keys();
		while (enumeration.hasMoreElements())
		{
			k = (String)enumeration.nextElement();
			v = (String)prefs.get(k);

			if (k.equalsIgnoreCase("servlet.log.enabled"))
			{
				if ( v.equalsIgnoreCase("true"))
					logger.slogEnabled = true;
				else
					logger.slogEnabled = false;
			}
			else if (k.equalsIgnoreCase("servlet.log.buffer"))
			{
				try
				{
					logger.slogBufferLimit = Integer.parseInt(v);
				}
				catch (NumberFormatException e)
				{
					System.out.println("ServletExec: Illegal servlet.log.buffer value in preferences: "+ e.getMessage());
					e.printStackTrace();
				}
			}
			else if (k.equalsIgnoreCase("servlet.log.rollover"))
			{
				try
				{
					logger.slogRolloverLimit = Integer.parseInt(v) * 1024;
				}
				catch (NumberFormatException e)
				{
					System.out.println("ServletExec: Illegal servlet.log.rollover value in preferences: "+ e.getMessage());
					e.printStackTrace();
				}
			}
		}				
	}
	
	/**
	 * Same flow as the other readers, with the legacy keys slogenabled, slogbuf and slogroll,
	 * which have the same meaning as the new ones. With neither file the logger keeps its own
	 * defaults, and those are written out.
	 */
	private void ReadLoggingPrefs()
	{
		String prefFile = ServletExec.prefFolder + serverHost + ServletExec.FS +"logging.properties";

		Properties prefs = new Properties();
		if (ServletExec.ReadProperties(prefs, prefFile)) {
			UpdateLoggingPrefs(prefs);
			return;
		}

		String oldPrefFile = ServletExec.prefFolder + serverHost + ServletExec.FS +"Logging.pref";
		String contents = ServletExec.ReadFile( oldPrefFile );
		if ( contents != null )
		{
			String k, v;
			StringTokenizer st = new StringTokenizer( contents, "=\r\n" );
			while ( st.hasMoreTokens() )
			{
				k = st.nextToken();
				if ( !st.hasMoreTokens()) return;
				v = st.nextToken();

				if ( k.equalsIgnoreCase("slogenabled"))
				{
					if ( v.equalsIgnoreCase("true"))
						logger.slogEnabled = true;
					else
						logger.slogEnabled = false;
				}
				else if (k.equalsIgnoreCase("slogbuf"))
				{
					try
					{
						logger.slogBufferLimit = Integer.parseInt(v);
					}
					catch (NumberFormatException e)
					{
						System.out.println("ServletExec: Illegal slogBufferLimit value in preferences: "+ e.getMessage());
						e.printStackTrace();
					}
				}
				else if (k.equalsIgnoreCase("slogroll"))
				{
					try
					{
						logger.slogRolloverLimit = Integer.parseInt(v) * 1024;
					}
					catch (NumberFormatException e)
					{
						System.out.println("ServletExec: Illegal slogRolloverLimit value in preferences: "+ e.getMessage());
						e.printStackTrace();
					}
				}
			}

			new File(oldPrefFile).delete();
		}

		// save logging prefs in a new format
		WriteLoggingPrefs();
	}
		

	// create logging.properties
	public void WriteLoggingPrefs()
	{
		// The values come from the logger fields, so a save after a change at run time records the
		// current settings.
		try
		{
			String prefsFile = ServletExec.prefFolder+ serverHost + ServletExec.FS +"logging.properties";
			File file = new File(prefsFile);
			if (file.exists() && !file.canWrite())
			{
				System.out.println("ServletExec: Couldn't write to existing file: "+ prefsFile);
				return;
			}

			FileOutputStream os = new FileOutputStream(file);
			PrintStream ps = new PrintStream(os);

			ps.print("# \n\n"+
				"# This file contains the settings for servlet logging.\n"+
				"# \n"+
				"# servlet.log.enabled  - set to true or false to enable/disable logging\n"+
				"# servlet.log.buffer   - the number of log entries to buffer\n"+
				"# servlet.log.rollover - rollover size limit specified in 1K bytes\n");

			ps.print("servlet.log.enabled="+ logger.slogEnabled +"\n");
			ps.print("servlet.log.buffer="+ logger.slogBufferLimit +"\n");
			// Integer division turns bytes back into kilobytes: 524288 is written as 512, and a
			// limit that is not a multiple of 1024 is rounded down.
			ps.print("servlet.log.rollover="+ logger.slogRolloverLimit / 1024 +"\n");

			ps.close();
			os.close();
			ServletExec.setToWebSTARCreator(file);
		}
		catch( Exception e )
		{
			System.out.println("ServletExec: WriteLoggingPrefs exception: "+ e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Each boolean key is set true only by the value "true" in any case. Directory lists are added
	 * to the existing Vectors, not replaced: security.directories goes into both lists, and the
	 * .read and .write keys into one each. A directory listed under two keys is therefore stored
	 * twice, and tokens are not trimmed, so "a, b" gives " b".
	 */
	private void UpdateSecurityPrefs(Properties prefs) {
		String k, v;

		Enumeration enumeration = prefs.keys();
		while (enumeration.hasMoreElements())
		{
			k = (String)enumeration.nextElement();
			v = (String)prefs.get(k);
			
			if (k.equalsIgnoreCase("security.networking.listen"))
			{
				if ( v.equalsIgnoreCase("true"))
					networkingListen = true;
				else
					networkingListen = false;
			}
			else if (k.equalsIgnoreCase("security.networking.connect"))
			{
				if ( v.equalsIgnoreCase("true"))
					networkingConnect = true;
				else
					networkingConnect = false;
			}
			else if (k.equalsIgnoreCase("security.execute"))
			{
				if ( v.equalsIgnoreCase("true"))
					execute = true;
				else
					execute = false;
			}
			else if (k.equalsIgnoreCase("security.link"))
			{
				if ( v.equalsIgnoreCase("true"))
					link = true;
				else
					link = false;
			}
			else if (k.equalsIgnoreCase("security.properties.read"))
			{
				if ( v.equalsIgnoreCase("true"))
					propertiesRead = true;
				else
					propertiesRead = false;
			}
			else if (k.equalsIgnoreCase("security.properties.write"))
			{
				if ( v.equalsIgnoreCase("true"))
					propertiesWrite = true;
				else
					propertiesWrite = false;
			}
			else if (k.equalsIgnoreCase("security.classloader"))
			{
				if ( v.equalsIgnoreCase("true"))
					classloader = true;
				else
					classloader = false;
			}
			else if (k.equalsIgnoreCase("security.setfactory"))
			{
				if ( v.equalsIgnoreCase("true"))
					setFactory = true;
				else
					setFactory = false;
			}
			else if (k.equalsIgnoreCase("security.printjobaccess"))
			{
				if ( v.equalsIgnoreCase("true"))
					printJobAccess = true;
				else
					printJobAccess = false;
			}
			else if (k.equalsIgnoreCase("security.clipboardaccess"))
			{
				if ( v.equalsIgnoreCase("true"))
					clipboardAccess = true;
				else
					clipboardAccess = false;
			}
			else if (k.equalsIgnoreCase("security.directories"))
			{
				StringTokenizer st2 = new StringTokenizer(v, ",");
				while (st2.hasMoreTokens())
				{
					String dir = st2.nextToken();
					readDirs.addElement(dir);
					writeDirs.addElement(dir);
				}
			}
			else if (k.equalsIgnoreCase("security.directories.read"))
			{
				StringTokenizer st2 = new StringTokenizer(v, ",");
				while (st2.hasMoreTokens())
					readDirs.addElement(st2.nextToken());
			}
			else if (k.equalsIgnoreCase("security.directories.write"))
			{
				StringTokenizer st2 = new StringTokenizer(v, ",");
				while (st2.hasMoreTokens())
					writeDirs.addElement(st2.nextToken());
			}
		}
	}

	/**
	 * The legacy Security.pref has combined keys: networking sets listen and connect, properties
	 * sets read and write, and dirs fills both lists. It has no setfactory, printjobaccess or
	 * clipboardaccess keys, so those stay true. A truncated legacy file returns early with no
	 * delete or write. With neither file every permission is granted and "all" goes into both
	 * lists.
	 */
	private void ReadSecurityPrefs() 
	{
		String prefFile = ServletExec.prefFolder + serverHost + ServletExec.FS +"security.properties";
		Properties prefs = new Properties();
		if (ServletExec.ReadProperties(prefs, prefFile)) {
			// found new format, now decipher it
			UpdateSecurityPrefs(prefs);
			return;
		}

		// attempt to temporarily read old prefs file
		String oldPrefFile = ServletExec.prefFolder + serverHost + ServletExec.FS +"Security.pref";

		String contents = ServletExec.ReadFile( oldPrefFile );
		if ( contents != null )
		{
			String k, v;
			StringTokenizer st = new StringTokenizer( contents, "=\r\n" );
			while ( st.hasMoreTokens() )
			{
				k = st.nextToken();
				if ( !st.hasMoreTokens()) return;
				v = st.nextToken();

				if ( k.equalsIgnoreCase("networking"))
				{
					if ( v.equalsIgnoreCase("true"))
					{
						networkingListen = true;
						networkingConnect = true;
					}
					else
					{
						networkingListen = false;
						networkingConnect = false;
					}
				}
				else if (k.equalsIgnoreCase("networkingListen"))
				{
					if ( v.equalsIgnoreCase("true"))
						networkingListen = true;
					else
						networkingListen = false;
				}
				else if (k.equalsIgnoreCase("networkingConnect"))
				{
					if ( v.equalsIgnoreCase("true"))
						networkingConnect = true;
					else
						networkingConnect = false;
				}
				else if (k.equalsIgnoreCase("execute"))
				{
					if ( v.equalsIgnoreCase("true"))
						execute = true;
					else
						execute = false;
				}
				else if (k.equalsIgnoreCase("link"))
				{
					if ( v.equalsIgnoreCase("true"))
						link = true;
					else
						link = false;
				}
				else if (k.equalsIgnoreCase("properties"))
				{
					if ( v.equalsIgnoreCase("true"))
					{
						propertiesRead = true;
						propertiesWrite = true;
					}
					else
					{
						propertiesRead = false;
						propertiesWrite = false;
					}
				}
				else if (k.equalsIgnoreCase("propertiesRead"))
				{
					if ( v.equalsIgnoreCase("true"))
						propertiesRead = true;
					else
						propertiesRead = false;
				}
				else if (k.equalsIgnoreCase("propertiesWrite"))
				{
					if ( v.equalsIgnoreCase("true"))
						propertiesWrite = true;
					else
						propertiesWrite = false;
				}
				else if (k.equalsIgnoreCase("classloader"))
				{
					if ( v.equalsIgnoreCase("true"))
						classloader = true;
					else
						classloader = false;
				}
				else if (k.equalsIgnoreCase("dirs"))
				{
					StringTokenizer st2 = new StringTokenizer(v, ",");
					while (st2.hasMoreTokens())
					{
						String dir = st2.nextToken();
						readDirs.addElement(dir);
						writeDirs.addElement(dir);
					}
				}
			}

			new File(oldPrefFile).delete();
		}
		else
		{
			// if invalid file, assign default prefs
			// allow everything
			networkingListen = true;
			networkingConnect = true;
			execute = true;
			link = true;
			propertiesRead = true;
			propertiesWrite = true;
			classloader = true;
			setFactory = true;
			printJobAccess = true;
			clipboardAccess = true;
			readDirs.addElement("all");
			writeDirs.addElement("all");
		}

		// put new prefs file at newer version format
		WriteSecurityPrefs();
	}

	// create security.properties
	public void WriteSecurityPrefs()
	{
		// Only the split read and write directory keys are written, so a file that used
		// security.directories comes back as two lists. An empty list is written as "key=", which
		// reads back as no directories.
		try
		{
			String prefsFile = ServletExec.prefFolder+ serverHost + ServletExec.FS +"security.properties";
			File file = new File(prefsFile);
			if (file.exists() && !file.canWrite())
			{
				System.out.println("ServletExec: Couldn't write to existing file: "+ prefsFile);
				return;
			}

			FileOutputStream os = new FileOutputStream(file);
			PrintStream ps = new PrintStream(os);

			ps.print("# \n\n"+
				"# This file contains the security settings for servlets.\n"+
				"# \n"+
				"# security.networking.listen  - allows servlets to listen for network connections\n"+
				"# security.networking.connect - allows servlets to open network connections\n"+
				"# security.properties.read    - allows servlets to read Java VM system properties\n"+
				"# security.properties.write   - allows servlets to write Java VM system properties\n"+
				"# security.execute            - allows servlets to invoke external (native) processes\n"+
				"# security.link               - allows servlets to load native libraries\n"+
				"# security.classloader        - allows servlets to create custom class loaders\n"+
				"# security.setfactory         - allows servlets to set socket and stream handler factories\n"+
				"# security.printjobaccess     - allows servlets to initiate a print job request\n"+
				"# security.clipboardaccess    - allows servlets to access the system clipboard\n"+
				"# security.directories.read   - specifies directories from which servlets may read files\n"+
				"# security.directories.write  - specifies directories from which servlets may write and delete files\n");

			ps.print("security.networking.listen="+ networkingListen +"\n");
			ps.print("security.networking.connect="+ networkingConnect +"\n");
			ps.print("security.execute="+ execute +"\n");
			ps.print("security.link="+ link +"\n");
			ps.print("security.properties.read="+ propertiesRead +"\n");
			ps.print("security.properties.write="+ propertiesWrite +"\n");
			ps.print("security.classloader="+ classloader +"\n");
			ps.print("security.setfactory="+ setFactory +"\n");
			ps.print("security.printjobaccess="+ printJobAccess +"\n");
			ps.print("security.clipboardaccess="+ clipboardAccess +"\n");
			ps.print("security.directories.read=");
			for (int ii = 0; ii < readDirs.size(); ii++)
			{
				String str;
				int jj;

				if (ServletExec.OS.startsWith("Windows"))		// need to escape backslashes in filenames
				{
					// Properties files treat a backslash as an escape, so C:\data is written as
					// C:\\data and reads back unchanged.
					str = (String)readDirs.elementAt(ii);
					for (jj = 0; jj < str.length(); jj++)
					{
						ps.print(str.charAt(jj));
						if (str.charAt(jj) == '\\')
							ps.print('\\');
					}
				}
				else
					ps.print(readDirs.elementAt(ii));
				
				if (ii + 1 != readDirs.size())
					ps.print(",");
			}
			ps.print("\n");

			ps.print("security.directories.write=");
			for (int ii = 0; ii < writeDirs.size(); ii++)
			{
				String str;
				int jj;

				if (ServletExec.OS.startsWith("Windows"))		// need to escape backslashes in filenames
				{
					str = (String)writeDirs.elementAt(ii);
					for (jj = 0; jj < str.length(); jj++)
					{
						ps.print(str.charAt(jj));
						if (str.charAt(jj) == '\\')
							ps.print('\\');
					}
				}
				else
					ps.print(writeDirs.elementAt(ii));
				
				if (ii + 1 != writeDirs.size())
					ps.print(",");
			}
			ps.print("\n");

			ps.close();
			os.close();
			ServletExec.setToWebSTARCreator(file);
		}
		catch( Exception e )
		{
			System.out.println("ServletExec: WriteSecurityPrefs exception: "+ e);
			e.printStackTrace();
		}
	}
	/**
	 * For a key application.<name>.path the name lies between the 12-character "application." and
	 * the 5-character ".path": application.shop.path gives shop. A '/' is added to the path if
	 * missing, and the location is read from the key that ends ".location"; without one the
	 * application is skipped with an error. Applications are inserted longest path first, so "/"
	 * comes last and longer paths are tested first.
	 */
	private void UpdateApplicationPrefs(Properties prefs)
	{
		Enumeration enumeration = prefs.keys();
		while (enumeration.hasMoreElements())
		{
			String propName = (String)enumeration.nextElement();

			if (propName.startsWith("application.") && propName.endsWith(".path"))
			{
				String appName = propName.substring(12, propName.length()-5);
				String appPath = (String)prefs.get(propName);
				if (!appPath.endsWith("/"))
					appPath += "/";

				propName = propName.substring(0, propName.length()-5) +".location";
				String appLocation = (String)prefs.get(propName);
				if (appLocation == null)
				{
					System.out.println("ERROR:  a location wasn't specified for application: "+ appName);
					continue;
				}

				int num = applPath.size();

				// insert new application in correct order of its URL
				int ii;
				for (ii = 0; ii < num; ii++)
				{
					String curPath = (String)applPath.elementAt(ii);
					if (appPath.length() > curPath.length())
					{
						applName.insertElementAt(appName, ii);
						applPath.insertElementAt(appPath, ii);
						applLocation.insertElementAt(appLocation, ii);
						// Each ApplicationInfo is made here, while the host is still being built,
						// and is given this host.
						applications.insertElementAt(new ApplicationInfo(this, appName, appPath, appLocation), ii);
						break;
					}
				}

				if (ii == num)		// no shorter path found - bottom of list
				{
					applName.addElement(appName);
					applPath.addElement(appPath);
					applLocation.addElement(appLocation);
					applications.addElement(new ApplicationInfo(this, appName, appPath, appLocation));
				}
			}
		}
	}

	/**
	 * There is no legacy format or default here; without the file the host has no applications and
	 * nothing is written.
	 */
	private void ReadApplicationPrefs()
	{
		String prefFile = ServletExec.prefFolder + serverHost + ServletExec.FS +"application.properties";

		Properties prefs = new Properties();
		if (ServletExec.ReadProperties(prefs, prefFile)) {
			UpdateApplicationPrefs(prefs);
			return;
		}
	}

	// create application.properties
	public void WriteApplicationPrefs()
	{
		try
		{
			String prefsFile = ServletExec.prefFolder+ serverHost + ServletExec.FS +"application.properties";
			File file = new File(prefsFile);
			if (file.exists() && !file.canWrite())
			{
				System.out.println("ServletExec: Couldn't write to existing file: "+ prefsFile);
				return;
			}

			FileOutputStream os = new FileOutputStream(file);
			PrintStream ps = new PrintStream(os);

			ps.print("# \n\n"+
				"# Application properties\n"+
				"#\n"+
				"# This file specifies the applications for this virtual server.  The syntax is:\n"+
				"#\n"+
				"#   application.<app name>.path=<URL prefix for app>\n"+
				"#   application.<app name>.location=<path to app dir or app war file>\n"+
				"#\n\n");

			// The path is written as stored, with its trailing '/', and only the location gets the
			// Windows backslash escaping.
			for (int ii = 0; ii < applName.size(); ii++)
			{
				ps.print("application."+ applName.elementAt(ii) +".path="+ applPath.elementAt(ii) +"\n");

				ps.print("application."+ applName.elementAt(ii) +".location=");
				if (ServletExec.OS.startsWith("Windows"))		// need to escape backslashes in filenames
				{
					String str = (String)applLocation.elementAt(ii);
					for (int jj = 0; jj < str.length(); jj++)
					{
						ps.print(str.charAt(jj));
						if (str.charAt(jj) == '\\')
							ps.print('\\');
					}
				}
				else
					ps.print(applLocation.elementAt(ii));

 				ps.print("\n");
			}

			ps.close();
			os.close();
			ServletExec.setToWebSTARCreator(file);
		}
		catch( Exception e )
		{
			System.out.println("ServletExec: WriteApplicationPrefs exception: "+ e);
			e.printStackTrace();
		}
	}

	// reads in group prefs
	private void ReadGroupPrefs()
	{
		// part 1, read group properties file
		String prefFile = ServletExec.prefFolder + serverHost + ServletExec.FS +"group.properties";

		Properties prefs = new Properties();
		// Only keys ending ".users" are used: staff.users=u1, u2 gives group staff with users u1
		// and u2, split on commas and spaces. Other keys are ignored, and with no file the host
		// has no groups and nothing is written.
		if (ServletExec.ReadProperties(prefs, prefFile))
		{
			// iterate through properties as <grp>.users=foo,foo2,foo3
			Enumeration enumeration = prefs.keys();
			while (enumeration.hasMoreElements())
			{
				String keyName = (String)enumeration.nextElement();
				if (!keyName.endsWith(".users"))
					continue;

				String grpName = keyName.substring(0, keyName.length()-6);
				String usersStr = (String)prefs.get(keyName);

				Hashtable users = new Hashtable();
				StringTokenizer st = new StringTokenizer(usersStr, ", ");
				while (st.hasMoreTokens())
					users.put(st.nextToken(), "");
				
				groups.put(grpName, users);
			}

			// done reading group properties
			return;
		}
	}
	
	// save group prefs
	public void WriteGroupPrefs()
	{
		// One <group>.users line per group, in hash order, with the user list made by
		// AdminServlet.HashtableToString. Only FileNotFoundException and IOException are caught.
		try
		{
			String prefsFile = ServletExec.prefFolder+ serverHost + ServletExec.FS +"group.properties";
			File file = new File(prefsFile);
			if (file.exists() && !file.canWrite())
			{
				System.out.println("ServletExec: Couldn't write to existing file: "+ prefsFile);
				return;
			}

			FileOutputStream os = new FileOutputStream(file);
			PrintStream ps = new PrintStream(os);

			ps.print("# \n\n"+
				"# IIS Security groups properties\n"+
				"#\n"+
				"# This file specifies the groups for IIS Security.  The syntax is:\n"+
				"#\n"+
				"#   <groupname>.users=<username1>,<username2>\n"+
				"#\n"+
				"# where <groupname> is the name of the group, and <username> is the name\n"+
				"# of a user in the group.\n"+
				"#\n\n");

			Enumeration enumeration = groups.keys();
			while (enumeration.hasMoreElements())
			{
				String grpName = (String)enumeration.nextElement();

				String usersStr = AdminServlet.HashtableToString((Hashtable)groups.get(grpName));
				ps.print(grpName +".users="+ usersStr +"\n");
			}

			ps.close();
			os.close();
			ServletExec.setToWebSTARCreator(file);
		}
		catch (FileNotFoundException e1)
		{
			System.out.println("ServletExec: WriteGroupPrefs Received FileNotFoundException: "+ e1.getMessage());
			e1.printStackTrace();
		}
		catch (IOException e2)
		{
			System.out.println("ServletExec: WriteGroupPrefs Received IOException: "+ e2.getMessage());
			e2.printStackTrace();
		}
	}
	
	// reads in resource prefs
	// these now also work for servlet prefs
	private void ReadResourcePrefs()
	{
		// part 1, read resource properties file
		String prefFile = ServletExec.prefFolder + serverHost + ServletExec.FS +"resource.properties";

		Properties prefs = new Properties();
		// A resource starting with '/' is a URL and any other is a servlet name. For a URL,
		// /private.users and /private.groups fill the same index, whichever key comes first in
		// hash order. Security is switched on when this host has any entries, and it is never
		// switched off here.
		if (ServletExec.ReadProperties(prefs, prefFile))
		{
			// iterate through properties
			Hashtable users;
			Enumeration enumeration = prefs.keys();
			while (enumeration.hasMoreElements())
			{
				String keyName = (String)enumeration.nextElement();

				// first try and process <URI>.users=foo,foo2,foo3
				if (keyName.endsWith(".users"))
				{
					String url = keyName.substring(0, keyName.length()-6);
					String usersStr = (String)prefs.get(keyName);

					users = new Hashtable();
					StringTokenizer st = new StringTokenizer(usersStr, ", ");
					while (st.hasMoreTokens())
						users.put(st.nextToken(), "");
					if (url.charAt(0) == '/')
					{
						// urlResources holds each URL only once, and urlResourceUsers and
						// urlResourceGroups each get one entry at the same index, left empty
						// until its own key is read. WriteResourcePrefs reads all three
						// vectors at the same index.
						int idx = urlResources.indexOf(url);
						if (idx == -1)
						{
							idx = urlResources.size();
							urlResources.addElement(url);
							urlResourceUsers.addElement(new Hashtable());
							urlResourceGroups.addElement(new Hashtable());
						}
						urlResourceUsers.setElementAt(users, idx);
					}
					else
						servletResourceUsers.put(url, users);
				}
				// then try and process <URI>.groups=grp1,grp2
				else if (keyName.endsWith(".groups"))
				{
					String url = keyName.substring(0, keyName.length()-7);
					String grpsStr = (String)prefs.get(keyName);

					Hashtable groups = new Hashtable();
					StringTokenizer st = new StringTokenizer(grpsStr, ", ");
					while (st.hasMoreTokens())
						groups.put(st.nextToken(), "");
					if (url.charAt(0) == '/')
					{
						int idx = urlResources.indexOf(url);
						if (idx == -1)
						{
							idx = urlResources.size();
							urlResources.addElement(url);
							urlResourceUsers.addElement(new Hashtable());
							urlResourceGroups.addElement(new Hashtable());
						}
						urlResourceGroups.setElementAt(groups, idx);
					}
					else
						servletResourceGroups.put(url, groups);
				}
			}

			// done reading resource prefs, how tell the ISAPIFilter to check for matches
			if ((urlResources.size() > 0) || (servletResourceGroups.size() > 0) || (servletResourceUsers.size() > 0))
				ISAPINativeLib.enableIISSecurity();
			return;
		}
	}

	// save resource prefs
	// these now also work for servlet prefs
	public void WriteResourcePrefs()
	{
		// URL resources always get both a groups and a users line, even when one table is empty.
		// After the file is closed, every host in ServletExec.serverHosts is checked, not just
		// this one: security stays on if any host has any URL or servlet resource. Only
		// FileNotFoundException and IOException are caught, so the toggle runs only after a
		// successful write.
		try
		{
			String prefsFile = ServletExec.prefFolder+ serverHost + ServletExec.FS +"resource.properties";
			File file = new File(prefsFile);
			if (file.exists() && !file.canWrite())
			{
				System.out.println("ServletExec: Couldn't write to existing file: "+ prefsFile);
				return;
			}

			FileOutputStream os = new FileOutputStream(file);
			PrintStream ps = new PrintStream(os);

			ps.print("# \n\n"+
				"# IIS Security resource properties\n"+
				"#\n"+
				"# This file specifies the resources for IIS Security.  The syntax is:\n"+
				"#\n"+
				"#   <resource>.groups=<group1>,<group2>\n"+
				"#   <resource>.users=<username1>,<username2>\n"+
				"#\n"+
				"# where <resource> is either a servlet name or URL.\n"+
				"#\n\n");

			String resource, groups, users;
			for (int i = 0; i < urlResources.size(); i++)
			{
				resource = (String)urlResources.elementAt(i);
				groups = AdminServlet.HashtableToString((Hashtable)urlResourceGroups.elementAt(i));
				users = AdminServlet.HashtableToString((Hashtable)urlResourceUsers.elementAt(i));
				ps.print(resource +".groups="+ groups +"\n");
				ps.print(resource +".users="+ users +"\n");
			}
			
			Enumeration enumeration = servletResourceGroups.keys();
			while (enumeration.hasMoreElements())
			{
				resource = (String)enumeration.nextElement();
				groups = AdminServlet.HashtableToString((Hashtable)servletResourceGroups.get(resource));
				// servletResourceUsers is read here only for servlets listed in servletResourceGroups.
				// A servlet with users but no groups is written by the loop below. A servlet with
				// groups but no users passes null to HashtableToString.
				users = AdminServlet.HashtableToString((Hashtable)servletResourceUsers.get(resource));
				ps.print(resource +".groups="+ groups +"\n");
				ps.print(resource +".users="+ users +"\n");
			}

			enumeration = servletResourceUsers.keys();
			while (enumeration.hasMoreElements())
			{
				resource = (String)enumeration.nextElement();
				if (servletResourceGroups.containsKey(resource))
					continue;
				users = AdminServlet.HashtableToString((Hashtable)servletResourceUsers.get(resource));
				ps.print(resource +".users="+ users +"\n");
			}

			ps.close();
			os.close();
			ServletExec.setToWebSTARCreator(file);

			// tell the ISAPIFilter when to check for matches
			boolean enabled = false;

			// iterate through all virtual servers and look for groups or users
			enumeration = ServletExec.serverHosts.keys();
			// The search stops at the first host with any resource, since one is enough to keep
			// checking on.
			while (enumeration != null && enumeration.hasMoreElements())
			{
				String host = (String)enumeration.nextElement();
				ServerHostInfo hostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host);

				if ((hostInfo.urlResources.size() > 0) || (hostInfo.servletResourceGroups.size() > 0) || (hostInfo.servletResourceUsers.size() > 0))
				{
					enabled = true;
					break;
				}
			}

			// the ISAPIFilter exists only on server type 0
			if (ServletExec.context.getServerType() == 0)
			{
				if (enabled)
					ISAPINativeLib.enableIISSecurity();
				else
					ISAPINativeLib.disableIISSecurity();
			}
		}
		catch (FileNotFoundException e1)
		{
			System.out.println("ServletExec: WriteResourcePrefs Received FileNotFoundException: "+ e1.getMessage());
			e1.printStackTrace();
		}
		catch (IOException e2)
		{
			System.out.println("ServletExec: WriteResourcePrefs Received IOException: "+ e2.getMessage());
			e2.printStackTrace();
		}
	}

	/**
	 * Finds the servlet by its configured name. A name missing from the servlets table is reported
	 * and ignored, so destroy is not called twice for one instance. Exceptions and Errors from
	 * destroy are caught, so the table entry is removed in every case. servletsPrefs is left
	 * unchanged.
	 */
	public void destroyServlet( Servlet servlet )
	{
		// lookup name
		String s = servlet.getServletConfig().getServletName();
		if (s == null)
		{
			System.out.println("ServletExec:  failed to get servlet name.");
			return;
		}
		if (!servlets.containsKey(s))
		{
			System.out.println("ServletExec:  servlet "+ s +" was already released.");
			return;
		}

		// call the servlet's destroy method
		try
		{
			ServletExec.CallServletDestroy(servlet);
		}
		catch (Exception e)
		{
			System.out.println("ServletExec:  ServerHostInfo.destroyServlet() exception: "+ e);
			e.printStackTrace();
		}
		catch (Error r)
		{
			System.out.println("ServletExec:  ServerHostInfo.destroyServlet() error: "+ r);
			r.printStackTrace();
		}

		// now remove references to this servlet
		servlets.remove(s);
	}

	/**
	 * Shuts down in order: loaded servlets, then the session context, then the logger, then each
	 * application. Each of the first three steps has its own catch, so a failure in one does not
	 * skip the next. Loaded servlets are destroyed but stay in the servlets table.
	 */
	public void Shutdown()
	{
		String key;
		Servlet servlet;

		// shutdown servlets
		try
		{
			for (Enumeration enumeration = servlets.keys(); (enumeration != null) && enumeration.hasMoreElements(); )
			{
				if ((key = (String)enumeration.nextElement()) != null)
					if ((servlet = (Servlet)servlets.get(key)) != null)
						ServletExec.CallServletDestroy(servlet);
			}
		}
		catch (Exception e)
		{
			System.out.println("ServletExec:  ServerHostInfo.Shutdown() exception: "+ e);
			e.printStackTrace();
		}
		catch (Error r)
		{
			System.out.println("ServletExec:  ServerHostInfo.Shutdown() error: "+ r);
			r.printStackTrace();
		}

		// shutdown session context
		try
		{
			// The host name is checked because the "internal" host never made a session context or
			// a logger.
			if (!serverHost.equalsIgnoreCase("internal"))
				sessionContext.Shutdown();
		}
		catch (Exception e)
		{
			System.out.println("ServletExec:  sessionContext.Shutdown() exception: "+ e);
			e.printStackTrace();
		}
		catch (Error r)
		{
			System.out.println("ServletExec:  sessionContext.Shutdown() error: "+ r);
			r.printStackTrace();
		}

		// shutdown logger
		try
		{
			if (!serverHost.equalsIgnoreCase("internal"))
				logger.Shutdown();
		}
		catch (Exception e)
		{
			System.out.println("ServletExec:  logger.Shutdown() exception: "+ e);
			e.printStackTrace();
		}
		catch (Error r)
		{
			System.out.println("ServletExec:  logger.Shutdown() error: "+ r);
			r.printStackTrace();
		}

		// shutdown applications
		for (int ii = 0; ii < applications.size(); ii++)
			((ApplicationInfo)applications.elementAt(ii)).Shutdown();
	}

	/**
	 * Uses the configured class name when the servlet is known, or else treats servletName as the
	 * class name. Dots become the first character of ServletExec.FS, so com.x.Counter gives
	 * servletsFolder + com/x/Counter.class when the separator is '/'.
	 */
	public String GetClassFileName(String servletName)
	{
		JSServletConfig servlet = (JSServletConfig)servletsPrefs.get(servletName);
		if (servlet != null)
		{
			String fileName = servlet.getClassName().replace('.', ServletExec.FS.charAt(0));
			return servletsFolder + fileName +".class";
		}
		else
		{
			String fileName = servletName.replace('.', ServletExec.FS.charAt(0));
			return servletsFolder + fileName +".class";
		}
	}

	/**
	 * Same as GetClassFileName, but the result is relative, without servletsFolder.
	 */
	public String GetClassFileNameOnly(String servletName)
	{
		JSServletConfig servlet = (JSServletConfig)servletsPrefs.get(servletName);
		if (servlet != null)
		{
			String fileName = servlet.getClassName().replace('.', ServletExec.FS.charAt(0));
			return fileName +".class";
		}
		else
		{
			String fileName = servletName.replace('.', ServletExec.FS.charAt(0));
			return fileName +".class";
		}
	}

	/**
	 * Keeps only the last segment of the class name: com.x.Counter with ".jar" gives
	 * servletsFolder + Counter.jar. With no dot, lastIndexOf gives -1 and i is set to 0, so the
	 * whole class name is used. An unknown servlet uses its own name.
	 */
	public String GetZipJarFileName(String servletName, String extension)
	{
		JSServletConfig servlet = (JSServletConfig)servletsPrefs.get(servletName);
		if (servlet != null)
		{
			// chop off class-based package, if exists
			int i = servlet.getClassName().lastIndexOf('.');
			if (i < 0)  i = 0;
			else i++;
			return servletsFolder + servlet.getClassName().substring(i) + extension;
		}
		else
		{
			return servletsFolder + servletName + extension;
		}
	}

	/**
	 * Same as GetZipJarFileName, but without the servletsFolder prefix.
	 */
	public String GetZipJarFileNameOnly(String servletName, String extension)
	{
		JSServletConfig servlet = (JSServletConfig)servletsPrefs.get(servletName);
		if (servlet != null)
		{
			// chop off class-based package, if exists
			int i = servlet.getClassName().lastIndexOf('.');
			if (i < 0)  i = 0;
			else i++;
			return servlet.getClassName().substring(i) + extension;
		}
		else
		{
			return servletName + extension;
		}
	}

	public String toString()
	{
		return serverHost;
	}

	/**
	 * Tests the suffix aliases longest first and returns true when the path ends with an alias
	 * whose first chained servlet is named exactly "JSPServlet". A matching alias with some other
	 * first servlet does not stop the search, so a shorter matching suffix may still decide.
	 */
	public boolean isJSPPage( String aliasUsed )
	{
		int num = suffixAliases.size();
		for (int ii = 0; ii < num; ii++)
		{
			String savedAlias = (String)suffixAliases.elementAt(ii);
			if (aliasUsed.endsWith(savedAlias.substring(1)))
				if (((String)((Vector)suffixServlets.elementAt(ii)).elementAt(0)).equals("JSPServlet"))
					return true;
		}
		return false;
	}

	/**
	 * Tries the caller's filePath first and then the host errorPage, and forwards to the first one
	 * that resolves. It returns true only after a forward that throws nothing. The request
	 * attribute is set before dispatching and never cleared here, so a second call for the same
	 * request returns false at once; this stops an error page that itself fails from looping.
	 */
	public boolean ReturnErrorPage(String filePath, ServletRequest request, ServletResponse response)
	{
		RequestDispatcher disp = null;

		// if the 'na.se.inerrorpage' is set, then we're either already in an error page
		// or the Error page URL I'm attempting to return is causing an exception
		if (request.getAttribute("na.se.inerrorpage") != null)
			return false;
		request.setAttribute("na.se.inerrorpage", "true");

		if (filePath != null)
		{
			if ((disp = context.getRequestDispatcher(filePath)) == null)
				System.out.println("ServletExec:  failed to get error page: "+ filePath);
		}
		if ((disp == null) && (errorPage != null))
		{
			if ((disp = context.getRequestDispatcher(errorPage)) == null)
				System.out.println("ServletExec:  failed to get virtual server error page: "+ errorPage);
		}

		if (disp == null) return false;

		try { disp.forward(request, response); } catch (Exception e) { return false; }
		return true;
	}

	/**
	 * Loads startup servlets in initOrder order through context.loadConfiguredServlet. An
	 * UnavailableException or ServletException is logged and loading goes on with the next name,
	 * while other exception types are not caught. Each application then loads its own startup
	 * servlets, in list order.
	 */
	public void LoadExternalServlets()
	{
		for (int ii = 0; ii < initOrder.size(); ii++)
		{
			String initName = (String)initOrder.elementAt(ii);
			try
			{
				context.loadConfiguredServlet( initName );
			}
			catch (UnavailableException ue)
			{
				System.out.println("ServletExec: servlet "+ initName +" caused exception - "+ ue);
				ue.printStackTrace();
			}
			catch (ServletException se)
			{
				System.out.println("ServletExec: servlet "+ initName +" caused exception - "+ se);
				se.printStackTrace();
			}
		}

		for (int ii = 0; ii < applications.size(); ii++)
			((ApplicationInfo)applications.elementAt(ii)).LoadExternalServlets();
	}

}
