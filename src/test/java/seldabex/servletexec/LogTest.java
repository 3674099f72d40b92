/*
 * Runs the engine with logging settings written into its data folder and checks where lines end
 * up. Console output is stamped into ServletExec.log and rolled to numbered backups. Servlet.log
 * files are checked for the default host, a virtual host and a web application. The tests also
 * cover the -log override and the admin page that lists recent entries. The nested Log servlet
 * writes the entries, and each test builds its own Engine and stops it in finally.
 */
package seldabex.servletexec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * ServletExec.log and the Servlet.log files of hosts and applications.
 */
public class LogTest
{
	/** Prints its parameter m to System.out and logs it, with a Euro sign, to Servlet.log. */
	public static class Log extends HttpServlet
	{
		public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
		{
			String m = req.getParameter("m");
			System.out.println(m);
			getServletContext().log(m + " \u20ac");
			res.getWriter().print("logged");
		}
	}

	/**
	 * Tests append a number and 300 x's, so the tenth line starts with 9xxx and a handful of
	 * requests fill several files under rollover=1.
	 */
	private static final String LOG = "/servlet/" + Log.class.getName() + "?m=";

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** Waits for the logger thread to write the text; returns the file. */
	private static String read(File f, String text) throws Exception
	{
		// Polls up to 100 times, 50 ms apart, about five seconds, since the logger writes on
		// another thread; after that the file is read anyway, so a file that never appears throws.
		for (int i = 0; i < 100 && !(f.exists() && read(f).contains(text)); i++)
			Thread.sleep(50);
		return read(f);
	}

	private static String lines(int n)
	{
		// n NUL chars each turned into x: lines(3) gives xxx.
		return new String(new char[n]).replace('\0', 'x');
	}

	@Test
	public void consoleGoesToServletExecLogStampedAndRolledOver() throws Exception
	{
		Engine e = new Engine().servlet(Log.class);
		File logs = new File(e.dir, "logs"), other = new File(e.dir, "other");
		Engine.write(e.data, "selogging.properties", "servletexec.log.rollover=1\nservletexec.log.backups=2\n"
			+ "servletexec.log.dir=" + logs + "/\nservletexec.servlet.log.dir=" + logs + "/\n");
		try
		{
			e.start();
			for (int i = 0; i < 10; i++)
				e.get(LOG + i + lines(300));
			assertTrue(e.output().contains("9xxx"));	// the console keeps its copy
			// Every line of the current file and both backups must open with a bracketed stamp of
			// weekday, month, day, time, one more field and a four-digit year.
			for (String f : new String[] { "", ".1", ".2" })
				for (String line : read(new File(logs, "ServletExec.log" + f)).split("\n"))
					assertTrue(f + ": " + line, line.matches("\\[\\w{3} \\w{3} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d .+ \\d{4}\\] .*"));
			assertTrue(read(new File(logs, "ServletExec.log")).contains("9xxx"));
			// backups=2 keeps no third backup.
			assertFalse(new File(logs, "ServletExec.log.3").exists());
			e.stop();
			// -log overrides the saved prefs
			e.start("-log", other.getPath());
			e.get(LOG + "over");
			assertTrue(read(new File(other, "ServletExec.log")).contains("] over\n"));
			assertFalse(read(new File(logs, "ServletExec.log")).contains("over"));
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void servletLogOfHostsAndApplications() throws Exception
	{
		Engine e = new Engine().servlet(Log.class);
		File app = new File(e.dir, "app"), vh = new File(e.dir, "vh");
		vh.mkdirs();
		Engine.write(e.data, "default/logging.properties", "servlet.log.buffer=0\nservlet.log.rollover=1\n");
		Engine.write(e.data, "default/application.properties", "application.app.path=/app/\napplication.app.location=" + app + "\n");
		Engine.write(app, "WEB-INF/web.xml", "<web-app><display-name>app</display-name></web-app>\n");
		String cls = "WEB-INF/classes/" + Log.class.getName().replace('.', '/') + ".class";
		new File(app, cls).getParentFile().mkdirs();
		Files.copy(new File(e.servlets, Log.class.getName().replace('.', '/') + ".class").toPath(), new File(app, cls).toPath());
		try
		{
			e.start("-root", "vh=" + vh);
			for (int i = 0; i < 5; i++)
				e.get(LOG + i + lines(300));
			// read() also decodes with the platform charset, so encoding the Euro sign the same
			// way gives what the comparison sees.
			String euro = new String(" \u20ac\n".getBytes());	// as the platform can write it
			String log = read(new File(e.home, "Servlet.log"), "] 4" + lines(300) + euro);
			assertTrue(log, log.contains("] 4" + lines(300) + euro));
			assertTrue(read(new File(e.home, "Servlet.log.1")).startsWith("["));
			e.get(LOG + "vhost", "Host: vh");
			e.get("/app" + LOG + "app");
			e.post("/servlet/admin?Shutdown", "application/x-www-form-urlencoded", "Shutdown=Shutdown".getBytes());
			log = read(new File(e.home, "vh/Servlet.log")) + read(new File(e.home, "app/Servlet.log"));
			assertTrue(log, log.contains("] vhost" + euro) && log.contains("] app" + euro));
			// The split gives two parts only if the two files together hold two Logging stopped
			// lines, the last one ending the application's file, so the shutdown must have closed
			// both logs.
			assertTrue(log, log.split("\\] Logging stopped\n").length == 2);
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void viewLogsShowsAnEntryLoggedJustBefore() throws Exception
	{
		Engine e = new Engine().servlet(Log.class).start();
		try
		{
			for (int i = 0; i < 10; i++)
			{
				e.get(LOG + "entry" + i);
				// Asks for one entry of Servlet.log right after logging; the spaces around the
				// entry appear as &nbsp; in the page.
				String page = Engine.body(e.post("/servlet/admin?ViewLogEntries", "application/x-www-form-urlencoded",
					"logfile=Servlet.log&entries=1".getBytes()));
				assertTrue(page, page.contains("&nbsp;entry" + i + "&nbsp;"));
			}
		}
		finally
		{
			e.stop();
		}
	}
}
