package ssitest;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A servlet for SSI servlet tags: prints an init parameter, two request parameters and its loader. */
public class Echo extends HttpServlet
{
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		res.getWriter().print("x=" + getInitParameter("x") + " who=" + req.getParameter("who") + " p=" + req.getParameter("p")
			+ " " + getClass().getClassLoader().getClass().getSimpleName());
	}
}
