package seldabex.servletexec.admintest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test servlet for the admin tests: greets with its "who" init parameter, opens an HTTP session
 * on ?s, and with the "upper" init parameter acts as a filter that upper-cases its input.
 */
public class Greeter extends HttpServlet
{
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		res.setContentType("text/plain");
		// Filter mode answers with the body only, never opening a session or greeting.
		if (getInitParameter("upper") != null)
		{
			InputStream in = req.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != -1; )
				b.write(c);
			res.setContentType("text/x-upper");
			// toString uses the platform charset and toUpperCase the default locale, so non-ASCII
			// input may come back changed.
			res.getOutputStream().print(b.toString().toUpperCase());
			return;
		}
		if (req.getParameter("s") != null)
			req.getSession(true);
		res.getOutputStream().print("Hello " + getInitParameter("who"));
	}

	public void destroy()
	{
		System.out.println("Greeter destroyed: " + getServletConfig().getServletName());
	}
}
