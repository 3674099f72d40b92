/*
 * Test servlet that prints one plain-text line describing what the engine gave it: its name,
 * paths, context and own init parameters, the "started" context attribute, the loader class of a
 * WEB-INF/lib class and any error attribute. The query parameters fail, session, add and include
 * switch on extra steps before that line is written.
 */
package appl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** A servlet of the test web application (copied into WEB-INF/classes); it prints what it sees. */
public class ApplServlet extends HttpServlet
{
	public void init() throws ServletException
	{
		// Only a servlet with a "startup" init parameter records its name, so started= shows which
		// servlet was initialised.
		if (getInitParameter("startup") != null)
			getServletContext().setAttribute("started", getServletName());
	}

	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// Throws only on the first pass; when the request comes back to an error page with
		// exception_type set, the servlet prints instead of throwing again.
		if (req.getParameter("fail") != null && req.getAttribute("javax.servlet.error.exception_type") == null)
			throw new IllegalStateException("failed on purpose");
		String s = "";
		if (req.getParameter("session") != null)
		{
			HttpSession session = req.getSession(true);
			Integer n = (Integer)session.getValue("n");
			// The counter starts at 1 in a new session, so the third request in a session prints
			// session=3/ followed by the timeout.
			n = Integer.valueOf(n == null ? 1 : n.intValue() + 1);
			session.putValue("n", n);
			s = " session=" + n + "/" + session.getMaxInactiveInterval();
		}
		if (req.getParameter("add") != null)
			seldabex.servletexec.AdminAPI.addApplication(req.getParameter("add"), req.getParameter("path"), req.getParameter("location"));
		res.setContentType("text/plain");
		if (req.getParameter("include") != null)
			req.getRequestDispatcher(req.getParameter("include")).include(req, res);
		res.getWriter().print(getServletName() + " servletPath=" + req.getServletPath() + " pathInfo=" + req.getPathInfo()
			+ " context=" + getServletContext().getInitParameter("greeting") + " init=" + getInitParameter("colour")
			+ " started=" + getServletContext().getAttribute("started") + " lib=" + Lib.loader()
			+ " error=" + req.getAttribute("javax.servlet.error.exception_type") + s);
	}
}
