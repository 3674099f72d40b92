/*
 * Sets up and holds the whole engine state in static fields. Init runs in a fixed order: system
 * properties, MIME types, the prefs folder, VM and logging settings, output redirection,
 * servers.properties, the virtual hosts, their document roots, their startup servlets and the
 * security manager. Each preference file has a reader that keeps the field defaults for missing
 * keys and a writer that rewrites the whole file in the prefs folder. The lifecycle helpers wrap
 * calls to a servlet's init, service and destroy. Shutdown stops each host and raises a flag that
 * the service checks.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;

/**
 * The engine core: constants, the virtual host table, preference files, the servlet lifecycle,
 * the ServletExec.log and the shutdown. All members are static; Init sets them up once.
 */
public final class ServletExec
{
	// constants and switches
	public static String FS;
	public static String NL;
	public static String OS;
	public static String WD;					// working directory, ending in FS
	public static boolean JDK12 = true;
	public static String httpVersion = "1.0";
	public static boolean bufferResponse = false;
	public static boolean useIISExtMapping = false;
	public static String reqParamsCharSet = null;
	public static String groupName = null;

	// engine objects
	public static SEServletContext context;
	public static Hashtable serverHosts = new Hashtable();
	public static Vector suffix = new Vector();		// extensions with the dot, parallel to mimetype
	public static Vector mimetype = new Vector();
	public static FileSystem filesystem = new DefaultFileSystem();
	public static String prefFolder;				// ServletExecData folder, ending in FS

	// admin credentials and licence
	public static String username = "";
	public static String password = "";
	/**
	 * Four ints per allowed address as DecodeAllow gives them; null when servers.properties lists
	 * none.
	 */
	public static int[] allow = null;
	public static int mode = 0;					// 0 not registered, 1 evaluation, 2 registered
	public static String serial = "null";
	public static GregorianCalendar expDate = null;
	/**
	 * True when servletexec.admin is "disabled" in any case; WriteServerPrefs writes the key back
	 * only when true.
	 */
	private static boolean adminDisabled = false;

	// ServletExec.log and the servlet logs
	public static String logDir;
	public static String servletLogsDir;
	public static String seLogPath = null;
	public static int se_log_rollover = 1000;		// K bytes
	/**
	 * Rolled copies kept by RollOverServletExecLog; 0 deletes the log instead of keeping one.
	 */
	public static int max_se_backups = 5;
	/**
	 * When either stream names SE_OUTPUT, Init copies that stream to ServletExec.log as well as
	 * the console.
	 */
	public static String systemOut = "seldabex.servletexec.SESystemOutputStream";
	public static String systemErr = "seldabex.servletexec.SESystemOutputStream";

	// VM settings, used by the startup script
	public static int javaVM = 0;
	public static int verify = 1;
	public static int nativeStackSize = 128;
	public static int javaStackSize = 400;
	public static int minHeapSize = 1024;
	public static int maxHeapSize = 16384;
	public static boolean enableJITC = true;
	public static boolean enableVerboseGC = false;
	public static boolean verbose = false;
	public static boolean enableClassGC = true;
	public static boolean disableAsyncGC = false;
	public static String securityManager = "";
	public static Vector classpath = new Vector();
	public static Vector vmOptions = new Vector();
	public static Vector vmProperties = new Vector();

	// set by Shutdown; the service ends the VM once the reply is out
	public static boolean shutdown = false;

	/**
	 * -1 until Init ends, 0 ready, 1 prefs folder not made, 2 an Exception, 3 an Error.
	 */
	private static int initStatus = -1;
	/**
	 * Servlet to name, read only for CallServletDestroy's message and removed there.
	 */
	private static Hashtable servletNames = new Hashtable();

	private static final String SE_OUTPUT = "seldabex.servletexec.SESystemOutputStream";
	/**
	 * Type and extension alternate, so the length is even and Init steps by two.
	 */
	private static final String[] MIME_TYPES = {
		"text/html", "html", "text/html", "htm", "text/plain", "txt", "text/css", "css",
		"text/xml", "xml", "image/gif", "gif", "image/jpeg", "jpg", "image/jpeg", "jpeg",
		"image/png", "png", "image/x-icon", "ico", "application/x-javascript", "js",
		"application/pdf", "pdf", "application/zip", "zip", "application/java-archive", "jar",
		"application/octet-stream", "class", "audio/x-wav", "wav", "audio/mpeg", "mp3" };

	private ServletExec() {}

	/**
	 * Sets up the engine. Failures are caught here and left in getInitStatus(), which is 0 only
	 * when the engine is ready.
	 */
	public static void Init(String serverInfo, String mimeTypes, String dataDir, String servletDir,
		String logDirectory, boolean overrideLogProps)
	{
		try
		{
			FS = System.getProperty("file.separator");
			NL = System.getProperty("line.separator");
			OS = System.getProperty("os.name");
			WD = System.getProperty("user.dir");
			if (!WD.endsWith(FS))
				WD += FS;
			context = new SEServletContext(serverInfo);
			Response.InitStatusMsgs();
			Encrypt.init();

			// "type,ext;type,ext;" from the mime.types file comes before the built-in types
			if (mimeTypes != null)
			{
				// "text/x-foo,foo;text/x-bar,bar;" gives two pairs; a pair with no comma, or one
				// that starts with a comma, is skipped because i must be above 0.
				StringTokenizer st = new StringTokenizer(mimeTypes, ";");
				while (st.hasMoreTokens())
				{
					String pair = st.nextToken();
					int i = pair.indexOf(',');
					if (i > 0)
						addMimeType(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
				}
			}
			for (int i = 0; i < MIME_TYPES.length; i += 2)
				addMimeType(MIME_TYPES[i], MIME_TYPES[i + 1]);

			// A dataDir of "data" gives "data/" where FS is "/".
			prefFolder = dataDir + FS;
			File file = new File(prefFolder);
			// mkdirs returns false when the folder exists already, so isDirectory is checked
			// instead of its result.
			file.mkdirs();
			if (!file.isDirectory())
			{
				System.out.println("ServletExec:  Failed to create \"" + prefFolder + "\"");
				initStatus = 1;
				return;
			}
			// Only a warning; Init goes on and later writes report their own failures.
			if (!file.canWrite())
				System.out.println("ServletExec:  Need write access to \"" + prefFolder + "\"");
			new File(servletDir).mkdirs();

			// logging comes before the hosts, which create their Servlet.log folders
			ReadVMSettingsPrefs();
			logDir = logDirectory;
			servletLogsDir = logDirectory;
			// When overrideLogProps is true, the passed directory is used for both logs and
			// selogging.properties is not read.
			if (!overrideLogProps)
				ReadLoggingPrefs();
			seLogPath = logDir.endsWith(FS) ? logDir : logDir + FS;
			if (!servletLogsDir.endsWith(FS))
				servletLogsDir += FS;
			new File(seLogPath).mkdirs();
			if (systemOut.equals(SE_OUTPUT) || systemErr.equals(SE_OUTPUT))
			{
				// one stream for both, since opening the file truncates it; the console keeps
				// its copy
				PrintStream log = new PrintStream(new SESystemOutputStream(seLogPath + "ServletExec.log"), true);
				if (systemOut.equals(SE_OUTPUT))
					System.setOut(new PrintStream(new Tee(System.out, log), true));
				if (systemErr.equals(SE_OUTPUT))
					System.setErr(new PrintStream(new Tee(System.err, log), true));
			}

			// servers.properties: admin account, licence and virtual servers
			Properties prefs = new Properties();
			// A missing file leaves prefs empty, so every account is blank; an empty
			// servletexec.username turns off the credential check in ApplAdminServlet.
			ReadProperties(prefs, prefFolder + "servers.properties");
			username = prefs.getProperty("servletexec.username", "");
			password = prefs.getProperty("servletexec.password", "");
			allow = DecodeAllow(prefs.getProperty("servletexec.allow"));
			serial = prefs.getProperty("servletexec.serial", "null");
			adminDisabled = "disabled".equalsIgnoreCase(prefs.getProperty("servletexec.admin"));

			// "internal" uses the startup servlet folder with no credentials; it is kept out of
			// names below and out of WriteServerPrefs.
			serverHosts.put("internal", new ServerHostInfo(null, servletDir + FS, "internal", "", "", null, null));
			// "default" is always present, so isServletAlias always has a host to fall back to.
			Vector names = new Vector();
			names.addElement("default");
			for (Enumeration e = prefs.keys(); e.hasMoreElements(); )
			{
				String key = (String)e.nextElement();
				if (key.startsWith("servletexec.") && key.endsWith(".servlets"))
				{
					// 12 strips "servletexec." and 9 strips ".servlets":
					// "servletexec.shop.servlets" gives "shop".
					String name = key.substring(12, key.length() - 9);
					if (!names.contains(name) && !name.equalsIgnoreCase("internal"))
						names.addElement(name);
				}
			}
			// a virtual server given only by -root host=dir shares the default servlets folder
			for (Enumeration e = WAIRequest.root.keys(); e.hasMoreElements(); )
			{
				String name = (String)e.nextElement();
				if (!names.contains(name))
					names.addElement(name);
			}
			for (int i = 0; i < names.size(); i++)
			{
				String name = (String)names.elementAt(i);
				String key = "servletexec." + name + ".";
				// A host with no servlets key uses the startup servlet folder.
				String servlets = prefs.getProperty(key + "servlets", servletDir + FS);
				String errorPage = prefs.getProperty(key + "errorpage");
				// An empty errorpage means none, matching the "" that WriteServerPrefs writes for
				// null.
				if ((errorPage != null) && (errorPage.length() == 0))
					errorPage = null;
				// Keys are lowered, so every lookup in serverHosts must lower the name first.
				serverHosts.put(name.toLowerCase(), new ServerHostInfo(null, servlets, name,
					prefs.getProperty(key + "username", ""), prefs.getProperty(key + "password", ""),
					DecodeAllow(prefs.getProperty(key + "allow")), errorPage));
			}

			// document roots and startup servlets; nothing else does either
			for (Enumeration e = serverHosts.keys(); e.hasMoreElements(); )
			{
				String name = (String)e.nextElement();
				String root = (String)WAIRequest.root.get(name);
				if (root == null)
					root = (String)WAIRequest.root.get("default");
				((ServerHostInfo)serverHosts.get(name)).context.setRootDocDir(root);
			}
			// Startup servlets load only after every host has its document root.
			for (Enumeration e = serverHosts.elements(); e.hasMoreElements(); )
				((ServerHostInfo)e.nextElement()).LoadExternalServlets();

			// Only this exact class name installs a security manager, and it is installed after
			// all loading above.
			if (securityManager.equals("seldabex.servletexec.SESecurityManager"))
				System.setSecurityManager(new SESecurityManager());

			// Reached only when every step above completed.
			initStatus = 0;
		}
		catch (Exception e)
		{
			System.out.println("ServletExec: Init exception: " + e);
			e.printStackTrace();
			// An Exception anywhere above ends setup at that step with status 2.
			initStatus = 2;
		}
		catch (Error e)
		{
			System.out.println("ServletExec: Init error: " + e);
			e.printStackTrace();
			// An Error, such as a missing class, gives status 3 rather than ending the caller.
			initStatus = 3;
		}
	}

	public static int getInitStatus()
	{
		return initStatus;
	}

	public static FileSystem getFileSystem()
	{
		return filesystem;
	}

	/**
	 * Adds the dot and keeps both vectors at the same index: ("text/css", "css") stores ".css" and
	 * "text/css".
	 */
	private static void addMimeType(String type, String ext)
	{
		suffix.addElement("." + ext);
		mimetype.addElement(type);
	}

	/**
	 * Writes each byte to the console and to ServletExec.log.
	 */
	private static final class Tee extends OutputStream
	{
		private OutputStream console, log;

		Tee(OutputStream console, OutputStream log)
		{
			this.console = console;
			this.log = log;
		}

		/**
		 * Each byte goes to the console first, then to the log.
		 */
		public void write(int b) throws IOException
		{
			console.write(b);
			log.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			console.write(b, off, len);
			log.write(b, off, len);
		}

		/**
		 * Flushes both, so PrintStream's autoflush reaches the log file too.
		 */
		public void flush() throws IOException
		{
			console.flush();
			log.flush();
		}
	}

	//------------------------------------------------------------------ preference files

	/**
	 * Loads the file into the given properties. Returns false when it is missing or unreadable.
	 */
	public static boolean ReadProperties(Properties p, String file)
	{
		File f = new File(file);
		// isFile is false for a directory, so a folder of that name counts as missing.
		if (!f.isFile() || !f.canRead())
			return false;
		try
		{
			FileInputStream in = new FileInputStream(f);
			// The stream closes even when load throws; that exception is then logged and gives
			// false.
			try { p.load(in); } finally { in.close(); }
			return true;
		}
		catch (Exception e)
		{
			System.out.println("ServletExec: ReadProperties exception: " + e + ", " + file);
			return false;
		}
	}

	/**
	 * Returns the whole text of the file, or null.
	 */
	public static String ReadFile(String path)
	{
		File f = new File(path);
		if (!f.isFile() || !f.canRead())
			return null;
		try
		{
			FileInputStream in = new FileInputStream(f);
			// readAllBytes needs Java 9 or later, and the bytes are decoded with the platform's
			// default charset.
			try { return new String(in.readAllBytes()); } finally { in.close(); }
		}
		catch (Exception e)
		{
			System.out.println("ServletExec: ReadFile exception: " + e + ", " + path);
			return null;
		}
	}

	/**
	 * The name is relative to prefFolder; failures are only logged, and the caller is not told.
	 */
	private static void WriteProperties(Properties p, String file, String comment)
	{
		try
		{
			File f = new File(prefFolder + file);
			FileOutputStream os = new FileOutputStream(f);
			try { p.store(os, comment); } finally { os.close(); }
			setToWebSTARCreator(f);
		}
		catch (Exception e)
		{
			System.out.println("ServletExec: exception writing " + file + ": " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Gives a written preference file the web server's creator; only Mac OS files have one.
	 */
	public static void setToWebSTARCreator(File file)
	{
		// Only an os.name of "Mac OS", in any case, goes on; other systems return at once.
		if (!OS.equalsIgnoreCase("Mac OS"))
			return;
		try
		{
			// The four characters are packed one per byte, first one highest, into the int an
			// OSType takes.
			com.apple.mrj.MRJFileUtils.setFileCreator(file, new com.apple.mrj.MRJOSType(('W' << 24) + ('W' << 16) + ('W' << 8) + '*'));
		}
		catch (Exception e)
		{
			System.out.println("ServletExec: setToWebSTARCreator exception: " + e);
		}
	}

	/**
	 * Doubles each backslash, so the text reads back unchanged from a properties file.
	 */
	public static String escapeSlash(String s)
	{
		// "C:\a" becomes "C:\\a", which Properties.load turns back into "C:\a".
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			sb.append(c);
			if (c == '\\')
				sb.append('\\');
		}
		return sb.toString();
	}

	/**
	 * Synchronized so two admin pages saving at once write one file after the other.
	 */
	public static synchronized void WriteServerPrefs()
	{
		Properties p = new Properties();
		p.put("servletexec.username", username);
		p.put("servletexec.password", password);
		p.put("servletexec.allow", EncodeAllow(allow));
		// A null serial is written as "null", the same default that Init reads back.
		p.put("servletexec.serial", serial == null ? "null" : serial);
		if (adminDisabled)
			p.put("servletexec.admin", "disabled");
		for (Enumeration e = serverHosts.elements(); e.hasMoreElements(); )
		{
			ServerHostInfo host = (ServerHostInfo)e.nextElement();
			if (host.serverHost.equalsIgnoreCase("internal"))
				continue;
			// Keys keep the host's name as given, so a reread rebuilds the same names before
			// lowering.
			String key = "servletexec." + host.serverHost + ".";
			p.put(key + "servlets", host.getServletsFolder());
			p.put(key + "username", host.getUsername() == null ? "" : host.getUsername());
			p.put(key + "password", host.getPassword() == null ? "" : host.getPassword());
			p.put(key + "allow", EncodeAllow(host.allow));
			p.put(key + "errorpage", host.errorPage == null ? "" : host.errorPage);
		}
		WriteProperties(p, "servers.properties", "ServletExec servers properties");
	}

	private static void ReadLoggingPrefs()
	{
		Properties p = new Properties();
		if (!ReadProperties(p, prefFolder + "selogging.properties"))
			return;
		// Current values are the defaults, so a missing key keeps what Init passed in.
		logDir = p.getProperty("servletexec.log.dir", logDir);
		servletLogsDir = p.getProperty("servletexec.servlet.log.dir", servletLogsDir);
		try
		{
			// backups is parsed first: a bad backups value also leaves rollover unchanged, while a
			// bad rollover keeps the new backups value.
			max_se_backups = Integer.parseInt(p.getProperty("servletexec.log.backups", "" + max_se_backups));
			se_log_rollover = Integer.parseInt(p.getProperty("servletexec.log.rollover", "" + se_log_rollover));
		}
		catch (NumberFormatException e)
		{
			System.out.println("ServletExec: Illegal value in selogging.properties: " + e.getMessage());
		}
	}

	public static void WriteLoggingPrefs()
	{
		Properties p = new Properties();
		p.put("servletexec.log.backups", String.valueOf(max_se_backups));
		p.put("servletexec.log.rollover", String.valueOf(se_log_rollover));
		p.put("servletexec.log.dir", logDir);
		p.put("servletexec.servlet.log.dir", servletLogsDir);
		WriteProperties(p, "selogging.properties", "ServletExec logging properties");
	}

	private static void ReadVMSettingsPrefs()
	{
		Properties p = new Properties();
		if (!ReadProperties(p, prefFolder + "vmsettings.properties"))
			return;
		try
		{
			// A bad number stops the remaining ints from being read, but the booleans and strings
			// below are still read.
			javaVM = Integer.parseInt(p.getProperty("vm.javaVM", "" + javaVM));
			verify = Integer.parseInt(p.getProperty("vm.verify", "" + verify));
			nativeStackSize = Integer.parseInt(p.getProperty("vm.nativeStackSize", "" + nativeStackSize));
			javaStackSize = Integer.parseInt(p.getProperty("vm.javaStackSize", "" + javaStackSize));
			minHeapSize = Integer.parseInt(p.getProperty("vm.minHeapSize", "" + minHeapSize));
			maxHeapSize = Integer.parseInt(p.getProperty("vm.maxHeapSize", "" + maxHeapSize));
		}
		catch (NumberFormatException e)
		{
			System.out.println("ServletExec: Illegal value in vmsettings.properties: " + e.getMessage());
		}
		// Boolean.valueOf gives true only for "true" in any case; any other text gives false.
		enableJITC = Boolean.valueOf(p.getProperty("vm.enableJITC", "" + enableJITC)).booleanValue();
		enableVerboseGC = Boolean.valueOf(p.getProperty("vm.enableVerboseGC", "" + enableVerboseGC)).booleanValue();
		verbose = Boolean.valueOf(p.getProperty("vm.verbose", "" + verbose)).booleanValue();
		enableClassGC = Boolean.valueOf(p.getProperty("vm.enableClassGC", "" + enableClassGC)).booleanValue();
		disableAsyncGC = Boolean.valueOf(p.getProperty("vm.disableAsyncGC", "" + disableAsyncGC)).booleanValue();
		securityManager = p.getProperty("vm.securityManager", securityManager);
		systemOut = p.getProperty("vm.systemOut", systemOut);
		systemErr = p.getProperty("vm.systemErr", systemErr);
		// ReadList appends, and the lists start empty, since this runs once from Init.
		ReadList(p, "vm.classpath.", classpath);
		ReadList(p, "vm.option.", vmOptions);
		ReadList(p, "vm.property.", vmProperties);
	}

	private static void ReadList(Properties p, String prefix, Vector list)
	{
		// Stops at the first missing index: vm.option.0, vm.option.1 and vm.option.3 give two
		// options.
		for (int i = 0; p.getProperty(prefix + i) != null; i++)
			list.addElement(p.getProperty(prefix + i));
	}

	/**
	 * The VM settings, classpath, options and properties share vmsettings.properties, so each
	 * writer saves them all.
	 */
	public static synchronized void WriteVMSettingsPrefs()
	{
		Properties p = new Properties();
		p.put("vm.javaVM", String.valueOf(javaVM));
		p.put("vm.verify", String.valueOf(verify));
		p.put("vm.nativeStackSize", String.valueOf(nativeStackSize));
		p.put("vm.javaStackSize", String.valueOf(javaStackSize));
		p.put("vm.minHeapSize", String.valueOf(minHeapSize));
		p.put("vm.maxHeapSize", String.valueOf(maxHeapSize));
		p.put("vm.enableJITC", String.valueOf(enableJITC));
		p.put("vm.enableVerboseGC", String.valueOf(enableVerboseGC));
		p.put("vm.verbose", String.valueOf(verbose));
		p.put("vm.enableClassGC", String.valueOf(enableClassGC));
		p.put("vm.disableAsyncGC", String.valueOf(disableAsyncGC));
		p.put("vm.securityManager", securityManager);
		p.put("vm.systemOut", systemOut);
		p.put("vm.systemErr", systemErr);
		// Indices are written from 0 without gaps, so ReadList reads every entry back.
		for (int i = 0; i < classpath.size(); i++)
			p.put("vm.classpath." + i, classpath.elementAt(i));
		for (int i = 0; i < vmOptions.size(); i++)
			p.put("vm.option." + i, vmOptions.elementAt(i));
		for (int i = 0; i < vmProperties.size(); i++)
			p.put("vm.property." + i, vmProperties.elementAt(i));
		WriteProperties(p, "vmsettings.properties", "ServletExec VM settings, for the startup script");
	}

	public static void WriteClasspathPrefs()
	{
		WriteVMSettingsPrefs();
	}

	public static void WriteVMOptions()
	{
		WriteVMSettingsPrefs();
	}

	public static void WriteVMProperties()
	{
		WriteVMSettingsPrefs();
	}

	//------------------------------------------------------------------ allowed IP addresses

	/**
	 * "a.b.c.d,e.f.g.h" gives four ints per address, '*' gives -1, and a missing part counts as
	 * '*'. Null or blank gives null.
	 */
	public static int[] DecodeAllow(String s)
	{
		if ((s == null) || (s.trim().length() == 0))
			return null;
		StringTokenizer st = new StringTokenizer(s, ",");
		int[] result = new int[st.countTokens() * 4];
		for (int i = 0; st.hasMoreTokens(); i += 4)
		{
			StringTokenizer ip = new StringTokenizer(st.nextToken().trim(), ".");
			for (int j = 0; j < 4; j++)
			{
				// Parts past the fourth are ignored.
				String part = ip.hasMoreTokens() ? ip.nextToken().trim() : "*";
				result[i + j] = part.equals("*") ? -1 : Integer.parseInt(part);
			}
		}
		return result;
	}

	/**
	 * The inverse of DecodeAllow; null gives "".
	 */
	public static String EncodeAllow(int[] a)
	{
		StringBuffer sb = new StringBuffer();
		// Only whole groups of four are written; {10,0,-1,-1} gives "10.0.*.*", which decodes to
		// the same ints as "10.0.*".
		for (int i = 0; (a != null) && (i + 3 < a.length); i += 4)
		{
			if (i > 0)
				sb.append(',');
			for (int j = 0; j < 4; j++)
			{
				if (j > 0)
					sb.append('.');
				sb.append(a[i + j] == -1 ? "*" : String.valueOf(a[i + j]));
			}
		}
		return sb.toString();
	}

	//------------------------------------------------------------------ servlet lifecycle

	public static void setServletName(Servlet servlet, String name)
	{
		servletNames.put(servlet, name);
	}

	/**
	 * Hands the host or application to a servlet that has a public setServletHostInfo(InfoIntf).
	 */
	public static void setServletHostInfo(Servlet servlet, InfoIntf info)
	{
		try
		{
			// getMethod finds only public methods, inherited ones included; a servlet without one
			// gets nothing, and that case is not logged.
			servlet.getClass().getMethod("setServletHostInfo", new Class[] { InfoIntf.class })
				.invoke(servlet, new Object[] { info });
		}
		catch (NoSuchMethodException e) {}
		catch (Exception e)
		{
			System.out.println("ServletExec: setServletHostInfo exception: " + e);
			e.printStackTrace();
		}
	}

	public static void CallServletInit(Servlet servlet, ServletConfig config) throws ServletException
	{
		servlet.init(config);
	}

	public static void CallServletService(Servlet servlet, ServletRequest request, ServletResponse response)
		throws ServletException, IOException
	{
		// Locking on the instance lets a SingleThreadModel servlet serve one request at a time;
		// other requests wait for the lock.
		if (servlet instanceof SingleThreadModel)
		{
			synchronized (servlet)
			{
				servlet.service(request, response);
			}
		}
		else
			servlet.service(request, response);
	}

	public static void CallServletDestroy(Servlet servlet)
	{
		// Throwable is caught so one failing servlet does not stop the caller's loop; its name is
		// removed either way.
		try
		{
			servlet.destroy();
		}
		catch (Throwable t)
		{
			System.out.println("ServletExec: servlet " + servletNames.get(servlet) + " destroy() threw: " + t);
			t.printStackTrace();
		}
		servletNames.remove(servlet);
	}

	//------------------------------------------------------------------ aliases

	public static boolean isServletAlias(String path, String hostHeader)
	{
		// The port after the last ':' is dropped: "Shop:8080" gives "shop", and an unknown host
		// falls back to default.
		String h = (hostHeader == null) ? "default" : hostHeader.toLowerCase();
		int i = h.lastIndexOf(':');
		if (i != -1)
			h = h.substring(0, i);
		ServerHostInfo host = (ServerHostInfo)serverHosts.get(h);
		if (host == null)
			host = (ServerHostInfo)serverHosts.get("default");
		return host.isServletAlias(path);
	}

	/**
	 * The first suffix alias, such as "*.shtml", whose servlet list starts with SSIServlet, or
	 * null.
	 */
	public static String getSSISuffixAlias(InfoIntf info)
	{
		// The two vectors are parallel; an entry in servlets is one name or a Vector of names, and
		// only the first name counts.
		Vector aliases = info.getSuffixAliases();
		Vector servlets = info.getSuffixServlets();
		for (int i = 0; i < aliases.size(); i++)
		{
			Object names = servlets.elementAt(i);
			if (names instanceof Vector)
				names = ((Vector)names).size() > 0 ? ((Vector)names).elementAt(0) : null;
			if ("SSIServlet".equals(names))
				return (String)aliases.elementAt(i);
		}
		return null;
	}

	public static boolean isAdminDisabled()
	{
		return adminDisabled;
	}

	//------------------------------------------------------------------ ServletExec.log

	/**
	 * Called with the log file closed: path.k becomes path.k+1, path becomes path.1, and at most
	 * max_se_backups are kept.
	 */
	public static synchronized void RollOverServletExecLog(String path)
	{
		// With max_se_backups 3: .3 is deleted, .2 becomes .3, .1 becomes .2, and the log becomes
		// .1. The oldest goes first so that no rename lands on an existing file.
		new File(path + "." + max_se_backups).delete();
		for (int k = max_se_backups - 1; k >= 1; k--)
		{
			File f = new File(path + "." + k);
			if (f.exists())
				f.renameTo(new File(path + "." + (k + 1)));
		}
		// With 0 backups the loop does nothing and the log itself is deleted.
		if (max_se_backups > 0)
			new File(path).renameTo(new File(path + ".1"));
		else
			new File(path).delete();
	}

	//------------------------------------------------------------------ shutdown

	/**
	 * Shuts every host down; the VM ends once the current reply has been sent.
	 */
	public static void Shutdown()
	{
		System.out.println("ServletExec is shutting down");
		// The flag is raised only after every host, "internal" included, has been shut down.
		for (Enumeration e = serverHosts.elements(); e.hasMoreElements(); )
			((ServerHostInfo)e.nextElement()).Shutdown();
		shutdown = true;
	}
}
