package seldabex.servletexec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: runs ServletExec the way the README starts it, with the web-server stand-in in
 * front, in a fresh home and document root, and sends raw HTTP requests through the stand-in.
 */
public final class Engine
{
	public final File dir, home, docs, servlets, data;
	public int port, webPort;
	/** Extra arguments for the stand-in, such as -cert file. */
	public String[] webArgs = {};
	private Process engine, web;
	private final StringBuffer output = new StringBuffer();
	/** The engine's class path; a user adds the folders of page beans and tag classes to it. */
	public String classpath = "target/classes" + File.pathSeparator + "target/lib/*";

	public Engine() throws Exception
	{
		// Each Engine gets its own temporary tree, so tests never share settings or data.
		dir = Files.createTempDirectory("se").toFile();
		home = new File(dir, "home");
		docs = new File(dir, "docs");
		servlets = new File(home, "Servlets");
		data = new File(home, "ServletExecData");
		servlets.mkdirs();
		docs.mkdirs();
	}

	/** Starts the engine with -root, -home and -port plus the given arguments, and the stand-in. */
	public Engine start(String... args) throws Exception
	{
		port = freePort();
		webPort = freePort();
		// Both ports come from freePort, which closes its socket, so the second call can return
		// the same port.
		while (webPort == port)
			webPort = freePort();
		// Output accumulates across starts, so the ready line is searched for only after this
		// point.
		int from = output.length();	// a restart waits for its own ready line
		List<String> cmd = new ArrayList<String>(Arrays.asList("-root", docs.getPath(), "-home", home.getPath(), "-port", "" + port));
		cmd.addAll(Arrays.asList(args));
		engine = javaCp(classpath, "ServletExec", cmd.toArray(new String[0]));
		read(engine);
		long end = System.currentTimeMillis() + 30000;
		while (output().indexOf("ServletExec is ready to process requests", from) == -1)
		{
			// Gives up after 30 s, or as soon as the engine process exits, and shows what it
			// printed.
			if (System.currentTimeMillis() > end || !engine.isAlive())
				throw new IllegalStateException("engine did not start:\n" + output());
			Thread.sleep(50);
		}
		List<String> w = new ArrayList<String>(Arrays.asList("-port", "" + webPort, "-engine", "127.0.0.1:" + port));
		w.addAll(Arrays.asList(webArgs));
		web = java("WebServer", w.toArray(new String[0]));
		read(web);
		while (!listening(webPort))
			Thread.sleep(50);
		return this;
	}

	/** Runs a main class of the build the way the README does; the output is kept. */
	public static Process java(String main, String... args) throws Exception
	{
		// The same class path as the default classpath field.
		return javaCp("target/classes" + File.pathSeparator + "target/lib/*", main, args);
	}

	private static Process javaCp(String cp, String main, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", cp, main));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	public static String run(String main, String... args) throws Exception
	{
		Process p = java(main, args);
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	private void read(final Process p)
	{
		// Drains the process output into the buffer so the child never blocks on a full pipe.
		Thread t = new Thread() {
			public void run()
			{
				try
				{
					InputStream in = p.getInputStream();
					byte[] b = new byte[4096];
					int n;
					while ((n = in.read(b)) != -1)
						output.append(new String(b, 0, n));
				}
				catch (Exception e) {}
			}
		};
		// A daemon thread, so it does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
	}

	public String output()
	{
		return output.toString();
	}

	public void stop() throws Exception
	{
		if (web != null)
			web.destroy();
		if (engine != null)
			engine.destroy();
		if (engine != null)
			engine.waitFor();
	}

	public boolean alive()
	{
		// Only valid after start; before it the engine process is null.
		return engine.isAlive();
	}

	/** Copies a compiled test servlet into the Servlets folder. */
	public Engine servlet(Class c) throws Exception
	{
		// The class is placed under its package path inside the Servlets folder.
		File to = new File(servlets, c.getName().replace('.', '/') + ".class");
		to.getParentFile().mkdirs();
		Files.copy(new File("target/test-classes/" + c.getName().replace('.', '/') + ".class").toPath(), to.toPath(),
			java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return this;
	}

	/** Writes a file under the home, the data folder or the docs, creating folders. */
	public static File write(File base, String path, String text) throws Exception
	{
		File f = new File(base, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
		return f;
	}

	public String get(String path, String... headers) throws Exception
	{
		return request("GET", path, null, null, headers);
	}

	public String post(String path, String type, byte[] body, String... headers) throws Exception
	{
		return request("POST", path, type, body, headers);
	}

	/** A raw HTTP/1.0 request through the stand-in; the whole reply, status line included. */
	public String request(String method, String path, String type, byte[] body, String... headers) throws Exception
	{
		Socket s = new Socket("127.0.0.1", webPort);
		s.setSoTimeout(60000);
		StringBuffer req = new StringBuffer(method + " " + path + " HTTP/1.0\r\n");
		boolean host = false;
		for (String h : headers)
		{
			req.append(h).append("\r\n");
			host |= h.toLowerCase().startsWith("host:");
		}
		// A default Host header is added unless the caller gave one, since a Host header such as
		// "Host: shop" selects a virtual server.
		if (!host)
			req.append("Host: 127.0.0.1:" + webPort + "\r\n");
		if (body != null)
			req.append("Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n");
		req.append("\r\n");
		OutputStream out = s.getOutputStream();
		out.write(req.toString().getBytes("ISO-8859-1"));
		if (body != null)
			out.write(body);
		out.flush();
		// Reads until the server closes the connection, as it does for HTTP/1.0.
		byte[] reply = s.getInputStream().readAllBytes();
		s.close();
		return new String(reply, "ISO-8859-1");
	}

	public static String body(String reply)
	{
		int i = reply.indexOf("\r\n\r\n");
		// Everything after the first blank line. With none, the whole reply is returned.
		return (i == -1) ? reply : reply.substring(i + 4);
	}

	public static int freePort() throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	private static boolean listening(int port)
	{
		try
		{
			new Socket(InetAddress.getLoopbackAddress(), port).close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
