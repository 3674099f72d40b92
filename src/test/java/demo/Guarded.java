/*
 * Test servlet that tries the operation named by op on arg: read a file's first line, create a
 * file, run a command, read a system property, make a class loader, or include a resource after
 * setting a session attribute. A SecurityException prints "denied"; otherwise " ok" follows any
 * output.
 */
package demo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Test servlet: tries what ?op= names on ?arg= and prints "ok" or "denied". */
public class Guarded extends HttpServlet
{
	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		PrintWriter out = res.getWriter();
		String op = req.getParameter("op"), arg = req.getParameter("arg");
		try
		{
			if (op.equals("read"))
				out.print(new BufferedReader(new FileReader(arg)).readLine());
			else if (op.equals("write"))
				new FileWriter(arg).close();
			else if (op.equals("exec"))
				Runtime.getRuntime().exec(arg).waitFor();
			else if (op.equals("prop"))
				out.print(System.getProperty(arg));
			else if (op.equals("loader"))
				new java.net.URLClassLoader(new java.net.URL[0]);
			else if (op.equals("include"))
			{
				System.out.println("Guarded includes " + arg);
				// The session is created before the include, so the included resource runs with a
				// session already in place.
				req.getSession(true).setAttribute("a", "b");
				getServletContext().getRequestDispatcher(arg).include(req, res);
			}
			// An op matching none of the branches also reaches this line and prints " ok".
			out.print(" ok");
		}
		catch (SecurityException e)
		{
			out.print("denied");
		}
		catch (InterruptedException e) {}
	}
}
