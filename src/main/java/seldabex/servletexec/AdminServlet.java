package seldabex.servletexec;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** ServletExec Admin Servlet
 *
 */
final public class AdminServlet extends HttpServlet {

	private static final int DEFAULT_ENTRIES = 25;

	private static final String DEFAULT_VIEWLOG = "Servlet.log";

	public static final int MIN_LOG  = 10;
	public static final int MAX_LOG  = 200;
	public static final int MIN_ROLL = 8;
	public static final int MAX_ROLL = 5000;

	private static boolean msie				  = false;
	private static boolean rootuser			  = false;

	private static boolean vmSettingsChanged	  = false;
	private static boolean classpathChanged	  = false;
	private static boolean vmOptionsChanged	  = false;
	private static boolean vmPropertiesChanged	  = false;
	private static boolean securityManagerChanged = false;
	private static boolean seLoggingChanged	  = false;

	// Server Action Buttons
	private static final String ADD_SERVER_ACTION     = "Add Server";
	private static final String EDIT_SERVER_ACTION    = "editServer";
	private static final String REMOVE_SERVERS_ACTION = "Remove Servers";

	// Servlet Action Buttons
	public static final String ADD_SERVLET_ACTION       = "Add Servlet...";
	public static final String EDIT_SERVLET_ACTION      = "edit";
	public static final String UPDATE_LOAD_ORDER_ACTION = "Update";
	public static final String RELOAD_SERVLETS_ACTION   = "Reload";
	public static final String REMOVE_SERVLETS_ACTION   = "Remove";

	// Application Action Buttons
	public static final String ADD_APP_ACTION     = "Add Web Application...";
	public static final String EDIT_APP_ACTION    = "editApp";
	public static final String RELOAD_APPS_ACTION = "Reload";
	public static final String REMOVE_APPS_ACTION = "Remove";

	public static final String StandardFooter =
		"</FORM></DIV></BODY></HTML>";

	// Returns true if the current request is from a Unix client
	public static boolean clientIsUnix(Request request) {
		if (request == null) {
			System.out.println("The request was null");
			return(false);
		} else {
			return(clientIsUnix(request.getHeader("USER-AGENT")));
		}
	}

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

	public synchronized void service(HttpServletRequest hreq, HttpServletResponse hres)
			throws ServletException, IOException {

		Request  request  = (Request)hreq;
		Response response = (Response)hres;
		JSOutputStream stream = (JSOutputStream) response.getOutputStream();
		String requrlvalue = null;

		String virtual_host = request.getServerHost();
		ServerHostInfo host = (ServerHostInfo) ServletExec.serverHosts.get(virtual_host);

		// Authentication and security checking
		if (!allowAdminRequest(request, response, stream, host)) {
			return;
		}

		// determine type of request
		requrlvalue = request.getQueryString();

		// Determine browser type
		String agent = request.getHeader("user-agent");
		msie = false;

		if ( agent != null && agent.indexOf("MSIE") > 0) {
			msie = true;
		}

		// determine type of request
		if ( (requrlvalue == null) ||
		     (requrlvalue.equalsIgnoreCase("default.html")) ) {
			ReturnDefault(request, response, stream);
		} else if ( requrlvalue.equalsIgnoreCase("contents.html") ) {
			ReturnContents(request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("shutdown.html") ) {
			ReturnShutdown(request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("Shutdown") ) {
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
			ReturnServers(null, request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("SetServers") ||
				requrlvalue.startsWith("SetServers") ) {
			SetServers(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("AddServer") ) {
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
			SetApplications(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("CreateAppDirectoryStructure") ||
				requrlvalue.startsWith("CreateAppDirectoryStructure") ) {
			CreateAppDirectoryStructure(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("AddApplication") ) {
			EditApplication(true, request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("EditApplication") ) {
			EditApplication(false, request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("servlets.html") ) {
			ReturnServlets(null, request, response, stream, host);
		} else if ( requrlvalue.equalsIgnoreCase("SetServlets") ||
				requrlvalue.startsWith("SetServlets") ) {
			SetServlets(request, response, stream, request.PostArgs(), host);
		} else if ( requrlvalue.equalsIgnoreCase("AddServlet") ) {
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
			System.out.println("ServletExec: Received bad admin. request: " + requrlvalue);
		}
	}

	private static void ReturnDefault(Request request, Response response, JSOutputStream stream)
			throws IOException {

		response.setContentType("text/html");
		stream.print("<html><head><title>ServletExec Administration</title></head>");
		stream.print("<frameset cols=\"170, *\">");
		stream.print("<frame src=\"" + request.getRequestURI() +  "?contents.html\" name=\"contents\">");
		stream.print("<frame src=\"" + request.getRequestURI() +  "?");


		if ((rootuser) && (ServletExec.mode == 0)) {
			stream.print("register.html");
		} else {
			stream.print("about.html");
		}
		stream.print("\" name=\"main\"> MARGINWIDTH=0 MARGINHEIGHT=0 NORESIZE");

		// fallback page for browsers without frame support
		stream.print("<NOFRAMES><BODY BGCOLOR=#FFFFFF><CENTER><H2>ServletExec Admin</H2></CENTER>");
		stream.print("The ServletExec Administration pages require a frames-capable browser. We recommend one of the following:");
		stream.print("<UL><A HREF=\"http://home.netscape.com/\">Netscape Navigator</A> (version 3.0 or higher)<BR>");
		stream.print("<A HREF=\"http://www.microsoft.com/\">Microsoft Internet Explorer</A> (version 3.0 or higher)</UL>");
		stream.print("Please download and install one of these browsers now.");
		stream.print("</BODY></NOFRAMES></FRAMESET></HTML>");
	}

	private boolean allowAdminRequest(Request request, Response response, JSOutputStream stream,
			ServerHostInfo host) throws IOException {

		// server type 4 skips all admin checks
		if (ServletExec.context.getServerType() == 4) {
			rootuser = true;
			return true;
		}

		StringBuffer user = new StringBuffer();
		StringBuffer passwd = new StringBuffer();

		// Check authentication
		if (ServletExec.username.length() > 0) {
			if (request.UsernamePassword(user, passwd)) {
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
					response.setStatus(401);
					response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
					stream.print("ServletExec Admin Authorization Failed. (username = " + user + ")");
					return false;
				}
			} else {
				response.setStatus(401);
				response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
				stream.print("ServletExec Admin Authorization Failed. (no username/password)");
				return false;
			}
		} else {
			rootuser = true;
		}

		// Check authorization
		if (rootuser) {
			if (allowIP(request.getRemoteAddr(), ServletExec.allow) == false) {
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
}
