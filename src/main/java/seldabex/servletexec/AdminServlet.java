/*
 * Serves the ServletExec administration UI as one servlet. service runs allowAdminRequest on each
 * request and then dispatches on the whole query string. A Return* method renders a page; a Set*
 * method decodes the posted name/value pairs, updates shared ServletExec or ServerHostInfo state,
 * writes the matching preferences and renders the page again. Most pages start with
 * StandardHeader, which leaves HTML, BODY, a DIV and a POST FORM open for the page to close. The
 * static rootuser and msie flags are set during service and read by nearly every page method. The
 * static *Changed flags record saves that need a restart.
 */
package seldabex.servletexec;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import com.torrovo.license.LicenseException;
import com.torrovo.util.JSPLink;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.Servlet;
import javax.servlet.UnavailableException;

/** ServletExec Admin Servlet
 *
 */
final public class AdminServlet extends HttpServlet {

	/**
	 * Default number of log lines to show. ReturnViewLogs and ViewLogEntries use the same value,
	 * 25, as a literal when no valid count is posted.
	 */
	private static final int DEFAULT_ENTRIES = 25;

	/**
	 * Name of the log that the view-logs form selects first. ReturnViewLogs passes the same name
	 * as a literal, and ViewLogEntries falls back to it when no logfile parameter arrives.
	 */
	private static final String DEFAULT_VIEWLOG = "Servlet.log";

	/**
	 * Limits for the servlet log settings. SetLogging clamps the buffer limit to MIN_LOG..MAX_LOG
	 * entries and the rollover limit to MIN_ROLL..MAX_ROLL kilobytes, and the logging page's
	 * script checks the same ranges before submitting. Both places repeat these numbers as
	 * literals, so a change here has to be made there as well.
	 */
	public static final int MIN_LOG  = 10;
	public static final int MAX_LOG  = 200;
	public static final int MIN_ROLL = 8;
	public static final int MAX_ROLL = 5000;

	/**
	 * Set during service from the User-Agent header. Page methods read it to choose wider input
	 * fields and to move button rows into a table of their own. Because it is static, it holds the
	 * value from the latest request to reach service.
	 */
	private static boolean msie				  = false;
	/**
	 * Set by allowAdminRequest before dispatch. It is true for the global admin, for the debugger
	 * server type, or when no admin username is configured, and false for a per-host admin. Every
	 * page that changes global settings refuses the request when it is false.
	 */
	private static boolean rootuser			  = false;

	/**
	 * The matching Set* handler sets each flag to true after it saves settings, and nothing in
	 * this class clears it. The page therefore shows its restart notice until the class is loaded
	 * again. The Return* pages read these flags to choose between the modified banner and the
	 * plain restart reminder.
	 */
	private static boolean vmSettingsChanged	  = false;
	private static boolean classpathChanged	  = false;
	private static boolean vmOptionsChanged	  = false;
	private static boolean vmPropertiesChanged	  = false;
	private static boolean securityManagerChanged = false;
	private static boolean seLoggingChanged	  = false;

	// Server Action Buttons
	private static final String ADD_SERVER_ACTION     = "Add Server";
	/**
	 * Action values posted by the virtual server pages. The list page's buttons send them as the
	 * action parameter, and its name links send editServer. SetServers compares against its own
	 * literal copies, so these strings and those literals must agree.
	 */
	private static final String EDIT_SERVER_ACTION    = "editServer";
	private static final String REMOVE_SERVERS_ACTION = "Remove Servers";

	// Servlet Action Buttons
	public static final String ADD_SERVLET_ACTION       = "Add Servlet...";
	/**
	 * Action values for the servlet list page. Reload and Remove have the same text as the
	 * application buttons below. The two pages post to different query strings, SetServlets and
	 * SetApplications, so the equal values do not collide.
	 */
	public static final String EDIT_SERVLET_ACTION      = "edit";
	public static final String UPDATE_LOAD_ORDER_ACTION = "Update";
	public static final String RELOAD_SERVLETS_ACTION   = "Reload";
	public static final String REMOVE_SERVLETS_ACTION   = "Remove";

	// Application Action Buttons
	public static final String ADD_APP_ACTION     = "Add Web Application...";
	/**
	 * Action values for the web application list page. SetApplications matches them against
	 * literal copies of the same text.
	 */
	public static final String EDIT_APP_ACTION    = "editApp";
	public static final String RELOAD_APPS_ACTION = "Reload";
	public static final String REMOVE_APPS_ACTION = "Remove";

	/**
	 * Closes the FORM, DIV, BODY and HTML elements that StandardHeader leaves open. The page
	 * methods print this same text as a literal at their end.
	 */
	public static final String StandardFooter =
		"</FORM></DIV></BODY></HTML>";

	// Returns true if the current request is from a Unix client
	public static boolean clientIsUnix(Request request) {
		// A missing request counts as not Unix, after a console note, so callers get the non-Unix
		// font sizes.
		if (request == null) {
			System.out.println("The request was null");
			return(false);
		} else {
			// Reads the raw User-Agent header; the String overload does the actual test.
			return(clientIsUnix(request.getHeader("USER-AGENT")));
		}
	}

	/**
	 * Tests only for the substring "X11", matched case-sensitively. An agent containing "(X11;
	 * Linux i686)" returns true, and one without X11 returns false. null also returns false, so
	 * StandardHeader can pass a missing header straight in.
	 */
	public static boolean clientIsUnix(String agent) {

		if (agent == null) {
			return(false);
		}
		if ( agent.indexOf("X11") == -1 ) {
			return(false);
		} else {
			return(true);
		}
	}

	/**
	 * Entry point for every admin request. The method is synchronized on the servlet instance, so
	 * calls run one at a time and the static rootuser and msie flags set here stay consistent
	 * while the page is built. Dispatch uses the whole query string, not a parameter:
	 * "?servers.html" renders a page and "?SetServers..." handles a post. Unknown values fall back
	 * to the frameset page.
	 */
	public synchronized void service(HttpServletRequest hreq, HttpServletResponse hres)
			throws ServletException, IOException {

		// The casts assume the container passes its own Request and Response types, whose extra
		// methods (PostArgs, UsernamePassword, getServerHost) the handlers need. Any other request
		// type throws ClassCastException here.
		Request  request  = (Request)hreq;
		Response response = (Response)hres;
		// Every page writes through this one stream. Handlers print HTML to it piece by piece
		// rather than building a complete page first.
		JSOutputStream stream = (JSOutputStream) response.getOutputStream();
		String requrlvalue = null;

		// The host record for the virtual server this request names. It supplies the per-host
		// admin credentials and IP list to allowAdminRequest, and it is the record the per-host
		// pages read and change.
		String virtual_host = request.getServerHost();
		ServerHostInfo host = (ServerHostInfo) ServletExec.serverHosts.get(virtual_host);

		// Authentication and security checking
		if (!allowAdminRequest(request, response, stream, host)) {
			// allowAdminRequest has already written the failure message, plus the 401 status for
			// credential failures, so nothing more is sent.
			return;
		}

		// determine type of request
		requrlvalue = request.getQueryString();

		// Determine browser type
		String agent = request.getHeader("user-agent");
		// Reset before testing, because the flag is static and may still hold the previous
		// request's value.
		msie = false;

		// The test is indexOf > 0, so "MSIE" must appear after the first character. An agent like
		// "X (compatible; MSIE 5.5)" matches, but an agent that begins with "MSIE" does not.
		if ( agent != null && agent.indexOf("MSIE") > 0) {
			msie = true;
		}

		// determine type of request
		if ( (requrlvalue == null) ||
		     (requrlvalue.equalsIgnoreCase("default.html")) ) {
			// No query, or "default.html", gives the two-frame shell. Its frames then request
			// contents.html and either register.html or about.html.
			ReturnDefault(request, response, stream);
		} else if ( requrlvalue.equalsIgnoreCase("contents.html") ) {
			ReturnContents(request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("shutdown.html") ) {
			ReturnShutdown(request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("Shutdown") ) {
			// The confirmation form that shutdown.html renders posts to this query string.
			// Shutdown checks rootuser itself before stopping anything.
			Shutdown(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("vmsettings.html") ) {
			ReturnVMSettings(request, response, stream);
		} else if ( requrlvalue.equalsIgnoreCase("classpath.html") ) {
			ReturnClasspath(request, response, stream);
		} else if ( requrlvalue.equalsIgnoreCase("vmoptions.html") ) {
			ReturnVMOptions(request, response, stream);
		} else if ( requrlvalue.equalsIgnoreCase("vmproperties.html") ) {
			ReturnVMProperties(request, response, stream);
		} else if ( requrlvalue.equalsIgnoreCase("SetVMSettings") ) {
			SetVMSettings(request, response, stream, request.PostArgs());
		} else if ( requrlvalue.equalsIgnoreCase("SetClasspath") ) {
			SetClasspath(request, response, stream, request.PostArgs());
		} else if ( requrlvalue.equalsIgnoreCase("SetVMOptions") ) {
			SetVMOptions(request, response, stream, request.PostArgs());
		} else if ( requrlvalue.equalsIgnoreCase("SetVMProperties") ) {
			SetVMProperties(request, response, stream, request.PostArgs());
		} else if ( requrlvalue.equalsIgnoreCase("selogging.html") ) {
			ReturnSELogging(request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("SetSELogging") ) {
			SetSELogging(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("servers.html") ) {
			// A null status message renders the list without a banner. SetServers and EditServer
			// pass a message after a change.
			ReturnServers(null, request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("SetServers") ||
				requrlvalue.startsWith("SetServers") ) {
			// startsWith also catches links of the form
			// "SetServers=null&action=editServer&serverName=x" built by the server list.
			// startsWith is case-sensitive, unlike the equalsIgnoreCase test before it.
			SetServers(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("AddServer") ) {
			// The first argument selects add (true) or edit (false). Both forms post to the same
			// handler, which reads the fields through getParameter.
			EditServer(true, request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("EditServer") ) {
			EditServer(false, request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("security.html") ) {
			ReturnSecurity(request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("SetSecurity") ) {
			SetSecurity(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("applications.html") ) {
			ReturnApplications(null, request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("SetApplications") ||
				requrlvalue.startsWith("SetApplications") ) {
			// The application list's edit links start with "SetApplications=null&action=editApp",
			// so the prefix test routes them here.
			SetApplications(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("CreateAppDirectoryStructure") ||
				requrlvalue.startsWith("CreateAppDirectoryStructure") ) {
			// Reached from the application error page, whose form posts to
			// "?CreateAppDirectoryStructure" with the application fields as hidden inputs.
			CreateAppDirectoryStructure(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("AddApplication") ) {
			EditApplication(true, request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("EditApplication") ) {
			EditApplication(false, request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("servlets.html") ) {
			ReturnServlets(null, request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("SetServlets") ||
				requrlvalue.startsWith("SetServlets") ) {
			// The servlet list's name links start with "SetServlets=null&action=edit", and the
			// prefix test routes them here.
			SetServlets(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("AddServlet") ) {
			// EditServlet decodes the post data itself for the init-parameter rows and uses
			// getParameter for the other fields.
			EditServlet(true, request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("EditServlet") ) {
			EditServlet(false, request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("aliases.html") ) {
			ReturnAliases(request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("SetAliases") ) {
			SetAliases(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("filters.html") ) {
			ReturnFilters(request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("SetFilters") ) {
			SetFilters(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("logging.html") ) {
			ReturnLogging(request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("SetLogging") ) {
			SetLogging(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("viewlogs.html") ) {
			ReturnViewLogs(request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("ViewLogEntries") ) {
			ViewLogEntries(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("register.html") ) {
			// With both flags true, neither the invalid-serial banner nor the password-mismatch
			// banner appears, and null leaves the serial field empty.
			ReturnRegister(request, response, stream, true, true, null);
		} else if ( requrlvalue.equalsIgnoreCase("SetRegister") ) {
			SetRegister(request, response, stream, request.PostArgs());
		} else if ( requrlvalue.equalsIgnoreCase("about.html") ) {
			ReturnAbout(request, response, stream);
		} else if ( requrlvalue.equalsIgnoreCase("session.html") ) {
			ReturnSession(request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("SetSession") ) {
			SetSession(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("groups.html") ) {
			ReturnGroups(request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("SetGroups") ) {
			SetGroups(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("resources.html") ) {
			ReturnResources(request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("SetResources") ) {
			SetResources(request, response, stream, request.PostArgs(), host);
		} else {
			// error
			ReturnDefault(request, response, stream);
			// The frameset has already been written for the unrecognised request; the console line
			// records what was asked for.
			System.out.println("ServletExec: Received bad admin. request: " + requrlvalue);
		}
	}

	/**
	 * Writes the top-level frameset: a 170-pixel navigation frame named contents and a main frame
	 * whose page depends on registration. Links in the contents frame target main through their
	 * BASE element, so the frame names must stay in step with ReturnContents.
	 */
	private static void ReturnDefault(Request request, Response response, JSOutputStream stream)
			throws IOException {

		response.setContentType("text/html");
		stream.print("<html><head><title>ServletExec Administration</title></head>");
		stream.print("<frameset cols=\"170, *\">");
		// Frame sources are the servlet's own URI plus a query string that service routes. For
		// example, a URI of "/admin" gives "/admin?contents.html".
		stream.print("<frame src=\"" + request.getRequestURI() +  "?contents.html\" name=\"contents\">");
		stream.print("<frame src=\"" + request.getRequestURI() +  "?");


		// An unregistered server (mode 0) opens on the registration page, but only for the root
		// user, because SetRegister rejects posts from anyone else. Everyone else lands on
		// about.html.
		if ((rootuser) && (ServletExec.mode == 0)) {
			stream.print("register.html");
		} else {
			stream.print("about.html");
		}
		stream.print("\" name=\"main\" MARGINWIDTH=0 MARGINHEIGHT=0 NORESIZE>");

		// fallback page for browsers without frame support
		stream.print("<NOFRAMES><BODY BGCOLOR=#FFFFFF><CENTER><H2>ServletExec Admin</H2></CENTER>");
		stream.print("The ServletExec Administration pages require a frames-capable browser. We recommend one of the following:");
		stream.print("<UL><A HREF=\"http://home.netscape.com/\">Netscape Navigator</A> (version 3.0 or higher)<BR>");
		stream.print("<A HREF=\"http://www.microsoft.com/\">Microsoft Internet Explorer</A> (version 3.0 or higher)</UL>");
		stream.print("Please download and install one of these browsers now.");
		stream.print("</BODY></NOFRAMES></FRAMESET></HTML>");
	}

	/**
	 * Decides whether the request may use the admin pages and sets rootuser as a side effect. It
	 * checks credentials first, trying the global admin and then the per-host admin, and then
	 * checks the client IP against the matching allow list. It writes its own failure text before
	 * returning false.
	 */
	private boolean allowAdminRequest(Request request, Response response, JSOutputStream stream,
			ServerHostInfo host) throws IOException {

		// server type 4 skips all admin checks
		if (ServletExec.context.getServerType() == 4) {
			// The debugger server type skips both the credential check and the IP check and always
			// acts as root.
			rootuser = true;
			return true;
		}

		// UsernamePassword fills these buffers from the request's credentials, which are then
		// compared as strings.
		StringBuffer user = new StringBuffer();
		StringBuffer passwd = new StringBuffer();

		// Check authentication
		if (ServletExec.username.length() > 0) {
			// A false result is treated as a request without credentials and is answered with a
			// 401 challenge.
			if (request.UsernamePassword(user, passwd)) {
				// Because && binds tighter than ||, the test reads: username matches AND ((server
				// type 0 AND OS "Windows NT") OR password matches). On that platform and server
				// type the password is not compared here; elsewhere both must match. For example,
				// on another OS, user "admin" with a wrong password falls through to the per-host
				// test.
				if ( ServletExec.username.equals(user.toString()) &&
				     ((ServletExec.context.getServerType() == 0) &&
				      ServletExec.OS.equalsIgnoreCase("Windows NT") || ServletExec.password.equals(passwd.toString()))) {
					rootuser = true;
				} else if ((host.getUsername().length() > 0) &&
				           (host.getUsername().equals(user.toString())) &&
				           ((ServletExec.context.getServerType() == 0) &&
				            ServletExec.OS.equalsIgnoreCase("Windows NT") || 
				            host.getPassword().equals(passwd.toString()))) {
					rootuser = false;
				} else {
					// Neither account matched. The 401 with a Basic challenge makes the browser
					// ask again, and the message repeats the submitted user name.
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
					stream.print("ServletExec Admin Authorization Failed. (username = " + user + ")");
					return false;
				}
			} else {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
				stream.print("ServletExec Admin Authorization Failed. (no username/password)");
				return false;
			}
		} else {
			// No admin username is configured, so no login is asked for and the caller gets root
			// access, subject only to the IP check.
			rootuser = true;
		}

		// Check authorization
		if (rootuser) {
			// Root callers are matched against the global allow list and per-host admins against
			// their host's list. allowIP also admits the loopback address and this machine's own
			// address whatever the list says, and a null list admits only those.
			if (allowIP(request.getRemoteAddr(), ServletExec.allow) == false) {
				// An IP failure writes only this message. The status code is left unchanged and no
				// challenge header is added.
				stream.print("ServletExec Admin Authorization Failed For Admin User. (ip=" + request.getRemoteAddr() + ")");
				return false;
			}
		} else {
			if (allowIP(request.getRemoteAddr(), host.allow) == false) {
				stream.print("ServletExec Admin Authorization Failed. (ip=" + request.getRemoteAddr() + ")");
				return false;
			}
		}

		return(true);
	}

/*
 * Default Administration servlet for ServletExec
 */
   private static void ReturnContents(Request request, Response response, JSOutputStream os, ServerHostInfo hostInfo)
      throws IOException
    {
      // Builds the left navigation frame with its own small stylesheet instead of StandardHeader.
      // Which sections and links appear depends on rootuser, the server type and the OS. Each link
      // is the servlet URI plus a query string that service routes.
      boolean isUnix = clientIsUnix(request);
      response.setContentType("text/html");
      os.println("<HTML><HEAD>");
      os.println("<STYLE TYPE=\"TEXT/CSS\">");
      os.println("<!--");
      if (isUnix) {
         os.println(".title    { font-family: Helvetica, Verdana,  Arial, sans-serif; color: #FFCC00; font-size: 12pt; font-weight: bold }");
         os.println("a:link    { font-family: Helvetica, Verdana,  Arial, sans-serif; color: #CCCCCC; font-size: 10pt; font-weight: bold; text-decoration: none }");
         os.println("a:visited { font-family: Helvetica, Verdana,  Arial, sans-serif; color: #CCCCCC; font-size: 10pt; font-weight: bold; text-decoration: none }");
      } else {
         os.println(".title    { font-family: Verdana, Helvetica, Arial, sans-serif; color: #FFCC00; font-size: 10pt; font-weight: bold }");
         os.println("a:link    { font-family: Verdana, Helvetica, Arial, sans-serif; color: #CCCCCC; font-size:  9pt; font-weight: bold; text-decoration: none }");
         os.println("a:visited { font-family: Verdana, Helvetica, Arial, sans-serif; color: #CCCCCC; font-size:  9pt; font-weight: bold; text-decoration: none }");
      }
      os.println("a:hover   { color: #FFFFFF; text-decoration: underline }");
      os.println("-->");
      os.println("</STYLE>");
      // BASE TARGET opens every link here in the frame that ReturnDefault names main, so the
      // navigation frame itself stays as it is.
      os.println("<BASE TARGET=\"main\">");
      os.println("</HEAD>");
      os.println("<BODY BGCOLOR=#003366 ALINK=#FFFFFF><DIV STYLE=\"margin: 0\">");
      os.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=6>");

      // Only the product title uses this inline size: 13pt for Unix clients and 11pt for others,
      // larger than the .title class uses elsewhere.
      int fontSize = isUnix ? 13 : 11;

      // product name, version and server type

      os.print("<TR><TD><SPAN CLASS=\"title\" STYLE=\"font-size: " + fontSize + "pt\">" + "ServletExec" +
               "&nbsp;" + "3.0".substring(0, 3));
      // A second title line names the server type. Type 5 shows groupName when one is set, types
      // 0, 2, 4 and 6 show a fixed label, and any other type shows nothing.
      if (ServletExec.context.getServerType() == 5 && ServletExec.groupName != null)
         os.print("<BR>&nbsp;&nbsp;" + ServletExec.groupName);
      else if (ServletExec.context.getServerType() == 0)
         os.print("<BR>&nbsp;&nbsp;ISAPI");
      else if (ServletExec.context.getServerType() == 2)
         os.print("<BR>&nbsp;&nbsp;NSAPI");
      else if (ServletExec.context.getServerType() == 4)
         os.print("<BR>&nbsp;&nbsp;Debugger");
      else if (ServletExec.context.getServerType() == 6)
         os.print("<BR>&nbsp;&nbsp;DynaBase");
      os.println("</SPAN></TD></TR>");

      // admin

      os.println("<TR><TD><SPAN CLASS=\"title\">Admin</SPAN><BR>");
      os.println("<SPAN STYLE=\"line-height: 0.95\">");
      // Each link is the request URI plus a page name. A URI of "/admin" gives
      // "/admin?about.html", which service dispatches to ReturnAbout.
      os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?about.html\">help</A><BR>");
      // Registration is offered only to root, matching SetRegister, which rejects other callers.
      if (rootuser)
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?register.html\">register</A><BR>");
      os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?viewlogs.html\">view&nbsp;logs</A>");
      // The shutdown link appears only for server types 5 and 4. ReturnShutdown and Shutdown
      // themselves check only rootuser.
      if (ServletExec.context.getServerType() == 5 ||
          ServletExec.context.getServerType() == 4)
         os.println("<BR>&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?shutdown.html\">shutdown</A>");
      os.println("</SPAN></TD></TR>");

      // virtual machine

      if (rootuser) {
         // The Virtual Machine section is root-only, and the pages it links to also refuse
         // non-root callers.
         os.println("<TR><TD><SPAN CLASS=\"title\">Virtual&nbsp;Machine</SPAN><BR>");
         os.println("<SPAN STYLE=\"line-height: 0.95\">");
         // VM settings are not linked on Mac OS, where SetVMSettings also skips writing them.
         if (!ServletExec.OS.equalsIgnoreCase("Mac OS"))
            os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?vmsettings.html\">settings</A><BR>");
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?classpath.html\">classpath</A>");
         // Options or properties are offered only when the OS is not Mac OS and the server type is
         // neither 5 nor 4. JDK12 chooses the options page; otherwise the properties page is
         // linked. The two pages edit separate lists.
         if (!ServletExec.OS.equalsIgnoreCase("Mac OS") &&
             ServletExec.context.getServerType() != 5 &&
             ServletExec.context.getServerType() != 4) {
           if (ServletExec.JDK12)
              os.println("<BR>&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?vmoptions.html\">options</A>");
           else
              os.println("<BR>&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?vmproperties.html\">properties</A>");
         }
         os.println("</SPAN></TD></TR>");
      }
   
      // web applications

      os.println("<TR><TD><SPAN CLASS=\"title\">Web&nbsp;Applications</SPAN><BR>");
      os.println("<SPAN STYLE=\"line-height: 0.95\">");
      // Web applications are configured per virtual host, so this link appears for per-host admins
      // as well as root.
      os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?applications.html\">configure</A></SPAN></TD></TR>");

      // servlets

      os.println("<TR><TD><SPAN CLASS=\"title\">Servlets</SPAN><BR>");
      os.println("<SPAN STYLE=\"line-height: 0.95\">");
      // The servlet pages are per host and are listed for every admin; only the logging link below
      // is limited to root.
      os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?servlets.html\">configure</A><BR>");
      os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?aliases.html\">aliases</A><BR>");
      os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?filters.html\">filters</A>");
      // The servlet logging page is root-only, even though its settings belong to the host.
      if (rootuser)
         os.println("<BR>&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?logging.html\">logging</A>");
      os.println("</SPAN></TD></TR>");

      // server-side includes (SSI)

      String ssiAlias = ServletExec.getSSISuffixAlias(hostInfo);
      if (ssiAlias != null) {
         os.println("<TR><TD><SPAN CLASS=\"title\">Server-Side<BR>&nbsp;Includes&nbsp;(SSI)</SPAN><BR>");
         os.println("<SPAN STYLE=\"line-height: 0.95\">");
         // substring(1) drops the alias's first character, so an alias "*.shtml" gives
         // "<uri>/ssiadmin.shtml?counters.html".
         os.print("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "/ssiadmin" +
                  ssiAlias.substring(1) + "?counters.html\">counters</A><BR>");
         os.print("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "/ssiadmin" +
                  ssiAlias.substring(1) + "?filecache.html\">file&nbsp;cache</A>");
         os.println("</SPAN></TD></TR>");
      }

      // advanced

      if (rootuser) {
         // Virtual servers, security, sessions and ServletExec logging are global settings, so
         // only root sees this section.
         os.println("<TR><TD><SPAN CLASS=\"title\">Advanced</SPAN><BR>");
         os.println("<SPAN STYLE=\"line-height: 0.95\">");
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?servers.html\">virtual&nbsp;servers</A><BR>");
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?security.html\">servlet&nbsp;security</A><BR>");
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?session.html\">session&nbsp;tracking</A><BR>");
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?selogging.html\">logging</A>");
         os.println("</SPAN></TD></TR>");
      }

      // iis security

      if (ServletExec.context.getServerType() == 0) {
         // Groups and resources are offered only for server type 0; their pages list Windows NT
         // user names.
         os.println("<TR><TD><SPAN CLASS=\"title\">IIS&nbsp;Security</SPAN><BR>");
         os.println("<SPAN STYLE=\"line-height: 0.95\">");
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?groups.html\">groups</A><BR>");
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?resources.html\">resources</A></SPAN></TD></TR>");
      }
      
      // This page opens no FORM, so it closes only the table, DIV, BODY and HTML it started.
      os.println("</TABLE></DIV></BODY></HTML>");
   }

   /**
    * Appends a JavaScript helper used by the logging form's submit check. isValidNum rejects null
    * or empty input and any character outside 0-9, then compares the string with the numeric
    * bounds. For example, "50" with bounds 10 and 200 passes, "5" fails the range, and "-3" or
    * "1e3" fail the digit test.
    */
   private static void AppendValidNumScript(StringBuffer strbuf)
   {
      strbuf.append("function isValidNum (InString, RangeMin, RangeMax)  {\n");
      strbuf.append("\tif ((InString == null) || (InString == \"\"))\n");
      strbuf.append("\t\treturn (false);\n");
      // Only ASCII digits are accepted, so signs, spaces, decimal points and exponents all make
      // the value invalid before the range test.
      strbuf.append("\tRefString=\"1234567890\";\n");
      strbuf.append("\tfor (Count=0; Count < InString.length; Count++)  {\n");
      strbuf.append("\t\tTempChar= InString.substring (Count, Count+1);\n");
      strbuf.append("\t\tif (RefString.indexOf (TempChar, 0)==-1)\n");
      strbuf.append("\t\t\treturn (false);\n");
      strbuf.append("\t}\n");
      // InString is still a string here. The relational operators convert it to a number, so
      // "0200" is compared as 200.
      strbuf.append("\tif((InString>=RangeMin) && (InString<=RangeMax))\n");
      strbuf.append("\t\treturn (true);\n");
      strbuf.append("\telse\n");
      strbuf.append("\t\treturn (false);\n");
      strbuf.append("}\n");
   }

   /**
    * Renders the registration page: serial number and mode, then the global admin account and
    * allow list. validpws false adds the password-mismatch banner. validserial false adds the
    * invalid-serial banner, but only when the server is unregistered. badserial refills the serial
    * field. The form posts to SetRegister, which calls back here with these flags.
    */
   private static void ReturnRegister(Request request, Response response, JSOutputStream os, boolean validpws,
                                      boolean validserial, String badserial)
      throws IOException
   {
      // mode 0 means not registered
      boolean isRegistered = (ServletExec.mode != 0);

      response.setContentType("text/html");
      // vhost is null because registration and the admin account are global, so the title has no
      // virtual-server line.
      os.print(AdminServlet.StandardHeader(request.getRequestURI() + "?SetRegister", "Register ServletExec", null,
                                           request.getHeader("USER-AGENT")));

      // Serial Number block

      os.print("<P><TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");

      // A registered server shows its serial read-only and offers only Unregister. An unregistered
      // server shows an input for a new serial and a Register button. SetRegister tells the two
      // apart by which button name is posted.
      if (isRegistered) {
         String serialnumber = ServletExec.serial;
         // debugger
         if (ServletExec.context.getServerType() == 4)
            serialnumber = "-- ServletExec Debugger --";
         os.println("<TR><TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Serial Number:</TD>");
         os.println("<TD CLASS=\"normalText\" BGCOLOR=#ffffee>" + serialnumber + "</TD></TR>");
         os.println("<TR><TD ALIGN=RIGHT CLASS=\"headerText\">Mode:</TD>");
         // Mode 2 is a full registration. Any other non-zero mode is shown as an evaluation, with
         // its expiry date taken from expDate, which SetRegister fills from the license buffer.
         if (ServletExec.mode == 2)
            os.println("<TD CLASS=\"normalText\" BGCOLOR=#ffffee>Registered</TD></TR>");
         else {
            DateFormat format=DateFormat.getDateInstance(DateFormat.LONG);
            // Formatted in the long date style of the default locale.
            os.println("<TD CLASS=\"normalText\" BGCOLOR=#ffffee>Evaluation (expires on " + format.format(ServletExec.expDate.getTime()) + ")</TD></TR>");
         }
         os.println("</TABLE>");
         os.println("<p><input type=\"Submit\" name=\"Unregister\" value=\"Unregister\">");
      }
      else {
         if (! validserial)
            os.println("<TR><TD COLSPAN=2 ALIGN=CENTER CLASS=\"errorText\" BGCOLOR=#ffffff>! INVALID SERIAL NUMBER -- PLEASE TRY AGAIN</TD></TR>");
         os.println("<TR><TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Serial Number:</TD>");
         // A rejected serial is written back so it can be corrected. & is replaced first, because
         // replacing it later would turn the & of the new entities into &amp;. For example, a<b"c
         // becomes a&lt;b&quot;c.
         if (badserial == null)
            os.println("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><input type=text size=33 name=\"serial\"></TD></TR>");
         else
            os.println("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><input type=text size=33 name=\"serial\" value=\"" +
                       badserial.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;") +
                       "\"></TD></TR>");
         os.println("<TR><TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Mode:</TD>");
         os.println("<TD CLASS=\"normalText\" BGCOLOR=#ffffee>Not Registered</TD></TR>");
         os.println("<TR><TD COLSPAN=2 CLASS=\"alertText\" BGCOLOR=#FFFFFF ALIGN=CENTER>");
         os.println("* Not Registered, ServletExec supports a maximum of " + Integer.toString(5) + " concurrent requests");
         os.println("</TD></TR></TABLE>");
         os.println("<p><input type=\"Submit\" name=\"Register\" value=\"Register\"></p>");
      }

      // Admin Username/Password block

      os.print("<P><HR NOSHADE></p>");
      os.print("<P><TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#FFCC66 WIDTH=\"96%\">");

      // Shown when SetRegister found the password and the confirmation different and saved
      // nothing.
      if (! validpws) {
         os.print("<TR><TD COLSPAN=2 ALIGN=CENTER CLASS=\"alertText\" BGCOLOR=#ffffee>");
         os.print("PASSWORDS DID NOT MATCH -- PLEASE TRY AGAIN");
         os.print("</TD></TR>");
      }

      String username = ServletExec.username;
      String password = ServletExec.password;
      // debugger
      if (ServletExec.context.getServerType() == 4) {
         // The debugger shows blank account fields, and SetRegister changes nothing for that
         // server type.
         username = "";
         password = "";
      }
      os.print("<TR><TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Admin Username:</TD>");
      // On an unregistered server these fields are rendered disabled, and browsers do not submit
      // disabled controls. A post from that page therefore carries no account fields, and
      // SetRegister treats the form as posted and saves nothing.
      os.print("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><input type=text size=15 name=\"rootusername\" value=\"" + username + "\" " +
               (isRegistered ? "" : "disabled=\"true\"") + "></TD></TR>");
      // no password fields for ISAPI on Windows NT
      if (!ServletExec.OS.equalsIgnoreCase("Windows NT") || ServletExec.context.getServerType() != 0) {
         // The password fields are left out on Windows NT with server type 0, matching
         // allowAdminRequest, which does not compare the password there.
         os.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Admin Password:</TD>");
         // The current password goes into the VALUE of both password inputs. Submitting without
         // retyping therefore posts the same value twice and passes the match check.
         os.print("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><input type=password size=15 name=\"rootpassword\" value=\"" + password + "\" " +
                  (isRegistered ? "" : "disabled=\"true\"") + "></TD></TR>");
         os.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"normalText\">Confirm Password:</TD>");
         os.print("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><input type=password size=15 name=\"confirmpassword\" value=\"" + password + "\" " +
                  (isRegistered ? "" : "disabled=\"true\"") + "></TD></TR>");
      }
      os.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Allowed IPs:</TD>");
      // EncodeAllow turns the stored int[] patterns back into the comma-separated text that
      // DecodeAllow parses when the form is submitted.
      os.print("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><input type=text size=33 name=\"allow\" value=\"" + ServletExec.EncodeAllow(ServletExec.allow) + "\" " +
               (isRegistered ? "" : "disabled=\"true\"") + "></TD></TR></TABLE>");
      // Submit posts the account fields. SetRegister takes its account-update path because neither
      // Register nor Unregister is in that post.
      os.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
      os.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");

      // Quick Help

      os.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
      os.println("<tr><td bgcolor=#eeeeee>");
      os.println("<H3>Quick Help:</H3>");
      os.print("<UL>");
      if (ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType() == 0)
         os.println("<LI>the <b>Admin Username</b> must match a Windows NT user name");
      // The help text describes allowIP: listed patterns may use '*', and the local machine is
      // admitted whatever the list says.
      os.println("<LI><b>Allowed IPs</b> governs the IP addresses from which clients may access the ServletExec Admin UI. ");
      os.println("Multiple IPs may be specified with a comma-separated list of IP addresses. Use the '*' character to denote a range of IPs. ");
      os.println("Access to the ServletExec Admin UI is always allowed from the local machine on which ServletExec runs with one exception: ");
      os.println("If the file servers.properties is modified so that <KBD>servletexec.admin=disabled</KBD>, then access to the ServleExec Admin UI will not be allowed from <b>any</b> machine.");
      os.println("</ul></td></tr></table>");

      // Closes the FORM, DIV, BODY and HTML that StandardHeader opened.
      os.println("</FORM></DIV></BODY></HTML>");
   }

/**
 * Admin pages for registration, about, log viewing and shutdown. All methods are static and act on
 * shared ServletExec state.
 */
    /**
     * This is shared by every request and read by each admin check in this class.
     */
    
    /**
     * Handles three cases: Register applies a serial number, Unregister clears the registration,
     * and anything else updates the root user's name, password and allow list. When a name repeats
     * in the query, the last value wins.
     */
    private static void SetRegister(Request request, Response response, 
                                        JSOutputStream out, String querydata)
                throws IOException {
        // register and unregister record which submit button was pressed, since a browser sends
        // only the name of the clicked button. With neither, the post is an account update.
        boolean register = false;
        boolean unregister = false;
        // These become ReturnRegister's validpws and validserial arguments. On Register, posted is
        // true and forminit becomes true only if initialize returns, so a LicenseException leaves
        // forminit false and the page shows the invalid-serial banner. On an account update, a
        // password mismatch leaves posted false, which shows the mismatch banner.
        boolean posted = false;
        boolean forminit = false;
        // Starts as an empty pair, so serial.value is "" when no serial field was posted.
        NVPair serial = new NVPair("", "");
        
        // server type 4 is the ServletExec Debugger
        if (ServletExec.context.getServerType() == 4) {
            // This returns before the rootuser check, so the debugger shows the page as posted and
            // initialized and changes nothing.
            ReturnRegister(request, response, out, true, true, null);
            return;
        }
        
        if (!rootuser) {
            // The Basic challenge makes the browser ask for credentials again.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
            out.print("ServletExec Admin Authorization Failed. (not admin user)");
            return;
        }
        
        // With no post data the flags stay false and the final call passes false for both. The
        // page then shows the mismatch banner and, when unregistered, the invalid-serial banner.
        if (querydata != null) {
            // Pairs are read in posted order until getNVPair returns null, and each recognised
            // name overwrites any earlier pair with that name.
            Decoder decoder = new Decoder(querydata);
            NVPair username = new NVPair("", "");
            NVPair password = new NVPair("", "");
            NVPair confirm = new NVPair("", "");
            NVPair allowParam = new NVPair("", "");
            NVPair nvp;
            while ((nvp = decoder.getNVPair()) != null) {
                if (nvp.name.equals("serial")) {
                    serial = nvp;
                    continue;
                }
                if (nvp.name.equals("Register")) {
                    register = true;
                    continue;
                }
                if (nvp.name.equals("Unregister")) {
                    unregister = true;
                    continue;
                }
                if (nvp.name.equals("rootusername")) {
                    username = nvp;
                    continue;
                }
                if (nvp.name.equals("rootpassword")) {
                    password = nvp;
                    continue;
                }
                if (nvp.name.equals("confirmpassword")) {
                    confirm = nvp;
                    continue;
                }
                // allow is the last recognised name, so it needs no continue. Unrecognised names
                // such as Submit are skipped.
                if (nvp.name.equals("allow")) {
                    allowParam = nvp;
                }
            }
            
            if (register) {
                posted = true;
                try {
                    // The license check runs inside this try. A LicenseException skips the rest of
                    // the block, leaving the stored serial, prefs and expiry date unchanged.
                    JSPLink.resetBuffer();
                    // Mode becomes 2 when initialize accepts the serial and 1 when it returns
                    // false. A LicenseException or Unregister sets it to 0.
                    if (JSPLink.initialize ("1", "*", serial.value)) {
                        ServletExec.mode = 2;
                    } else {
                        ServletExec.mode = 1;
                    }
                    // The serial and prefs are saved whenever initialize returns, even when it
                    // returns false.
                    ServletExec.serial = serial.value;
                    forminit = true;
                    ServletExec.WriteServerPrefs();
                    ServletExec.expDate = new GregorianCalendar();
                    // clear() drops the current time's fields, so only the year and day-of-year
                    // set below count. Day 32 gives the first of February of that year.
                    ServletExec.expDate.clear();
                    ServletExec.expDate.set(GregorianCalendar.YEAR, JSPLink.getBufferStart());
                    ServletExec.expDate.set(GregorianCalendar.DAY_OF_YEAR, JSPLink.getBufferEnd());
                } catch (LicenseException se) {
                    // A rejected serial puts the server back to unregistered, while the stored
                    // serial and prefs keep their earlier values.
                    ServletExec.mode = 0;
                    String s = se.getMessage();
                    // The exception message is logged to the console; a null message prints as
                    // "null".
                    System.out.println("Failed to Register ServletExec" + " - " + s);
                    // The expiry date is logged only for this exact message text.
                    if ((s != null) && (s.equals("License key has expired."))) {
                        ServletExec.expDate = new GregorianCalendar();
                        ServletExec.expDate.clear();
                        ServletExec.expDate.set(GregorianCalendar.YEAR, JSPLink.getBufferStart());
                        ServletExec.expDate.set(GregorianCalendar.DAY_OF_YEAR, JSPLink.getBufferEnd());
                        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
                        System.out.println("The license key expired on " + 
                            df.format(ServletExec.expDate.getTime()) + ".");
                    }
                }
            } else if (unregister) {
                // Unregistering clears the mode, serial and admin account together. Afterwards no
                // admin login is asked for, because allowAdminRequest treats an empty username as
                // root.
                ServletExec.mode = 0;
                // The serial is set to the string "null", not to a null reference.
                ServletExec.serial = "null";
                ServletExec.username = "";
                ServletExec.password = "";
                // -1 in all four allow slots marks the allow list as empty.
                if (ServletExec.allow == null)
                    ServletExec.allow = new int[4];
                // allowIP treats -1 as matching any octet, so these four values form one pattern
                // that matches every client address. A null allow list is first replaced with a
                // four-slot array.
                ServletExec.allow[0] = -1;
                ServletExec.allow[1] = -1;
                ServletExec.allow[2] = -1;
                ServletExec.allow[3] = -1;
                // Written at once, so the unregistered state survives a restart.
                ServletExec.WriteServerPrefs();
            } else {
                forminit = true;
                // Account settings can change only while registered (mode not 0). In mode 0 the
                // form counts as posted and nothing is saved.
                if (ServletExec.mode != 0) {
                    // Password and confirm default to "", so leaving both out counts as a match.
                    // If they differ, posted stays false and nothing is saved.
                    if (password.value.equals(confirm.value)) {
                        posted = true;
                        // A blank username is stored as it is, and allowAdminRequest then asks for
                        // no login at all.
                        ServletExec.username = username.value;
                        ServletExec.password = password.value;
                        // An empty allow parameter sets the allow list to null.
                        if ((allowParam.value != null) && (allowParam.value.length() != 0)) {
                            // DecodeAllow parses the comma-separated text, with '*' for any octet,
                            // into the flat four-per-pattern int array that allowIP reads.
                            ServletExec.allow = ServletExec.DecodeAllow(allowParam.value);
                        } else {
                            // With a null list, allowIP admits only the loopback address and this
                            // machine's own address.
                            ServletExec.allow = null;
                        }
                        ServletExec.WriteServerPrefs();
                    }
                } else {
                    posted = true;
                }
            }
        }
        // Each outcome redraws the registration page, so the new mode and account fields show at
        // once.
        if (register) {
            // Only the Register path passes the submitted serial back to the page.
            ReturnRegister(request, response, out, posted, forminit, serial.value);
        } else if (unregister) {
            // After unregistering no banners are shown and the serial field starts empty.
            ReturnRegister(request, response, out, true, true, null);
        } else {
            ReturnRegister(request, response, out, posted, forminit, null);
        }
    }

    /**
     * Renders the help and support page. The page changes no state, and only its title depends on
     * the server type.
     */
    public static void ReturnAbout (Request request, Response response, 
                                    JSOutputStream out)
                throws IOException {
        response.setContentType("text/html");

        // The debugger server type gets its own title; every other type shares one.
        if (ServletExec.context.getServerType() == 4) {
            out.print(StandardHeader("", "ServletExec Debugger 3.0", 
                    null, request.getHeader("USER-AGENT")));
        } else {
            out.print(StandardHeader("", "Northwind eWave ServletExec 3.0", 
                    null, request.getHeader("USER-AGENT")));
        }
        // From here on the body is fixed text and links, and nothing depends on server state.
        out.print("<P>Copyright &copy; 1997-2000 Northwind Systems Inc. All rights reserved.<BR>");
        out.println("<A HREF=\"http://www.northwind.example/\" TARGET=\"top\">http://www.northwind.example</A>");

        // Technical Support
        out.println("<H3>Technical Support</H3>");
        out.println("<P>There are three options available for ServletExec technical support. Standard Support ");
        out.println("is provided free of charge with every ServletExec purchase, and has the following features:");
        out.println("<UL><LI>Unlimited email-based support for installation and configuration problems");
        out.println("<LI>90 days of email-based support for general (non-installation) problems");
        out.println("<LI>Free updates for point releases (bug fixes and minor feature enhancements)</UL></P>");
        out.println("<P><I>We do not provide telephone-based support under the ");
        out.println("Standard Support option.</I></P>");
        
        out.println("<P>If you need technical support, ");
        out.println("first check the <b>ServletExec Tech Support FAQ</b> to see if the answer to your question is there:</p>");
        out.println("<blockquote>");
        out.println("<a href=\"http://www.northwind.example/support-faq.html\" TARGET=\"top\">http://www.northwind.example/support-faq.html</a>");
        out.println("</blockquote>");
        out.println("<p>If not, send email with a complete description of the ");
        out.println("problem to <A HREF=\"mailto:support@northwind.example\">support@northwind.example</A>, also ");
        out.println("indicate the operating system, web server, and ServletExec version you're running.</p>");
        
        out.println("<P>If you need telephone- or pager-based support, please visit our web site for details ");
        out.println("regarding the Enhanced and Premium Support options:</p>");
        out.println("<blockquote>");
        out.println("<a href=\"http://www.northwind.example/support.html\" TARGET=\"top\">http://www.northwind.example/support.html</a>");
        out.println("</blockquote>");

        // Mailing List
        out.println("<H3>Northwind eWave ServletExec Mailing List</H3>");
        out.println("<P>The Northwind eWave ServletExec mailing list is a discussion forum for servlet developers. ");
        out.println("To subscribe to the Northwind eWave ServletExec mailing list, send email to:</P>");
        out.println("<BLOCKQUOTE><A HREF=\"mailto:listserv@northwind.example\">listserv@northwind.example</A></BLOCKQUOTE>");
        out.println("<P>and include the following text in the message body:</P>");
        out.println("<BLOCKQUOTE>subscribe ewave-servletexec</BLOCKQUOTE>");
        out.println("<P>You'll receive a confirmation email with instructions for posting messages and unsubscribing.</P>");

        // Credits
        out.println("<H3>Credits</H3>");
        out.println("<P>ServletExec was developed by:");
        out.println("<BLOCKQUOTE>Alex Sample<BR>");
        out.println("Jamie Sample<BR>");
        out.println("Casey Example<BR>");
        out.println("Robin Placeholder</BLOCKQUOTE></P>");

        // StandardHeader opened a FORM, so it is closed here even though this page has no inputs.
        out.println("</FORM></DIV></BODY></HTML>");
    }

    /**
     * Renders the log picker with its defaults and no log content. ViewLogEntries renders the same
     * form followed by the chosen log.
     */
    private static void ReturnViewLogs(Request request, Response response, 
                                		    JSOutputStream out, 
		                                    ServerHostInfo serverinfo)
                throws IOException {
        // The first view selects Servlet.log and shows 25 entries.
        DisplayViewLogsForm(request, response, out, serverinfo, 25, "Servlet.log");
        // DisplayViewLogsForm leaves the FORM, DIV, BODY and HTML open, so each caller closes
        // them.
        out.print("</FORM></DIV></BODY></HTML>");
    }

    /**
     * Writes the header and the log-file picker. Options are offered only for files that exist
     * when the page is built, and the option whose text equals items is preselected. entries fills
     * the count field. The quick help describes a log only if it was found.
     */
    private static void DisplayViewLogsForm (Request request, Response response, 
                                			JSOutputStream out, 
											ServerHostInfo serverinfo, 
											int entries, String items)
                throws IOException {
        response.setContentType("text/html");
        // The form posts to "?ViewLogEntries", which reads the logfile and entries fields below.
        out.print(StandardHeader(request.getRequestURI() + "?ViewLogEntries", 
            "View Logs", serverinfo.serverHost, request.getHeader("USER-AGENT")));

        out.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");
        out.print("<TR>");
        out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" CLASS=\"headerText\">Log File:</TD>");
        out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><select name=\"logfile\">");
        boolean rotateFound = false;
        // The option text is always "Servlet.log", whatever slogName is called. ViewLogEntries
        // maps it back to slogName.
        if (new File(serverinfo.logger.slogName).exists()) {
            rotateFound = true;
            // The options have no VALUE attribute, so their text is what gets posted, and
            // ViewLogEntries receives exactly this text.
            if (items.equals("Servlet.log")) {
                out.print("<option selected>Servlet.log");
            } else {
                out.print("<option>Servlet.log");
            }
        }
        // Rotated servlet logs are listed by number in ascending order: .1, .2 and so on.
        int x = 1;
        // Rotated files are probed from .1 upward and the scan stops at the first missing number.
        // If .2 is gone, .3 and later are not listed.
        while (new File(serverinfo.logger.slogName + "." + x).exists()) {
            if (items.equals("Servlet.log." + x)) {
                out.print("<option selected>Servlet.log." + x);
            } else {
                out.print("<option>Servlet.log." + x);
            }
            x++;
        }
        
        boolean execFound = false;
        if (ServletExec.seLogPath != null) {
            // ServletExec log files are listed only when seLogPath is set.
            if (new File(ServletExec.seLogPath + "ServletExec" + ".log").exists()) {
                execFound = true;
                if (items.equals("ServletExec.log")) {
                    out.print("<option selected>ServletExec.log");
                } else {
                    out.print("<option>ServletExec.log");
                }
            }
            // Finding only rotated files is still enough to set execFound, so Quick Help describes
            // ServletExec.log.
            x = 1;
            while (new File(ServletExec.seLogPath + "ServletExec" + ".log." + x).exists()) {
                execFound = true;
                if (items.equals("ServletExec.log." + x)) {
                    out.print("<option selected>ServletExec.log." + x);
                } else {
                    out.print("<option>ServletExec.log." + x);
                }
                x++;
            }
        }

        boolean nativeFound = false;
        // The native log is offered only to the root user.
        if (rootuser) {
            // ServletExecNative.log is looked up in the same seLogPath directory as
            // ServletExec.log.
            if (new File(ServletExec.seLogPath + "ServletExec" + "Native.log").exists()) {
                nativeFound = true;
                if (items.equals("ServletExecNative.log")) {
                    out.print("<option selected>ServletExecNative.log");
                } else {
                    out.print("<option>ServletExecNative.log");
                }
            }
        }
        out.print("</select>");
        out.print("</td></tr>");

        out.print("<tr>");
        out.print("<td align=right NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Display Last:</td>");
        // The count is written back so the next submit repeats it. ViewLogEntries has already
        // turned any invalid value into 25.
        out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=text size=8 name=\"entries\" " + 
                    "value=\"" + entries + "\"> <B>Entries</B></td>");
        out.print("</tr></table>");

        // The reset button restores the selection and count this page was rendered with.
        out.print("<p><input type=\"Submit\" value=\"View Log File\">&nbsp;<input type=reset></p>");
        
        out.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
        out.println("<tr><td bgcolor=#eeeeee><h3>Quick Help</h3><ul>");
        out.println("<li><b>Servlet.log</b> contains output from the servlet <tt>log()</tt> method");
        // The help entries follow what was found above, so a log that is absent gets no
        // description.
        if (execFound) {
            out.println("<li><b>ServletExec.log</b> contains output from the ServletExec Java code, including ");
            out.println("tracebacks of all exceptions and errors caught by ServletExec; it also contains output ");
            out.println("from <tt>System.out</tt> and <tt>System.err</tt>");
        }
        if (nativeFound) {
            out.println("<li><b>ServletExecNative.log</b> contains output from the ServletExec native code, ");
            out.println("including the settings used by ServletExec when instantiating the Java VM");
        }
        out.println("</ul></td></tr></table>");
    }
	
    /**
     * Escapes text that goes into table cells, not into attributes. Double quotes pass through
     * unchanged.
     */
    private static String encodeHTML(String value) {
        // Spaces become &nbsp; so log indentation stays visible, and characters above 0xFF become
        // '?'. Example: "a <b>" gives "a&nbsp;&lt;b&gt;".
        StringBuffer buf = new StringBuffer(value.length());
        for (int x=0; x<value.length(); x++) {
            char c = value.charAt(x);
            switch (c) {
                case ' ':
                    buf.append("&nbsp;");
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                case '&':
                    buf.append("&amp;");
                    break;
                default:
                    if (c <= 0x00ff) {
                        buf.append(c);    
                    } else {
                        buf.append("?");
                    }
                    break;
            }
        }
        return buf.toString();
    }
	
    /**
     * Handles the view-logs form. It reads logfile and entries, redraws the form with them, then
     * reads the chosen file and prints its last lines in a table. A name containing a path
     * separator or ".." is refused before any file is opened. Any failure while reading is
     * reported in the page and logged, not thrown.
     */
    private static void ViewLogEntries (Request request, Response response, 
                                			JSOutputStream out, 
											String querydata, 
											ServerHostInfo serverinfo)
                throws IOException {
        String _filename = null;
        // -1 means no "entries" parameter was given.
        int _numentries = -1;

        if (querydata != null) {
            // Later pairs overwrite earlier ones, so a repeated field keeps its last value.
            Decoder decoder = new Decoder (querydata);
            NVPair nvp;
            while ((nvp = decoder.getNVPair()) != null) {
                // Parameter names here are matched without regard to case. SetRegister matches
                // them exactly.
                if (nvp.name.equalsIgnoreCase("logfile")) {
                    _filename = nvp.value;
                } else if (nvp.name.equalsIgnoreCase("entries")) {
                    try {
                        // Text such as "ten" is caught here. A number such as "0" or "-5" parses
                        // and is caught by the <= 0 test below.
                        _numentries = Integer.parseInt(nvp.value);
                    } catch (NumberFormatException e) {
                        _numentries = 25;
                    }
                }
            }
        }

        // Missing, zero, negative and non-numeric entry counts all become 25.
        if (_numentries <=0) {
            _numentries = 25;
        }

        // The form is always redrawn first, so the log table follows it on the same page.
        if (_filename == null) {
            DisplayViewLogsForm(request, response, out, serverinfo, _numentries, "Servlet.log");
        } else {
            DisplayViewLogsForm(request, response, out, serverinfo, _numentries, _filename);
        }

        // Without a chosen file only the form is shown.
        if (_filename != null) {
            try {
                // only plain log file names inside the log directories may be read
                if ((_filename.indexOf('/') >= 0) || (_filename.indexOf('\\') >= 0) 
                        || (_filename.indexOf("..") >= 0)) {
                    // Thrown so that the shared catch below reports the refusal on the page in the
                    // same way as any read failure.
                    throw new IOException("invalid log file name: " + _filename);
                }
                FileReader filereader;
                boolean isEXECFile = false;
                // startsWith is case-sensitive here, so "servlet.log" takes the else branch and is
                // looked up under seLogPath.
                if (_filename.startsWith("Servlet.log")) {
                    if (_filename.equalsIgnoreCase("Servlet.log")) {
                        // Only the live log gets flushed, so entries still buffered in memory
                        // appear. Rotated files are read as they are.
                        serverinfo.logger.FlushBuffer();
                    }
                    // "Servlet.log" is 11 characters, so "Servlet.log.3" reads slogName + ".3".
                    // The listed names are fixed, and this maps them back to the real rotated file
                    // names.
                    if (_filename.length() > 11) {
                        filereader = new FileReader(serverinfo.logger.slogName + _filename.substring(11));
                    } else {
                        filereader = new FileReader(serverinfo.logger.slogName);
                    }
                } else {
                    // Only ServletExec.log files get per-host filtering; every other log is shown
                    // in full to any caller of this page.
                    if (_filename.startsWith("ServletExec.log")) {
                        isEXECFile = true;
                    }
                    // seLogPath is joined without a separator, so it has to end with one. If it is
                    // null, the result is the literal text "null" followed by the name.
                    filereader = new FileReader(ServletExec.seLogPath + _filename);
                }
                BufferedReader reader = new BufferedReader(filereader);
                // Holds at most _numentries lines, oldest first.
                Vector vc = new Vector();
                String line;
                boolean showIt = false;
                // showIt starts false, so lines before the first '[' entry are never shown.
                while ((line = reader.readLine()) != null) {
                    // non-root users only see ServletExec.log entries tagged with their own host
                    if ((line.length() != 0) && (line.charAt(0) == '[')) {
                        // Lines starting with '[' begin a new entry and decide visibility, and the
                        // lines after them inherit that decision. An entry is hidden only in
                        // ServletExec.log files, only for non-root users, and only when column 31
                        // holds '(' with a host other than this one. The match uses > 0 because a
                        // tagged line starts with '['.
                        if (!isEXECFile || rootuser 
                                || (line.length() <= 31) 
                                || (line.charAt(31) != '(') 
                                || (line.indexOf("(" + serverinfo.serverHost + ")") > 0)) {
                            showIt = true;
                        } else {
                            showIt = false;
                        }
                    }
                    if (showIt) {
                        // This keeps a sliding window of the newest lines. With 25 requested, the
                        // 26th shown line pushes out the first. Continuation lines count toward
                        // the limit too.
                        if (vc.size() == _numentries) {
                            vc.removeElementAt(0);
                        }
                        vc.addElement(line);
                    }
                }
                out.print("<p><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");
                // The header says entries, but the count is of lines, and continuation lines of an
                // entry are counted too.
                out.print("<th>Displaying the last " + _numentries + " entries of " + encodeHTML(_filename) + "</th>");
                for (int x=0; x<vc.size(); x++) {
                    out.print("<tr><td bgcolor=#ffffee style=\"font-size:9pt; font-family:MONOSPACE\">");
                    out.print(encodeHTML((String)vc.elementAt(x)));
                    out.print("</td></tr>");
                }
                out.print("</table>");
            } catch (Exception e) {
                // Closes the result table in case the failure happened after rows had started to
                // be written.
                out.print("</td></tr></table>");
                // Both the file name and the exception text are escaped before they are written.
                out.print("<P class=\"alertText\">The last " + _numentries + " entries of " + encodeHTML(_filename) + 
                    " could not be displayed.<P>");
                out.print("<P class=\"alertText\">The following exception was caught: " + encodeHTML(String.valueOf(e)));
                // The console line names ViewLogEvents; search for that text when tracing these
                // failures.
                System.out.println("ServletExec: exception occurred in ViewLogEvents - " + e);
                e.printStackTrace();
                out.print("</P>");
            }
        }
        out.print("</FORM></DIV></BODY></HTML>");
    }

    /**
     * Shows the shutdown confirmation page to root; its button posts to "?Shutdown".
     */
    private static void ReturnShutdown (Request request, Response response, 
                                		JSOutputStream out, ServerHostInfo serverinfo)
                throws IOException {
        // This only shows the confirmation form. Shutdown below does the actual shutdown.
        if (!rootuser) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
            out.print("ServletExec Admin Authorization Failed. (not admin user)");
            return;
        }
        response.setContentType("text/html");
        // The title differs for the debugger server type, but the form target is the same.
        if (ServletExec.context.getServerType() == 4) {
            out.print(StandardHeader(request.getRequestURI() + "?Shutdown", "ServletExec Debugger Shutdown", 
                    null, request.getHeader("USER-AGENT")));
        } else {
            out.print(StandardHeader(request.getRequestURI() + "?Shutdown", 
                    "ServletExec Application Server Shutdown", 
                    null, request.getHeader("USER-AGENT")));
        }
        // service routes on the query string "Shutdown" in the form action, not on this button's
        // name, so any submit of this form shuts the server down.
        out.print("<p><input type=\"Submit\" name=\"Shutdown\" value=\"Shutdown\">");
        out.print("</FORM></DIV></BODY></HTML>");
    }

    /**
     * Stops the server for root callers, then writes a confirmation page to the same response.
     */
    private static void Shutdown (Request request, Response response, 
                                		JSOutputStream out, String querydata, 
										ServerHostInfo serverinfo)
                throws IOException {
        if (!rootuser) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
            out.print("ServletExec Admin Authorization Failed. (not admin user)");
            return;
        }
        // The server is shut down before any of the page is written.
        ServletExec.Shutdown();
        // This page passes the host name, so the title carries the virtual-server line when more
        // than two hosts exist.
        response.setContentType("text/html");
        if (ServletExec.context.getServerType() == 4) {
            out.print(StandardHeader(request.getRequestURI() + "?Shutdown", 
                    "ServletExec Debugger Shutdown", serverinfo.serverHost, request.getHeader("USER-AGENT")));
            out.print("<p class=\"infoText\">* The ServletExec Debugger has been shutdown</CENTER>");
        } else {
            out.print(StandardHeader(request.getRequestURI() + "?Shutdown", 
                    "ServletExec Application Server Shutdown", serverinfo.serverHost, request.getHeader("USER-AGENT")));
            out.print("<p class=\"infoText\">* The ServletExec application server has been shutdown</CENTER>");
        }
        out.print("</FORM></DIV></BODY></HTML>");
    }

/**
 * Implements the admin interface for ServletExec.
 **/
	/**
	 * A flag to indicate that the current user is the admin user
	 **/
	
	//set once the vm settings have been modified; they take effect after a restart
	
	/**
	 * Renders the VM settings form for the admin user. Both normal exits end with the closing
	 * FORM, DIV, BODY and HTML tags, so any new early return after the header needs the same
	 * closing tags.
	 */
	private static void ReturnVMSettings(Request OBreq,  
            Response OBres,  
            JSOutputStream out) throws IOException
    {
		//if not admin then send an error saying so, and stop
		if (!rootuser)
        {
			// The WWW-Authenticate header with a Basic realm makes the browser prompt for
			// credentials. A bare 401 without it would show no login prompt.
			OBres.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            OBres.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
			// No content type is set on this path; text/html is set only once the admin check has
			// passed.
			out.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}
        OBres.setContentType("text/html");
        // The form target is the request URI with "?SetVMSettings" appended, e.g. "/servlet/admin"
        // becomes "/servlet/admin?SetVMSettings". String.valueOf turns a null URI or header result
        // into the text "null".
        String bob = new StringBuffer(String.valueOf(StandardHeader((new StringBuffer(String.valueOf(OBreq.getRequestURI()))).append("?SetVMSettings").toString(), "Java Virtual Machine (VM) Settings", null, OBreq.getHeader("USER-AGENT")))).toString();
        // bob holds the complete header. Printing it opens the FORM that the Submit and Set
        // Defaults buttons below post.
        out.print(bob);
        
        //ServletExec Debugger
        if(ServletExec.context.getServerType() == 4)
        {
        	// The debugger branch prints no restart advice, and its page ends after the read-only
        	// rows.
        	out.println("<P CLASS=\"alertText\">VM Settings for the ServletExec Debugger are defined by your development environment (IDE)</P>");
        }
        else
        if(ServletExec.context.getServerType() == 5)
        {
        	// vmSettingsChanged is static, so once set it is shared by every request and this
        	// notice stays until the VM is restarted.
        	if(vmSettingsChanged)
            {
            	out.println("<P><SPAN CLASS=\"errorText\">! VM Settings have been modified</SPAN><BR>");
                out.println("<SPAN CLASS=\"alertText\">Restart ServletExec for changes to take effect</SPAN></P>");
            }
            else
            {
            	out.println("<P CLASS=\"alertText\">* Changes to the VM Settings require a ServletExec restart to take effect<BR>");
            	out.print("- additional VM Settings are defined by the ");
            	// Only an OS name starting with "Windows" points to the batch file; every other OS
            	// gets the generic startup script wording.
            	if(ServletExec.OS.startsWith("Windows"))
                	out.println("StartServletExec.bat file</P>");
            	else
                	out.println("ServletExec startup script</P>");
            }
        }
        else
        {
        	//runs inside the web server
        	if(vmSettingsChanged)
            {
            	out.println("<P><SPAN CLASS=\"errorText\">! VM Settings have been modified</SPAN><BR>");
                out.println("<SPAN CLASS=\"alertText\">Restart the web server for changes to take effect</SPAN></P>");
            }
            else
            	out.println("<P CLASS=\"alertText\">* Changes to the VM Settings require a web server restart to take effect</P>");
        }
        // The first rows describe the VM that is actually running, read from system properties.
        // They do not show the stored settings, which take effect on restart.
        out.print("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 WIDTH=\"96%\" bgcolor=#ffcc66><TR>");
        String vmName = System.getProperty("java.vm.name");
        String vmDescription;
        // If java.vm.name is absent, the VM name is left out, giving "<version> from <vendor>"
        // rather than "<name> <version> from <vendor>".
        if(vmName == null)
            vmDescription = (new StringBuffer(String.valueOf(System.getProperty("java.version")))).append(" from ").append(System.getProperty("java.vendor")).toString();
        else
            vmDescription = (new StringBuffer(String.valueOf(vmName))).append(" ").append(System.getProperty("java.version")).append(" from ").append(System.getProperty("java.vendor")).toString();
        out.println("<TD Align=right nowrap CLASS=\"headerText\" WIDTH=\"25%\">Current Java VM:</td>");
        out.println((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee>")).append(vmDescription).append("</td></tr><tr>").toString());
        // The VM Info row is written only when java.vm.info is set.
        String vmInfo = System.getProperty("java.vm.info");
        if(vmInfo != null)
        {
            out.println("<TD Align=right nowrap CLASS=\"headerText\" WIDTH=\"25%\">Current VM Info:</td>");
            out.println((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee>")).append(vmInfo).append("</td></tr><tr>").toString());
        }
        out.println("<TD Align=right nowrap CLASS=\"headerText\" WIDTH=\"25%\">Current JITC:</td>");
        String compiler = System.getProperty("java.compiler");
        // An empty java.compiler value is shown as "none", the same as an absent one.
        if(compiler != null && compiler.length() > 0)
            out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee>")).append(compiler).toString());
        else
            out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>none");
        // Both branches above leave the JITC cell open, and this closes it.
        out.print(" </td></tr><tr>");
        // This row ends with "</tr>" and opens no new row, so each later section must start its
        // own "<tr>". Example output: "Windows NT 4.0 on x86".
        out.print((new StringBuffer("<TD Align=right nowrap CLASS=\"headerText\">Operating System:</td><td CLASS=\"normalText\" BGCOLOR=#ffffee>")).append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).append(" on ").append(System.getProperty("os.arch")).append(" </td></tr>").toString());
        
        //ServletExec Debugger
        if(ServletExec.context.getServerType() == 4)
        {
            // The Debugger gets only the read-only rows: the table and page are closed here, with
            // no input fields or submit buttons.
            out.print("</table>");
            out.print("</FORM></DIV></BODY></HTML>");
            return;
        }
        // The VM option rows appear only when the OS is not "Mac OS" and the server type is not 5.
        // On those setups the form holds only Security Manager, System Output and System Error.
        // The Quick Help list below uses the same test and must stay in step with it.
        if(!ServletExec.OS.equalsIgnoreCase("Mac OS") && ServletExec.context.getServerType() != 5)
        {
            // A white divider row separates the read-only rows from the editable ones.
            out.println((new StringBuffer("<tr><td colspan=2 height=2 bgcolor=#ffffff></td></tr>")).toString());
            if(ServletExec.OS.startsWith("Windows"))
            {
                // The VM choice is offered only on Windows. On other systems no javaVM field is
                // posted, so the stored value is kept.
                out.print((new StringBuffer("<tr>")).toString());
                out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Selected Java VM:</TD>")).toString());
                // A javaVM of 1 checks HotSpot, 2 checks IBM and 3 checks Microsoft. Any other
                // value checks Sun Classic, which is the default named in the Quick Help.
                if(ServletExec.javaVM == 1)
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"javaVM\" value=\"CLASSIC\">Sun Classic ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"HOTSPOT\" checked>Sun HotSpot ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"IBM\">IBM")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"MICROSOFT\">Microsoft</td>")).toString());
                }
                else
                if(ServletExec.javaVM == 2)
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"javaVM\" value=\"CLASSIC\">Sun Classic ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"HOTSPOT\">Sun HotSpot ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"IBM\" checked>IBM")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"MICROSOFT\">Microsoft</td>")).toString());
                }
                else
                if(ServletExec.javaVM == 3)
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"javaVM\" value=\"CLASSIC\">Sun Classic ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"HOTSPOT\">Sun HotSpot ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"IBM\">IBM")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"MICROSOFT\" checked>Microsoft</td>")).toString());
                }
                else
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"javaVM\" value=\"CLASSIC\" checked>Sun Classic ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"HOTSPOT\">Sun HotSpot ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"IBM\">IBM")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"MICROSOFT\">Microsoft</td>")).toString());
                }
                out.println("</tr>");
            }
            // When javaVM is 3, every row from JITC through Verify is left out. This test does not
            // depend on the OS branch above, so it applies off Windows as well.
            if(ServletExec.javaVM != 3)
            {
                out.print((new StringBuffer("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">JITC:</TD>")).toString());
                // Each boolean setting renders two radios with the current value checked, so an
                // unchanged submit posts the stored value back.
                if(ServletExec.enableJITC)
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"enableJITC\" value=\"true\" checked>Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"enableJITC\" value=\"false\">Disabled</td>")).toString());
                }
                else
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"enableJITC\" value=\"true\">Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"enableJITC\" value=\"false\" checked>Disabled</td>")).toString());
                }
                // From here on each row ends with "</tr><tr>", leaving an open row for the next
                // cell to fill. The last one is closed at the "</tr>" after the Verify row, so any
                // row added in between must keep this pattern.
                out.println((new StringBuffer("</tr><tr><td colspan=2 height=2 bgcolor=#ffffff></td></tr><tr>")).toString());
                // Stack sizes, Async GC and Verify are offered only when java.version starts with
                // "1.1", for example "1.1.8". Any other version skips these rows.
                if(System.getProperty("java.version").startsWith("1.1"))
                {
                    out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Native Stack Size:</td>")).toString());
                    // The current value is written into the VALUE attribute so that submitting
                    // unchanged keeps it. A null String field would be appended as the text
                    // "null".
                    out.print((new StringBuffer("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"nativeStackSize\" VALUE=\"")).append(ServletExec.nativeStackSize).append("\" SIZE=10> K Bytes</TD>").toString());
                    out.print((new StringBuffer("</tr><tr>")).toString());
                    out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Java Stack Size:</td>")).toString());
                    out.print((new StringBuffer("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"javaStackSize\" VALUE=\"")).append(ServletExec.javaStackSize).append("\" SIZE=10> K Bytes</TD>").toString());
                    out.print((new StringBuffer("</tr><tr>")).toString());
                }
                // The heap sizes are shown for every VM version; only the stack sizes above depend
                // on a 1.1 VM.
                out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Minimum Heap Size:</td>")).toString());
                out.print((new StringBuffer("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"minHeapSize\" VALUE=\"")).append(ServletExec.minHeapSize).append("\" SIZE=10> K Bytes</TD>").toString());
                out.print((new StringBuffer("</tr><tr>")).toString());
                out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Maximum Heap Size:</td>")).toString());
                out.print((new StringBuffer("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"maxHeapSize\" VALUE=\"")).append(ServletExec.maxHeapSize).append("\" SIZE=10> K Bytes</TD>").toString());
                out.print((new StringBuffer("</tr><tr>")).toString());
                out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Verbose GC:</TD>")).toString());
                if(ServletExec.enableVerboseGC)
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"enableVerboseGC\" value=\"true\" checked>Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"enableVerboseGC\" value=\"false\">Disabled</td>")).toString());
                }
                else
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"enableVerboseGC\" value=\"true\">Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"enableVerboseGC\" value=\"false\" checked>Disabled</td>")).toString());
                }
                out.print((new StringBuffer("</tr><tr>")).toString());
                out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Verbose:</TD>")).toString());
                if(ServletExec.verbose)
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"verbose\" value=\"true\" checked>Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"verbose\" value=\"false\">Disabled</td>")).toString());
                }
                else
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"verbose\" value=\"true\">Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"verbose\" value=\"false\" checked>Disabled</td>")).toString());
                }
                out.print((new StringBuffer("</tr><tr>")).toString());
                out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Class GC:</TD>")).toString());
                if(ServletExec.enableClassGC)
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"enableClassGC\" value=\"true\" checked>Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"enableClassGC\" value=\"false\">Disabled</td>")).toString());
                }
                else
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"enableClassGC\" value=\"true\">Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"enableClassGC\" value=\"false\" checked>Disabled</td>")).toString());
                }
                if(System.getProperty("java.version").startsWith("1.1"))
                {
                    out.print((new StringBuffer("</tr><tr>")).toString());
                    out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Async GC:</TD>")).toString());
                    // The field is named disableAsyncGC, so the "Enabled" radio posts "false" and
                    // "Disabled" posts "true"; this is the reverse of the other Enabled/Disabled
                    // pairs on the page.
                    if(!ServletExec.disableAsyncGC)
                    {
                        out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"disableAsyncGC\" value=\"false\" checked>Enabled ")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"disableAsyncGC\" value=\"true\">Disabled</td>")).toString());
                    }
                    else
                    {
                        out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"disableAsyncGC\" value=\"false\">Enabled ")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"disableAsyncGC\" value=\"true\" checked>Disabled</td>")).toString());
                    }
                    out.print((new StringBuffer("</tr><tr>")).toString());
                    out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Verify:</TD>")).toString());
                    // A verify of 0 checks None and 2 checks All. Every other value, including 1,
                    // checks Remote, which the Quick Help gives as the default.
                    if(ServletExec.verify == 0)
                    {
                        out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"verify\" value=\"NONE\" checked>None ")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"verify\" value=\"REMOTE\">Remote")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"verify\" value=\"ALL\">All</td>")).toString());
                    }
                    else
                    if(ServletExec.verify == 2)
                    {
                        out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"verify\" value=\"NONE\">None ")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"verify\" value=\"REMOTE\">Remote")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"verify\" value=\"ALL\" checked>All</td>")).toString());
                    }
                    else
                    {
                        out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"verify\" value=\"NONE\">None ")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"verify\" value=\"REMOTE\" checked>Remote")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"verify\" value=\"ALL\">All</td>")).toString());
                    }
                }
                // Closes the row that the last "</tr><tr>" left open.
                out.println("</tr>");
            }
        }
        // Security Manager, System Output and System Error are shown on every non-debugger setup,
        // including Mac OS and server type 5.
        out.println((new StringBuffer("<tr><td colspan=2 height=2 bgcolor=#ffffff></td></tr>")).toString());
        out.print((new StringBuffer("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Security Manager:</td>")).toString());
        // These values go into VALUE attributes as stored. SetVMSettings stores whatever comes
        // back, so clearing a field clears the setting.
        out.print((new StringBuffer("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"securityManager\" VALUE=\"")).append(ServletExec.securityManager).append("\" SIZE=40></TD>").toString());
        out.print((new StringBuffer("</tr><tr>")).toString());
        out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">System Output:</td>")).toString());
        out.print((new StringBuffer("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"systemOut\" VALUE=\"")).append(ServletExec.systemOut).append("\" SIZE=40></TD>").toString());
        out.print((new StringBuffer("</tr><tr>")).toString());
        out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">System Error:</td>")).toString());
        out.print((new StringBuffer("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"systemErr\" VALUE=\"")).append(ServletExec.systemErr).append("\" SIZE=40></TD>").toString());
        out.print((new StringBuffer("</tr></table>")).toString());
        // A browser sends the name only of the submit button that was clicked, so the handler can
        // tell "Submit" from "setDefaults" by which parameter is present. Reset only restores the
        // values written into this page.
        out.println((new StringBuffer("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">")).toString());
        out.println((new StringBuffer("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">")).toString());
        out.println((new StringBuffer("&nbsp;<input type=\"submit\" name=\"setDefaults\" value=\"Set Defaults\"></p>")).toString());
        // The defaults named in the Quick Help are the values SetVMSettings restores for Set
        // Defaults.
        out.println((new StringBuffer("<p><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>")).toString());
        out.println((new StringBuffer("<tr><td bgcolor=#eeeeee>")).toString());
        out.print((new StringBuffer("<H3>Quick Help:</H3>")).toString());
        out.print((new StringBuffer("<UL>")).toString());
        // Same conditions as the form section above, so the help lists only the fields that were
        // actually shown.
        if(!ServletExec.OS.equalsIgnoreCase("Mac OS") && ServletExec.context.getServerType() != 5)
        {
            if(ServletExec.OS.startsWith("Windows"))
                out.print((new StringBuffer("<LI><b>Java VM</b> - sets VM to Sun Classic, Sun HotSpot, IBM or Microsoft (default=Sun Classic)")).toString());
            if(ServletExec.javaVM != 3)
            {
                out.print((new StringBuffer("<LI><b>JITC</b> - enables/disables JITC if one is present (default=enabled)")).toString());
                if(System.getProperty("java.version").startsWith("1.1"))
                {
                    out.print((new StringBuffer("<LI><b>Native Stack Size</b> - the maximum native stack size of Java created threads (default=128K)")).toString());
                    out.print((new StringBuffer("<LI><b>Java Stack Size</b> - the maximum Java stack size (default=400K)")).toString());
                }
                out.print((new StringBuffer("<LI><b>Minimum Heap Size</b> - the initial heap size (default=1024K)")).toString());
                out.print((new StringBuffer("<LI><b>Maximum Heap Size</b> - the maximum heap size (default=16384K or 16M)")).toString());
                out.print((new StringBuffer("<LI><b>Verbose GC</b> - whether garbage collection messages will appear (default=disabled)")).toString());
                out.print((new StringBuffer("<LI><b>Verbose</b> - whether Java VM messages will appear (default=disabled)")).toString());
                out.print((new StringBuffer("<LI><b>Class GC</b> - enables/disables class garbage collection (default=enabled)")).toString());
                if(System.getProperty("java.version").startsWith("1.1"))
                {
                    out.print((new StringBuffer("<LI><b>Async GC</b> - enables/disables async garbage collection (default=enabled)")).toString());
                    out.print((new StringBuffer("<LI><b>Verify</b> - sets verify mode to none, remote or all (default=remote)")).toString());
                }
            }
        }
        out.print((new StringBuffer("<LI><b>Security Manager</b> - sets the Security Manager for the Java VM (default=none)")).toString());
        out.print((new StringBuffer("<LI><b>System Output</b> - sets the System Output Stream for the Java VM (default=seldabex.servletexec.SESystemOutputStream)")).toString());
        out.print((new StringBuffer("<LI><b>System Error</b> - sets the System Error Output Stream for the Java VM (default=seldabex.servletexec.SESystemOutputStream)")).toString());
        out.println("</UL></td></tr></table></p>");
		out.print("</FORM></DIV></BODY></HTML>");
	}

/**
 * Admin pages for the Java VM classpath, options and properties, and the handlers that save them.
 * State lives in static fields, so it is shared by all requests and threads.
 */
	/**
	 * Chooses the width of the form's text fields: 100 for MSIE, 60 otherwise.
	 */
	/**
	 * Every handler checks this first. When it is false, the handler answers 401 with a Basic
	 * challenge and a one-line message instead of the page.
	 */
	/**
	 * This class only ever sets these flags to true. Because they are static, once a save happens
	 * the "has been modified" banner shows on every later request until the class is reloaded.
	 */

	/**
	 * Types 4 and 5 get a read-only view of the running VM's java.class.path. Other types get an
	 * editable form built from ServletExec.classpath, with one field per entry and one blank field
	 * for adding a new one.
	 */
	private static void ReturnClasspath(Request request, Response response, JSOutputStream qw) throws IOException {
		if (!rootuser) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
			qw.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}
		response.setContentType("text/html");
		// The form posts to "?SetClasspath". Each text field below is named path, so SetClasspath
		// receives them as repeated pairs in page order.
		String reqURL = request.getRequestURI() + "?SetClasspath";
		qw.println(StandardHeader(reqURL, "Java Virtual Machine (VM) Classpath", null, request.getHeader("USER-AGENT")));
		// server type 4 is the debugger (IDE), 5 the application server: both only show the classpath
		if (ServletExec.context.getServerType() == 4 ||
				ServletExec.context.getServerType() == 5) {
			// Builds an HTML list from the live java.class.path of the running VM rather than from
			// ServletExec.classpath.
			StringBuffer cpBuffer = new StringBuffer();
			// Splits on the platform separator so each entry gets its own line. For example,
			// "a.jar:b.jar" on Unix becomes "a.jar<br>b.jar<br>".
			StringTokenizer tok = new StringTokenizer(System.getProperty("java.class.path"),
				System.getProperty("path.separator"));
			while (tok.hasMoreTokens()) {
				cpBuffer.append(tok.nextToken() +"<br>");
			}
			if (ServletExec.context.getServerType() == 4) {
				qw.println("<P CLASS=\"alertText\">VM Classpath for the ServletExec Debugger is defined by your development environment (IDE)</P>");
			} else {
				qw.print("<P CLASS=\"alertText\">VM Classpath for the ServletExec Application Server is defined by the ");
				if (ServletExec.OS.startsWith("Windows")) {
					qw.println(" StartServletExec.bat file</P>");
				} else {
					qw.println(" startup script</P>");
				}
			}
			// A read-only table. This branch prints no inputs or Submit button, although the FORM
			// from the header is still open.
			qw.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 WIDTH=\"96%\" bgcolor=#ffcc66>");
			qw.println("<TR><TD Align=right nowrap CLASS=\"headerText\" WIDTH=\"25%\">Home Directory:</td>");
			// user.dir is the VM's working directory, shown under the label Home Directory.
			qw.println("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +System.getProperty("user.dir") + "</td></tr>");
			qw.println("<TR><TD Align=right valign=top nowrap CLASS=\"headerText\">Classpath:</td>");
			qw.println("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +cpBuffer +"</td></tr>");
			qw.println("</table>");
		} else if (classpathChanged == true) {
			// The two editable branches differ only in their banner: a modified notice once
			// classpathChanged is set, and a restart reminder before that. Any change to the form
			// has to be made in both copies.
			qw.println("<P><SPAN CLASS=\"errorText\">! VM Classpath has been modified</SPAN><BR>");
			qw.println("<SPAN CLASS=\"alertText\">Restart the web server for changes to take effect</SPAN></P>");
			// begin input form
			qw.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");
			qw.println("<th>Java VM Classpath</th>");
			// Fields are 100 characters wide when msie is set and 60 otherwise.
			int size = (msie ? 100 : 60);
			// Each stored entry is escaped with encodeAttribute because it is written inside a
			// double-quoted VALUE.
			for (int i=0; i < ServletExec.classpath.size(); i++) {
				qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
									" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"path\" value=\"" +
									encodeAttribute((String)ServletExec.classpath.elementAt(i)) +"\">" +
									"</TD></TR>");
			}
			// The blank field is the only way to add an entry. The save handler drops it when it
			// is left empty, so one new entry can be added per submit.
			qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
									" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"path\">" +
									"</TD></TR></TABLE>");

			qw.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
			qw.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
			qw.println("<p><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
			qw.println("<tr><td bgcolor=#eeeeee>");
			qw.print("<H3>Quick Help:</H3>");
			qw.print("<UL>");
			qw.print("<LI>classpath directories are used by the Java VM to search for class files");
			qw.println("<LI>directories required by ServletExec are automatically included in the classpath and cannot be modified");
			qw.println("<LI>you may want to enter additional directories to the classpath if, for example, your ");
			qw.println("servlets share common class files (third-party libraries, perhaps)");
			qw.println("<LI>classpath directories must be specified as absolute paths");
			qw.println("<li>when adding <kbd>.jar</kbd> or <kbd>.zip</kbd> files, the full path must be specified. " +
				"For example: <kbd>C:\\archives\\myJar.jar</kbd><br>");
			// Only an OS name equal to "Mac OS", ignoring case, gets the extra hint.
			if (ServletExec.OS.equalsIgnoreCase("Mac OS")) {
				qw.print("<LI>use \":\" as the file separator in directory paths");
			}
			qw.println("</ul></td></tr></table>");
		} else {
			// Before any save in this VM, the banner only warns that a restart is needed.
			qw.println("<P CLASS=\"alertText\">* Changes to the VM Classpath require a web server restart to take effect</P>");
			// begin input form
			qw.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");
			qw.println("<th>Java VM Classpath</th>");
			int size = (msie ? 100 : 60);
			for (int i=0; i < ServletExec.classpath.size(); i++) {
				qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
									" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"path\" value=\"" +
									encodeAttribute((String)ServletExec.classpath.elementAt(i)) +"\">" +
									"</TD></TR>");
			}
			qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
									" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"path\">" +
									"</TD></TR></TABLE>");

			qw.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
			qw.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
			qw.println("<p><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
			qw.println("<tr><td bgcolor=#eeeeee>");
			qw.print("<H3>Quick Help:</H3>");
			qw.print("<UL>");
			qw.print("<LI>classpath directories are used by the Java VM to search for class files");
			qw.println("<LI>directories required by ServletExec are automatically included in the classpath and cannot be modified");
			qw.println("<LI>you may want to enter additional directories to the classpath if, for example, your ");
			qw.println("servlets share common class files (third-party libraries, perhaps)");
			qw.println("<LI>classpath directories must be specified as absolute paths");
			qw.println("<li>when adding <kbd>.jar</kbd> or <kbd>.zip</kbd> files, the full path must be specified. " +
				"For example: <kbd>C:\\archives\\myJar.jar</kbd><br>");
			if (ServletExec.OS.equalsIgnoreCase("Mac OS")) {
				qw.print("<LI>use \":\" as the file separator in directory paths");
			}
			qw.println("</ul></td></tr></table>");
		}

		// Closes FORM, DIV and BODY, none of which this method opens itself.
		qw.print("</FORM></DIV></BODY></HTML>");
	}

	/**
	 * Lists each stored VM option in a field named "option", plus a blank one. The field name must
	 * match what SetVMOptions reads.
	 */
	private static void ReturnVMOptions(Request request, Response response, JSOutputStream qw) throws IOException {
		if (!rootuser) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
			qw.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}
		response.setContentType("text/html");
		// Posts to "?SetVMOptions", with each field named option.
		String reqURL = request.getRequestURI() + "?SetVMOptions";
		qw.println(StandardHeader(reqURL, "Java Virtual Machine (VM) Options",null, request.getHeader("USER-AGENT")));
		// Only SetVMOptions sets vmOptionsChanged, so the modified banner appears after the first
		// save and stays.
		if (vmOptionsChanged == true) {
			qw.println("<P><SPAN CLASS=\"errorText\">! VM Options has been modified</SPAN><BR>");
			qw.println("<SPAN CLASS=\"alertText\">Restart the web server for changes to take effect</SPAN></P>");
		} else {
			qw.println("<P CLASS=\"alertText\">* Changes to the VM Options require a web server restart to take effect</P>");
		}

		// begin input form
		qw.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");
		qw.println("<th>Java VM Options</th>");
		int size = (msie ? 100 : 60);
		for (int i=0; i < ServletExec.vmOptions.size(); i++) {
			qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
								" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"option\" value=\"" +
								encodeAttribute((String)ServletExec.vmOptions.elementAt(i)) +"\">" +
								"</TD></TR>");
		}
		// The blank field lets one new option be added per submit. SetVMOptions drops empty
		// fields.
		qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
								" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"option\">" +
								"</TD></TR></TABLE>");

		qw.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
		qw.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
		qw.println("<p><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
		qw.println("<tr><td bgcolor=#eeeeee>");
		qw.print("<H3>Quick Help:</H3>");
		qw.print("<UL>");
		qw.print("<LI>additional VM options can be set on this page");
		qw.print("<LI>to set the bootclasspath enter a value of -Xbootclasspath:&lt;bootclasspath&gt;");
		qw.print("<LI>to set a system property enter a value of -D&lt;property=value&gt;");
		qw.println("</ul></td></tr></table>");

		qw.print("</FORM></DIV></BODY></HTML>");
	}

	/**
	 * Same layout as the options page, with fields named "property".
	 */
	private static void ReturnVMProperties(Request request, Response response, JSOutputStream qw) throws IOException {
		if (!rootuser) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
			qw.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}
		response.setContentType("text/html");
		// Posts to "?SetVMProperties", with each field named property, the name SetVMProperties
		// reads.
		String reqURL = request.getRequestURI() + "?SetVMProperties";
		qw.println(StandardHeader(reqURL, "Java Virtual Machine (VM) Properties",null, request.getHeader("USER-AGENT")));
		// vmPropertiesChanged is set only by SetVMProperties, after a save.
		if (vmPropertiesChanged == true) {
			qw.println("<P><SPAN CLASS=\"errorText\">! VM Properties has been modified</SPAN><BR>");
			qw.println("<SPAN CLASS=\"alertText\">Restart the web server for changes to take effect</SPAN></P>");
		} else {
			qw.println("<P CLASS=\"alertText\">* Changes to the VM Properties require a web server restart to take effect</P>");
		}

		// begin input form
		qw.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");
		qw.println("<th>Java VM Properties</th>");
		int size = (msie ? 100 : 60);
		for (int i=0; i < ServletExec.vmProperties.size(); i++) {
			qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
								" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"property\" value=\"" +
								encodeAttribute((String)ServletExec.vmProperties.elementAt(i)) +"\">" +
								"</TD></TR>");
		}
		// As on the options page, the blank field adds one entry per submit.
		qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
								" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"property\">" +
								"</TD></TR></TABLE>");

		qw.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
		qw.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
		qw.println("<p><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
		qw.println("<tr><td bgcolor=#eeeeee>");
		qw.print("<H3>Quick Help:</H3>");
		qw.print("<UL>");
		qw.print("<LI>additional VM system properties can be set on this page");
		qw.print("<LI>to set a system property enter a value of &lt;property=value&gt;");
		qw.println("</ul></td></tr></table>");

		qw.print("</FORM></DIV></BODY></HTML>");
	}

	/**
	 * setDefaults wins over everything else; when it is present, params is not read at all.
	 * Unknown names are ignored, and a repeated name keeps its last value. Even when params is
	 * null and nothing changes, the prefs are still written and the changed flag is still set.
	 */
	private static void SetVMSettings(Request request, Response response,
		JSOutputStream qw, String params) throws IOException {
		// Non-root callers get the usual 401 before any field is read.
		if (!rootuser) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
			qw.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}

		// restore the default VM settings
		if (request.getParameter("setDefaults") != null) {
			// These replace every setting at once, including the three string settings.
			ServletExec.nativeStackSize = 128;
			// Stack and heap sizes are in kilobytes, matching the K Bytes labels on the form: a
			// 128 K native stack, a 400 K Java stack and a heap from 1024 K to 16384 K.
			ServletExec.javaStackSize = 400;
			ServletExec.minHeapSize = 1024;
			ServletExec.maxHeapSize = 16384;
			ServletExec.enableVerboseGC = false;
			ServletExec.verbose = false;
			ServletExec.enableJITC = true;
			ServletExec.enableClassGC = true;
			ServletExec.disableAsyncGC = false;
			// verify 1 is shown as the REMOTE radio and javaVM 0 as the CLASSIC radio in
			// ReturnVMSettings.
			ServletExec.verify = 1;
			ServletExec.javaVM = 0;
			ServletExec.securityManager = "";
			ServletExec.systemOut = "seldabex.servletexec.SESystemOutputStream";
			ServletExec.systemErr = "seldabex.servletexec.SESystemOutputStream";
		} else if (params != null) {
			// Only fields the form posted are changed. A setting whose row was hidden, such as the
			// stack sizes on a VM other than 1.1, keeps its stored value.
			Decoder decoder = new Decoder(params);
			NVPair param;
			while ((param = decoder.getNVPair()) != null) {
				if (param.name.equalsIgnoreCase("nativeStackSize")) {
					try {
						// A value that fails to parse (for example "12k") or is below 1 (for
						// example "0") is logged and the previous setting is kept. No error
						// reaches the page.
						int i = Integer.parseInt(param.value);
						if (i >= 1) {
							// Only values of 1 or more are stored, and no upper bound is applied.
							ServletExec.nativeStackSize = i;
						} else {
							System.out.println("ServletExec: Illegal nativeStackSize value received: " +i);
						}
					} catch(NumberFormatException e) {
						System.out.println("ServletExec: Illegal nativeStackSize value received: " +e.getMessage());
						e.printStackTrace();
					}
				} else if (param.name.equalsIgnoreCase("javaStackSize")) {
					try {
						int i = Integer.parseInt(param.value);
						if (i >= 1) {
							ServletExec.javaStackSize = i;
						} else {
							System.out.println("ServletExec: Illegal javaStackSize value received: " +i);
						}
					} catch(NumberFormatException e) {
						System.out.println("ServletExec: Illegal javaStackSize value received: " +e.getMessage());
						e.printStackTrace();
					}
				} else if (param.name.equalsIgnoreCase("minHeapSize")) {
					try {
						int i = Integer.parseInt(param.value);
						if (i >= 1) {
							ServletExec.minHeapSize = i;
						} else {
							System.out.println("ServletExec: Illegal minHeapSize value received: " +i);
						}
					} catch(NumberFormatException e) {
						System.out.println("ServletExec: Illegal minHeapSize value received: " +e.getMessage());
						e.printStackTrace();
					}
				} else if (param.name.equalsIgnoreCase("maxHeapSize")) {
					try {
						int i = Integer.parseInt(param.value);
						if (i >= 1) {
							ServletExec.maxHeapSize = i;
						} else {
							System.out.println("ServletExec: Illegal maxHeapSize value received: " +i);
						}
					} catch(NumberFormatException e) {
						System.out.println("ServletExec: Illegal maxHeapSize value received: " +e.getMessage());
						e.printStackTrace();
					}
				} else if (param.name.equalsIgnoreCase("enableVerboseGC")) {
					// Any value other than "true", ignoring case, counts as false, including "yes"
					// or "1".
					if ((param.value).equalsIgnoreCase("true"))
						ServletExec.enableVerboseGC = true;
					else
						ServletExec.enableVerboseGC = false;
				} else if (param.name.equalsIgnoreCase("verbose")) {
					if ((param.value).equalsIgnoreCase("true"))
						ServletExec.verbose = true;
					else
						ServletExec.verbose = false;
				} else if (param.name.equalsIgnoreCase("enableJITC")) {
					if ((param.value).equalsIgnoreCase("true"))
						ServletExec.enableJITC = true;
					else
						ServletExec.enableJITC = false;
				} else if (param.name.equalsIgnoreCase("enableClassGC")) {
					if ((param.value).equalsIgnoreCase("true"))
						ServletExec.enableClassGC = true;
					else
						ServletExec.enableClassGC = false;
				} else if (param.name.equalsIgnoreCase("disableAsyncGC")) {
					if ((param.value).equalsIgnoreCase("true"))
						ServletExec.disableAsyncGC = true;
					else
						ServletExec.disableAsyncGC = false;
				} else if (param.name.equalsIgnoreCase("verify")) {
					// NONE gives 0 and ALL gives 2. Anything else, including an empty value, falls
					// back to 1.
					if ((param.value).equalsIgnoreCase("NONE"))
						ServletExec.verify = 0;
					else if ((param.value).equalsIgnoreCase("ALL"))
						ServletExec.verify = 2;
					else
						ServletExec.verify = 1;
				} else if (param.name.equalsIgnoreCase("javaVM")) {
					// HOTSPOT gives 1, IBM 2 and MICROSOFT 3. An unrecognised name gives 0, the
					// same as the default.
					if ((param.value).equalsIgnoreCase("HOTSPOT"))
						ServletExec.javaVM = 1;
					else if ((param.value).equalsIgnoreCase("IBM"))
						ServletExec.javaVM = 2;
					else if ((param.value).equalsIgnoreCase("MICROSOFT"))
						ServletExec.javaVM = 3;
					else
						ServletExec.javaVM = 0;
				} else if (param.name.equalsIgnoreCase("securityManager")) {
					// Stored as received, so an empty value clears the setting.
					ServletExec.securityManager = param.value;
				} else if (param.name.equalsIgnoreCase("systemOut")) {
					// The output stream class names are stored as posted.
					ServletExec.systemOut = param.value;
				} else if (param.name.equalsIgnoreCase("systemErr")) {
					ServletExec.systemErr = param.value;
				}
			}
		}

		// settings are not written out on Mac OS
		if(!ServletExec.OS.equalsIgnoreCase("Mac OS")) {
			// WriteVMSettingsPrefs writes the whole set at once, so every field is saved whether
			// it changed or not.
			ServletExec.WriteVMSettingsPrefs();
		}

		// Set even on Mac OS, where nothing was written.
		vmSettingsChanged = true;
		// The page is redrawn from the stored values and now shows the modified banner.
		ReturnVMSettings(request, response, qw);
	}

	/**
	 * Mirrors SetVMOptions, but the list is written out only when the server type is not 5.
	 */
	private static void SetClasspath(Request request, Response response,
		JSOutputStream qw, String params) throws IOException {
		if (!rootuser) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
			qw.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}

		// With no params nothing is cleared or saved and the flag stays as it was; the page is
		// just shown again.
		if (params != null) {
			// The list is cleared before decoding, so the submitted form replaces it wholesale.
			// Entries not sent back are dropped, and a submission with no "path" pairs leaves it
			// empty. Entries keep the order of the pairs in params.
			ServletExec.classpath.removeAllElements();
			Decoder decoder = new Decoder(params);
			NVPair param;

			while ((param = decoder.getNVPair()) != null) {
				// Only pairs named path, in any case, are kept; the Submit button's pair is
				// ignored.
				if (param.name.equalsIgnoreCase("path")) {
					// Entries are trimmed, and a blank field such as the spare one is dropped. For
					// example, "  /lib/a.jar " is stored as "/lib/a.jar".
					if (param.value.trim().length() > 0)
					  ServletExec.classpath.addElement(param.value.trim());
				}
			}

			// server type 5 (application server) keeps its classpath in the startup script
			if (ServletExec.context.getServerType() != 5) {
				ServletExec.WriteClasspathPrefs();
			}
			// The flag is set even for type 5, although that type's page shows the read-only view
			// and never this banner.
			classpathChanged = true;
		}
		ReturnClasspath(request, response, qw);
	}

	/**
	 * Replaces the stored VM options with the non-blank option fields of the post, writes them and
	 * redraws the page. Without post data nothing changes.
	 */
	private static void SetVMOptions(Request request, Response response,
		JSOutputStream qw, String params) throws IOException {
		if (!rootuser) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
			qw.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}

		if (params != null) {
			// The list is cleared before decoding, so options left blank on the form are deleted
			// and the new list keeps page order.
			ServletExec.vmOptions.removeAllElements();
			Decoder decoder = new Decoder(params);
			NVPair param;

			while ((param = decoder.getNVPair()) != null) {
				if (param.name.equalsIgnoreCase("option")) {
					if (param.value.trim().length() > 0)
						ServletExec.vmOptions.addElement(param.value.trim());
				}
			}

			// Unlike the classpath, options are written for every server type.
			ServletExec.WriteVMOptions();

			vmOptionsChanged = true;
		}
		ReturnVMOptions(request, response, qw);
	}

	/**
	 * Escapes the five characters that could end or break a double-quoted attribute value; null
	 * gives "". For example, a"b<c becomes a&quot;b&lt;c. Each character is visited once, so an
	 * existing "&amp;" becomes "&amp;amp;".
	 */
	private static String encodeAttribute(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				// The apostrophe is escaped too, so the result also fits single-quoted attributes.
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

    /**
     * Replaces the stored VM properties with the non-blank property fields of the post, writes
     * them with WriteVMProperties and redraws the page, in the same way as SetVMOptions.
     */
    private static void SetVMProperties(Request req,Response rsp,JSOutputStream rspStream,String query) throws IOException
    {
      NVPair nvp;

      if (rootuser==false)
      {
        rsp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        rsp.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");
        rspStream.print("ServletExec Admin Authorization Failed. (not admin user)");
        return;
      }
      if (query != null)
      {
        // The old list is discarded before parsing, so the post has to carry every property that
        // should remain.
        ServletExec.vmProperties.removeAllElements();
        Decoder decoder = new Decoder(query);
        // Loops until getNVPair returns null, skipping names other than property, such as Submit.
        while(true)
        {
          nvp = decoder.getNVPair();
          if (nvp==null)
            break;
          else if (nvp.name.equalsIgnoreCase("property")){
            // Values are trimmed, so a field holding only spaces counts as blank and is dropped.
            if (nvp.value.trim().length() > 0) {
              ServletExec.vmProperties.addElement(nvp.value.trim());
            }
          }
        }

        ServletExec.WriteVMProperties();
        vmPropertiesChanged = true;
      }
      ReturnVMProperties(req,rsp,rspStream);
    }

  /**
   * Renders the virtual server list for root. Every configured host except "internal" gets an edit
   * link, every host except "default" also gets a remove checkbox, and Add and Remove buttons
   * follow. A non-null statusMsg is printed verbatim above the table, so callers escape any names
   * it contains.
   */
  private static void ReturnServers(String statusMsg,Request req,Response rsp,JSOutputStream rspStream,ServerHostInfo hostInfo) throws IOException
  {
    if (rootuser==false)
    {
      rsp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      rsp.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");
      rspStream.print("ServletExec Admin Authorization Failed. (not admin user).");
      return;
    }

    rsp.setContentType("text/html");

    // isForm true adds the underlined link styles used by the server name links.
    rspStream.print(StandardHeader(req.getRequestURI() + "?SetServers","Configure Virtual Servers",hostInfo.serverHost,true,false,req.getHeader("USER-AGENT")));

    if(statusMsg != null){
     rspStream.println(statusMsg);
    }
    rspStream.println("<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");

    rspStream.println("<th>Virtual Server Name</th>");
    rspStream.println("<th>Remove</th>");

   // Servers appear in whatever order keys() returns; they are not sorted.
   Enumeration enum1 = ServletExec.serverHosts.keys();

    if(enum1 != null){
      while(enum1.hasMoreElements() == true)
      {
        // EditServer stores keys lower-cased, so servers added through this page are listed in
        // lower case.
        String server = (String)enum1.nextElement();

        // internal is not for manual editing
        if (server.equalsIgnoreCase("internal"))
        {
          continue;
        }

        rspStream.println("<tr>");

          // The link sends action=editServer and serverName in the query string. service routes it
          // to SetServers by its prefix, and SetServers hands it to ReturnEditServer.
          rspStream.println("<td align=center width=\"55%\" bgcolor=#ffffee class=\"normalText\">" + "<a href=\"" + req.getRequestURI() + "?SetServers=null&action=" + "editServer" + "&serverName=" + server + "\">" + server + "</a>" + "</td>");

        // all servers have the option to be removed by administrators but of course not the default server
        if (server.equalsIgnoreCase("default") != true)
        {
          rspStream.print("<td align=center width=\"15%\" bgcolor=#ffffee class=\"normalText\">");
          // The checkbox value is the map key; SetServers looks it up lower-cased and removes it.
          rspStream.println("<input type=checkbox name=\"remove\" value=\"" + server + "\">" + "</td>");
          rspStream.println("</tr>");
        }
        else
        {
            rspStream.println("<td align=center width=\"15%\" bgcolor=#ffffee>&nbsp;</td></tr>");
        }
      }

      // When msie is set, the button row goes into a separate table.
      if (msie == true)
      {
        rspStream.println("</table>");
        rspStream.println("<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6>");
      }
      rspStream.println("<tr bgcolor=#ffffff>");
      // These button values are the action strings that SetServers compares against.
      rspStream.println("<td align=center width=\"55%\" class=\"normalText\">" + "<input type=submit name=\"action\" value=\"Add Server\">" + "</td>");
      rspStream.println("<td align=center width=\"15%\" class=\"normalText\">" + "<input type=submit name=\"action\" value=\"Remove Servers\">" + "</td>");
      rspStream.println("</tr>");
      rspStream.println("</table>");
    }
    else
    {
      rspStream.println("<tr bgcolor=#ffffff><td colspan=4><span class=\"alertText\">* No Virtual Servers configured. Click \"Add Virtual Server...\" to add a new Virtual Server.</span></td></tr>");
      rspStream.println("</table>");
      rspStream.println("<p><input type=submit name=\"action\" value=\"Add Virtual Server...\"></p>");
    }

    rspStream.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
    rspStream.println("<tr><td bgcolor=#eeeeee>");
    rspStream.println("<H3>Quick Help:</H3><UL>");
    rspStream.println("<LI>The configuration for a server named \"default\" is used for virtual servers that are NOT configured. ");
    rspStream.println("</ul></td></tr></table>");

    rspStream.print("</FORM></DIV></BODY></HTML>");
  }

    /**
     * Validates and saves the add-server or edit-server form, reading the fields through
     * getParameter. Each failed check redraws the form through ReturnEditServer with an error and
     * saves nothing. On success, a renamed server's old record is shut down and its preference
     * folder deleted, the record is updated or created under the lower-cased name, and the server
     * list is written.
     */
    private static void EditServer(boolean addTrue,Request req,Response rsp,JSOutputStream rspStream,String statusMsg,ServerHostInfo hostInfo) throws IOException
  {
    if (rootuser==false)
    {
      rsp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      rsp.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");
      rspStream.print("ServletExec Admin Authorization Failed. (not admin user)");
      return;
    }

    String Allow = null;
    String ErrorPage;
    String Username;
    String Password;

    String serverName = req.getParameter("serverName");
    String rootFolder = null;
    String servletsFolder = req.getParameter("servletsFolder");

    Username = req.getParameter("username");
    Password = req.getParameter("password");
    // A missing password becomes "", so the checks below see a blank value rather than null.
    if(Password == null){
      Password = "";
    }

    Allow = req.getParameter("allow");
    ErrorPage = req.getParameter("errorPage");
    String oldServerName = req.getParameter("oldServerName");

// add new server, make sure the name is unique
    if (addTrue == true && ServletExec.serverHosts.get(serverName.toLowerCase()) != null)
    {
      ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: Server Name \"" + escapeHtml(serverName) + "\" is already configured</P>",req,rsp,rspStream,hostInfo);
      return;
    }

    // default keeps its name; a renamed server is removed below, once the new settings are valid
    if (oldServerName != null && serverName != null && serverName.equals(oldServerName) != true )
    {
      if(oldServerName.equalsIgnoreCase("default") == true){
        ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: You cannot change the name of the Virtual Server named <i>default</i></P>",req,rsp,rspStream,hostInfo);
        return;
      }
      // A change of case only, such as "alpha" to "Alpha", passes this check; renaming onto a
      // different existing server fails.
      if (!serverName.equalsIgnoreCase(oldServerName) && ServletExec.serverHosts.get(serverName.toLowerCase()) != null)
      {
        ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: Server Name \"" + escapeHtml(serverName) + "\" is already configured</P>",req,rsp,rspStream,hostInfo);
        return;
      }
    }

    // A blank name is refused, and the error redraws the form.
    if (serverName == null || serverName.trim().length() == 0)
    {
      ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: Server Name must be configured</P>",req,rsp,rspStream,hostInfo);
      return;
    }

    // the root folder is only entered on Mac OS, except for server type 5
    if ( (ServletExec.context.getServerType() != 5) && ServletExec.OS.equalsIgnoreCase("Mac OS") )
    {
      // A root folder is read only on Mac OS, and not for server type 5; elsewhere rootFolder
      // stays null.
      rootFolder = req.getParameter("rootFolder");
      if (rootFolder == null || rootFolder.trim().length() == 0)
      {
        ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: Root folder must be configured</P>",req,rsp,rspStream,hostInfo);
        return;
      }
      else
      {
        // relative paths must begin with the file separator
        if (rootFolder.charAt(0) != ':')
        {
          // A missing leading ':' is added, so "Web:Site" becomes ":Web:Site" before encoding.
          rootFolder = ":" + rootFolder;
        }
        // With addWD false, the leading ':' is kept and turned into '/', which gives a relative
        // path.
        rootFolder = EncodeDirString(rootFolder,false);
      }
      if (rootFolder.endsWith(ServletExec.FS) == false)
      {
        rootFolder += ServletExec.FS;
      }
    }

    if (servletsFolder == null || servletsFolder.trim().length() == 0)
    {
      ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: Servlets Folder must be configured</P>",req,rsp,rspStream,hostInfo);
      return;
    }
    else
    {
      // With addWD true, EncodeDirString replaces a leading ':' with the WD prefix on Mac OS; on
      // other systems the value is unchanged.
      servletsFolder = EncodeDirString(servletsFolder,true);
    }
    // Directory values always end with the separator. With FS "/", for example, "/srv/servlets"
    // becomes "/srv/servlets/".
    if (servletsFolder.endsWith(ServletExec.FS) == false)
    {
      servletsFolder += ServletExec.FS;
    }

    if(ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType() == 0){
      // no username and password check on Windows NT with server type 0
    }
    else {
        // Username and password must be given together. One without the other is refused, while
        // both blank is accepted.
        if (Username != null && Username.trim().length() > 0)
        {
          if (Password == null || Password.trim().length() == 0)
          {
            ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: Password must be configured</P>",req,rsp,rspStream,hostInfo);
            return;
          }
        }

        if (Password != null && Password.trim().length() > 0)
        {
          if (Username == null || Username.trim().length() == 0)
          {
            ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: User Name must be configured</P>",req,rsp,rspStream,hostInfo);
            return;
          }
        }
    }

    // An allow list is required for every server.
    if (Allow == null || Allow.trim().length() == 0)
    {
      ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: Allowed IPs must be configured</P>",req,rsp,rspStream,hostInfo);
      return;
    }
    
    // remove old server config if name was changed, together with its preference directory
    if (oldServerName != null && serverName.equals(oldServerName) != true )
    {
      ServerHostInfo info = null;
      if (oldServerName != null)
      {
          info = (ServerHostInfo) ServletExec.serverHosts.get(oldServerName.toLowerCase());
      }

      if (info != null)
      {
        // The old host is shut down before it leaves the map, so its servlets stop before the
        // record is dropped.
        info.Shutdown();
        ServletExec.serverHosts.remove(oldServerName.toLowerCase());
        // The record's serverHost keeps the name's original case, which is also the name of its
        // preference folder.
        oldServerName = info.serverHost;

        try
        {
          // prefFolder is joined without a separator, so it has to end with one.
          File file = new File(ServletExec.prefFolder + oldServerName);
          // list() returns null when the folder does not exist. The loop then throws, and the
          // catch below logs it.
          String[] filenames = file.list();
          for (int i = 0; i < filenames.length; i++)
          {
            File newfile = new File(ServletExec.prefFolder + oldServerName + ServletExec.FS + filenames[i]);

            if (newfile.delete() == false)
            {
              System.out.println("ServletExec:  Failed to delete preference file: "+ServletExec.prefFolder + oldServerName + ServletExec.FS + filenames[i]);
            }
          }
          // The folder is deleted last because File.delete fails on a directory that still has
          // files in it.
          if (file.delete() == false)
          {
            System.out.println("ServletExec:  Failed to delete preference directory: "+ServletExec.prefFolder + oldServerName);
          }
        }
        catch (Exception e)
        {
          System.out.println("ServletExec:  Exception occurred while deleting preference directory: "+ServletExec.prefFolder + oldServerName);
          e.printStackTrace();
        }
      }
    }

    // An edit that keeps the name updates the record in place. A rename, including a case-only
    // one, removed the old record above and so falls through to create a new one.
    if (ServletExec.serverHosts.containsKey(serverName.toLowerCase()))
    {
      ServerHostInfo info = (ServerHostInfo) ServletExec.serverHosts.get(serverName.toLowerCase());
      // the root folder is only entered on Mac OS, except for server type 5
      if ( (ServletExec.context.getServerType() != 5) && ServletExec.OS.equalsIgnoreCase("Mac OS") )
        {
        info.setRootFolder(rootFolder);
      }
      info.setServletsFolder(servletsFolder);
      // For the debugger server type the stored credentials are left unchanged.
      if (ServletExec.context.getServerType() != 4){
        info.setUsername(Username);
        info.setPassword(Password);
      }
      // setAllow takes the text form, while the constructor below takes the decoded patterns.
      if (Allow != null && Allow.trim().length() != 0)
      {
        info.setAllow(Allow);
      }
      else
      {
      info.setAllow(null);
      }
      // A blank error page clears the setting; otherwise it is stored trimmed.
      if (ErrorPage != null && ErrorPage.trim().length() != 0)
      {
        info.setErrorPage(ErrorPage.trim());
      }
      else
      {
        info.setErrorPage(null);
      }
    }
    else
    {
       ServerHostInfo info;
      // server type 4 keeps no username or password
      if(ServletExec.context.getServerType() == 4){
        Username = "";
        Password = "";
      }

      if (Allow != null && Allow.trim().length() != 0)
      {
          Allow = Allow.trim();
      }
      else
      {
        Allow = null;
      }

    // the root folder is only entered on Mac OS, except for server type 5
    if ( (ServletExec.context.getServerType() != 5) && ServletExec.OS.equalsIgnoreCase("Mac OS") ){
      // A new record gets the decoded allow patterns and the errorPage as posted, without the
      // trimming that the update path applies.
      info = new ServerHostInfo(rootFolder,servletsFolder,serverName,Username,Password,ServletExec.DecodeAllow(Allow),ErrorPage);
      }
      else {
        info = new ServerHostInfo(null,servletsFolder,serverName,Username,Password,ServletExec.DecodeAllow(Allow),ErrorPage);
      }
      // The key is the lower-cased name, while the name passed to the record keeps the typed case.
      ServletExec.serverHosts.put(serverName.toLowerCase(),info);
    }
    // Written once, after the change. None of the earlier error returns reach this point.
    ServletExec.WriteServerPrefs();
    // An add returns to the list, and an edit stays on its form with the success banner.
    if(addTrue == true){
      ReturnServers("<P CLASS=\"infoText\">* " + escapeHtml(serverName) + " Added Successfully</P>",req,rsp,rspStream,hostInfo);
    } else {
      ReturnEditServer(false,"<P CLASS=\"infoText\">* " + escapeHtml(serverName) + " Updated Successfully</P>",req,rsp,rspStream,hostInfo);
    }
  }

  /**
   * Renders the add or edit form for one virtual server. Add starts from defaults. Edit loads the
   * record named by the serverName parameter, looked up lower-cased, and keeps the defaults if no
   * record is found. statusMsg is printed verbatim above the form. The form posts to AddServer or
   * EditServer, which call back here on errors.
   */
  private static void ReturnEditServer(boolean addTrue,String statusMsg,Request req,Response rsp,JSOutputStream rspStream,ServerHostInfo hostInfo) throws IOException
  {
    String Allow = null;
    String ErrorPage;
    String Username;
    String Password;

    rsp.setContentType("text/html");

    String serverName = req.getParameter("serverName");
    String rootFolder = "";
    String servletsFolder = "";

    // DEFAULT VALUES FOR NEW SERVER
    Username = "";
    Password = "";
    // The new-server default allows any address, with '*' standing for any octet.
    Allow = "*.*.*.*";
    ErrorPage = "";

    String inputSize = "40";

// new server gets an empty form, an existing one shows its current settings
    if (addTrue == true)
    {
      rspStream.println(StandardHeader(req.getRequestURI() + "?AddServer","Add Server",hostInfo.serverHost,req.getHeader("USER-AGENT")));
      serverName = ""; // no name yet on it
    }
    else
    {
      rspStream.println(StandardHeader(req.getRequestURI() + "?EditServer","Edit Server",hostInfo.serverHost,req.getHeader("USER-AGENT")));
      ServerHostInfo info = (ServerHostInfo) ServletExec.serverHosts.get(serverName.toLowerCase());
      if (info != null)
      {
        rootFolder = info.getRootFolder();
        servletsFolder = info.getServletsFolder();
        // server type 4 shows no username or password
        if(ServletExec.context.getServerType() == 4){
          Username = "";
        } else {
          Username = info.getUsername();
        }

        if(ServletExec.context.getServerType() == 4){
          Password = "";
        } else {
          Password = info.getPassword();
        }

        // no allow list (only the local machine) shows as blank, not as every IP
        Allow = ServletExec.EncodeAllow(info.allow);
        if(info.errorPage != null){
          ErrorPage = info.errorPage;
        }
      }
    }

    if (statusMsg != null)
    {
      rspStream.println(statusMsg);
    }

    if (addTrue != true)
    {
        // The hidden oldServerName lets EditServer detect a rename by comparing it with the edited
        // name.
        rspStream.print("<INPUT TYPE=HIDDEN NAME=\"oldServerName\" VALUE=\"" + escapeHtml(serverName) + "\">");
    }

    rspStream.println("<TABLE width=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");

    // is browser an msie apparatus?
    if (msie==true)
    {
      inputSize = "60"; // wider fields for MSIE
    }

    rspStream.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Server Name:</TD>");
    rspStream.print("<TD COLSPAN=3 CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"serverName\" VALUE=\"" + escapeHtml(serverName) + "\" SIZE=30></TD></TR>");

    // the root folder is only entered on Mac OS, except for server type 5
    if ((ServletExec.context.getServerType() != 5) && ServletExec.OS.equalsIgnoreCase("Mac OS") )
      {
        rspStream.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Root Directory:</TD>");
        // DecodeDirString drops the leading '/' of the stored form, so ':' is added back to show
        // the path as relative.
        rspStream.print("<TD COLSPAN=3 CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"rootFolder\" VALUE=\":" + DecodeDirString(rootFolder) + "\" SIZE=" + inputSize + "></TD></TR>");
    }

    rspStream.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Servlets Directory:</TD>");
    // DecodeDirString turns a stored Mac OS path back into its ':' form; on other systems it
    // returns the value unchanged.
    rspStream.print("<TD COLSPAN=3 CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"servletsFolder\" VALUE=\"" + DecodeDirString(servletsFolder) + "\" SIZE=" + inputSize + "></TD></TR>");

    rspStream.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">User Name:</TD>");
    rspStream.print("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"username\" VALUE=\"" + Username + "\" SIZE=15></TD>");
    // Where passwords are not used, two empty cells keep the row's four columns aligned.
    if(ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType() == 0){
      rspStream.print("<TD BGCOLOR=#ffffee WIDTH=0></TD><TD BGCOLOR=#ffffee WIDTH=0></TD>");
    } else {
      rspStream.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Password:</TD>");
      // The password is shown in a plain text input holding the stored value.
      rspStream.print("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"password\" VALUE=\"" + Password + "\" SIZE=15></TD>");
    }
    rspStream.print("</TR><TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Allowed IPs:</TD>");
    rspStream.print("<TD COLSPAN=3 CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"allow\" VALUE=\"" + Allow + "\" SIZE=30></TD></TR>");

    rspStream.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Error Page:</TD>");
    rspStream.print("<TD COLSPAN=3 CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"errorPage\" VALUE=\"" + ErrorPage + "\" SIZE=30></TD></TR>");

    rspStream.print("</TABLE>");

    // The submit button has no name. The form's action query string, AddServer or EditServer,
    // decides what happens.
    rspStream.print("<P><INPUT TYPE=submit VALUE=\"Submit\">&nbsp;<INPUT TYPE=reset></P>");
    rspStream.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
    rspStream.println("<tr><td bgcolor=#eeeeee>");
  
    rspStream.print("<H3>Quick Help:</H3>");
    rspStream.print("<UL><LI>the virtual <b>server name</b> must be the host name (for example: www.domain.com) and not the IP address. ");
    rspStream.print("Note that <b>server name</b> is case Insensitive. Therefore www.domain.com is the same as www.DOMAIN.com so only one or the other could be used.");
    rspStream.print("<LI>the configuration for server name \"default\" is used for virtual servers that aren't configured");
    // the root folder is only entered on Mac OS, except for server type 5
    if ( (ServletExec.context.getServerType() != 5) && ServletExec.OS.equalsIgnoreCase("Mac OS") ){
      rspStream.print("<LI>use \":\" as the file separator in directory paths; relative paths must begin with the file separator");
      rspStream.print("<LI>the <b>root directory</b> must be specified as a relative path from the web server's root directory");
      rspStream.print("<LI>the <b>servlets directory</b> may be specified as an absolute path, or a relative path from the web server's root directory");
      }
    else {
      rspStream.print("<LI>the <b>servlets directory</b> must be specified as an absolute path");
    }
    if ( ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType() == 0){
      rspStream.print("<LI>the <b>username</b> for a virtual server provides admin access to only that server");
      rspStream.print("<LI>the <b>username</b> for a virtual server must match a Windows NT username");
    } else {
      rspStream.print("<LI>the <b>username</b> and <b>password</b> for a virtual server provides admin access to only that server");
    }
    rspStream.print("<LI>the <b>Allowed IPs</b> are comma-separated IP addresses which can contain '*' characters");
    rspStream.print("<LI>the <b>Error Page</b> specifies a relative URL to be returned when an error occurs");

    rspStream.println("</ul></td></tr></table>");
  
    rspStream.print("</FORM></DIV></BODY></HTML>");
  }

/**
 *  Admin pages for managing the list of servers and for viewing and changing
 *  the servlet security settings.
 */
	/**
	 * Background colour shared by every settings table.
	 */
	private static final String BG_COLOR = "#ffcc66";

	/**
	 * Picks the wider path input size in the security page.
	 */

	/**
	 * Controls the restart banner and hides the "currently disabled" note on the security page.
	 */

	/**
	 * Renders the servlet security page for one server host. With the ServletExec security manager
	 * active it shows the permission toggles and the read and write path lists. Otherwise it
	 * explains what servlets may do and offers an enable button. Only root users get the page.
	 */
	private static void ReturnSecurity(Request req, Response resp, JSOutputStream out, ServerHostInfo serverHost)
			throws java.io.IOException
	{
		// Non-root callers get a 401 with a Basic challenge so the browser prompts for credentials
		// again. The body is plain text, and the method returns before any page markup is written.
		if ( ! rootuser ) {
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");
			out.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}

		resp.setContentType("text/html");
		// The form posts to "?SetSecurity", and the host name appears in the title when more than
		// two hosts exist.
		out.print(StandardHeader(req.getRequestURI()+"?SetSecurity", "Servlet Security", serverHost.serverHost, req.getHeader("USER-AGENT")));

		//determine if the ServletExec SecurityManager is configured
		boolean securityManager = ServletExec.securityManager.equals("seldabex.servletexec.SESecurityManager"); 

		//print out the warning to restart server if security has been changed
		if (securityManagerChanged) {
			// securityManager is recomputed from the stored class name, so the banner reports the
			// state just saved.
			out.println("<P><SPAN CLASS=\"errorText\">! Servlet Security Manager has been " + 
				(securityManager ? "enabled" : "disabled") + "</SPAN><BR>");
			out.print("<SPAN CLASS=\"alertText\">Restart ");
			// The restart advice names ServletExec for server type 5 and the web server for every
			// other type.
			if (ServletExec.context.getServerType()==5)
				out.print("ServletExec ");
			else
				out.print("the web server ");
			out.println("for changes to take effect</SPAN></P>");
		}

		if (securityManager) {
			out.print("<P>These security settings apply only to local servlets. Remote servlets are always untrusted " +
				"and have limited privileges.</P>");
			// The permission toggles come from this host's record, so each virtual server has its
			// own set.
			out.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=" + BG_COLOR + " WIDTH=\"96%\">");
			out.print("<TR>");
			out.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Networking (Listen):</TD>");
			// Each permission is a true/false radio pair, with exactly one button checked to match
			// the current ServerHostInfo value. Some form names are lower case (setfactory,
			// printjobaccess, clipboardaccess) and differ from the field names, so whatever reads
			// the submission must use these exact names.
			if (serverHost.networkingListen) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"networkingListen\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"networkingListen\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"networkingListen\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"networkingListen\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Networking (Connect):</TD>");
			if (serverHost.networkingConnect) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"networkingConnect\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"networkingConnect\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"networkingConnect\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"networkingConnect\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">System Properties (Read):</td>");
			if (serverHost.propertiesRead) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"propertiesRead\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"propertiesRead\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"propertiesRead\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"propertiesRead\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">System Properties (Write):</td>");
			if (serverHost.propertiesWrite) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"propertiesWrite\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"propertiesWrite\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"propertiesWrite\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"propertiesWrite\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Start New Process:</td>");
			if (serverHost.execute) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"execute\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"execute\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"execute\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"execute\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Load Dynamic Library:</td>");
			if (serverHost.link) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"link\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"link\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"link\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"link\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Create Class Loader:</td>");
			if (serverHost.classloader) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"classloader\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"classloader\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"classloader\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"classloader\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Set Factory:</td>");
			if (serverHost.setFactory) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"setfactory\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"setfactory\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"setfactory\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"setfactory\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Print Job Access:</td>");
			if (serverHost.printJobAccess) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"printjobaccess\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"printjobaccess\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"printjobaccess\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"printjobaccess\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Clipboard Access:</td>");
			if (serverHost.clipboardAccess) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"clipboardaccess\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"clipboardaccess\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"clipboardaccess\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"clipboardaccess\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr></table>");
			// When msie is set, path inputs are 90 characters wide instead of 60. Both path tables
			// share this width.
			String size = (msie ? "90" : "60");
			out.println("<P><TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=" + BG_COLOR + " WIDTH=\"96%\">");
			out.println("<TH>Read Directories & Files</TH>");
			// Each stored read entry gets its own text box named readDirs, so the values come back
			// as a multi-valued parameter. The literal "all" is shown as is, and every other entry
			// goes through DecodeDirString.
			for(int i=0; i<serverHost.readDirs.size(); i++) {
				out.print("<tr>");
				if (((String)serverHost.readDirs.elementAt(i)).equalsIgnoreCase("all"))
					out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee ALIGN=CENTER><input type=text size="+size+" name=\"readDirs\" value=\"" + ((String)serverHost.readDirs.elementAt(i)) + "\"></td>");
				else
					out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee ALIGN=CENTER><input type=text size="+size+" name=\"readDirs\" value=\"" + DecodeDirString((String)serverHost.readDirs.elementAt(i)) + "\"></td>");
				out.print("</tr>");
			}
			out.print("<tr>");
				// This trailing empty box is how a new path is added, one per submit. For example,
				// two stored paths render three readDirs inputs.
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee ALIGN=CENTER><input type=text size="+size+" name=\"readDirs\"></td>");
			out.print("</tr>");
			out.print("</table>");
			out.println("<P><TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=" + BG_COLOR + " WIDTH=\"96%\">");
			out.print("<TH>Write/Delete Directories & Files</TH>");
			for(int i=0; i<serverHost.writeDirs.size(); i++) {
				out.print("<tr>");
				if (((String)serverHost.writeDirs.elementAt(i)).equalsIgnoreCase("all"))
					out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee ALIGN=CENTER><input type=text size="+size+" name=\"writeDirs\" value=\"" + ((String)serverHost.writeDirs.elementAt(i)) + "\"></td>");
				else
					out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee ALIGN=CENTER><input type=text size="+size+" name=\"writeDirs\" value=\"" + DecodeDirString((String)serverHost.writeDirs.elementAt(i)) + "\"></td>");
				out.print("</tr>");
			}
			out.print("<tr>");
				// This blank writeDirs box plays the same role for write/delete paths as the blank
				// readDirs box does for read paths.
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee ALIGN=CENTER><input type=text size="+size+" name=\"writeDirs\"></td>");
			out.print("</tr>");
			out.print("</table>");
			out.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
			out.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
			// SetSecurity looks for this button's name, disableSecurity. The plain Submit posts
			// the radios and paths without toggling the manager.
			out.print("&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"Submit\" name=\"disableSecurity\" value=\"Disable Security Manager\">");
			out.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
			out.println("<tr><td bgcolor=#eeeeee>");
			out.print("<H3>Quick Help:</H3>");
			out.print("<UL>");
			out.print("<LI><b>networking (listen)</b> allows servlets to listen for network connections");
			out.print("<LI><b>networking (connect)</b> allows servlets to open network connections");
			out.print("<LI><b>system properties (read)</b> allows servlets to read Java VM system properties");
			out.print("<LI><b>system properties (write)</b> allows servlets to write Java VM system properties");
			out.print("<LI><b>start new process</b> allows servlets to invoke external (native) processes");
			out.print("<LI><b>load dynamic library</b> allows servlets to load native libraries");
			out.print("<LI><b>create class loader</b> allows servlets to create custom class loaders");
			out.print("<LI><b>set factory</b> allows servlets to set socket and stream handler factories");
			out.print("<LI><b>print job access</b> allows servlets to initiate print job requests");
			out.print("<LI><b>clipboard access</b> allows servlets to access the system clipboard");
			out.print("<LI><b>read directories & files</b> specifies directories from which servlets may read files, ");
			out.print("or the names of files to which servlets have read access; directories must be specified as absolute paths;");
			out.print(" a value of &quot;all&quot; gives servlets unlimited access to directories and files");
			if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
			 	out.print("; use \":\" as the file separator in directory paths");
			out.print("<LI><b>write/delete directories & files</b> specifies directories from which servlets may write and delete files, ");
			out.print("or the names of files to which servlets have write/delete access; directories must be specified as absolute paths;");
			out.print(" a value of &quot;all&quot; gives servlets unlimited access to directories and files");
			if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
			 	out.print("; use \":\" as the file separator in directory paths");
			out.print("</UL>");
			out.println("</td></tr></table>");
		}
		else {
			// After a toggle the restart banner above already reports the new state, so the
			// "currently disabled" note is printed only when nothing has changed.
			if (!securityManagerChanged)
				out.println("<P CLASS=\"alertText\">* Servlet Security Manager is currently disabled</P>");
			out.println("<P>When the Servlet Security Manager is disabled, all servlets are trusted and are allowed to ");
			out.println("perform the following actions:");
			out.println("<UL><LI>establish network network connections");
			out.println("<LI>read and write the Java VM system properties");
			out.println("<LI>invoke external (native) processes");
			out.println("<LI>load native libraries");
			out.println("<LI>create custom class loaders");
			out.println("<LI>set socket and stream handler factories");
			out.println("<LI>initiate print job requests");
			out.println("<LI>access the system clipboard");
			out.println("<LI>read and write directories and files");
			out.println("</ul></p>");
			// For server type 4 the enable button is withheld, so the manager cannot be turned on
			// from this page.
			if (ServletExec.context.getServerType()==4)
				out.println("<p>The Servlet Security Manager may not be enabled for the ServletExec Debugger.</P>");
			else {
				out.println("<p>You may restrict servlets from performing any or all of these actions ");
				out.println("if the Servlet Security Manager is enabled.</p>");
				// enableSecurity is the name SetSecurity acts on, and in this branch the page
				// posts no other fields.
				out.println("<p><input type=\"Submit\" name=\"enableSecurity\" value=\"Enable Security Manager\">");
			}
		}

		// This closes the FORM, DIV, BODY and HTML elements in one go, so any markup added to the
		// page has to be printed before it.
		out.print("</FORM></DIV></BODY></HTML>");
	}

	/**
	 * Handles the server list actions. "Add Server" and "editServer" go straight to the edit form
	 * and skip the list. "Remove Servers" deletes the chosen hosts and their preference folders,
	 * then the list is shown again.
	 */
	private static void SetServers(Request req, Response resp, JSOutputStream out, String host, ServerHostInfo serverHost)
			throws java.io.IOException
	{
		if ( ! rootuser ) {
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");
			out.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}

		String hostdetails = null;
		String action = req.getParameter("action");
		// Both actions share the edit form, and the first argument is true only when adding.
		if (action.equals("Add Server") || action.equals("editServer")) {
			// The edit link supplies serverName in the query string, and ReturnEditServer reads it
			// through getParameter.
			ReturnEditServer(action.equals("Add Server"), null, req, resp, out, serverHost);
			return;
		}
		else if (action.equals("Remove Servers")) {
			// These are the checked names; when none are checked the result is null, nothing is
			// removed and the server prefs are not rewritten.
			String[] serverList = req.getParameterValues("remove");
			if (serverList!=null) {
				for (int i=0; i<serverList.length; i++) {
					String currname = serverList[i];
					//don't delete default
					if (!currname.equalsIgnoreCase("default")) {
						ServerHostInfo info = (ServerHostInfo)ServletExec.serverHosts.get(currname.toLowerCase());
						// The host is shut down before it is removed, so its servlets stop while
						// the record is still reachable.
						info.Shutdown();
						ServletExec.serverHosts.remove(currname.toLowerCase());
						// Map keys are lower case; the preference folder keeps the case the
						// server was created with.
						currname = info.serverHost;
						//find and remove prefs folder
						try {
							// By this point the host is already shut down and gone from the map. A
							// failed path check only skips the folder deletion, and the next name
							// is still handled.
							File f = new File(ServletExec.prefFolder+currname);
							// Both paths are made canonical before comparing. The folder must sit
							// directly inside the preference folder, so names with separators or
							// ".." that resolve elsewhere are rejected.
							File prefBase = new File(ServletExec.prefFolder).getCanonicalFile();
							File prefParent = f.getCanonicalFile().getParentFile();
							if (prefParent == null || !prefParent.equals(prefBase)) {
								System.out.println("ServletExec:  Invalid preference directory: "+ServletExec.prefFolder+currname);
								continue;
							}
							// Files are deleted before the directory because File.delete does not
							// remove a non-empty directory. Each failure is logged and the loop
							// carries on.
							String[] list = f.list();
							for (int j=0; j<list.length; j++) {
								File prefFile = new File(ServletExec.prefFolder+currname+ServletExec.FS+list[j]);
								if (!prefFile.delete()) {
									System.out.println("ServletExec:  Failed to delete preference file: "+ServletExec.prefFolder+currname+ServletExec.FS+list[j]);
								}
							}
							if (!f.delete()) {
								System.out.println("ServletExec:  Failed to delete preference directory: "+ServletExec.prefFolder+currname);
							}
						}
						catch (Exception e) {
							// Any exception here is logged and does not stop the rest of the
							// removals.
							System.out.println("ServletExec:  Exception occurred while deleting preference directory: "+ServletExec.prefFolder+currname);
							e.printStackTrace();
						}
					}
				}
				//write out the servers list
				ServletExec.WriteServerPrefs();
			}
		}
		else
			System.out.println("ServletExec: Received bad SetServers action: " + action);

		// This runs after a removal and after an unknown action, and hostdetails is always null at
		// this point.
		ReturnServers(hostdetails, req, resp, out, serverHost);
		return;
	}


//------------------------------------------------------------------------


   private static void SetSecurity(Request req, Response res, JSOutputStream os, String par, ServerHostInfo hostInfo) throws IOException {
      String param = par;
      
      NVPair nv;

      if (!rootuser) {
          res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
          res.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
          os.print("ServletExec Admin Authorization Failed. (not admin user)");
          return;
      }     

      // Without post data nothing changes and the page is redrawn.
      if (param != null) {
         Decoder d = new Decoder(param);

         // remove old properties
         hostInfo.readDirs.removeAllElements();
         // Both path lists are cleared before decoding, so they end up holding exactly the
         // non-blank path fields of this post.
         hostInfo.writeDirs.removeAllElements();

         while ((nv = d.getNVPair()) != null) {
            // The enable button comes from the page branch that has no other fields, so the lists
            // are empty at this point and end as just "all". break stops decoding, and
            // WriteSecurityPrefs below still saves the lists.
            if (nv.name.equalsIgnoreCase("enableSecurity")) {
               ServletExec.securityManager = "seldabex.servletexec.SESecurityManager";
                 // allow reading and writing all directories
                 hostInfo.readDirs.addElement("all");
                 hostInfo.writeDirs.addElement("all");
               ServletExec.WriteVMSettingsPrefs();
               // The security manager is a VM setting, so both the VM page and the security page
               // report a pending restart.
               vmSettingsChanged = true;
               securityManagerChanged = true;
               break;
            } else if (nv.name.equalsIgnoreCase("disableSecurity")) {
               // Disabling only clears the manager class. Decoding stops here, so pairs posted
               // after this button are ignored. Browsers submit fields in page order, so the
               // earlier pairs, including the path fields, have already been applied.
               ServletExec.securityManager = "";
               ServletExec.WriteVMSettingsPrefs();
               vmSettingsChanged = true;
               securityManagerChanged = true;
               break;

            } else if (nv.name.equalsIgnoreCase("networkingListen")) {
               // Each permission is true only for the text "true", ignoring case; any other value
               // disables it.
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.networkingListen = true;
               else
                  hostInfo.networkingListen = false;
                  
            } else if (nv.name.equalsIgnoreCase("networkingConnect")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.networkingConnect = true;
               else
                  hostInfo.networkingConnect = false;
                  
            } else if (nv.name.equalsIgnoreCase("propertiesRead")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.propertiesRead = true;
               else
                  hostInfo.propertiesRead = false;
                  
            } else if (nv.name.equalsIgnoreCase("propertiesWrite")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.propertiesWrite = true;
               else
                  hostInfo.propertiesWrite = false;

            } else if (nv.name.equalsIgnoreCase("execute")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.execute = true;
               else
                  hostInfo.execute = false;
               
            } else if (nv.name.equalsIgnoreCase("link")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.link = true;
               else
                  hostInfo.link = false;
               
            } else if (nv.name.equalsIgnoreCase("classloader")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.classloader = true;
               else
                  hostInfo.classloader = false;
               
            } else if (nv.name.equalsIgnoreCase("setfactory")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.setFactory = true;
               else
                  hostInfo.setFactory = false;
               
            } else if (nv.name.equalsIgnoreCase("printjobaccess")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.printJobAccess = true;
               else
                  hostInfo.printJobAccess = false;
                  
            } else if (nv.name.equalsIgnoreCase("clipboardaccess")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.clipboardAccess = true;
               else
                  hostInfo.clipboardAccess = false;                  
               
            } else if (nv.name.equalsIgnoreCase("readDirs")) {
               if (nv.value.length() > 0) {
                  // The literal "all" is stored as it is. Other paths go through EncodeDirString,
                  // which changes them only on Mac OS.
                  if (nv.value.equalsIgnoreCase("all"))
                    hostInfo.readDirs.addElement(nv.value);
                  else
                    hostInfo.readDirs.addElement(EncodeDirString(nv.value, true));
               }
            } else if (nv.name.equalsIgnoreCase("writeDirs")) {
               if (nv.value.length() > 0) {
                  if (nv.value.equalsIgnoreCase("all"))
                    hostInfo.writeDirs.addElement(nv.value);
                  else
                      hostInfo.writeDirs.addElement(EncodeDirString(nv.value, true));
               }
            }
         }

         // The host's security settings are written even after an enable or disable, so the saved
         // path lists match what was just rebuilt.
         hostInfo.WriteSecurityPrefs();
      }

      ReturnSecurity(req, res, os, hostInfo);

      return;
   }     

//------------------------------------------------------------------------

  private static String escapeHtml(Object value) {
    // String.valueOf turns null into the text "null", so callers never get null back.
    String text = String.valueOf(value);
    StringBuffer sb = new StringBuffer(text.length());
    for (int k = 0; k < text.length(); k++) {
      char c = text.charAt(k);
      switch (c) {
        case '<':  sb.append("&lt;"); break;
        case '>':  sb.append("&gt;"); break;
        case '&':  sb.append("&amp;"); break;
        case '"':  sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Renders the servlet list for one host, sorted by name. Each row has a hidden servletName<i>
   * field and a loadOrder<i> field with the same index i, which SetServlets walks in order, plus
   * reload and remove checkboxes. message is printed verbatim above the table.
   */
  private static void ReturnServlets(String message, Request req, Response res, JSOutputStream os,
                                     ServerHostInfo hostInfo) throws IOException {

    String servletName;       // a servlet servletName
    int i;
    JSServletConfig servletConfig;
    int initOrder;
    Vector vNames;

    res.setContentType("text/html");
    os.print(StandardHeader( req.getRequestURI() + "?SetServlets", "Configure Servlets",
                                    hostInfo.serverHost, true, false, req.getHeader("USER-AGENT")) );

    if (message != null)
      os.println(message);
    os.println("<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");
    os.println("<th>Servlet Name</th>");
    os.println("<th>Load Order</th>");
    os.println("<th>Reload</th>");
    os.println("<th>Remove</th>");
    // HashKeysToVector returns the names sorted, so the rows and their indexes follow alphabetical
    // order.
    vNames = HashKeysToVector(hostInfo.servletsPrefs);
    if (vNames.size() != 0) {   // print servlets if we have any
      for (i = 0; i < vNames.size(); i++) {
        servletName = (String) vNames.elementAt(i);

        servletConfig = (JSServletConfig) hostInfo.servletsPrefs.get(servletName);
        os.println("<tr>");

        // servlet name, linked to its edit page
        os.println("<td align=center width=\"55%\" bgcolor=#ffffee class=\"normalText\"><a href=\"" +
                    req.getRequestURI() + "?SetServlets=null&action=" + "edit"+
                    "&servletName=" + escapeHtml(servletName) + "\">" + escapeHtml(servletName) + "</a></td>");
        os.println("<td align=center width=\"15%\" bgcolor=#ffffee class=\"normalText\">");
        // Indexes start at 0 and have no gaps, and SetServlets stops at the first servletName<i>
        // that is missing.
        os.println("<input type=hidden name=\"servletName" + i + "\" value=\"" + escapeHtml(servletName) + "\">");
        os.print("<input type=text name=\"loadOrder" + i + "\" value=\"");
        // The field shows the servlet's 1-based position in initOrder, not the number typed last
        // time. Orders entered as 5 and 9 show as 1 and 2 after an update.
        initOrder = (hostInfo.initOrder.indexOf(servletName))+1;
        String ldOrder = ((initOrder < 1)? "" : Integer.toString(initOrder));
        // A servlet that is not loaded at init shows an empty order.
        os.print((servletConfig.ldAtInit)? ldOrder : "");;
        os.println("\" size=3></td>");
        os.print("<td align=center width=\"15%\" bgcolor=#ffffee class=\"normalText\">");
        os.println("<input type=checkbox name=\"reload\" value=\"" + escapeHtml(servletName) + "\"></td>");
        os.print("<td align=center width=\"15%\" bgcolor=#ffffee class=\"normalText\">");
        os.println("<input type=checkbox name=\"remove\" value=\"" + escapeHtml(servletName) + "\"></td>");
        os.println("</tr>");
      }

      // close Servlets and start a new table for the buttons
      if (msie) {
        os.println("</table>");
        os.println("<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6>");
      }
      os.println("<tr bgcolor=#ffffff>");
      os.println("<td align=center width=\"55%\" class=\"normalText\"><input type=submit name=\"action\" value=\"Add Servlet...\"></td>");
      os.println("<td align=center width=\"15%\" class=\"normalText\"><input type=submit name=\"action\" value=\"Update\"></td>");
      os.println("<td align=center width=\"15%\" class=\"normalText\"><input type=submit name=\"action\" value=\"Reload\"></td>");
      os.println("<td align=center width=\"15%\" class=\"normalText\"><input type=submit name=\"action\" value=\"Remove\"></td>");
      os.println("</tr>");
      os.println("</table>");
    }
    else {    // ** No servlets: only offer to add one
      os.println("<tr bgcolor=#ffffff><td colspan=4><span class=\"alertText\">* No servlets configured. Click \"Add Servlet...\" to add a new servlet.</span></td></tr>");
      os.println("</table>");
      os.println("<p><input type=submit name=\"action\" value=\"Add Servlet...\"></p>");
    }

    os.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
    os.println("<tr><td bgcolor=#eeeeee>");
    os.println("<H3>Quick Help:</H3>");
    os.println("<UL><LI><b>servlet name</b> is the name that is used to invoke the servlet</LI>");
    os.println("<LI><b>init load order</b> specifies whether to load the servlet when ServletExec initializes and the order it should be loaded; ");
    os.println("if not, it's loaded the first time the servlet is invoked</LI></UL>");
    os.println("</td></tr></table>");

    os.println("</FORM></DIV></BODY></HTML>");
  }

  /**
   * Handles the servlet list's buttons. Add and edit open the edit form. Update rebuilds the init
   * order from the loadOrder fields. Reload destroys the chosen servlets and loads them again.
   * Remove deletes the chosen servlets and saves. Every path except add and edit ends by redrawing
   * the list with a status message.
   */
  private static void SetServlets(Request req, Response res, JSOutputStream os, String param,
                                  ServerHostInfo hostInfo) throws IOException {

    String[] removeServlets;  // servlet names that are marked as remove
    String servletName;       // a servlet servletName
    int i;
    JSServletConfig servletConfig;
    Integer loadOrder;
    String message = null;    // status message shown above the servlet list

    // the action to perform comes from the "action" parameter
    String action = req.getParameter("action");

    // ** Go to Add Servlet page
    if (action.equals("Add Servlet...") || action.equals("edit")) {
      ReturnEditServlet((action.equals("Add Servlet...")), null,
                                    req, res, os, hostInfo);
      return;
    }

    // ** Set init load order and write Servlets Prefs file
    if( action.equals("Update") ) {

      // this hashtable is a map of servlet names to initialization order
      Hashtable initTable = new Hashtable();

      // get the servlet config info from the map
      // quit when we stop seeing servlet names
      i = 0;
      // initOrder is rebuilt from scratch, so a servlet whose field is blank or invalid drops out
      // of the start-up order.
      hostInfo.initOrder.removeAllElements();
      while ((servletName = req.getParameter("servletName" + i)) != null) {
        // The config is looked up by the hidden name and updated in place.
        servletConfig = (JSServletConfig) hostInfo.servletsPrefs.get(servletName);
        // determine if the servlet loads on startup
        String strOrder = req.getParameter( "loadOrder" + i );

        try {
          // make sure the load order is an integer and greater than zero
          // if not, don't load on startup
          loadOrder = new Integer(strOrder);
          // Zero and negative values are sent to the same catch by throwing. For example, "0"
          // gives load-at-init false and order -1.
          if (loadOrder.intValue() < 1)
            throw new NumberFormatException();
          // because it's an integer, the servlet gets loaded
          servletConfig.setLoadAtInit(true);
          servletConfig.setLoadOrder(loadOrder);
          // initTable collects the servlets that load at init, keyed by name, with the typed order
          // as value.
          initTable.put(servletName, loadOrder);
        }
        catch (NumberFormatException nfe) {
          // make the loadAtInit flag false
          servletConfig.setLoadAtInit(false);
          servletConfig.setLoadOrder(-1);
        }

        i++;
      }

      // pick the lowest order remaining and add it to the order.  then remove it
      // from initTable.  keep going until initTable is empty. 
      // looping:  for each entry in the servlets map, if its order matches j then it's the next one to add
      for (int j = 1; initTable.size() > 0 && j != Integer.MAX_VALUE; j++) {
        while (initTable.contains( new Integer(j))) {
          Enumeration testKeys = initTable.keys();
          String testName;
          while (testKeys.hasMoreElements()) {
            testName = (String) testKeys.nextElement();
            if ( ((Integer)initTable.get(testName)).intValue() == j ) {
              hostInfo.initOrder.addElement(testName);
              initTable.remove(testName);
              break;
            }
          }
        }
      }

      // Written once, after both initOrder and the configs are updated.
      hostInfo.WriteServletsPrefs();
      message = "<P CLASS=\"infoText\">* Servlet Load Order Updated</P>";
    }

    // ** Reload indicated servlets
    else if( action.equals("Reload") ) {
      String[] reload = req.getParameterValues("reload");
      boolean reloadTest = true;    // whether all of the servlets reloaded successfully. "true" is good

      if (reload != null) {
         for (i = 0; i < reload.length; i++) {
            // determine if the servlet is already loaded, unload it
            if (hostInfo.servlets.containsKey(reload[i])) {
              Servlet s = (Servlet) hostInfo.servlets.remove(reload[i]);
              if (s != null)
                s.destroy();
            }
            // this method loads the servlet indicated by the servlet name
            try {
              // Failures of the load call are logged and flagged, and the loop continues with the
              // next name.
              hostInfo.context.loadConfiguredServlet(reload[i]);
            }
            catch (UnavailableException ue) {
                  System.out.println("ServletExec: Caught UnavailableException when loading " +
                      reload[i] + ": " + ue.getMessage());
                 ue.printStackTrace();
              reloadTest = false;
            }
            catch (ServletException se) {
                  System.out.println("ServletExec: Caught ServletException when loading " +
                      reload[i] + ": " + se.getMessage());
                 se.printStackTrace();
              reloadTest = false;
            }
         }
         if (reloadTest)
            message = "<P CLASS=\"infoText\">* Servlet(s) Reloaded Successfully</P>";
         else
            message = "<P CLASS=\"errorText\">! ERROR Reloading Servlet(s), Check ServletExec.log</P>";
      }
    }

    // ** Remove marked Servlets and write Servlets prefs file
    else if( action.equals("Remove") ) {
      // read the removeServlet checkboxes
      removeServlets = req.getParameterValues("remove");
      if( removeServlets != null ) {  
        // Each checked name is passed to removeServlet, and the servlet prefs are then written
        // once.
        for( i=0; i<removeServlets.length; i++)
            hostInfo.removeServlet(removeServlets[i]);
        // write the servlets prefs file
        hostInfo.WriteServletsPrefs();
        message = "<P CLASS=\"infoText\">* Servlet(s) Removed Successfully</P>";
      }
    }

    else // ** Bad action parameter
      System.out.println("ServletExec: Received bad SetServlets action: " + action );

    ReturnServlets(message, req, res, os, hostInfo);
  }

//-------------------------------------------------------------------------

  private static void ReturnEditServlet(boolean add, String message,
                       Request req, Response res, JSOutputStream os,
                       ServerHostInfo hostInfo) throws IOException {

    // Renders the add or edit form for one servlet. On add, the class and code base are refilled
    // from the request. On edit, they come from the stored config of the servlet named by
    // servletName, or by oldServletName when that names an existing servlet. Init parameters fill
    // numbered argName<i>/argValue<i> rows, followed by blank rows.
    int i;
    JSServletConfig servletConfig = null;
    String iniURL;      // the value of the attribute of the input field
    int numArgs;
    String argSize;    // size of input fields within them

    res.setContentType("text/html");
    String servletName = req.getParameter("servletName");
    if (add) {
      os.println(StandardHeader( req.getRequestURI() + "?AddServlet", "Add Servlet",
                                     hostInfo.serverHost, req.getHeader("USER-AGENT")) );
    }
    else {
      os.println(StandardHeader( req.getRequestURI() + "?EditServlet", "Edit Servlet",
                                     hostInfo.serverHost, req.getHeader("USER-AGENT")) );
      // a failed edit redraws the servlet it started from
      String oldName = req.getParameter("oldServletName");
      if ((oldName != null) && hostInfo.servletsPrefs.containsKey(oldName))
        servletName = oldName;
      // the existing configuration fills the form when editing
      servletConfig = (JSServletConfig) hostInfo.servletsPrefs.get(servletName);
    }

    // print error message if one was passed
    if (message != null) {
      os.println(message);
    }
    os.println("<TABLE width=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");

    // The name, class and code base fields are 70 characters wide when msie is set and 40
    // otherwise.
    if (msie)
      argSize = "70";
    else
      argSize = "40";
    
    // print the servlet name (and the old name as a hidden field when editing)
    os.println("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\" WIDTH=\"25%\">Servlet Name:</TD>");
    os.print("<TD bgcolor=#ffffee CLASS=\"normalText\">");
    // The hidden oldServletName lets EditServlet remove the entry under its previous name when the
    // name is changed.
    if (!add)
      os.print("<INPUT TYPE=HIDDEN NAME=\"oldServletName\" VALUE=\"" + escapeHtml(servletName) + "\">");
    os.print("<INPUT TYPE=TEXT NAME=\"servletName\" VALUE=\"" +
                                                 ((servletName == null)? "" : escapeHtml(servletName)) + "\" SIZE=" + argSize + ">");
    os.println("</TD></TR>");

    String theClass = "servletClass";
    os.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Servlet Class:</TD>");
    os.print("<TD BGCOLOR=#ffffee CLASS=\"normalText\"><INPUT TYPE=text NAME=\"" + theClass + "\" VALUE=\"");
    // get the servlet class from the input form or from the servlet's configuration
    iniURL = (add)? req.getParameter("servletClass") : servletConfig.getClassName();
    os.print( (iniURL == null)? "" : escapeHtml(iniURL));
    os.println("\" SIZE=" + argSize + "></TD></TR>");

    String theBase = "servletCodeBase";
    os.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Code Base:</TD>");
    os.print("<TD BGCOLOR=#ffffee CLASS=\"normalText\"><INPUT TYPE=text NAME=\"" 
                                                                            + theBase + "\" VALUE=\"");
    iniURL = ((add)? req.getParameter("servletCodeBase") : servletConfig.cBase);
    os.println( (iniURL == null)? "" : escapeHtml(iniURL) );
    os.println("\" SIZE=" + argSize + "></TD></TR>");
    os.println("</TABLE>");


    os.println("<p><TABLE width=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");

    // print servlet init arguments table header
    os.println("<TR><TD COLSPAN=2 ALIGN=CENTER CLASS=\"headerText\">Initialization Parameters</TD></TR>");
    os.println("<TR><TD ALIGN=CENTER CLASS=\"headerText\">name</TD>");
    os.println("<TD ALIGN=CENTER CLASS=\"headerText\">value</TD></TR>");

    // argument values
    // when editing, fill the rows with the servlet's init parameters
    i = 0;

    // The parameter fields are narrower: 40 when msie is set, 30 otherwise.
    if (msie)
      argSize = "40";
    else
      argSize = "30";
    if (servletConfig != null) {
      for( i = 0; i < servletConfig.argNames.size(); i++) {
        os.println("<TR><TD align=center BGCOLOR=#ffffee CLASS=\"normalText\"><INPUT TYPE=TEXT SIZE=" + argSize + 
                                                   " NAME=\"argName" + i + "\" VALUE=\"" + escapeHtml(servletConfig.argNames.elementAt(i)) + "\"></TD>");
        os.println("<TD align=center BGCOLOR=#ffffee CLASS=\"normalText\"><INPUT TYPE=TEXT SIZE=" + argSize + 
                                                     " NAME=\"argValue" + i + "\" VALUE=\"" + escapeHtml(servletConfig.argValues.elementAt(i)) + "\"></TD></TR>");
      }
    } // print empty init args rows

    // There are at least six rows in total, and always one spare row after the stored parameters.
    // With 2 stored, rows 0 to 5 are shown and four are blank; with 7 stored, one blank row
    // numbered 7 follows.
    numArgs = (i < 6)? 6 : i+1;
    while (i < numArgs)  {
        os.println("<TR><TD align=center BGCOLOR=#ffffee CLASS=\"normalText\"><INPUT TYPE=TEXT SIZE=" + argSize + " NAME=\"argName" + i + "\"></TD>");
        os.println("<TD align=center BGCOLOR=#ffffee CLASS=\"normalText\"><INPUT TYPE=TEXT SIZE=" + argSize + " NAME=\"argValue" + i + "\"></TD></TR>");
        i++;
    }

    os.println("</TABLE>");

    // submit and reset buttons
    os.println("<p><INPUT TYPE=submit VALUE=\"Submit\">&nbsp;<INPUT TYPE=reset>");

    os.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
    os.println("<tr><td bgcolor=#eeeeee>");
    os.println("<H3>Quick Help:</H3>");
    os.println("<UL><LI><b>servlet name</b> is the name that will be used to invoke the servlet</LI>");
    os.println("<LI><b>servlet class</b> is the name of the class that contains the servlet's <TT>service()</TT> method; ");
    os.println("the class name must include full package information, and is case-sensitive</LI>");
    os.println("<LI><b>code base</b> specifies the directory or <TT>.zip</TT> file that contains the class files for ");
    os.println("remote servlets; for example: ");
    os.println("<BLOCKQUOTE>http://www.vendor.example/coolservlets/<BR>");
    os.println("http://www.vendor.example/servlets/coolservlet.zip</BLOCKQUOTE>");
    os.println("code base is not used for local servlets</LI></UL>");
    os.println("</td></tr></table>");

    os.print("</FORM></DIV></BODY></HTML>");
  }

    /**
     * Saves the add or edit servlet form. It checks the name and class and refuses a duplicate
     * name on add. It then removes the old entry and builds a new JSServletConfig from the posted
     * fields and init-parameter rows. The config goes into servletsPrefs, its place in initOrder
     * is restored, and the servlet prefs are written.
     */
    private static void EditServlet( boolean add, Request req, Response res, 
                                     JSOutputStream writer, String postdata, 
                                     ServerHostInfo shi ) throws IOException {
        // These defaults apply to a new servlet: not loaded at init, with order -1.
        int loadorder = -1;
        boolean loadatinit = false;
        String servletName  = null;
        String servletClass = null;
        String servletCodeBase = null;
        String oldServletName = null;
        JSServletConfig servletprefs = null;
        servletName = req.getParameter( "servletName" );
        servletClass = req.getParameter( "servletClass" );
        
        // Both fields must be non-blank after trimming. Otherwise the form is shown again with the
        // error and nothing is changed.
        if (servletName == null || servletName.trim().length() == 0 || 
            servletClass == null || servletClass.trim().length() == 0 ) {            
            ReturnEditServlet( add, "<P CLASS=\"errorText\">! ERROR: Servlet Name and Servlet Class must both be configured</P>", req,res, writer, shi );
            return;
        } else {
            
            ///////////////////////////////////////////////////////////////////
            //
            // If this is a new servlet, then be sure that the servlet name
            // has not already been used for something else.
            //
            ///////////////////////////////////////////////////////////////////
        
            if( add == true && shi.servletsPrefs.get(servletName) != null ) {
              ReturnEditServlet( add, "<P CLASS=\"errorText\">! ERROR: Servlet Name \"" + 
                                 encodeHtml( servletName ) + "\" is already configured</P>", req, res, writer, shi );
              return;
            }
            
            // Load order and load-at-init are not posted by this form. They are carried over from
            // the existing entry, so an edit keeps them. When there is no old entry they stay at
            // -1 and false.
            oldServletName = req.getParameter( "oldServletName" );
            int orderPos = shi.initOrder.indexOf( oldServletName );
            servletprefs = shi.getServlet( oldServletName );
            if( servletprefs != null ) {
               loadorder  = servletprefs.getLoadOrder( );
               loadatinit = servletprefs.getLoadAtInit( );
            }
            
            ///////////////////////////////////////////////////////////////////
            //
            // In any case, the old named servlet must first be removed
            //
            ///////////////////////////////////////////////////////////////////
            
            shi.removeServlet( oldServletName );
            servletCodeBase = req.getParameter( "servletCodeBase" );
            // The suffix ".class" is 6 characters, so "pkg.Foo.class" becomes "pkg.Foo".
            if ( servletClass.endsWith( ".class" )) {
             
                servletClass = servletClass.substring(0, servletClass.length() - 6);
            }
            // The three vectors stay parallel: index k holds one parameter's name, its value and
            // its quote character.
            Vector argNames  = new Vector( );
            Vector argValues = new Vector( );
            Vector valueSeps = new Vector( );                
            // i is the index of the next expected init-argument row. Posted pairs are walked in
            // order, and only a pair named "argName" + i is taken. A row with a blank name or a
            // blank value still advances i, so later rows keep matching. A pair whose name skips
            // ahead of i, such as argName2 while i is 1, is passed over.
            int i = 0;
            Decoder d = new Decoder( postdata );
            NVPair nv;
            while ( (nv = d.getNVPair()) != null ) {
                String argName = "argName" + Integer.toString(i); 
                if ( nv.name.equals( argName ) ) {
                    // The value is read with getParameter, which returns the first posted value of
                    // that name.
                    String argname = req.getParameter( argName );
                    if ( argname != null && argname.length() != 0 ) { 
                        String values = "argValue" + Integer.toString(i);
                        String argvalue = req.getParameter( values );
                        if ( argvalue != null && argvalue.length() != 0 ) {
                            // A double quote is the separator unless the value has a double quote
                            // after its first character. In that case a single quote is used, so
                            // the stored value is not cut short.
                            String valueSep = "\"";
                            if ( argvalue.indexOf('\"') > 0 ) {
                                valueSep = "'";
                            }
                            argNames.addElement ( argname );
                            argValues.addElement( argvalue );
                            valueSeps.addElement( valueSep );
                            i++;
                        }
                        else i++;
                    }
                    else i++;
                }
            }                
            // A new config object replaces the old one; apart from the load settings, nothing of
            // the old config is carried over.
            JSServletConfig jsc = new JSServletConfig( shi.context, servletName, 
                                                       servletClass, servletCodeBase, 
                                                       "no", argNames, argValues, valueSeps );
            jsc.setLoadOrder ( loadorder  );
            jsc.setLoadAtInit( loadatinit );
            
            ///////////////////////////////////////////////////////////////////
            //
            // Add, or replace servlet, and write the preference file
            //
            ///////////////////////////////////////////////////////////////////
           
            shi.servletsPrefs.put( jsc.getServletName(), jsc );
            
            // Servlets set to load at init keep their place in initOrder.
            if ( jsc.getLoadAtInit() ) {
                // orderPos was read before removeServlet ran. A servlet that had no earlier
                // position is appended at the end.
                shi.initOrder.insertElementAt( jsc.getServletName(), (orderPos < 0) ? shi.initOrder.size() : orderPos );
            }
            // The preference file is written only after the in-memory map has been updated, so the
            // file matches the map.
            shi.WriteServletsPrefs( );
            if ( add ) {
                
                // encodeHtml escapes the name before it is put into the banner HTML.
                ReturnServlets( "<P CLASS=\"infoText\">* " + encodeHtml( servletName ) + 
                                " Added Successfully</P>", req, res, writer, shi );
            } else {            
                
                ReturnEditServlet( false, "<P CLASS=\"infoText\">* " + encodeHtml( servletName ) + 
                                   " Updated Successfully</P>", req, res, writer, shi );
            }        
        }
    }

    /**
     * Renders the alias table for one host. A blank row for a new alias comes first, then each
     * prefix alias and each suffix alias with its servlet chain joined by commas. Values are
     * escaped with encodeHtml, and the form posts to SetAliases.
     */
    private static void ReturnAliases( Request request, Response res, 
                                       JSOutputStream writer, ServerHostInfo shi ) 
                                     throws IOException {
       
        // The input width depends only on the static msie flag.
        String fieldSize = msie ? "40" : "30";
        res.setContentType( "text/html" );
        writer.print( StandardHeader( request.getRequestURI() + "?SetAliases",
                                      "Servlet Aliases", shi.serverHost, 
                                      request.getHeader("USER-AGENT"))); 
        writer.print( "<P>Enter data into the blank input fields at the top of the form to create a new servlet alias. " );
        writer.print( "To delete a servlet alias, edit the alias and servlet name so that both fields are blank.</P>" );
        writer.println( "<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">" );
        writer.println( "<th>Alias</th>" );
        writer.println( "<th>Servlet Name(s)</th>" );
        writer.print( "<tr>" );
        // The blank row comes first, so its pair leads the post; SetAliases drops it when both
        // fields are empty.
        writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + " name=\"servletAlias\"></td>" );
        writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + " name=\"servletNames\"></td>" );
        writer.print( "</tr>" );
        // Prefix rows come first, then suffix rows, each in stored order. Every row posts the same
        // two field names, servletAlias and servletNames, which SetAliases reads back as
        // alternating pairs.
        int len = shi.prefixAliases.size();
        for ( int i = 0; i < len; i++ ) {
            String alias = (String)shi.prefixAliases.elementAt(i);
            // prefixServlets is parallel to prefixAliases: element i is the Vector of servlet
            // names for alias i.
            Vector servlets = (Vector)shi.prefixServlets.elementAt(i);
            writer.print( "<tr>" );
            writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + 
                          " name=\"servletAlias\" value=\"" + encodeHtml( alias ) + "\"></td>" );
            writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + 
                          " name=\"servletNames\" value=\"" );
            for ( int j = 0; j < servlets.size(); j++ ) {
                writer.print( encodeHtml( (String) servlets.elementAt(j) ) );
                // Names are joined with a bare comma. SetAliases splits on commas and trims each
                // name, so this round-trips.
                if ( j + 1 < servlets.size() ) writer.print( "," );
            }
            writer.print( "\"></td>" );
            writer.print( "</tr>" );
        }
        len = shi.suffixAliases.size();
        for ( int i = 0; i < len; i++ ) {
            String alias = (String)shi.suffixAliases.elementAt(i);
            Vector servlets = (Vector) shi.suffixServlets.elementAt(i);
            writer.print( "<tr>" );
            writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + 
                          " name=\"servletAlias\" value=\"" + encodeHtml( alias ) + "\"></td>" );
            writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize +
                          " name=\"servletNames\" value=\"" );
            for ( int j = 0; j < servlets.size(); j++ ) {
                writer.print( encodeHtml( (String) servlets.elementAt(j) ) );
                if ( j + 1 < servlets.size() ) writer.print( "," );
            }
            writer.print( "\"></td>" );
            writer.print( "</tr>" );
        }
        
        writer.print( "</TABLE><P><input type=\"Submit\" name=\"Submit\" value=\"Submit\">" );
        writer.print( "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">" );
        // Server type 5 adds a reminder that each alias must also be set up in the web server's
        // own configuration file.
        if( ServletExec.context.getServerType() == 5 ) {
           writer.print( "<P CLASS=\"alertText\">After being configured on this page,  " );
           writer.print( "a directive for each Servlet Alias must be manually added to the appropriate web server " );
           writer.print( "configuration file:</P>" );
           writer.print( "<UL CLASS=\"alertText\"><LI><TT>servletexec.properties</TT> for Microsoft IIS" );
           writer.print( "<LI><TT>obj.conf</TT> for Netscape Enterprise or iPlanet Web Server" );
           writer.print( "<LI><TT>httpd.conf</TT> for Apache" );
           writer.print( "</UL><P CLASS=\"alertText\">The web server must then be restarted for the changes to take effect.</P>" );
       }
       writer.println( "<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>" );
       writer.println( "<tr><td bgcolor=#eeeeee>" );
       writer.print( "<H3>Quick Help:</H3>" );
       writer.print( "<UL><LI><b>servlet names</b> must be defined on the <A HREF=\"" + encodeHtml( request.getRequestURI() ) +
                     "?servlets.html\">Configure Servlets</A> page" );
       writer.print( "<LI><b>servlet chains</b> can be created by entering multiple servlet names, " );  
       writer.print( "separated by commas" );
       writer.print( "<LI>a <b>suffix alias</b> is one that begins with '*'; any URL that ends with the suffix invokes " ); 
       writer.print( "the specified servlet or servlet chain" );
       writer.print( "<LI>an alias which is not a suffix alias is a <b>prefix alias</b>; any URL that begins with ");
       writer.print( "the prefix invokes the specified servlet or servlet chain" ); 
       writer.print( "<LI>if a URL matches both a prefix and suffix alias, only the servlet or servlet chain specified by the " );
       writer.print( "prefix alias is invoked (prefix aliases are checked before suffix aliases)</UL>" );
       writer.println( "</td></tr></table>" );
       writer.print( "</FORM></DIV></BODY></HTML>" );
    }

    // add servlet alias to ServerHostInfo and config file
    private static void SetAliases( Request req, Response res, JSOutputStream writer, 
                                    String postdata, ServerHostInfo shi ) throws IOException {
        // With no post data, the page is only shown again and the stored aliases are left as they
        // are.
        if( postdata != null ) {
           Decoder d = new Decoder( postdata );
           NVPair nvalias;
           
           // reset old alias maps before parsing new entries... this allows
           // aliases to be deleted by editing them so they are blank! 
           shi.prefixAliases.removeAllElements();
           shi.prefixServlets.removeAllElements();
           shi.suffixAliases.removeAllElements();
           shi.suffixServlets.removeAllElements();

           // Pairs must arrive as servletAlias followed by its servletNames. The first pair with
           // another name, such as Submit, ends the parsing.
           while ( ( nvalias = d.getNVPair()) != null ) {
               // The Submit button's pair is not named servletAlias, so it ends the loop.
               if( !nvalias.name.equalsIgnoreCase( "servletAlias" ) ) {
                   break;
               }
               // The value pair is read straight after its alias, because the page always emits
               // them together.
               NVPair nvservlet = d.getNVPair();
               // something configured for both alias and servlet name?
               
               if( nvalias.value.length() > 0 && nvservlet.value.length() > 0 ) {
                   // StringTokenizer skips empty tokens, so "a,,b" gives a chain of a and b, and
                   // each name is trimmed.
                   StringTokenizer lSt = new StringTokenizer ( nvservlet.value, "," );
                   Vector servlets = new Vector( );
                   while ( lSt.hasMoreTokens() ) {
                       servlets.addElement( lSt.nextToken().trim() );
                   }
                   //////////////////////////////////////////////////////
                   // This portion adds the alias and servlet name(s) to the     
                   // ServerHostInfo vectors (maps) but must be kept in order by length
                   // so that the more specific aliases are followed by the 
                   // more general alias. Suffix aliases are sorted separately.
                   if( nvalias.value.charAt(0) == '*' ) {
                       int len = shi.suffixAliases.size();
                       int i;
                       for ( i=0; i < len; i++ ) {
                           // compare length of the new alias to element #i
                           String sAlias = (String)shi.suffixAliases.elementAt(i);
                           // Insertion keeps the list longest-first. Only a strictly longer alias
                           // goes ahead, so aliases of equal length keep their posted order. For
                           // example, with "*.shtml" (7) and "*.x" (3) stored, a new "*.html" (6)
                           // goes in at index 1.
                           if ( nvalias.value.length() > sAlias.length() ) {
                               shi.suffixAliases.insertElementAt(  nvalias.value, i );
                               shi.suffixServlets.insertElementAt( servlets,      i );
                               break;
                           }
                       }
                       // i reaches len only when no stored alias is shorter, and the new alias
                       // then goes last.
                       if ( i == len ) {
                           shi.suffixAliases.addElement( nvalias.value );
                           shi.suffixServlets.addElement( servlets );
                       }
                   }                   
                   else {// prefix
                       // A leading '/' is added before the length comparison. So "foo" is stored
                       // as "/foo" and sorted as length 4.
                       if ( nvalias.value.charAt(0) != '/' ) {
                           nvalias.value = new StringBuffer(String.valueOf('/')).append(nvalias.value).toString();
                       }
                       int len = shi.prefixAliases.size();
                       int i;
                       for ( i=0; i < len; i++ ) {
                           String sAlias = (String)shi.prefixAliases.elementAt(i);
                           if ( nvalias.value.length() > sAlias.length() ) {
                               shi.prefixAliases.insertElementAt(  nvalias.value, i );
                               shi.prefixServlets.insertElementAt( servlets,      i );
                               break;
                           }
                       }
                       if ( i == len ) {
                           shi.prefixAliases.addElement( nvalias.value );                                                       shi.prefixServlets.addElement( servlets );
                       } 
                   }
               }
           }
           // The file is rewritten from the rebuilt vectors. Rows left blank are gone from both.
           shi.WriteAliasesPrefs( );
        }        
        ReturnAliases( req, res, writer, shi );
    }

    /**
     * Renders the MIME-type filter table for one host: a blank row for a new mapping, then one row
     * per stored mapping. The form posts to SetFilters, which reads the rows back as
     * mimeType/servletName pairs.
     */
    private static void ReturnFilters( Request request, Response res,
                                       JSOutputStream writer, ServerHostInfo shi )
                                     throws IOException {
        
        String fieldSize = msie ? "40" : "30";
        res.setContentType( "text/html" );
        writer.print( StandardHeader( request.getRequestURI() + "?SetFilters", "Servlet Response Filters",
                                      shi.serverHost, request.getHeader("USER-AGENT"))); 
        writer.print("<P>Enter data into the blank input fields at the top of the form to create a new servlet response filter. " );
        writer.print("To delete a servlet response filter, edit the MIME type and servlet name so that both fields are blank.</P>" );
        writer.print( "<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">" );
        writer.print( "<th>Mime Type</th>" );
        writer.print( "<th>Servlet Name</th>" );
        writer.print( "<tr>" );
        // The blank row comes first in the post, and SetFilters drops it when both fields are
        // empty.
        writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + " name=\"mimeType\"></td>" );
        writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + " name=\"servletName\"></td>" );
        writer.print( "</tr>" );

        // Rows appear in whatever order keys() yields, not in the order they were entered.
        Enumeration mimetypes = shi.servletFilters.keys();
        String mimetype, servlet;
        if ( mimetypes != null ) {
            while ( mimetypes.hasMoreElements() ) {
                mimetype = (String)mimetypes.nextElement();
                // servletFilters maps each MIME type to a single servlet name.
                servlet = (String)shi.servletFilters.get( mimetype );
                writer.print( "<tr>" );
                writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + 
                              " name=\"mimeType\" value=\"" + encodeHtml( mimetype ) + "\"></td>" );
                writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + 
                              " name=\"servletName\" value=\"" + encodeHtml( servlet ) + "\"></td>" );
                writer.print( "</tr>" );
            }
        }
        writer.print( "</table><p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">" );
        writer.print( "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\"></CENTER>" );
        writer.println( "<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>" );
        writer.println( "<tr><td bgcolor=#eeeeee>" );
        writer.print( "<H3>Quick Help:</H3>" );
        writer.print( "<UL><LI><b>servlet names</b> must be defined on the <A HREF=\"" + encodeHtml( request.getRequestURI() ) + 
                      "?servlets.html\">Configure Servlets</A> page" );
        writer.print( "<LI>a servlet can be mapped to a MIME type (for example: text/html) to allow it to " );
        writer.print( "<b>filter</b> responses before they are sent to the client" );
        writer.print( "<LI>only one servlet can be mapped to a specific MIME type" );
        writer.print( "<LI>servlet chains cannot be mapped to MIME types</UL>" );
        writer.println( "</td></tr></table>" );
        writer.print( "</FORM></DIV></BODY></HTML>" );
    }

    /**
     * Rebuilds the filter map from the posted rows, writes it with WriteFiltersPrefs and redraws
     * the page.
     */
    private static void SetFilters( Request req, Response res, 
                                    JSOutputStream writer, 
                                    String postdata, 
                                    ServerHostInfo shi ) throws IOException {
        // With no post data, the page is only shown again and the filter map is not touched.
        if( postdata != null ) {
           Decoder d = new Decoder( postdata );
           NVPair nvmime;
           shi.servletFilters.clear(); // reset old filter map before parsing entries 
           // Pairs must arrive as mimeType followed by its servletName. The first pair with
           // another name ends the parsing.
           while ( ( nvmime = d.getNVPair()) != null ) {
               // The first pair not named mimeType, normally Submit, stops the loop.
               if( !nvmime.name.equalsIgnoreCase( "mimeType" ) ) {
                   break;
               }
               NVPair nvservlet = d.getNVPair();
               // something configured for both mime type and servlet name?
               if( nvmime.value.length() > 0 && nvservlet.value.length() > 0 ) {
                   // Each MIME type maps to one servlet. If the same type is posted twice, the
                   // later row wins.
                   shi.servletFilters.put(nvmime.value,nvservlet.value);
               }
           }
           // The map is written even when every row was blank, which leaves an empty filter list.
           shi.WriteFiltersPrefs( );
        }        
        ReturnFilters( req, res, writer, shi );
    }

    /**
     * A null input returns null. Otherwise &, <, >, " and ' are replaced by entities, so a stored
     * value cannot end the double-quoted attribute or the text it is written into. For example,
     * a"b<c becomes a&quot;b&lt;c.
     */
    private static String encodeHtml( String s ) {
        if ( s == null ) return null;
        StringBuffer sb = new StringBuffer( s.length() );
        for ( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            switch ( c ) {
                case '&':  sb.append( "&amp;" );  break;
                case '<':  sb.append( "&lt;" );   break;
                case '>':  sb.append( "&gt;" );   break;
                case '"':  sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" );  break;
                default:   sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * Appends the script that ReturnLogging's Submit button calls through onClick. It defines
     * isValidNum and confirmSubmit. confirmSubmit shows an alert and returns false when a field is
     * out of range, so the browser does not submit.
     */
    private static void AppendLoggingScript( StringBuffer sb ) {
        sb.append( "<script language=\"JavaScript\">\n" );
        sb.append( "<!-- begin to hide script contents from old browsers\n" );
        // isValidNum must be defined before confirmSubmit uses it, so it is appended first.
        AppendValidNumScript( sb );
        sb.append( "function confirmSubmit( form )\n" );
        sb.append( "{\n" );
        // The field names slogbuf and slogroll must match the inputs of the logging form. The
        // allowed ranges are 10 to 200 and 8 to 5000, and each alert text must state the same
        // limits as its check.
        sb.append( "    if ( isValidNum( form.slogbuf.value, 10, 200 ) == 0 )\n" );
        sb.append( "    {\n" );
        sb.append( "    \talert( 'Servlet Log Buffer Limit must be within the range 10 to 200.' );\n" );
        sb.append( "    \treturn (false);\n" );
        sb.append( "    }\n" );    
        sb.append( "    if ( isValidNum( form.slogroll.value, 8, 5000 ) == 0 )\n" );
        sb.append( "    {\n" );
        sb.append( "    \talert( 'Servlet Log Rollover Limit must be within the range 8 to 5000.' );\n" );
        sb.append( "    \treturn (false);\n" );
        sb.append( "    }\n" );    
        sb.append( "    return (true);\n" );
        sb.append( "}\n" );
        sb.append( "// end hiding script from old browsers -->\n" );        
        sb.append( "</script>\n" );
    }
    

  // =====================================================================
  // private variables
  // =====================================================================

  /** true if MSIE is detected */

  /** true if the admin user is logged in */

  /** flag indicating ServletExec Logging changes written */

  // =====================================================================
  // private methods
  // =====================================================================

  // =====================================================================
  // METHOD TO RETURN SERVLET LOGGING SET LOGGING
  // =====================================================================

  private static void ReturnLogging(Request req, Response res, JSOutputStream out,
                                    ServerHostInfo info)
                                    throws IOException
  {
    // check for administrator login

    if ( !rootuser )
    {
      res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      res.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
      out.print( "ServletExec Admin Authorization Failed. (not admin user)" );
      return;
    }

    // set servlet logging page

    res.setContentType( "text/html" );
    // doScript true embeds the validation script that the Submit button's onClick calls, and
    // isForm false keeps the plain link styles.
    out.print( StandardHeader(req.getRequestURI() + "?SetLogging",
                              "Servlet Logging",
                               info.serverHost,
                               false, true,
                               req.getHeader("USER-AGENT")) );
    out.print ("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#FFCC66 WIDTH=\"96%\">");

    // enabling logging

    out.print( "<TR>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">Servlet Logging:</TD>");
    // slogEnabled decides which radio is checked. SetLogging treats any value other than "true" as
    // disabled.
    if ( info.logger.slogEnabled)
    {
       out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
                 "<input type=radio name=\"slogenabled\" value=\"true\" checked>Enabled ");
       out.print("<input type=radio name=\"slogenabled\" value=\"false\">" +
                 "Disabled</td>");
    }
    else
    {
       out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
                 "<input type=radio name=\"slogenabled\" value=\"true\">Enabled ");
       out.print("<input type=radio name=\"slogenabled\" value=\"false\" checked>" +
                 "Disabled</td>");
    }
    out.print("</tr>");

    // set log buffer limit

    out.print("<tr>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">Servlet Log Buffer Limit:</td>");
    // The buffer limit is shown as stored, in entries.
    out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
               "<input type=text size=8 name=\"slogbuf\" value=\"" +
                info.logger.slogBufferLimit + "\"> Log Entries</td>");
    out.print("</tr>");

    // set log rollover limit

    out.print("<tr>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">Servlet Log Rollover Limit:</td>");
    // The rollover limit is stored in bytes and shown in kilobytes by integer division, so 8192
    // shows as 8 and a value that is not a multiple of 1024 is rounded down.
    out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
               "<input type=text size=8 name=\"slogroll\" value=\"" +
                (info.logger.slogRolloverLimit/1024) + "\"> K Bytes</td>");
    out.print("</tr>");

    // add html submit button and end form

    out.print("</table>");
    // onClick returns confirmSubmit's result, so an out-of-range value cancels the submit before
    // anything is sent.
    out.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\" " +
               "onClick=\"return confirmSubmit( this.form )\">");
    out.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");

    // add flush log buffer button

    out.print("&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"Submit\" name=\"Flush Log Buffer\" value=\"Flush Log Buffer\">");

    // quick help

    out.println ("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
    out.println( "<tr><td bgcolor=#eeeeee>" );
    out.print( "<H3>Quick Help:</H3>" );
    out.print( "<UL><LI>when <b>logging</b> is enabled, a Servlet.log file is " +
               "created in the Servlet Logs directory" );
    out.print( "<LI>the <b>log buffer limit</b> specifies the number of log " +
               "entries to buffer in memory before " );
    out.print( "they are written to the Servlet.log file" );
    out.print( "<LI>the <b>log rollover limit</b> specifies the size in 1K " +
               "bytes to which the Servlet.log file will " );
    out.print( "grow before it is rolled over to a file named Servlet.log.x," +
               " where x is incremented by 1 for each rollover" );
    out.print( "<LI>the <b>flush log buffer</b> button can be used to flush" +
               " the log entries buffered in memory " );
    out.print( "and force them to be written to the Servlet.log file</UL>" );
    out.println( "</td></tr></table>");
    out.print( "</FORM></DIV></BODY></HTML>" );
  }

  // =====================================================================
  // METHOD TO PROCESS AND RETURN SERVLET LOGGING SET LOGGING
  // =====================================================================

  private static void SetLogging(Request req, Response res, JSOutputStream out,
                                 String queryString,
                                 ServerHostInfo info)
                                 throws IOException
  {
    NVPair nvpair;
    Decoder decoder;

    // check for administrator login

    if ( !rootuser )
    {
      res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      res.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
      out.print( "ServletExec Admin Authorization Failed. (not admin user)" );
      return;
    }

    // process query string for option values

    if ( queryString != null )
    {
      // update information fields

      decoder = new Decoder(queryString);
      // Pairs are applied in posted order as they are decoded.
      while ( (nvpair = decoder.getNVPair()) != null)
      {
        if (nvpair.name.equalsIgnoreCase("slogenabled"))
        {
           // enabled logging?

           if ( nvpair.value.equalsIgnoreCase("true") )
                info.logger.slogEnabled = true;
           else info.logger.slogEnabled = false;
        }
        else if (nvpair.name.equalsIgnoreCase("slogbuf"))
        {
           // set buffer limit

           try
           {
             // The value is clamped to 10..200 entries, so "500" is stored as 200 and "3" as 10.
             info.logger.slogBufferLimit = Integer.parseInt(nvpair.value);
             if (info.logger.slogBufferLimit < 10)
                 info.logger.slogBufferLimit = 10;
             else if (info.logger.slogBufferLimit > 200)
                      info.logger.slogBufferLimit = 200;
           }
           catch ( NumberFormatException ne )
           {
              System.out.println( "ServletExec: Illegal " +
                                  "slogBufferLimit value received: " +
                                  ne.getMessage() );
              ne.printStackTrace();
              // Text that is not a number resets the limit to the minimum of 10.
              info.logger.slogBufferLimit = 10;
           }
        }
        else if (nvpair.name.equalsIgnoreCase("slogroll"))
        {
           // set rollover limit

           try
           {
             // The value is clamped to 8..5000 kilobytes and then stored in bytes: "100" becomes
             // 102400, and "3" becomes 8192.
             info.logger.slogRolloverLimit = Integer.parseInt(nvpair.value);
             if (info.logger.slogRolloverLimit < 8)
                 info.logger.slogRolloverLimit = 8;
             else if (info.logger.slogRolloverLimit > 5000)
                      info.logger.slogRolloverLimit = 5000;
             info.logger.slogRolloverLimit =
             info.logger.slogRolloverLimit * 1024; // convert K bytes to bytes
           }
           catch ( NumberFormatException ne )
           {
              System.out.println( "ServletExec: Illegal " +
                                  "slogRolloverLimit value received: " +
                                  ne.getMessage() );
              ne.printStackTrace();
              // A non-numeric value falls back to 8 K, stored as 8192 bytes.
              info.logger.slogRolloverLimit = 8192;
           }
        }
        else if (nvpair.name.equalsIgnoreCase("Flush Log Buffer"))
        {
          // flush log buffer

          info.logger.FlushBuffer();
        }
      }

      // signal that pref options have changed to Servlet Logger

      info.logger.PrefChanged();

      // write information to preferences file

      info.WriteLoggingPrefs();
    }

    ReturnLogging(req, res, out, info);
  }

  // =====================================================================
  // METHOD TO RETURN SERVLET EXEC LOGGING
  // =====================================================================

  private static void ReturnSELogging(Request req, Response res, JSOutputStream out,
                                      ServerHostInfo info)
                                      throws IOException
  {
    // check for administrator login

    if ( !rootuser )
    {
      res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      res.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
      out.print( "ServletExec Admin Authorization Failed. (not admin user)" );
      return;
    }

    // set ServletExec logging page

    res.setContentType( "text/html" );
    // vhost is null because these settings are global, not per virtual server.
    out.print( StandardHeader(req.getRequestURI() + "?SetSELogging",
                              "ServletExec Logging", null,
                              req.getHeader("USER-AGENT")) );
    // indicate that changes were made

    if ( seLoggingChanged )
    {
      // SetSELogging sets seLoggingChanged after its first save, and nothing here clears it.
      out.println ("<P><SPAN CLASS=\"errorText\">! ServletExec Logging has been modified" +
               "</SPAN><BR>");
      out.println ("<SPAN CLASS=\"alertText\">Restart ServletExec for changes to " +
                   "take effect</SPAN></P>");
    }
    else
    {
      out.println ("<P CLASS=\"alertText\">* Changes to ServletExec Logging require a " +
                   "ServletExec restart to take effect</P>");
    }

    // add option fields

    out.print ("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#FFCC66 WIDTH=\"96%\">");

    // max backups

    out.print("<tr>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">Max ServletExec.log backups:</td>");
    // The backup count and rollover size are written as stored. The rollover is already in
    // kilobytes here, unlike the servlet log's byte value.
    out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
               "<input type=text size=5 name=\"max\" value=\"" +
                ServletExec.max_se_backups + "\"></td>");
    out.print("</tr>");

    // ServletExec.log rollover limit

    out.print("<tr>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">ServletExec.log Rollover Limit:</td>");
    out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
               "<input type=text size=5 name=\"rollover\" value=\"" +
               ServletExec.se_log_rollover +
               "\"> K Bytes</td>");
    out.print("</tr>");

    // ServletExec.log directory

    out.print("<tr>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">ServletExec.log directory:</td>");
    // Directories are shown with the trailing separator that SetSELogging adds.
    out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
               "<input type=text size=50 name=\"sedir\" value=\"" +
                ServletExec.logDir + "\"></td>");
    out.print("</tr>");

    // Servlet.log directory

    out.print("<tr>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">Servlet.log directory:</td>");
    out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
               "<input type=text size=50 name=\"servletdir\" value=\"" +
               ServletExec.servletLogsDir +
               "\"></td>");
    out.print("</tr>");

    // add html submit button and end form

    out.print("</table>");
    out.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
    out.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");

    // quick help

    out.println ("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
    out.println( "<tr><td bgcolor=#eeeeee>" );
    out.print( "<H3>Quick Help:</H3>" );
    out.print( "<UL><LI><b>Max ServletExec.log backups</b> indicates the maximum " +
               "number of ServletExec.log backup files" );
    out.print( "<LI><b>ServletExec.log Rollover Limit</b> specifies the size in 1K " +
               "bytes to which ServletExec.log will " );
    out.print( "grow before it is rolled over" );
    out.print( "<LI><b>ServletExec.log directory</b> indicates where the " +
                "ServletExec.log files will be placed" );
    out.print( "<LI><b>Servlet.log directory</b> indicates where the " +
                "Servlet.log files will be placed" );
    out.println( "</td></tr></table>");

    out.print( "</FORM></DIV></BODY></HTML>" );
  }

  // =====================================================================
  // METHOD TO PROCESS AND RETURN SERVLET EXEC LOGGING
  // =====================================================================

  private static void SetSELogging(Request req, Response res, JSOutputStream out,
                                   String queryString,
                                   ServerHostInfo info)
                                   throws IOException
  {
    NVPair nvpair;
    Decoder decoder;

    // check for administrator login

    if ( !rootuser )
    {
      res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      res.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
      out.print( "ServletExec Admin Authorization Failed. (not admin user)" );
      return;
    }

    if ( queryString != null )
    {
      // update information fields

      decoder = new Decoder(queryString);
      while ( (nvpair = decoder.getNVPair()) != null)
      {
        if (nvpair.name.equalsIgnoreCase("max"))
        {
           try
           {
              // No range is applied to the backup count or the rollover size, and a value that
              // fails to parse keeps the old setting.
              ServletExec.max_se_backups = Integer.parseInt(nvpair.value);
           }
           catch ( NumberFormatException ne )
           {
              System.out.println( "ServletExec: Illegal " +
                                  "max value received: " +
                                  ne.getMessage() );
              ne.printStackTrace();
           }
        }
        else if (nvpair.name.equalsIgnoreCase("rollover"))
        {
           try
           {
              ServletExec.se_log_rollover = Integer.parseInt(nvpair.value);
           }
           catch ( NumberFormatException ne )
           {
              System.out.println( "ServletExec: Illegal " +
                                  "rollover value received: " +
                                  ne.getMessage() );
              ne.printStackTrace();
           }
        }
        else if (nvpair.name.equalsIgnoreCase("sedir"))
        {
           // A trailing separator is added when missing. With FS "/", for example, "/var/log"
           // becomes "/var/log/".
           ServletExec.logDir = nvpair.value;
           if ( !ServletExec.logDir.endsWith(ServletExec.FS) )
                 ServletExec.logDir = ServletExec.logDir + ServletExec.FS;
        }
        else if (nvpair.name.equalsIgnoreCase("servletdir"))
        {
           ServletExec.servletLogsDir = nvpair.value;
           if ( !ServletExec.servletLogsDir.endsWith(ServletExec.FS) )
                 ServletExec.servletLogsDir = ServletExec.servletLogsDir + ServletExec.FS;
        }
      }

      // write information to preferences file

      ServletExec.WriteLoggingPrefs();

      // indicate logging changes written

      seLoggingChanged = true;
    }

    ReturnSELogging(req, res, out, info);
  }

  // =====================================================================
  // METHOD TO RETURN CONFIGURED WEB APPLICATIONS
  // =====================================================================

  private static void ReturnApplications(String message,
                                         Request req, Response res, JSOutputStream out,
                                         ServerHostInfo info)
                                         throws IOException
  {
    // set web applications configuration page

    res.setContentType( "text/html" );
    // Renders the web application list for one host. Rows follow the stored order of applName,
    // which AddApplication keeps longest path first. Each row links to the edit form and to the
    // application's own admin page and has reload and remove checkboxes. message is printed
    // verbatim above the table.
    out.print( StandardHeader(req.getRequestURI() + "?SetApplications",
                              "Configure Web Applications",
                               info.serverHost,
                               true, false,
                               req.getHeader("USER-AGENT")) );
    // add output message

    if ( message != null )
           out.println( message );

    // add table header

    out.print  ("<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");
    out.print( "<th>Application Name</th>" );
    out.print( "<th>Administration</th>" );
    out.print( "<th>Reload</th>" );
    out.print( "<th>Remove</th>" );

    // display configured web applications

    if ( info.applName.size() != 0 )
    {
      for ( int i=0; i < info.applName.size(); i++ )
      {
        // display current application

        String applName = (String)(info.applName.elementAt(i));
        // applName and applPath are parallel vectors, so index i of each describes the same
        // application.
        String applPath = (String)(info.applPath.elementAt(i));
        out.println("<tr>");
        // The edit link's query starts with "SetApplications=null&action=editApp", which service
        // routes by prefix, and carries the escaped name.
        out.println( "<td align=center width=\"40%\" bgcolor=#ffffee " +
                     "class=\"normalText\"><a href=\"" +
                      req.getRequestURI() +
                     "?SetApplications=null&action=" + "editApp" +
                     "&applName=" + htmlEncode(applName) +
                     "\">" + htmlEncode(applName) + "</a></td>" );
        out.println( "<td align=center width=\"25%\" bgcolor=#ffffee class=\"normalText\">" );
        // applPath always ends with '/', so "/shop/" gives the link "/shop/admin", which opens in
        // a new window.
        out.println( "<a target=\"_blank\" href=\"" + applPath + "admin" + "\">" +
                     "Application Settings" + "</a></td>" );
        out.print( "<td align=center width=\"20%\" bgcolor=#ffffee class=\"normalText\">" );
        out.println( "<input type=checkbox name=\"reload\" " +
                     "value=\"" + htmlEncode(applName) +
                     "\"></td>" );
        out.print ( "<td align=center width=\"15%\" bgcolor=#ffffee class=\"normalText\">" );
        out.println( "<input type=checkbox name=\"remove\" " +
                     "value=\"" + htmlEncode(applName) +
                     "\"></td>" );
        out.println ("</tr>");
      }

      // add a row of action buttons (for MSIE a new table is started first)

      if ( msie )
      {
        out.println ("</table>");
        out.println ("<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6>");
      }
      out.println( "<tr bgcolor=#ffffff>" );
      out.println( "<td align=center width=\"40%\" class=\"normalText\"><input type=submit name=\"action\" " +
                   "value=\"Add Web Application...\"></td>" );
      out.println( "<td width=\"25\">&nbsp;</td>" );
      out.println( "<td align=center width=\"20%\" class=\"normalText\"><input type=submit name=\"action\" " +
                   "value=\"Reload\"></td>" );
      out.println( "<td align=center width=\"15%\" class=\"normalText\"><input type=submit name=\"action\" " +
                   "value=\"Remove\"></td>" );
      out.println( "</tr>" );

      // end table

      out.println( "</table>" );
    }
    else
    {
      // add table with "Add Web Application..." button

      out.println( "<tr bgcolor=#ffffff><td colspan=4>" +
                   "<span class=\"alertText\">* No applications configured. Click " +
                   "\"Add Web Application...\" to add a new application.</span></td></tr>" );
      out.println ("</table>");
      out.println( "<p><input type=submit name=\"action\" value=\"Add Web Application...\"></p>" );
    }

    // quick help

    out.println ("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
    out.println( "<tr><td bgcolor=#eeeeee>" );
    out.print( "<H3>Quick Help:</H3>" );
    out.print( "<UL><LI><b>Application Name</b> is the name assigned to the web application" );

    out.print( "<LI><b>Administration</b> provides a link for administering the application" );
    out.print( "<LI>select the <b>Reload</b> box to reload the application</UL>" );
    out.println( "</td></tr></table>");
    out.print( "</FORM></DIV></BODY></HTML>" );
  }

    /**
     * Applies the same escaping as encodeHtml. A null input stays null, which prints as "null"
     * when concatenated.
     */
    private static String htmlEncode(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }
           
    /**
     * Renders the add or edit form for a web application. On edit, the application is found by
     * oldApplName when that is still configured, and otherwise by applName; its stored path and
     * location fill the form. Edit also writes hidden oldApplName and oldApplPath fields so
     * EditApplication can detect a rename or a path change.
     */
    private static void ReturnEditApplication(	boolean	adding,
												String message,
												Request request,
                                                Response response,
                                                JSOutputStream out,
                                                ServerHostInfo host_prefs )
        throws IOException {
        response.setContentType ("text/html");

		String applName     = request.getParameter("applName");
		String applPath     = null;
		String applLocation = null;


		if (adding) {
			String FORM_SUBMIT = new StringBuffer(String.valueOf(request.getRequestURI())).append("?AddApplication").toString();
			
			out.println(StandardHeader(FORM_SUBMIT, "Add Web Application", host_prefs.serverHost, request.getHeader("USER-AGENT")));			
		}
		else {
			String FORM_SUBMIT = new StringBuffer(String.valueOf(request.getRequestURI())).append("?EditApplication").toString();

			out.println(StandardHeader(FORM_SUBMIT, "Edit Web Application", host_prefs.serverHost, request.getHeader("USER-AGENT")));
				
			// a failed edit redraws the application it started from
			String oldName = request.getParameter("oldApplName");
			if ((oldName != null) && host_prefs.applName.contains(oldName))
				applName = oldName;
			// pos indexes all the parallel vectors, so the path and location come from the same
			// entry as the name.
			int pos = host_prefs.applName.indexOf(applName);

			ApplicationInfo ai = (ApplicationInfo)host_prefs.applications.elementAt(pos);

			applPath     = (String)host_prefs.applPath.elementAt(pos);
			applLocation = (String)host_prefs.applLocation.elementAt(pos);
		}
		
		if (message != null) {
			out.println(message);
		}			

        out.println("<TABLE width=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");
        
        out.print("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");
    
        out.print("<th>Application Name</th>");
        out.print("<th>URL Context Path</th>");
        out.print("<th>Location</th>");
       
        // Inputs are 30 characters wide when msie is set and 16 otherwise.
        String SIZE = msie ? "30" : "16";
        
		if ( ! adding ){
			// These are used to identify the original data so we can figure
			// out if an item was changed, or should be removed. 
			out.print(new StringBuffer("<INPUT TYPE=HIDDEN NAME=\"oldApplName\" VALUE=\"").append(htmlEncode(applName)).append("\">").toString());
			out.print(new StringBuffer("<INPUT TYPE=HIDDEN NAME=\"oldApplPath\" VALUE=\"").append(htmlEncode(applPath)).append("\">").toString());
		}
        
        out.print("<tr>");			
        out.print(new StringBuffer("<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=").append(SIZE).append(" name=\"applName\" value=\"").toString());	
		// Add starts with empty fields, and the posted values are not refilled after an error.
		out.print( adding ? "" : htmlEncode(applName));	
		out.print("\"></td>");

        out.print(new StringBuffer("<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=").append(SIZE).append(" name=\"applPath\" value=\"").toString());	
		out.print( adding ? "" : htmlEncode(applPath));	
		out.print("\"></td>");

        out.print(new StringBuffer("<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=").append(SIZE).append(" name=\"applLocation\" value=\"").toString());	
		out.print( adding ? "" : htmlEncode(applLocation));	
		out.print("\"></td>");
				

        out.print("</tr>");        
        out.print("</table><p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");	
		out.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\"></CENTER>");

		// For server type 5 the web server must be configured for the context path, which this
		// text explains. The wording differs for add and edit.
		if (ServletExec.context.getServerType() == 5) {
			out.println("<P CLASS=\"alertText\">");
			
			if (adding) {
				out.println("After a new web application is configured using this page, the web server configuration file ");
				out.println("must be updated to support the web application URL Context Path. The ServletExec AS installer ");
				out.println("can be used to update the web server configuration file, or the file can be modified manually.</P>");
		        out.println("<P CLASS=\"alertText\">");
			}
			else { 
		        out.println("<P CLASS=\"alertText\">");
				out.println("If the URL Context Path is changed, the web server configuration file must be manually updated. ");
			}

			out.println("The web server must then be restarted for the changes to take effect. ");
			out.println("See the ServletExec User Guide for additional information.");
			
	        out.println("</P>");
		}
                    
		out.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
		out.println("<tr><td bgcolor=#eeeeee>");
		out.print("<H3>Quick Help:</H3>");
		out.print("<UL><LI><b>Application Name</b> is the unique name assigned to the web application");
		out.print("<LI><b>URL Context Path</b> is the URL path which causes the application to be invoked");
		out.print("<LI><b>Location</b> is the directory or WAR file where the application is located");
		out.println("</ul></td></tr></table>");

		out.print("</FORM></DIV></BODY></HTML>");
	}

    /**
     * Finds an application by exact, case-sensitive name in the host's applications. Returns null
     * when none matches or when applName is null.
     */
    public static ApplicationInfo getApplInfo(	ServerHostInfo	host_prefs, 
												String			applName ) {
		if ( applName == null ) {
			return null;
		}

		for (int i = 0; i < host_prefs.applications.size(); ++i) { 
   			ApplicationInfo ai = (ApplicationInfo)
   				host_prefs.applications.elementAt(i);

			if (ai != null && ai.getName().equals( applName ) ) {
				return ai;
			}	
		}


		return null;
	}


	
    /**
     * Reports whether any configured application already uses applPath, compared exactly. Callers
     * make the path start and end with '/', so "shop" and "/shop/" count as the same path.
     */
    public static boolean contextPathInUse(	ServerHostInfo	host_prefs, 
											String			applPath ) {
		if ( applPath == null ) {
			return false;
		}
	
		for (int i = 0; i < host_prefs.applications.size(); ++i) { 
   			ApplicationInfo ai = (ApplicationInfo)
   				host_prefs.applications.elementAt(i);

			if (ai != null && ai.getPath().equals( applPath ) ) {
				return true;
			}	
		}


		return false;
	}

    /**
     * Saves the add or edit application form. All three fields are required and trimmed, and the
     * path is made to start and end with '/'. Add refuses a name or path already in use; edit
     * refuses only when the name or path was changed to one in use. AddApplication re-checks the
     * location, and success writes the prefs.
     */
    private static void EditApplication(boolean adding, 
										Request request,
                                        Response response,
                                        JSOutputStream out,
                                        String message,
                                        ServerHostInfo host_prefs )
        throws IOException { 
		// Values come from getParameter, so the same code also serves the call from
		// CreateAppDirectoryStructure, whose hidden fields carry them.
		String applName = request.getParameter("applName");
		String applPath = request.getParameter("applPath");
		String applLocation = request.getParameter("applLocation");

		if ((applName == null) || (applName.trim().length() == 0) ||
		(applPath == null) || (applPath.trim().length() == 0) ||
		(applLocation == null) || (applLocation.trim().length() == 0)) {
			ReturnEditApplication(adding, "<P CLASS=\"errorText\">! ERROR: All 3 fields must contain data.</P>", 
									request, response, out, host_prefs);
			
			return;
		}

		applName = applName.trim();
		applPath = applPath.trim();
		applLocation = applLocation.trim();

		// Path must always start and end in "/"
		if (!applPath.startsWith("/")) {
			// For example, "shop" becomes "/shop/" and "/shop" becomes "/shop/".
			applPath = new StringBuffer("/").append(applPath).toString();
		}
		
		if (!applPath.endsWith("/")) {
			applPath = new StringBuffer(applPath).append("/").toString();
		}
		
        ApplicationInfo ai = getApplInfo(host_prefs, applName);

		if ( adding ) {
			// When adding a new application, all items must be unique...
			if (ai != null) {
			ReturnEditApplication(adding, 
										new StringBuffer("<P CLASS=\"errorText\">! ERROR: Application Name \"").append(htmlEncode(applName)).append("\" is already configured</P>").toString(), 
										request, response, out, host_prefs);
				
				return;
			}

			if ( contextPathInUse(host_prefs, applPath) ) {
				ReturnEditApplication(adding, 
										new StringBuffer("<P CLASS=\"errorText\">! ERROR: Context Path \"").append(htmlEncode(applPath)).append("\" is already in use by another configured Application</P>").toString(), request, response, out, host_prefs);
				
				return;
			}
		}
		else {		
			// If we're changing the name, make sure the new name isn't in use...
			String oldApplName = request.getParameter("oldApplName");
			// oldApplName and oldApplPath come from the hidden fields of the edit form.
			String oldApplPath = request.getParameter("oldApplPath");

			// When the name is unchanged the duplicate test is skipped, since the match would be
			// the entry itself.
			if (!oldApplName.equals( applName )) {			
				if ( getApplInfo(host_prefs, applName) != null ) {
					ReturnEditApplication(adding, 
											new StringBuffer("<P CLASS=\"errorText\">! ERROR: Application Name \"").append(htmlEncode(applName)).append("\" is already configured</P>").toString(), request, response, out, host_prefs);
					return;
				}	
			}
			if (!oldApplPath.equals( applPath ) ) {
				if ( contextPathInUse( host_prefs, applPath ) ) {
					ReturnEditApplication(adding, 
											new StringBuffer("<P CLASS=\"errorText\">! ERROR: Context Path \"").append(htmlEncode(applPath)).append("\" is already in use by another configured Application</P>").toString(), request, response, out, host_prefs);
					return;
				}
			}
			
			// Remove the original item, once the new location passes the checks...	
			if (CheckApplication(applName, applLocation) == null)
				removeApplication( false, host_prefs, oldApplName );
		}

		// If an edit's location failed the check, the old entry was kept and AddApplication fails
		// on the same check, so the configured application stays as it was.
		Vector errors = AddApplication(host_prefs, applName, applPath, applLocation);
		
		if (errors == null || errors.size() == 0) {
			// Prefs are written only after a successful add.
			host_prefs.WriteApplicationPrefs();

			if (adding) {
				ReturnApplications(new StringBuffer("<P CLASS=\"infoText\">* ").append(htmlEncode(applName)).append(" Added Successfully</P>").toString(), request, response, out, host_prefs);
			}
			else {
				ReturnEditApplication(false, 
								new StringBuffer("<P CLASS=\"infoText\">* ").append(htmlEncode(applName)).append(" Updated Successfully</P>").toString(), request, response, out, host_prefs);
			}
		} else {
			// The error page offers to create the missing folders and posts back with these
			// values.
			ReturnAddApplicationErrors(host_prefs, request, response, out, applName, applPath, applLocation, errors);
		}
	}
	
    /**
     * Renders the failure page for an application whose location is incomplete. It lists each
     * problem and carries the posted values, plus the edit's old values, in hidden fields. For a
     * non-WAR location it offers a button that posts to CreateAppDirectoryStructure.
     */
    private static void ReturnAddApplicationErrors(	ServerHostInfo host_prefs,
													Request request,
													Response response,
													JSOutputStream out,
													String appName,
													String applPath,
													String applLocation,
													Vector errors )
        throws IOException {
               
		response.setContentType ("text/html");
		
        out.print(StandardHeader(new StringBuffer(String.valueOf(request.getRequestURI())).append("?CreateAppDirectoryStructure").toString(), "Application: " + htmlEncode(appName), host_prefs.serverHost, request.getHeader("USER-AGENT")));               

        out.print(new StringBuffer("<P CLASS=\"errorText\">! ERROR: Unable to Add the Web Application named ").append(htmlEncode(appName)).append(". It lacks the necessary Directory Structure and/or Files.</p>").toString());

		boolean war = false;
		
		// The extension is the text after the last '.', compared ignoring case. "app.WAR" counts
		// as a WAR, while "dir." has no extension.
		int pos = applLocation.lastIndexOf(".");
		
		if (pos != -1 && pos + 1 < applLocation.length()) {
			String ext = applLocation.substring(pos + 1);
			
			if (ext.equalsIgnoreCase("war")) {
				war = true;
			}
		}
		
 		// An empty list still gets the page header and a generic error.
 		if (errors == null || errors.size() == 0) {
			 out.println("<P CLASS=\"errorText\">! ERROR: Unable to determine the precise cause of failure. Check ServletExec.log for error messages.</p>");
		}
		else { 
			int 		i;
			String 		ee;
			int			seqnum=1;
			boolean 	recommendation=true;
			
			// Print out the problems found, one per table row.
        
	        out.println(new StringBuffer("<input type=\"hidden\" name=\"applName\"     value=\"").append(htmlEncode(appName)).append("\">").toString());
	        out.println(new StringBuffer("<input type=\"hidden\" name=\"applPath\"     value=\"").append(htmlEncode(applPath)).append("\">").toString());
	        out.println(new StringBuffer("<input type=\"hidden\" name=\"applLocation\" value=\"").append(htmlEncode(applLocation)).append("\">").toString());
	        // an edit keeps its application until the missing resources are created
	        if (request.getParameter("oldApplName") != null) {
	            out.println(new StringBuffer("<input type=\"hidden\" name=\"oldApplName\"  value=\"").append(htmlEncode(request.getParameter("oldApplName"))).append("\">").toString());
	            out.println(new StringBuffer("<input type=\"hidden\" name=\"oldApplPath\"  value=\"").append(htmlEncode(request.getParameter("oldApplPath"))).append("\">").toString());
	        }
	
	        out.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");
	
	        out.print("<th>Problem Number</th>");
	        out.println("<th>The Problem</th>");
	        
	        for (i=0; i < errors.size(); ++i ) {
				ee = (String)errors.elementAt(i);
				
				if ( ee.indexOf( "context root" ) != -1 ) {
					recommendation = false;
				}
	
	            out.print("<tr>");            	
	            // Problems are numbered from 1, in the order CheckApplication or
	            // CreateAppDirectoryStructure found them.
	            out.print(new StringBuffer("<td align=center bgcolor=#ffffee class=\"normalText\" width=\"10%\">").append(seqnum++).append("</td>").toString());
	            out.print(new StringBuffer("<td align=left bgcolor=#ffffee class=\"normalText\" width=\"90%\">").append(htmlEncode(ee)).append("</td>").toString());
	            out.print("</tr>");        
	         }
	
		    out.println("</table><p>");	
				
			// Only a non-WAR location gets the buttons. For a WAR file the page ends with the
			// problem list.
			if (!war)	{									
			    out.println("<input type=\"submit\" name=\"create\"       value=\"Create the missing resources\">");	
				// The second button goes back in the browser history to the filled-in form.
				out.println("&nbsp;<input type=\"button\" name=\"doNotCreate\"  value=\"Modify Configuration\"   onClick=\"history.back();\"></p>");
			}

			out.println("</FORM></DIV></BODY></HTML>");	
			return;
		}
        
        out.println("</table></FORM></DIV></BODY></HTML>");	
    }

    /**
     * Creates the missing folders and a starter web.xml for the application named in the hidden
     * fields, then runs EditApplication again. Each failed step adds a message, and the error page
     * is shown again. Without the create parameter nothing is written to the response.
     */
    private static void CreateAppDirectoryStructure(Request request,
                                        Response response,
                                        JSOutputStream out,
                                        String message,
                                        ServerHostInfo host_prefs )
        throws IOException { 
			
		if (request.getParameter("create") != null) {
			Vector errors = new Vector(0, 1);

			String applName     = request.getParameter("applName");
			String applPath     = request.getParameter("applPath");			
			String applLocation = request.getParameter("applLocation");


			// Set up paths to various directories...
			String APPNAME       	= applLocation;
			
			// Every path is built from the location. For "/apps/shop" with FS "/", web.xml is
			// "/apps/shop/WEB-INF/web.xml".
			String APPNAME_WEBINF   = new StringBuffer(String.valueOf(APPNAME)).append(ServletExec.FS).append("WEB-INF").toString();
			String APPNAME_WEBXML 	= new StringBuffer(APPNAME_WEBINF).append(ServletExec.FS).append("web.xml").toString();
			String APPNAME_CLASSES	= new StringBuffer(APPNAME_WEBINF).append(ServletExec.FS).append("classes").toString();
			String APPNAME_LIB      = new StringBuffer(APPNAME_WEBINF).append(ServletExec.FS).append("lib").toString();

			File appNameDir    = new File( APPNAME );
			File webInfDir     = new File( APPNAME_WEBINF );
			File webXmlFile    = new File( APPNAME_WEBXML );
			File classesDir    = new File( APPNAME_CLASSES );
			File libraryDir    = new File( APPNAME_LIB);


			// Each folder is created only if missing and then checked again, because mkdirs
			// reports failure only through its result.
			if ( ! appNameDir.exists() ) {
				appNameDir.mkdirs();
				
				if ( ! appNameDir.exists() ) {
					errors.addElement(new StringBuffer("ServletExec was NOT able to create ").append(APPNAME).toString());
				}
				else if ( ! appNameDir.canWrite() ) {
					errors.addElement(new StringBuffer("ServletExec was able to create ").append(APPNAME).append(" but is NOT able to write to it.").toString());
				}
			}

			if ( ! webInfDir.exists() ) {
				webInfDir.mkdirs();
				
				if ( ! webInfDir.exists() ) {
					errors.addElement(new StringBuffer("ServletExec was NOT able to create ").append(APPNAME_WEBINF).toString());
				}
				else if ( ! webInfDir.canWrite() ) {
					errors.addElement(new StringBuffer("ServletExec was able to create ").append(APPNAME_WEBINF).append(" but is NOT able to write to it.").toString());
				}
			}

			// web.xml is written only into an existing, writable WEB-INF, and an existing file is
			// never overwritten.
			if ( ! webXmlFile.exists() && webInfDir.exists() && webInfDir.canWrite() ) {
				try {
					FileOutputStream fos = new FileOutputStream(webXmlFile);
					PrintWriter pw = new PrintWriter(fos);
					
					// The file declares the 2.2 web application DTD, the display name and six MIME
					// mappings.
					pw.print(new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("<!DOCTYPE web-app PUBLIC '-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN' 'http://java.sun.com/j2ee/dtds/web-app_2_2.dtd'>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("<web-app>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("  <display-name>").append(applName).append("</display-name>").append(ServletExec.NL).toString());

					pw.print(new StringBuffer("  <mime-mapping>").append(ServletExec.NL).toString());
					 pw.print(new StringBuffer("    <extension>jpg</extension>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("    <mime-type>image/jpeg</mime-type>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("  </mime-mapping>").append(ServletExec.NL).toString());			

					pw.print(new StringBuffer("  <mime-mapping>").append(ServletExec.NL).toString());
					 pw.print(new StringBuffer("    <extension>txt</extension>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("    <mime-type>text/plain</mime-type>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("  </mime-mapping>").append(ServletExec.NL).toString());			

					pw.print(new StringBuffer("  <mime-mapping>").append(ServletExec.NL).toString());
					 pw.print(new StringBuffer("    <extension>jpeg</extension>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("    <mime-type>image/jpeg</mime-type>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("  </mime-mapping>").append(ServletExec.NL).toString());			

					pw.print(new StringBuffer("  <mime-mapping>").append(ServletExec.NL).toString());
					 pw.print(new StringBuffer("    <extension>gif</extension>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("    <mime-type>image/gif</mime-type>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("  </mime-mapping>").append(ServletExec.NL).toString());			

					pw.print(new StringBuffer("  <mime-mapping>").append(ServletExec.NL).toString());
					 pw.print(new StringBuffer("    <extension>htm</extension>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("    <mime-type>text/html</mime-type>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("  </mime-mapping>").append(ServletExec.NL).toString());			

					pw.print(new StringBuffer("  <mime-mapping>").append(ServletExec.NL).toString());
					 pw.print(new StringBuffer("    <extension>html</extension>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("    <mime-type>text/html</mime-type>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("  </mime-mapping>").append(ServletExec.NL).toString());			

					pw.print(new StringBuffer("</web-app>").toString());
					
					pw.close();			
					fos.close();

					// PrintWriter does not throw on write errors; checkError reports whether any
					// occurred.
					if (pw.checkError()) {
						errors.addElement(new StringBuffer("ServletExec had trouble writing to ").append(APPNAME_WEBXML).toString());
					}

				} catch (IOException IOE) {
					errors.addElement(new StringBuffer("ServletExec had trouble writing to ").append(APPNAME_WEBXML).append(". Problem was: ").append(IOE.toString()).toString());					
				}
			}

			// classes and lib are handled after web.xml, so their failures are still reported when
			// web.xml was written.
			if ( ! classesDir.exists() ) {
				classesDir.mkdirs();
				
				if ( ! classesDir.exists() ) {
					errors.addElement(new StringBuffer("ServletExec was NOT able to create ").append(APPNAME_CLASSES).toString());
				}
				else if ( ! classesDir.canWrite() ) {
					errors.addElement(new StringBuffer("ServletExec was able to create ").append(APPNAME_CLASSES).append(" but is NOT able to write to it.").toString());
				}
			}

			if ( ! libraryDir.exists() ) {
				libraryDir.mkdirs();
				
				if ( ! libraryDir.exists() ) {
					errors.addElement(new StringBuffer("ServletExec was NOT able to create ").append(APPNAME_LIB).toString());
				}
				else if ( ! libraryDir.canWrite() ) {
					errors.addElement(new StringBuffer("ServletExec was able to create ").append(APPNAME_LIB).append(" but is NOT able to write to it.").toString());
				}
			}

			// Any failure returns to the error page with all its messages, before the application
			// is saved.
			if ( ! errors.isEmpty() ) {
		   		ReturnAddApplicationErrors(host_prefs, request, response, out, applName, applPath, applLocation, errors);
		   		return;
			}
			
			// If we got here, things were successfully created. Re-call
			// EditApplication to do the rest.
			
			String postData = request.PostArgs();
				
			// A missing oldApplName means the original request was an add. Otherwise it was an
			// edit, which keeps its old values.
			EditApplication( request.getParameter("oldApplName") == null, 
							request,
							response,
							out,
							postData, 
							host_prefs );
		}
	}

    /**
     * Handles the application list's buttons. Add and edit open the form. Reload checks each
     * chosen application again, removes it and adds it back. Remove shuts each chosen application
     * down, deletes its files and writes the prefs. Both loops stop at the first exception and
     * report an error, and the list is then redrawn with a status message.
     */
    private static void SetApplications(Request request,
                                        Response response,
                                        JSOutputStream out,
                                        String message,
                                        ServerHostInfo host_prefs )
        throws IOException { 
		 
        String Action = request.getParameter("action");
        String msg = null;
            
        if ( Action.equals("Add Web Application...") ) {
			ReturnEditApplication(	true,
									null, 
									request,
		                         	response,
		                         	out,
		                         	host_prefs);
				                         					                         			 
        	return;		    
        }
        
		if ( Action.equals("editApp") ) {
			ReturnEditApplication(	false,
									null, 
									request,
		                         	response,
		                         	out,
		                         	host_prefs);
				                         					                         			 
        	return;
        }

        if (Action.equals("Reload") ) {
            String[] reload = request.getParameterValues("reload");
            boolean  ok = true;
            
            if (reload != null) {
                try { 
					for (int i = 0; i < reload.length; ++i) {
						String name = reload[i];
						// The names come from the checkboxes, and pos locates the same entry in
						// each parallel vector.
						int pos = host_prefs.applName.indexOf( name );
						String applPath = (String)host_prefs.applPath.elementAt(pos);
						String applLocation = (String)host_prefs.applLocation.elementAt(pos);
						// An application whose location fails the check is skipped and left
						// running, and the result is reported as an error.
						if (CheckApplication(name, applLocation) != null) {
							ok = false;
							continue;
						}
						// Removes the application without deleting its files, then adds it again
						// from the same values, which creates a fresh ApplicationInfo.
						removeApplication(false, host_prefs, reload[i]);
						if (AddApplication( host_prefs, name, applPath, applLocation) != null)
							ok = false;
					}
                } catch (Exception e) { ok = false; }          
                if (ok)
                    msg = "<P CLASS=\"infoText\">* Application(s) Reloaded Successfully</P>";
                else
                    msg = "<P CLASS=\"errorText\">! ERROR Reloading Application(s), Check ServletExec.log</P>";
            }                          
        }
        else if (Action.equals("Remove")) {
            String[] remove = request.getParameterValues("remove");

            boolean  ok = true;
            
            if (remove != null) {
                try { 
					for (int i = 0; i < remove.length; ++i) {
						// removeFiles true deletes the application's files as well.
						removeApplication(true, host_prefs, remove[i]);
						// Prefs are written after each removal, so removals done before a failure
						// are already saved.
						host_prefs.WriteApplicationPrefs();
					}
                } catch (Exception e) { ok = false; }          
                if (ok)
                    msg = "<P CLASS=\"infoText\">* Application(s) Removed Successfully</P>";
                else
                    msg = "<P CLASS=\"errorText\">! ERROR Removing Application(s), Check ServletExec.log</P>";
            }                          
        }
        else {
            System.out.println(new StringBuffer("ServletExec: Received bad SetApplications action: ").append(Action).toString());
        }          
        
        ReturnApplications(msg, request, response, out, host_prefs );

		return;
    }

/**
 * The <code>AdminServlet</code> class provides the administration pages
 * for the currently running ServletExec instance.
 */
	/**
	 * Validates the application's location. Returns null when it passes, or a Vector of messages
	 * describing every problem found.
	 */
	private static Vector CheckApplication( String applName, String applLocation ) {

		String appFolder;
		// problems starts empty and grows one element at a time.
		Vector problems = new Vector(0,1);

		// check the validity of the context root
		if( !applLocation.endsWith(".war") ) {
			// Only a lower-case ".war" suffix takes the WAR branch, so "app.WAR" is checked as a
			// folder here, although ReturnAddApplicationErrors treats it as a WAR.
			appFolder = applLocation;
			if( !(new File(appFolder)).exists() )
				problems.addElement("The context root folder \""+appFolder+"\" for the Web Application named \""+applName+"\" was not found.");

			// WEB-INF and web.xml are checked even when the context root is missing, so a single
			// call can report up to three messages at once.
			appFolder += ServletExec.FS+"WEB-INF";
			if( !(new File(appFolder)).exists() )
				problems.addElement("The folder \""+appFolder+"\" does not exist.");

			appFolder += ServletExec.FS+"web.xml";
			if( !(new File(appFolder)).exists() )
				problems.addElement("The required file \""+appFolder+"\" was not found.");

			if( !problems.isEmpty() ) {
				System.out.println("The appropriate Directory Structure for the Web Application is not in place.");
				return problems;
			}

		} else {
			// For a WAR file only its existence is checked; its contents are not examined here.
			appFolder = applLocation;
			if( !(new File(appFolder)).exists() )
				problems.addElement("The specified WAR file: \""+appFolder+"\" could not be found.");

			if( !problems.isEmpty() ) {
				System.out.println("The appropriate Directory Structure for the Web Application is not in place.");
				return problems;
			}
		}
		// null means the location passed every check.
		return null;
	}

	/**
	 * Registers the application on the host if its location passes CheckApplication. Returns
	 * null on success, or the Vector of problems when the application is not added.
	 */
	private static Vector AddApplication( ServerHostInfo serverHostInfo, String applName, String applPath, String applLocation ) {

		// The location is checked before anything changes, so a failing application leaves all
		// four vectors untouched.
		Vector problems = CheckApplication(applName, applLocation);
		if (problems != null)
			return problems;

		// place into (top level) applications vector by path length in descending order
		int size = serverHostInfo.applPath.size();
		// The four vectors are parallel and must stay index-aligned: every insert or remove
		// touches all of them at the same index.
		int i=0;
		for( ; i<size; i++ ) {
			String testPath = (String)serverHostInfo.applPath.elementAt(i);
			// Strict ">" places a new path after existing paths of equal length. Example: with
			// paths ["/abc","/a"], adding "/ab" (length 3) inserts at index 1, giving
			// ["/abc","/ab","/a"].
			if( applPath.length()>testPath.length() ){
				serverHostInfo.applName.insertElementAt( applName, i );
				serverHostInfo.applPath.insertElementAt( applPath, i );
				serverHostInfo.applLocation.insertElementAt( applLocation, i );
				serverHostInfo.applications.insertElementAt( new ApplicationInfo(serverHostInfo,applName,applPath,applLocation), i );
				break;
			}
		}
		// i equals size only when no insertion happened: the vector was empty, or every existing
		// path is at least as long as the new one. The entry is then appended last.
		if( i==size ) {
			serverHostInfo.applName.addElement( applName );
			serverHostInfo.applPath.addElement( applPath );
			serverHostInfo.applLocation.addElement( applLocation );
			serverHostInfo.applications.addElement( new ApplicationInfo(serverHostInfo,applName,applPath,applLocation) );
		}

		return null;
	}

	/**
	 * This method removes an application (webapp) from this virtual server.
	 * The application is shut down, and then the files from
	 * the webapp are removed from the file system, if <i>removeFiles=true</i>.
	 *
	 * @param removeFiles If <i>true</i>, then the application's files are removed
	 *	from the file system; otherwise the files remain on the file system.
	*/
	public static void removeApplication( boolean removeFiles, ServerHostInfo serverHostInfo, String oldName ) {

		// indexOf matches with equals and finds only the first entry with this name. An unknown
		// name returns silently with nothing changed.
		int index = serverHostInfo.applName.indexOf( oldName );
		if( index<0 )
			return;

		String oldPath		= (String)serverHostInfo.applPath.elementAt(index);
		String oldLocation	= (String)serverHostInfo.applLocation.elementAt(index);

		ApplicationInfo applInfo = (ApplicationInfo)serverHostInfo.applications.elementAt(index);
		// The application is shut down while it is still registered, and only then dropped from
		// all four parallel vectors at the same index.
		applInfo.Shutdown();

		serverHostInfo.applName.removeElementAt( index );
		serverHostInfo.applPath.removeElementAt( index );
		serverHostInfo.applLocation.removeElementAt( index );
		serverHostInfo.applications.removeElementAt( index );

		// Files are deleted last, through the local applInfo reference, after the application is
		// stopped and unregistered.
		if( removeFiles )
			applInfo.DeleteFiles();
	}
	/**
	 * Renders the session tracking settings for one host from its sessionContext. Times are stored
	 * in milliseconds and shown in seconds or minutes. The cookie fields and their help appear
	 * only when cookies are enabled. The form posts to SetSession, which also handles Set
	 * Defaults.
	 */
	private static void ReturnSession(
	Request req, Response resp,
	JSOutputStream out, ServerHostInfo serverHostInfo )
	throws IOException {

		// Without rootuser set, the page answers 401 with a Basic challenge so the browser prompts
		// for credentials. It returns before any content type or page markup is written.
		if( !rootuser ){
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"" );
			out.print( "ServletExec Admin Authorization Failed. (not admin user)" );
		  	return;
		}

		resp.setContentType( "text/html" );
		// The first argument is this page's own URI with "?SetSession" appended.
		out.print( StandardHeader( req.getRequestURI() + "?SetSession", "Session Tracking", serverHostInfo.serverHost, req.getHeader( "USER-AGENT" ) ) );

		out.print( "<P>Quick Help, Submit and Reset buttons are at the bottom of the page.</P>" );
		
		//-- table containing all the session tracking settings

		out.print( "<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 WIDTH=\"96%\" bgcolor=#ffcc66><TR>" );

		//-- Session Tracking row

		out.print( "<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Session Tracking:</TD>" );
		if( serverHostInfo.sessionContext.getSessionsEnabled() ){
			// Each boolean setting renders the same radio pair, and only the "checked" attribute
			// moves. The name attributes are the parameter names a submit carries.
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"sessiontracking\" value=\"true\" checked>Enabled " );
			out.print( "<input type=radio name=\"sessiontracking\" value=\"false\">Disabled</td>" );
		} else {
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"sessiontracking\" value=\"true\">Enabled " );
			out.print( "<input type=radio name=\"sessiontracking\" value=\"false\" checked>Disabled</td>" );
		}
		out.print( "</tr><tr>" );

		//-- UrlRewriting row

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">URL Rewriting:</td>" );
		if( serverHostInfo.sessionContext.getUrlrewriting() ){
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"urlrewriting\" value=\"true\" checked>Enabled " );
			out.print( "<input type=radio name=\"urlrewriting\" value=\"false\">Disabled</td>" );
		} else {
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"urlrewriting\" value=\"true\">Enabled " );
			out.print( "<input type=radio name=\"urlrewriting\" value=\"false\" checked>Disabled</td>" );
		}
		out.print( "</tr><tr>" );

		//-- ProtocolSwitchRewriting row

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Protocol Switch Rewriting:</td>" );
		if( serverHostInfo.sessionContext.getProtocolswitchrewriting() ){
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"protswitchrewriting\" value=\"true\" checked>Enabled " );
			out.print( "<input type=radio name=\"protswitchrewriting\" value=\"false\">Disabled</td>" );
		} else {
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"protswitchrewriting\" value=\"true\">Enabled " );
			out.print( "<input type=radio name=\"protswitchrewriting\" value=\"false\" checked>Disabled</td>" );
		}
		out.print( "</tr><tr>" );

		//-- Cookies row

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Cookies:</td>" );
		if( serverHostInfo.sessionContext.getCookiesEnabled() ){
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"cookies\" value=\"true\" checked>Enabled " );
			out.print( "<input type=radio name=\"cookies\" value=\"false\">Disabled</td>" );
		} else {
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"cookies\" value=\"true\">Enabled " );
			out.print( "<input type=radio name=\"cookies\" value=\"false\" checked>Disabled</td>" );
		}
		out.print( "</tr><tr>" );

		//-- Persistence row

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Persistence:</td>" );
		if( serverHostInfo.sessionContext.getPersistence() ){
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"persistence\" value=\"true\" checked>Enabled " );
			out.print( "<input type=radio name=\"persistence\" value=\"false\">Disabled</td>" );
		} else {
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"persistence\" value=\"true\">Enabled " );
			out.print( "<input type=radio name=\"persistence\" value=\"false\" checked>Disabled</td>" );
		}
		out.print( "</tr><tr>" );

		//-- MaxResidents row

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Max Residents:</td>" );
		// Number and text settings are written into VALUE attributes as stored, so an unchanged
		// submit posts them back.
		out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"maxresidents\" "
			+"VALUE=\""+serverHostInfo.sessionContext.getMaxresidents()+"\" SIZE=17></TD>" );
		out.print( "</tr><tr>" );

		//-- MaxSessions row

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Max Sessions:</td>" );
		out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"maxsessions\" "
			+"VALUE=\""+serverHostInfo.sessionContext.getMaxsessions()+"\" SIZE=17></TD>" );
		out.print( "</tr><tr>" );

		//-- SwapDirectory row

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Swap Directory:</td>" );
		out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"swapdirectory\" "
			+"VALUE=\""+serverHostInfo.sessionContext.getSwapdirectory()+"\" SIZE=17></TD>" );
		out.print( "</tr><tr>" );

		//-- SwapInterval row (milliseconds shown as seconds)

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Swap Interval:</td>" );
		// Stored values are milliseconds shown as whole seconds. Integer division truncates, so
		// 10500 ms appears as 10.
		out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"swapinterval\" "
			+"VALUE=\""+serverHostInfo.sessionContext.getSwapinterval()/1000+"\" SIZE=10>"
			+" Seconds</TD>" );
		out.print( "</tr><tr>" );

		//-- InavalidationInterval row (milliseconds shown as seconds)

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Invalidation Interval:</td>" );
		// The field name inavalidationinterval, spelled this way, is the name SetSession matches.
		out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"inavalidationinterval\" "
			+"VALUE=\""+serverHostInfo.sessionContext.getInavalidationInterval()/1000+"\" SIZE=10>"
			+" Seconds</TD>" );
		out.print( "</tr><tr>" );

		//-- Invalidationtime row (milliseconds shown as minutes)

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Invalidation Time:</td>" );
		// Shown in whole minutes. 1800000 ms displays as 30, but 90000 ms displays as 1, dropping
		// the half minute.
		out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"invalidationtime\" "
			+"VALUE=\""+serverHostInfo.sessionContext.getInvalidationtime()/60000+"\" SIZE=10>"
			+" Minutes</TD>" );
		out.print( "</tr>" );

		// The cookie rows are rendered only when cookies are enabled, so a submit with cookies
		// disabled carries no cookie fields. Both branches close the table and emit the same three
		// buttons.
		if( !serverHostInfo.sessionContext.getCookiesEnabled() ){
			out.print( "</table>" );
			out.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">" );
			out.print( "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">" );
			out.print( "&nbsp;<INPUT TYPE=\"Submit\" name=\"setDefaults\" value=\"Set Defaults\">" );
		} else {

			//-- divider line

			out.println( "<tr><td colspan=2 height=2 bgcolor=#ffffff></td></tr>" );

			// Each row ends with "</tr><tr>" to open the next one. Only the final row closes
			// without opening another.
			out.print( "<TR>" );

			//-- CookieName row

			out.print( "<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">Cookie Name:</td>" );
			out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"cookiename\" "
				+"VALUE=\""+serverHostInfo.sessionContext.getCookieName()+"\" SIZE=35></TD>" );
			out.print( "</tr><tr>" );

			//-- CookieComment row

			out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Cookie Comment:</td>" );
			out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"cookiecomment\" "
				+"VALUE=\""+serverHostInfo.sessionContext.getCookieComment()+"\" SIZE=35></TD>" );
			out.print( "</tr><tr>" );

			//-- CookieDomain row

			out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Cookie Domain:</td>" );
			// A null domain gets no VALUE attribute. Otherwise string concatenation would print
			// the text "null" into the field.
			if( serverHostInfo.sessionContext.getCookieDomain() != null ) {
				out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"cookiedomain\" "
					+"VALUE=\""+serverHostInfo.sessionContext.getCookieDomain()+"\" SIZE=35></TD>" );
			} else {
				out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"cookiedomain\" "
				+"SIZE=35></TD>" );
			}
			out.print( "</tr><tr>" );

			//-- CookieMaxAge row

			out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Cookie Max Age:</td>" );
			out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"cookiemaxage\" "
				+"VALUE=\""+serverHostInfo.sessionContext.getCookieMaxAge()+"\" SIZE=35></TD>" );
			out.print( "</tr><tr>" );

			//-- CookiePath row

			out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Cookie Path:</td>" );
			out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"cookiepath\" "
				+"VALUE=\""+serverHostInfo.sessionContext.getCookiePath()+"\" SIZE=35></TD>" );
			out.print( "</tr><tr>" );

			//-- CookieSecure row

			out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Cookie Secure:</td>" );
			if( serverHostInfo.sessionContext.getCookieSecure() ){
				out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"cookiesecure\" value=\"true\" checked>True " );
				out.print( "<input type=radio name=\"cookiesecure\" value=\"false\">False</td>" );
			} else {
				out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"cookiesecure\" value=\"true\">True " );
				out.print( "<input type=radio name=\"cookiesecure\" value=\"false\" checked>False</td>" );
			}
			out.print( "</tr>" );
			out.print( "</table>" );
			out.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">" );
			out.print( "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">" );
			out.print( "&nbsp;<INPUT TYPE=\"Submit\" name=\"setDefaults\" value=\"Set Defaults\">" );
		}

		//-- Show Quick Help
		
		out.println( "<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 " +
			"BGCOLOR=#EEEEEE>" );
		out.println( "<tr><td bgcolor=#eeeeee>" );
		out.print( "<H3>Quick Help:</H3>" );
		out.print( "<UL>" );
		out.print( "<LI><b>Session Tracking</b> enables/disables session tracking (default=enabled)" );
		out.print( "<LI><b>URL Rewriting</b> enables/disables URL Rewriting for sending session ID (default=disabled)" );
		out.print( "<LI><b>Protocol Switch Rewriting</b> enables/disables URL Rewriting on a protocol switch (default=disabled)" );
		out.print( "<LI><b>Cookies</b> enables/disables use of Cookies for sending session ID (default=enabled)" );
		out.print( "<LI><b>Persistence</b> enables/disables restoring of sessions after a server restart (default=enabled)" );
		out.print( "<LI><b>Max Residents</b> the number of sessions allowed to be in memory at one time (default=1024)" );
		out.print( "<LI><b>Max Sessions</b> the total number of allowed sessions (default=1024)" );
		out.print( "<LI><b>Swap Directory</b> directory where sessions are stored when they are swapped out (default=sessionSwap)" );
		out.print( "<LI><b>Swap Interval</b> interval in seconds for checking if too many sessions are in memory (default=10)" );
		out.print( "<LI><b>Invalidation Interval</b> interval in seconds for checking if sessions are invalid (default=10)" );
		out.print( "<LI><b>Invalidation Time</b> time in minutes a session can be unused before being invalidated (default=30)" );
		// The cookie help items follow the same condition as the cookie rows, so help is listed
		// only for fields that are shown.
		if( serverHostInfo.sessionContext.getCookiesEnabled() ){
			out.print( "<LI><b>Cookie Name</b> named used for session ID Cookie (default=sesessionid)" );
			out.print( "<LI><b>Cookie Comment</b> comment sent with session ID Cookie (default=ServletExec Session Tracking Cookie)" );
			out.print( "<LI><b>Cookie Domain</b> domain sent with session ID Cookie (default=&lt;blank&gt;)" );
			out.print( "<LI><b>Cookie Max Age</b> maximum age of the session ID Cookie (default=-1)" );
			out.print( "<LI><b>Cookie Path</b> path sent with session ID Cookie (default=/)" );
			out.print( "<LI><b>Cookie Secure</b> if true, secure field is sent with session ID Cookie (default=false)" );
		}
		out.print( "</UL>" );
		out.println( "</td></tr></table>" );
		
		// These closing tags end the page. The FORM and DIV they close are not opened anywhere in
		// this method.
		out.print( "</FORM></DIV></BODY></HTML>" );
	}

   // Static data


   private static void SetSession( Request request, Response response, JSOutputStream stream, String query, ServerHostInfo info )
   throws IOException
   {
      // Not authorized for operation
      if( ! AdminServlet.rootuser )
      {
         // Refuses non-root callers in the same way as the other root pages, writing the status as
         // the number 401.
         response.setStatus( 401 ) ;
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"" ) ;
         stream.print( "ServletExec Admin Authorization Failed. (not admin user)" ) ;
         return ;
      }

      NVPair pair ;
      Decoder decoder ;

      // Set all session tracking to default
      if( request.getParameter( "setDefaults" ) != null )
      {
         // The defaults match the Quick Help: 10-second intervals and a 30-minute invalidation
         // time, stored as 10000 and 1800000 milliseconds.
         info.sessionContext.setSessionsEnabled( true ) ;
         info.sessionContext.setUrlrewriting( false ) ;
         info.sessionContext.setProtocolswitchrewriting( false ) ;
         info.sessionContext.setCookiesEnabled( true ) ;
         info.sessionContext.setPersistence( true ) ;
         info.sessionContext.setSwapdirectory( "sessionSwap" ) ;
         info.sessionContext.setSwapinterval( 10*1000 ) ;
         info.sessionContext.setMaxresidents( 1024 ) ;
         info.sessionContext.setMaxsessions( 1024 ) ;
         info.sessionContext.setInavalidationInterval( 10*1000 ) ;
         info.sessionContext.setInvalidationtime( 30*60*1000 ) ;
         info.sessionContext.setCookieName( "sesessionid" ) ;

         info.sessionContext.setCookieComment( "ServletExec Session Tracking Cookie" ) ;
         // A null domain makes ReturnSession leave the domain field empty.
         info.sessionContext.setCookieDomain( null ) ;
         info.sessionContext.setCookieMaxAge( -1 ) ;
         info.sessionContext.setCookiePath( "/" ) ;
         info.sessionContext.setCookieSecure( false ) ;
      }
      // Set individual session tracking items
      else if( query != null )
      {
         decoder = new Decoder( query ) ;

         while( (pair=decoder.getNVPair()) != null )
         {
            if( pair.name.equalsIgnoreCase( "sessiontracking" ) )
            {
               // Boolean settings are true only for "true", ignoring case.
               if( pair.value.equalsIgnoreCase( "true" ) )
               {
                  info.sessionContext.setSessionsEnabled( true ) ;
               }
               else
               {
                  info.sessionContext.setSessionsEnabled( false ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "urlrewriting" ) )
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
               {
                  info.sessionContext.setUrlrewriting( true ) ;
               }
               else
               {
                  info.sessionContext.setUrlrewriting( false ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "protswitchrewriting" ) )
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
               {
                  info.sessionContext.setProtocolswitchrewriting( true ) ;
               }
               else
               {
                  info.sessionContext.setProtocolswitchrewriting( false ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "cookies" ) )
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
               {
                  info.sessionContext.setCookiesEnabled( true ) ;
               }
               else
               {
                  info.sessionContext.setCookiesEnabled( false ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "persistence" ) )
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
               {
                  info.sessionContext.setPersistence( true ) ;
               }
               else
               {
                  info.sessionContext.setPersistence( false ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "swapdirectory" ) )
            {
               // A blank swap directory keeps the stored value rather than clearing it.
               if( pair.value != null && pair.value.length()>0 )
               {
                  info.sessionContext.setSwapdirectory( pair.value ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "swapinterval" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  try
                  {
                     int val = Integer.parseInt( pair.value ) ;
                     // Zero and negative values are ignored. Seconds are multiplied by 1000 in int
                     // arithmetic, so values above 2147483 wrap around.
                     if( val > 0 )
                     {
                        // Convert from seconds to millisecond
                        info.sessionContext.setSwapinterval(val*1000) ;
                     }
                  }
                  catch( NumberFormatException xcpt )
                  {
                     System.out.println( "ServletExec: error parsing Swap Interval: "+xcpt ) ;
                     xcpt.printStackTrace() ;
                  }
               }
            }
            else if( pair.name.equalsIgnoreCase( "maxresidents" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  try
                  {
                     int val = Integer.parseInt( pair.value ) ;
                     if( val > 0 )
                     {
                        info.sessionContext.setMaxresidents(val) ;
                     }
                  }
                  catch( NumberFormatException xcpt )
                  {
                     System.out.println( "ServletExec: error parsing Max Residents: "+xcpt ) ;
                     xcpt.printStackTrace() ;
                  }
               }
            }
            else if( pair.name.equalsIgnoreCase( "maxsessions" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  try
                  {
                     int val = Integer.parseInt( pair.value ) ;
                     if( val > 0 )
                     {
                        // Max Sessions cannot be below Max Residents. The residents field comes
                        // earlier in the form, so the comparison uses the value just posted:
                        // residents 2048 with sessions 1024 stores 2048 for both.
                        if( val < info.sessionContext.getMaxresidents() )
                        {
                           System.out.println( "ServletExec:  Max Sessions must be > or = Max Residents." ) ;
                           System.out.println( "ServletExec:  Max Sessions has been set to Max Residents." ) ;
                           info.sessionContext.setMaxsessions( info.sessionContext.getMaxresidents() ) ;
                        }
                        else
                        {
                            info.sessionContext.setMaxsessions(val) ;
                        }
                     }
                  }
                  catch( NumberFormatException xcpt )
                  {
                     System.out.println( "ServletExec: error parsing Max Sessions: "+xcpt ) ;
                     xcpt.printStackTrace() ;
                  }
               }
            }
            else if( pair.name.equalsIgnoreCase( "inavalidationinterval" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  try
                  {
                     int val = Integer.parseInt( pair.value ) ;
                     if( val > 0 )
                     {
                        info.sessionContext.setInavalidationInterval(val*1000) ;
                     }
                  }
                  catch( NumberFormatException xcpt )
                  {
                     System.out.println( "ServletExec: error parsing Invalidation Interval: "+xcpt ) ;
                     xcpt.printStackTrace() ;
                  }
               }
            }
            else if( pair.name.equalsIgnoreCase( "invalidationtime" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  try
                  {
                     int val = Integer.parseInt( pair.value ) ;
                     if( val > 0 )
                     {
                        // Minutes are multiplied by 60000 in int arithmetic, so values above 35791
                        // wrap around.
                        info.sessionContext.setInvalidationtime(val*(60*1000)) ;
                     }
                  }
                  catch( NumberFormatException xcpt )
                  {
                     System.out.println( "ServletExec: error parsing Invalidation Time: "+xcpt ) ;
                     xcpt.printStackTrace() ;
                  }
               }
            }
            else if( pair.name.equalsIgnoreCase( "cookiename" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  info.sessionContext.setCookieName( pair.value ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "cookiecomment" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  info.sessionContext.setCookieComment( pair.value ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "cookiedomain" ) )
            {
               // A blank domain clears the setting to null, unlike the other text fields, which
               // keep their value when blank.
               if( pair.value != null && pair.value.length()>0 )
               {
                  info.sessionContext.setCookieDomain( pair.value ) ;
               }
               else
               {
                  info.sessionContext.setCookieDomain( null ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "cookiemaxage" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  try
                  {
                     int val = Integer.parseInt( pair.value ) ;
                     // Any integer is accepted, including -1 and other negative values.
                     info.sessionContext.setCookieMaxAge( val ) ;
                  }
                  catch( NumberFormatException xcpt )
                  {
                     System.out.println( "ServletExec: error parsing Cookie Max Age: "+xcpt ) ;
                     xcpt.printStackTrace() ;
                  }
               }
            }
            else if( pair.name.equalsIgnoreCase( "cookiepath" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  info.sessionContext.setCookiePath( pair.value ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "cookiesecure" ) )
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
               {
                  info.sessionContext.setCookieSecure( true ) ;
               }
               else
               {
                  info.sessionContext.setCookieSecure( false ) ;
               }
            }
         }
      }

      // Prefs are written on every call, even when there is no post data.
      info.sessionContext.WriteSessionPrefs() ;
      ReturnSession( request, response, stream, info ) ;
   }

   /**
    * Renders the groups table for one host: a blank row, then each group sorted by name with its
    * users joined by commas. The form posts to SetGroups, which reads group/users pairs.
    */
   private static void ReturnGroups( Request request, Response response, JSOutputStream stream, ServerHostInfo info )
   throws IOException
   {
      response.setContentType( "text/html" ) ;
      stream.print( StandardHeader( request.getRequestURI()+"?SetGroups", "Groups", info.serverHost, request.getHeader( "USER-AGENT" ) ) ) ;

      // Table summarizing already defined groups
      stream.print( "<P>Quick Help, Submit and Reset buttons are at the bottom of the page.</P>" ) ;
      stream.print( "<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>" ) ;
      stream.print( "<th>ServletExec Group</th>" ) ;
      stream.print( "<th>Windows NT Users</th>" ) ;
      // Fields are 40 characters wide when msie is set and 30 otherwise.
      String width = "30" ;
      if( AdminServlet.msie == true ) width = "40" ;
      stream.print( "<tr>" ) ;
      stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"group\"></td>" ) ;
      stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"users\"></td>" ) ;
      stream.print( "</tr>" ) ;

      Vector keys = HashKeysToVector( info.groups ) ;

      for( int i=0 ; i < keys.size() ; i++ )
      {
         String group = (String)keys.elementAt( i ) ;
         // A group's users are the keys of its Hashtable, listed in sorted order and joined by
         // commas.
         String users = HashtableToString( (Hashtable)info.groups.get( group ) ) ;
         stream.print( "<tr>" ) ;
         // escapeHtml is applied because both values go into double-quoted VALUE attributes.
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"group\" value=\""+escapeHtml(group)+"\"></td>" ) ;
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"users\" value=\""+escapeHtml(users)+"\"></td>" ) ;
         stream.print( "</tr>" ) ;
      }
      stream.print( "</table>" ) ;

      // End form
      stream.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">" ) ;
      stream.print( "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">" ) ;
      stream.println( "<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>" ) ;
      stream.println( "<tr><td bgcolor=#eeeeee>" ) ;
      stream.print( "<H3>Quick Help:</H3>" ) ;
      stream.print( "<UL><LI><b>ServletExec Group</b> the name of the ServletExec group" ) ;
      stream.print( "<LI><b>Windows NT Users</b> list of comma separated Windows NT users" ) ;
      stream.print( "</UL>" ) ;
      stream.println( "</td></tr></table>" ) ;
      stream.print( "</FORM></DIV></BODY></HTML>" ) ;
   }

   /**
    * Rebuilds the host's groups from the posted group/users pairs, writes them and redraws the
    * page.
    */
   private static void SetGroups( Request request, Response response, JSOutputStream stream, String query, ServerHostInfo info )
   throws IOException
   {
      if( query != null )
      {
         Decoder decoder = new Decoder( query ) ;
         NVPair pair ;

         // Clear all current groups
         info.groups.clear() ;

         // Decoding stops at the first pair not named group, normally Submit. Each group pair is
         // followed by its users pair.
         while( (pair=decoder.getNVPair()) != null && pair.name.equalsIgnoreCase( "group" ) )
         {
            NVPair users = decoder.getNVPair() ;

            // A row with a blank group or blank users is dropped, which is how a group gets
            // deleted.
            if( pair.value.length() > 0 && users.value.length() > 0 )
            {
               StringTokenizer tokenizer = new StringTokenizer( users.value, "," ) ;
               Hashtable hashtable = new Hashtable() ;

               while( tokenizer.hasMoreTokens() )
               {
                  // Users are stored as keys with empty values, so a user listed twice is kept
                  // once; names are trimmed.
                  hashtable.put( tokenizer.nextToken().trim(), "" ) ;
               }

               // Now add to groups
               info.groups.put( pair.value, hashtable ) ;
            }
         }

         // Written even when every row was blank, which leaves no groups.
         info.WriteGroupPrefs() ;
      }

      ReturnGroups( request, response, stream, info ) ;
   }

   /**
    * Renders the resources table for one host. A blank row comes first, then the URL resources in
    * stored order (longest first), then the servlet-name resources sorted by name. Each row shows
    * its groups and users as comma-separated lists. The form posts to SetResources as
    * resource/groups/users triples.
    */
   private static void ReturnResources( Request request, Response response, JSOutputStream stream, ServerHostInfo info )
   throws IOException
   {
      response.setContentType( "text/html" ) ;
      stream.print( StandardHeader( request.getRequestURI()+"?SetResources", "Resources", info.serverHost, request.getHeader( "USER-AGENT" ) ) ) ;

      // Table summarizing already defined resources
      stream.print( "<P>Quick Help, Submit and Reset buttons are at the bottom of the page.</P>" ) ;
      stream.print( "<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>" ) ;
      stream.print( "<th>Resource</th>" ) ;
      stream.print( "<th>ServletExec Groups</th>" ) ;
      stream.print( "<th>Windows NT Users</th>" ) ;
      // With three columns the fields are narrower: 30 when msie is set, 16 otherwise.
      String width = "16" ;
      if( AdminServlet.msie == true ) width = "30" ;
      stream.print( "<tr>" ) ;
      stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"resource\"></td>" ) ;
      stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"groups\"></td>" ) ;
      stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"users\"></td>" ) ;
      stream.print( "</tr>" ) ;

      // URL resources first
      for( int i=0 ; i < info.urlResources.size() ; i++ )
      {
         String resource = (String)info.urlResources.elementAt( i ) ;
         // urlResources, urlResourceGroups and urlResourceUsers are parallel vectors with the same
         // indexes.
         Hashtable groups = (Hashtable)info.urlResourceGroups.elementAt( i ) ;
         Hashtable users = (Hashtable)info.urlResourceUsers.elementAt( i ) ;

         // Convert hashtables to strings
         String strgroups = HashtableToString( groups ) ;
         String strusers = HashtableToString( users ) ;

         stream.print( "<tr>" ) ;
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"resource\" value=\""+escapeHtml(resource)+"\"></td>" ) ;
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"groups\" value=\""+escapeHtml(strgroups)+"\"></td>" ) ;
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"users\" value=\""+escapeHtml(strusers)+"\"></td>" ) ;
         stream.print( "</tr>" ) ;
      }

      // Servlet name resources second
      Vector keys = HashKeysToVector( info.servletResourceGroups ) ;

      for( int i=0 ; i < keys.size() ; i++ )
      {
         String resource = (String)keys.elementAt( i ) ;
         // Servlet resources keep their groups and users in two maps keyed by the same name, and a
         // missing entry prints as empty.
         Hashtable groups = (Hashtable)info.servletResourceGroups.get( resource ) ;
         Hashtable users  = (Hashtable)info.servletResourceUsers.get( resource ) ;

         // Convert hashtables to strings
         String strgroups = HashtableToString( groups ) ;
         String strusers = HashtableToString( users ) ;

         stream.print( "<tr>" ) ;
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"resource\" value=\""+escapeHtml(resource)+"\"></td>" ) ;
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"groups\" value=\""+escapeHtml(strgroups)+"\"></td>" ) ;
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"users\" value=\""+escapeHtml(strusers)+"\"></td>" ) ;
         stream.print( "</tr>" ) ;
      }
      stream.print( "</table>" ) ;

      // End form
      stream.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">" ) ;
      stream.print( "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">" ) ;
      stream.println( "<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>" ) ;
      stream.println( "<tr><td bgcolor=#eeeeee>" ) ;
      stream.print( "<H3>Quick Help:</H3>" ) ;
      stream.print( "<UL><LI><b>Resource</b> a servlet name or a URL which invokes a servlet<br>" ) ;
      stream.print( "(NOTE:  for URLs, all URLs which begin with a configured URL are protected.)" ) ;
      stream.print( "<LI><b>ServletExec Groups</b> list of comma separated ServletExec groups" ) ;
      stream.print( "<LI><b>Windows NT Users</b> list of comma separated Windows NT users" ) ;
      stream.print( "</UL>" ) ;
      stream.println( "</td></tr></table>" ) ;
      stream.print( "</FORM></DIV></BODY></HTML>" ) ;
   }

   /**
    * Rebuilds both resource collections from the posted triples, writes them and redraws the page.
    */
   private static void SetResources( Request request, Response response, JSOutputStream stream, String query, ServerHostInfo info )
   throws IOException
   {
      if( query != null )
      {
         Decoder decoder = new Decoder( query ) ;
         NVPair pair ;

         // Clear all current resources
         info.urlResources.removeAllElements() ;
         info.urlResourceUsers.removeAllElements() ;
         info.urlResourceGroups.removeAllElements() ;
         info.servletResourceUsers.clear() ;
         info.servletResourceGroups.clear() ;

         // Each resource pair is followed by its groups pair and its users pair. Decoding stops at
         // the first pair not named resource.
         while( (pair=decoder.getNVPair()) != null && pair.name.equalsIgnoreCase( "resource" ) )
         {
            NVPair groups = decoder.getNVPair() ;
            NVPair users = decoder.getNVPair() ;

            // A row needs a resource and at least one group or user; otherwise it is dropped.
            if( pair.value.length() > 0 && (groups.value.length() > 0 || users.value.length() > 0) )
            {
               // Empty tokens are skipped and names are trimmed, so "a, b,," gives a and b.
               StringTokenizer tokenizer = new StringTokenizer( groups.value, "," ) ;
               Hashtable hashtable = new Hashtable() ;

               while( tokenizer.hasMoreTokens() )
               {
                  hashtable.put( tokenizer.nextToken().trim(), "" ) ;
               }

               tokenizer = new StringTokenizer( users.value, "," ) ;
               Hashtable users_hashtable = new Hashtable() ;

               while( tokenizer.hasMoreTokens() )
               {
                  users_hashtable.put( tokenizer.nextToken().trim(), "" ) ;
               }

               // Resources beginning with '/' are URLs
               if( pair.value.charAt(0) == '/' )
               {
                  // URL resources are kept longest first, so "/shop/admin" comes before "/shop".
                  // Resources of equal length keep posted order, because only a strictly longer
                  // one is inserted ahead.
                  int i, max=info.urlResources.size() ;

                  for( i=0 ; i < max ; i++ )
                  {
                     String s = (String)info.urlResources.elementAt( i ) ;
                     if( pair.value.length() > s.length() )
                     {
                        // Keep longer URLs ahead of shorter ones
                        info.urlResources.insertElementAt( pair.value, i ) ;
                        info.urlResourceGroups.insertElementAt( hashtable, i ) ;
                        info.urlResourceUsers.insertElementAt( users_hashtable, i ) ;
                        break ;
                     }
                  }

                  // No shorter URL was found
                  if( i == max )
                  {
                     // Add to end
                     info.urlResources.addElement( pair.value ) ;
                     info.urlResourceGroups.addElement( hashtable ) ;
                     info.urlResourceUsers.addElement( users_hashtable ) ;
                  }
               }
               else
               {
                  // Add to Hashtables
                  info.servletResourceGroups.put( pair.value, hashtable ) ;
                  // A servlet name posted twice keeps its last row.
                  info.servletResourceUsers.put( pair.value, users_hashtable ) ;
               }
            }
         }

         info.WriteResourcePrefs() ;
      }

      ReturnResources( request, response, stream, info ) ;
   }

   /**
    * Joins the keys of a Hashtable, sorted, with commas and no spaces; null gives "". For keys b
    * and a the result is "a,b".
    */
   public static String HashtableToString( Hashtable hashtable )
   {
      if( hashtable == null ) return "" ;

      Vector vector = HashKeysToVector( hashtable ) ;
      String retval = "" ;
      boolean first = true ;

      for( int i=0 ; i < vector.size() ; i++ )
      {
         if( first )
         {
            retval = (String)vector.elementAt( i ) ;
            first = false ;
         }
         else
         {
            retval += "," + (String)vector.elementAt( i ) ;
         }
      }

      return retval ;
   }

   /**
    * Returns the Hashtable's keys, which must be Strings, in ascending String.compareTo order,
    * using insertion. compareTo is case-sensitive, so "B" sorts before "a". A null table gives an
    * empty Vector.
    */
   public static Vector HashKeysToVector( Hashtable hashtable )
   {
      Vector vector = new Vector() ;

      if( hashtable == null ) return vector ;

      Enumeration keys = hashtable.keys() ;

      while( keys.hasMoreElements() )
      {
         String key = (String)keys.nextElement() ;
         boolean added = false ;

         // Insert into vector in sorted order
         for( int i=0 ; i < vector.size() ; i++ )
         {
            String s = (String)vector.elementAt( i ) ;

            // Inserts before the first larger key. Keys in a Hashtable are unique, so an equal key
            // never occurs.
            if( key.compareTo( s ) < 0 )
            {
               // Insert before the first greater key
               vector.insertElementAt( key, i ) ;
               added = true ;
               break ;
            }
         }

         // Add to end
         if( added == false )
         {
            vector.addElement( key ) ;
         }
      }

      return vector ;
   }

	/**
	 * Turns a stored, URL-style Mac OS path back into its ':' form for display. On other systems,
	 * and for an empty string, the input is returned unchanged. For example, "/Disk/My%20Dir/"
	 * gives "Disk:My Dir:", and "a/b" gives ":a:b".
	 */
	public static String DecodeDirString(String s) {
		if(ServletExec.OS.equalsIgnoreCase("Mac OS") && s.length() > 0) {
			StringBuffer sb = new StringBuffer();
			int i=0;

			// A leading '/' marks an absolute path and is dropped. Otherwise ':' is prepended, and
			// every later '/' becomes ':'.
			if(s.charAt(0) == '/') {
				i = 1;
			} else {
				sb.append(':');
			}
			for(; i<s.length(); i++) {
				if(s.charAt(i) == '%') {
					// Each '%' must be followed by two hex digits, or charAt throws. For example,
					// "%2F" gives 2*16+15 = 47, which is '/'. Upper- and lower-case digits are
					// both accepted.
					char c1 = s.charAt(i+1);
					char c2 = s.charAt(i+2);

					// Each hex digit is mapped to 0..15, either by letter or by digit: 'A' gives
					// 10 and '7' gives 7.
					char newC = c1 >= 'A' && c1 <= 'F' ? 
								(char)((c1-'A') + 10) :
								(c1 >= 'a' && c1 <= 'f' ? (char)((c1-'a') + 10) :
								(char)(c1-'0'));
					newC = (char)(newC * 16);
					newC = c2 >= 'A' && c2 <= 'F' ? 
							(char)(newC + ((c2-'A') + 10)) :
							(c2 >= 'a' && c2 <= 'f' ? (char)(newC + ((c2-'a') + 10)) :
							(char)(newC + (c2-'0')));
					sb.append(newC);
					i = i+2;
				} else if(s.charAt(i) == '/') {
					sb.append(':');
				} else {
					sb.append(s.charAt(i));
				}
			}
			s = sb.toString();
		}
		return s;
	}

	/**
	 * Turns a ':'-separated Mac OS path into URL-style form: ':' becomes '/', and spaces, reserved
	 * characters and non-ASCII characters are %-escaped. On other systems the value is returned
	 * unchanged. With addWD false, ":Folder Name:sub" gives "/Folder%20Name/sub". The string must
	 * be non-empty, which the callers check first.
	 */
	private static String EncodeDirString(String s, boolean addWD) {
		if(ServletExec.OS.equalsIgnoreCase("Mac OS")) {
			StringBuffer sb = new StringBuffer();
			int i;

			// With addWD, the leading ':' is replaced by ServletExec.WD. Without it, the ':' is
			// kept and turned into '/' like any other.
			if(s.charAt(0) == ':') {
				i = addWD ? 1 : 0;
				if(addWD) {
					sb.append(ServletExec.WD);
				}
			} else {
				// A path that does not start with ':' is absolute and gets a leading '/', so
				// "Disk:a" becomes "/Disk/a".
				sb.append('/');
				i = 0;
			}
			for(; i<s.length(); i++) {
				// The escaped set is space, '#', '%', '/', '<' to '@', '[' to '^', '`', '{' to '~'
				// and anything above 127. A literal '/' is escaped so that it cannot be confused
				// with the separators produced from ':'.
				if(s.charAt(i) == ' ' || s.charAt(i) == '#' || s.charAt(i) == '%' ||
					s.charAt(i) == '/' || (s.charAt(i) >= '<' && s.charAt(i) <= '@') ||
					(s.charAt(i) >= '[' && s.charAt(i) <= '^') || s.charAt(i) == '`' ||
	 				(s.charAt(i) >= '{' && s.charAt(i) <= '~') || s.charAt(i) > 127) {

	 				// Character.forDigit writes lowercase hex, so ' ' (32) becomes "%20".
	 				sb.append('%');
	 				sb.append(Character.forDigit((s.charAt(i) >> 4) & 0x0F, 16));
	 				sb.append(Character.forDigit(s.charAt(i) & 0x0F, 16));
				} else if(s.charAt(i) == ':') {
					sb.append('/');
				} else {
					sb.append(s.charAt(i));
				}
			}
			s = sb.toString();
		}
		return s;
	}

	/**
	 * Shorthand for a header without the link styles and without the logging script.
	 */
	public static String StandardHeader(String action, String title, String vhost, String userAgent) {
		return StandardHeader(action, title, vhost, false, false, userAgent);
	}

	/**
	 * Builds the opening markup shared by the admin pages: a stylesheet sized for the client, an
	 * optional logging script, the BODY and DIV, a POST FORM to action, and an H2 title.
	 */
	public static String StandardHeader(String action, String title, String vhost,
		boolean isForm, boolean doScript, String userAgent) {
		boolean isUnix = clientIsUnix(userAgent);
		// The title is written twice, once in TITLE and once in the H2.
		StringBuffer page = new StringBuffer("<HTML><HEAD><TITLE>" + title + "</TITLE>\n");
		page.append("<STYLE TYPE=\"TEXT/CSS\">\n<!--\n");
		// Unix clients get 12pt/16pt text, and all other clients get 10pt/14pt.
		if(isUnix) {
			page.append("H2, H3, H4  { font-family: Helvetica, Verdana, Arial, sans-serif }\n");
			page.append("TH          { font-family: Helvetica, Verdana, Arial, sans-serif; font-size: 12pt; font-weight: bold }\n");
			page.append(".headerText { font-family: Helvetica, Verdana, Arial, sans-serif; font-size: 12pt; font-weight: bold }\n");
			page.append("P, UL, LI, BLOCKQUOTE { font-family: Helvetica, Verdana, Arial, sans-serif; font-size: 12pt }\n");
			page.append(".normalText { font-family: Helvetica, Verdana, Arial, sans-serif; font-size: 12pt }\n");
			page.append(".alertText  { font-family: Helvetica, Verdana, Arial, sans-serif; font-size: 12pt; font-weight: bold; color: red }\n");
			page.append(".errorText  { font-family: Helvetica, Verdana, Arial, sans-serif; font-size: 16pt; font-weight: bold; color: red }\n");
			page.append(".infoText   { font-family: Helvetica, Verdana, Arial, sans-serif; font-size: 16pt; font-weight: bold; color: green }\n");
		} else {
			page.append("H2, H3, H4  { font-family: Verdana, Helvetica, Arial, sans-serif }\n");
			page.append("TH          { font-family: Verdana, Helvetica, Arial, sans-serif; font-size: 10pt; font-weight: bold }\n");
			page.append(".headerText { font-family: Verdana, Helvetica, Arial, sans-serif; font-size: 10pt; font-weight: bold }\n");
			page.append("P, UL, LI, BLOCKQUOTE { font-family: Verdana, Helvetica, Arial, sans-serif; font-size: 10pt }\n");
			page.append(".normalText { font-family: Verdana, Helvetica, Arial, sans-serif; font-size: 10pt }\n");
			page.append(".alertText  { font-family: Verdana, Helvetica, Arial, sans-serif; font-size: 10pt; font-weight: bold; color: red }\n");
			page.append(".errorText  { font-family: Verdana, Helvetica, Arial, sans-serif; font-size: 14pt; font-weight: bold; color: red }\n");
			page.append(".infoText   { font-family: Verdana, Helvetica, Arial, sans-serif; font-size: 14pt; font-weight: bold; color: green }\n");
		}
		// isForm pages get black, underlined links; the list pages use this for their name links.
		if(isForm) {
			page.append("a:link      { color: black; text-decoration: underline }\n");
			page.append("a:visited   { color: black; text-decoration: underline }\n");
			page.append("a:hover     { color: black; font-weight: bold; text-decoration: underline }\n");
		}
		page.append("-->\n</STYLE>\n");
		// Only ReturnLogging passes doScript, so its validation script is placed inside the HEAD.
		if(doScript) {
			AppendLoggingScript(page);
		}
		page.append("</HEAD><BODY BGCOLOR=#FFFFFF");
		if(isForm) {
			page.append(" ALINK=#999999");
		}
		page.append("><DIV STYLE=\"margin: 2%\">\n");
		// The returned markup leaves FORM, DIV, BODY and HTML open, so the caller must close them.
		page.append("<FORM ACTION=\"" + action + "\" METHOD=\"POST\">\n");
		page.append("<H2>" + title);
		// The virtual-server line appears only when serverHosts has more than two entries.
		if(vhost != null && ServletExec.serverHosts.size() > 2) {
			page.append("<BR>&nbsp;&nbsp;for Virtual Server: " + vhost);
		}
		page.append("</H2>\n");
		return page.toString();
	}

	/**
	 * Checks a connected socket's peer address; getAddress returns the raw bytes in network order.
	 */
	public static boolean allowIP(Socket client, int[] patterns) {
		return allowIP(client.getInetAddress().getAddress(), patterns);
	}

	/**
	 * Parses a dotted IPv4 string into four bytes and checks it. Each part is cast to byte, so
	 * "192" is stored as -64 and "256" wraps to 0.
	 */
	public static boolean allowIP(String ip, int[] patterns) {
		StringTokenizer st = new StringTokenizer(ip, ".");
		byte ip_array[] = new byte[4];
		int i;

		// The address needs at least four dot-separated decimal parts. A missing part or a
		// non-numeric part gives false, and any extra parts are ignored.
		try {
			for(i=0; i<4; i++) {
				ip_array[i] = (byte)Integer.parseInt(st.nextToken());
			}
		} catch(Exception e) {
			return(false);
		}
		return(allowIP(ip_array, patterns));
	}

	public static boolean allowIP(byte[] client, int[] patterns) {
		byte[] lookup;
		int i;

		if(patterns != null) {
			// perform IP filtering
			for(i=0; i<patterns.length; i+=4) {
				// Patterns are a flat list of four-octet groups, so the length must be a multiple
				// of 4. A value of -1 matches any octet. The (byte) cast is needed because Java
				// bytes are signed: 192 is stored as -64, and (byte)192 is also -64.
				if((patterns[i] == -1 || client[0] == (byte)patterns[i]) &&
					(patterns[i+1] == -1 || client[1] == (byte)patterns[i+1]) &&
					(patterns[i+2] == -1 || client[2] == (byte)patterns[i+2]) &&
					(patterns[i+3] == -1 || client[3] == (byte)patterns[i+3])) {

					// client matches a pattern, OK
					return(true);
				}
			}
		}

		// check for local IP
		if(client[0] == 127 && client[1] == 0 && client[2] == 0 && client[3] == 1) {
			return(true);
		}
		try {
			// If the local address cannot be looked up, the failure is ignored and the address is
			// refused.
			lookup = InetAddress.getLocalHost().getAddress();
			if(client[0] == lookup[0] && client[1] == lookup[1] &&
				client[2] == lookup[2] && client[3] == lookup[3]) {

				return(true);
			}
		} catch(Exception e) {
			// couldn't lookup localhost
		}
		return(false);
	}
}
