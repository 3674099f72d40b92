/*
 * Starts an Engine with default settings and checks the startup banner, the property files it
 * writes under data/default and a static page served from the docs folder. The other tests run the
 * command line through Engine.run with no arguments, with a missing root, with a non-numeric port
 * and with a port already held open, and check the printed messages. In the failing cases the
 * "ready to process requests" line must be absent.
 */
package seldabex.servletexec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * Starting the engine from the command line, as the README does.
 */
public class StartTest
{
	@Test
	public void startsWithDefaultPrefsAndServesThroughTheStandIn() throws Exception
	{
		Engine e = new Engine();
		try
		{
			Engine.write(e.docs, "index.html", "<p>static page</p>");
			e.start();
			String out = e.output();
			assertTrue(out, out.contains("Initializing ServletExec 3.0 with the following settings:"));
			// The root is printed with a trailing separator after the docs path.
			assertTrue(out, out.contains("root      = " + e.docs.getPath() + File.separator));
			// All six property files must exist after the first start, even though none was
			// written beforehand.
			for (String f : new String[] { "servlets.properties", "rules.properties", "mimeservlets.properties",
				"logging.properties", "session.properties", "security.properties" })
				assertTrue(f, new File(e.data, "default/" + f).isFile());
			String reply = e.get("/index.html");
			assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK"));
			assertTrue(reply, reply.endsWith("<p>static page</p>"));
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void withoutArgumentsPrintsUsage() throws Exception
	{
		String out = Engine.run("ServletExec");
		assertTrue(out, out.startsWith("usage: java [-options] ServletExec [-arguments]"));
		// A port alone is not enough: without -root the engine prints an error.
		out = Engine.run("ServletExec", "-port", "8888");
		assertTrue(out, out.contains("ERROR: the -root parameter must be specified."));
	}

	@Test
	public void badOrBusyPortDoesNotStart() throws Exception
	{
		String out = Engine.run("ServletExec", "-root", "/tmp", "-port", "abc");
		// The port text goes straight to integer parsing, so "abc" surfaces as a
		// NumberFormatException.
		assertTrue(out, out.contains("NumberFormatException: For input string: \"abc\""));
		assertFalse(out, out.contains("ready to process requests"));
		Engine e = new Engine();
		// Port 0 binds any free port; the socket stays open during the run, so the engine's bind
		// fails with a BindException.
		ServerSocket busy = new ServerSocket(0);
		out = Engine.run("ServletExec", "-root", e.docs.getPath(), "-home", e.home.getPath(), "-port", "" + busy.getLocalPort());
		busy.close();
		assertTrue(out, out.contains("Received an exception when starting server: java.net.BindException"));
		assertFalse(out, out.contains("ready to process requests"));
	}
}
