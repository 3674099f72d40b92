/*
 * Serves the settings page of one web application. setServletHostInfo must run before service,
 * since every step reads the ApplicationInfo it stores. service first checks Basic credentials
 * when a root admin account is set. A POST with a parsed web.xml then stores the session timeout
 * and writes the file back. Every request, including a POST, ends with the page drawn from the
 * application's current settings, with any result message above the table.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * "Application Settings" of one web application, at <context path>/admin: shows the settings read
 * from its WEB-INF/web.xml and the errors found there, and sets the HTTP session timeout, which
 * WriteDD writes back to web.xml. It asks for the admin's Basic authentication as SSIAdmin does.
 */
public final class ApplAdminServlet extends HttpServlet
{
	private ApplicationInfo info;

	/**
	 * ServletExec.setServletHostInfo finds this public method by reflection and passes the
	 * application; an InfoIntf that is not an ApplicationInfo fails the cast.
	 */
	public void setServletHostInfo(InfoIntf servletData)
	{
		info = (ApplicationInfo)servletData;
	}

	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		ServletOutputStream out = res.getOutputStream();
		StringBuffer username = new StringBuffer();
		StringBuffer password = new StringBuffer();

		// the root admin, or the admin of the application's virtual server
		if (ServletExec.username.length() > 0)
		{
			// serverHosts keys are lower case, so the host name is lowered before the lookup.
			ServerHostInfo host = (ServerHostInfo)ServletExec.serverHosts.get(info.getServerHost().toLowerCase());
			// The engine's Request fills the two buffers; ok is its result, and the root
			// credentials are tried first.
			boolean ok = ((Request)req).UsernamePassword(username, password);
			// Only when the root pair does not match are the host's credentials tried, and a host
			// with an empty username never passes.
			if (ok && !(ServletExec.username.equals(username.toString()) && ServletExec.password.equals(password.toString())))
				ok = host.getUsername().length() > 0 && host.getUsername().equals(username.toString()) &&
					host.getPassword().equals(password.toString());
			if (!ok)
			{
				// The 401 status with a WWW-Authenticate header makes the browser ask for Basic
				// credentials and send the request again.
				res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				res.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
				out.print("ServletExec Admin Authorization Failed. (username = " + username + ")");
				return;
			}
		}

		String message = null;
		// WriteDD needs the document ReadDD parsed; without it nothing is saved
		if (req.getMethod().equals("POST") && info.parsedXmlDoc != null)
		{
			int timeout = -1;
			try
			{
				// A missing parameter gives null and trim throws, and non-digits make parseInt
				// throw; both are RuntimeExceptions, so timeout stays -1. For example, " 30 "
				// saves 30, while "abc" or "-5" gives the error message.
				timeout = Integer.parseInt(req.getParameter("timeout").trim());
			}
			catch (RuntimeException e) {}
			if (timeout < 0)
				message = "The session timeout must be a whole number of minutes.";
			else
			{
				info.setSessionTimeout(timeout);
				info.WriteDD();
				message = "The settings were saved to WEB-INF/web.xml.";
			}
		}

		res.setContentType("text/html");
		out.print(AdminServlet.StandardHeader(req.getRequestURI(), "Application Settings", info.getServerHost(), req.getHeader("USER-AGENT")));
		if (message != null)
			out.print("<P CLASS=\"infoText\">" + message + "</P>\n");
		out.print("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">\n");
		row(out, "Name", info.getName());
		row(out, "URL Context Path", info.getPath());
		row(out, "Location", info.getLocation());
		row(out, "Display Name", info.displayName);
		row(out, "Description", info.description);
		StringBuffer b = new StringBuffer();
		// contextParams holds InitParam objects, each shown as "name = value".
		for (Enumeration e = info.contextParams.elements(); e.hasMoreElements(); )
		{
			InitParam p = (InitParam)e.nextElement();
			b.append(p.getName() + " = " + p.getValue() + "<BR>");
		}
		row(out, "Context Parameters", b.toString());
		b = new StringBuffer();
		for (int i = 0; i < info.welcomeFiles.size(); i++)
			b.append(info.welcomeFiles.elementAt(i) + "<BR>");
		row(out, "Welcome Files", b.toString());
		row(out, "Error Pages", pages(info.errorPageForCode) + pages(info.errorPageForException));
		// The input field and Save button appear only when a POST could save, matching the check
		// above.
		if (info.parsedXmlDoc != null)
			row(out, "Session Timeout (minutes)", "<INPUT TYPE=text NAME=\"timeout\" SIZE=6 VALUE=\"" + info.getSessionTimeout() +
				"\"> <INPUT TYPE=submit VALUE=\"Save\">");
		else
			row(out, "Session Timeout (minutes)", info.getSessionTimeout() + " (WEB-INF/web.xml could not be read, so nothing can be saved)");
		b = new StringBuffer();
		for (int i = 0; i < info.xmlParsingErrors.size(); i++)
			b.append(info.xmlParsingErrors.elementAt(i) + "<BR>");
		row(out, "Errors in WEB-INF/web.xml", b.toString());
		out.print("</TABLE>\n");
		out.print(AdminServlet.StandardFooter);
	}

	private static void row(ServletOutputStream out, String name, String value) throws IOException
	{
		out.print("<TR><TD bgcolor=#ffffee class=\"headerText\">" + name + "</TD><TD bgcolor=#ffffee class=\"normalText\">" +
			((value == null) ? "" : value) + "</TD></TR>\n");
	}

	/**
	 * Lists each key with its page, one per line; Hashtable enumeration gives no fixed order.
	 */
	private static String pages(Hashtable pages)
	{
		StringBuffer b = new StringBuffer();
		for (Enumeration e = pages.keys(); e.hasMoreElements(); )
		{
			Object key = e.nextElement();
			b.append(key + " &rarr; " + pages.get(key) + "<BR>");
		}
		return b.toString();
	}
}
