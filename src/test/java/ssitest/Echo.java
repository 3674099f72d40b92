package ssitest;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A servlet for SSI servlet tags: prints an init parameter, two request parameters and its loader (to the stream when who=out). */
public class Echo extends HttpServlet
{
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// Missing parameters appear as null.
		String text = "x=" + getInitParameter("x") + " who=" + req.getParameter("who") + " p=" + req.getParameter("p")
			+ " " + getClass().getClassLoader().getClass().getSimpleName();
		// A response may use only one of stream and writer, so the choice is made once here.
		if ("out".equals(req.getParameter("who")))
			res.getOutputStream().print(text);
		else
			res.getWriter().print(text);
	}
}
