package demo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Test servlet for chains and filters: its output is its input in upper case. */
public class Upper extends HttpServlet
{
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		InputStream in = req.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The whole body is read into memory before any output is written.
		for (int c; (c = in.read()) != -1; )
			b.write(c);
		res.setContentType("text/html");
		// Both toString and toUpperCase use the platform defaults for charset and locale.
		res.getOutputStream().print(b.toString().toUpperCase());
	}
}
