/*
 * Calls AdminAPI according to the op parameter: "add" registers servlet "api" running Greeter with
 * init parameter who=op, an alias, session and logging settings, an application and a virtual
 * server at loc; "edit" changes them, "bad" prints the refusals of two calls, and any other op
 * removes them. Whatever op ran, the servlet then prints the values of the get methods line by
 * line, so a test can compare states after each step. Any other exception is printed as a stack
 * trace into the plain-text reply instead of being thrown.
 */
package seldabex.servletexec.admintest;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import seldabex.servletexec.AdminAPI;

/**
 * Test servlet that calls AdminAPI: ?op=add, edit, bad or remove, then prints every get method.
 */
public class ApiCaller extends HttpServlet
{
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		res.setContentType("text/plain");
		PrintWriter w = res.getWriter();
		// loc is used both as the application location and as the first argument of the virtual
		// server calls.
		String op = req.getParameter("op"), loc = req.getParameter("loc"), cls = Greeter.class.getName();
		// names and values together give the single init parameter who=op; target holds the one
		// servlet name the alias points to.
		Vector names = new Vector(), values = new Vector(), target = new Vector();
		names.addElement("who");
		values.addElement(op);
		target.addElement("api");
		// One Hashtable is reused, so each later edit call also receives the keys put in before
		// it.
		Hashtable h = new Hashtable();
		try
		{
			if (op.equals("add"))
			{
				AdminAPI.addServlet("api", cls, null, names, values, 0);
				AdminAPI.addAlias("/apialias", target);
				h.put("session.cookie.name", "apisid");
				AdminAPI.editSessionSettings(h);
				h.put("servlet.log.buffer", "20");
				AdminAPI.editServletLoggingSettings(h);
				AdminAPI.flushServletLogging();
				h.put("servletexec.log.backups", "7");
				AdminAPI.editLoggingSettings(h);
				AdminAPI.addApplication("app", "app", loc);
				AdminAPI.addVirtualServer(loc, "u", "p", "10.0.0.1", null, "apihost");
			}
			else if (op.equals("edit"))
			{
				AdminAPI.editServlet("api", cls, null, names, values, -1);
				// The alias is pointed at "other" instead of "api".
				target.setElementAt("other", 0);
				AdminAPI.editAlias("/apialias", target);
				AdminAPI.reloadApplication("app");
				AdminAPI.editApplication("app", "/app2", loc);
				AdminAPI.editVirtualServer(loc, "u2", "p2", "", "/e.html", "apihost");
			}
			else if (op.equals("bad"))
			{
				// Each call has its own catch, so the second refusal is still printed after the
				// first.
				try { AdminAPI.editApplication("app", "/app3", loc); } catch (IllegalArgumentException e) { w.println("refused: " + e.getMessage()); }
				try { AdminAPI.reloadApplication("app"); } catch (IllegalArgumentException e) { w.println("refused: " + e.getMessage()); }
			}
			else
			{
				AdminAPI.removeServlet("api");
				AdminAPI.removeAlias("/apialias");
				AdminAPI.removeApplication("app");
				AdminAPI.removeVirtualServer("apihost");
			}
			// Runs for every op, so the printed state shows the effect of the add, edit, bad or
			// remove step just above.
			w.println(AdminAPI.getServlets());
			w.println(AdminAPI.getAliases());
			w.println(AdminAPI.getSessionSettings().get("session.cookie.name"));
			w.println(AdminAPI.getServletLoggingSettings());
			w.println(AdminAPI.getLoggingSettings().get("servletexec.log.backups"));
			w.println(AdminAPI.getApplications());
			// Virtual server settings are read under servletexec.<host>.username: "u" after add,
			// "u2" after edit.
			w.println(AdminAPI.getVirtualServers().get("servletexec.apihost.username"));
		}
		catch (Exception e)
		{
			e.printStackTrace(w);
		}
	}
}
