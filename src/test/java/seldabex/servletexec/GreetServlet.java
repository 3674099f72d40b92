package seldabex.servletexec;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A servlet for <servlet> tags in test pages: prints its init parameter "who" and parameter "p". */
public class GreetServlet extends HttpServlet
{
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// A missing init parameter or request parameter prints as "null".
		res.getOutputStream().print("[Greet " + getInitParameter("who") + " " + req.getParameter("p") + "]");
	}
}
