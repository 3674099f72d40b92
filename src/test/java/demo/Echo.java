/*
 * Test servlet that echoes, in three plain-text lines, the servlet name, method, paths and query,
 * the sorted parameters with init parameters a and b, the X-Test header, the body length and the
 * admin role check.
 */
package demo;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Test servlet: shows what the engine handed it. */
public class Echo extends HttpServlet
{
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// A TreeSet sorts the "name=v1|v2" entries, so the output does not depend on parameter
		// order.
		TreeSet params = new TreeSet();
		for (Enumeration e = req.getParameterNames(); e.hasMoreElements(); )
		{
			String n = (String)e.nextElement();
			params.add(n + "=" + String.join("|", req.getParameterValues(n)));
		}
		long body = 0;
		// A form post's body is left to parameter parsing; any other body is read to the end only
		// to count its bytes.
		if (!"application/x-www-form-urlencoded".equals(req.getContentType()))
		{
			InputStream in = req.getInputStream();
			byte[] b = new byte[4096];
			// The loop stops at the first read that returns 0 or -1.
			for (int n; (n = in.read(b)) > 0; )
				body += n;
		}
		res.setContentType("text/plain");
		PrintWriter w = res.getWriter();
		w.println("name=" + getServletConfig().getServletName() + " method=" + req.getMethod() + " servletPath="
			+ req.getServletPath() + " pathInfo=" + req.getPathInfo() + " query=" + req.getQueryString());
		w.println("params=" + params + " init=" + getInitParameter("a") + "," + getInitParameter("b"));
		w.println("header=" + req.getHeader("X-Test") + " body=" + body + " role=" + req.isUserInRole("admin"));
		w.close();
	}
}
