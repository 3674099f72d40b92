/*
 * Test servlet that prints a line with its configured name when the engine inits it, then answers
 * each request with 2000 numbered lines, or fails when the request has a boom parameter.
 */
package demo;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Test servlet: many lines of the type given by its init parameter; throws when asked to. */
public class Lines extends HttpServlet
{
	public void init() throws ServletException
	{
		System.out.println("Lines init " + getServletConfig().getServletName());
	}

	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
	{
		if (req.getParameter("boom") != null)
			throw new ServletException("boom requested");
		// Without a type init parameter the reply is text/plain.
		res.setContentType(getInitParameter("type") == null ? "text/plain" : getInitParameter("type"));
		PrintWriter w = res.getWriter();
		for (int i = 0; i < 2000; i++)
			w.println("line " + i);
		w.close();
	}
}
