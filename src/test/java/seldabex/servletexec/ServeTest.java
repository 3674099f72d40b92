/*
 * Starts one engine for the class with the demo servlets and configuration for servlets, rules and
 * MIME servlets. It also sets up a second host vh with its own root and error page, an extra
 * folder, a MIME types file and a client allow list. Replies are then fetched and checked through
 * the web server process. One test speaks to the engine port directly in its framed protocol to
 * pick the client address. The tests share that engine, so servlets loaded and the vh2 host added
 * through the admin page stay for later tests.
 */
package seldabex.servletexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serving requests: the connector, servlets, aliases, chains, filters, files, errors and virtual
 * hosts, through the web-server stand-in.
 */
public class ServeTest
{
	private static Engine e;
	private static File vdocs, addl;

	@BeforeClass
	public static void start() throws Exception
	{
		e = new Engine();
		// Copies the four demo servlets into the Servlets folder, where /servlet/ names such as
		// demo.Echo load them.
		e.servlet(demo.Echo.class).servlet(demo.Lines.class).servlet(demo.Upper.class).servlet(demo.Peak.class);
		// lines loads at startup; b's quoted value keeps its comma; demo reuses Lines with type
		// text/x-demo.
		Engine.write(e.data, "default/servlets.properties", "servlets.startup=lines\n"
			+ "servlet.echo.code=demo.Echo\nservlet.echo.initArgs=a=1,b=\"x,y\"\n"
			+ "servlet.lines.code=demo.Lines\nservlet.upper.code=demo.Upper\n"
			+ "servlet.demo.code=demo.Lines\nservlet.demo.initArgs=type=text/x-demo\n");
		// Prefix and suffix aliases, a chain of lines then upper, nested prefixes /a and /a/b, and
		// an invoker prefix.
		Engine.write(e.data, "default/rules.properties", "/hello=echo\n*.ext=echo\n/chain=lines,upper\n"
			+ "/app=echo\n/a=echo\n/a/b=lines\n/inv=invoker\n");
		// Replies of type text/x-demo go through upper, which answers as text/html.
		Engine.write(e.data, "default/mimeservlets.properties", "text/x-demo=upper\n");
		// Host vh shares the Servlets folder and uses /error.html from its own root for errors.
		Engine.write(e.data, "servers.properties", "servletexec.vh.servlets=" + e.servlets + "/\n"
			+ "servletexec.vh.errorpage=/error.html\n");
		Engine.write(e.docs, "index.html", "<p>default root</p>");
		Engine.write(e.docs, "f.tst", "test type");
		vdocs = new File(e.dir, "vdocs");
		Engine.write(vdocs, "index.html", "<p>vh root</p>");
		Engine.write(vdocs, "error.html", "<p>vh error page</p>");
		addl = new File(e.dir, "addl");
		Engine.write(addl, "e.txt", "additional");
		File mime = Engine.write(e.dir, "mime.types", "# types\ntype=application/x-test exts=tst\n");
		// -root adds host vh's root, -addl serves addl under /extra, -mimetypes adds type tst, and
		// -allow lists the client addresses the engine accepts.
		e.start("-root", "vh=" + vdocs, "-addl", "/extra=" + addl, "-mimetypes", mime.getPath(),
			"-allow", "127.0.0.1,127.0.0.8");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		e.stop();
	}

	@Test
	public void servletFromTheServletsFolder() throws Exception
	{
		String r = e.get("/servlet/demo.Echo/extra?a=1&a=2&b=x=y&&", "X-Test: yes");
		assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(r, r.contains("name=demo.Echo method=GET servletPath=/servlet/demo.Echo pathInfo=/extra query=a=1&a=2&b=x=y&&"));
		// Repeated names collect their values, a value keeps its second equals sign, and the empty
		// pairs from && are dropped.
		assertTrue(r, r.contains("params=[a=1|2, b=x=y]"));
		assertTrue(r, r.contains("header=yes body=0 role=false"));
		r = e.get("/servlet/demo.Echo", "Accept-Charset: utf-8;q=0.7, *;q=0.3");
		// Of utf-8 at q 0.7 and anything at q 0.3, utf-8 is chosen and named in the content type.
		assertTrue(r, r.contains("Content-Type: text/plain; charset=utf-8\r\n") && r.contains("body=0"));
		// A .class suffix on the name still finds demo.Echo.
		assertTrue(e.get("/servlet/demo.Echo.class/p").contains("pathInfo=/p"));
		// a body over 48 KB arrives whole; a form post gives parameters
		r = e.post("/servlet/demo.Echo", "application/octet-stream", new byte[100000]);
		assertTrue(r, r.contains("method=POST") && r.contains("body=100000"));
		r = e.post("/servlet/demo.Echo?a=0", "application/x-www-form-urlencoded", "a=3&c=4".getBytes());
		// The query's a=0 comes before the posted a=3.
		assertTrue(r, r.contains("params=[a=0|3, c=4]"));
		// the admin reads a form twice: PostArgs, then getParameter
		r = e.post("/servlet/admin?AddServer", "application/x-www-form-urlencoded",
			("serverName=vh2&allow=127.0.0.1&servletsFolder=" + e.servlets).getBytes());
		assertTrue(r, r.contains("vh2 Added Successfully"));
	}

	@Test
	public void configuredStartupAndReloadedServlets() throws Exception
	{
		// lines is in servlets.startup, so its init line comes before the ready line.
		assertTrue(e.output(), e.output().indexOf("Lines init lines") < e.output().indexOf("ready to process"));
		assertTrue(e.get("/servlet/echo").contains("name=echo") && e.get("/servlet/echo").contains("init=1,x,y"));
		compile("Ver", "first");
		assertTrue(e.get("/servlet/Ver").endsWith("first"));
		assertTrue(e.get("/servlet/Ver").endsWith("first"));
		compile("Ver", "second");
		// The new time, 5 s ahead, makes the rebuilt class look newer than the loaded one, so the
		// engine reloads it.
		new File(e.servlets, "Ver.class").setLastModified(System.currentTimeMillis() + 5000);
		assertTrue(e.get("/servlet/Ver").endsWith("second"));
	}

	private static void compile(String name, String text) throws Exception
	{
		compile(name, text, e.servlets);
	}

	private static void compile(String name, String text, File dir) throws Exception
	{
		// The generated servlet overrides the generic service method to print text; javac must
		// return 0.
		File src = Engine.write(e.dir, name + ".java", "public class " + name + " extends javax.servlet.http.HttpServlet {"
			+ " public void service(javax.servlet.ServletRequest q, javax.servlet.ServletResponse r) throws java.io.IOException"
			+ " { r.getOutputStream().print(\"" + text + "\"); } }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/lib/servlet-api-2.2.jar" + File.pathSeparator + dir,
			"-d", dir.getPath(), src.getPath()));
	}

	@Test
	public void servletFromAnArchiveThatListsASubclassFirst() throws Exception
	{
		File dir = new File(e.dir, "jar");
		compile("Zip", "from the jar", dir);
		Engine.write(e.dir, "ZipSub.java", "public class ZipSub extends Zip {}");
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/lib/servlet-api-2.2.jar" + File.pathSeparator + dir,
			"-d", dir.getPath(), new File(e.dir, "ZipSub.java").getPath());
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(e.servlets, "Zip.jar")));
		// ZipSub is written first, so the engine must still pick Zip by name rather than the first
		// class in the archive.
		for (String c : new String[] { "ZipSub.class", "Zip.class" })
		{
			jar.putNextEntry(new JarEntry(c));
			jar.write(Files.readAllBytes(new File(dir, c).toPath()));
		}
		jar.close();
		assertTrue(e.get("/servlet/Zip").endsWith("from the jar"));
	}

	@Test
	public void aliasesChainsAndFilters() throws Exception
	{
		String r = e.get("/hello/p?x=1");
		assertTrue(r, r.contains("name=echo method=GET servletPath=/hello pathInfo=/p query=x=1"));
		r = e.get("/dir/page.ext");
		// A suffix alias puts the whole path in servletPath and leaves pathInfo null.
		assertTrue(r, r.contains("name=echo method=GET servletPath=/dir/page.ext pathInfo=null"));
		// lines writes 2000 lines, upper reads them as its input
		r = e.get("/chain");
		assertTrue(r, r.contains("\r\n\r\nLINE 0\n") && r.endsWith("LINE 1999\n"));
		// demo sends text/x-demo, which mimeservlets.properties hands to upper
		r = e.get("/servlet/demo");
		assertTrue(r, r.contains("Content-Type: text/html") && r.endsWith("LINE 1999\n"));
	}

	@Test
	public void filesAndErrors() throws Exception
	{
		String r = e.get("/index.html");
		assertTrue(r, r.contains("Content-Type: text/html") && r.endsWith("<p>default root</p>"));
		assertTrue(e.get("/f.tst?x=1").contains("Content-Type: application/x-test"));
		assertTrue(e.get("/extra/e.txt").endsWith("additional"));
		// Both the plain and the encoded .. are refused with 404 rather than leaving the root.
		assertTrue(e.get("/../docs/index.html").startsWith("HTTP/1.0 404"));
		assertTrue(e.get("/%2e%2e/docs/index.html").startsWith("HTTP/1.0 404"));
		r = e.get("/missing.html");
		assertTrue(r, r.startsWith("HTTP/1.0 404 Not found") && r.endsWith("The following error occurred:  404 - Not found"));
		// With Host vh:8080 the port is ignored and vh's own error page is sent.
		assertTrue(e.get("/missing.html", "Host: vh:8080").endsWith("<p>vh error page</p>"));
		r = e.get("/servlet/lines?boom=1");
		assertTrue(r, r.startsWith("HTTP/1.0 500") && r.contains("javax.servlet.ServletException: boom requested"));
		// The engine output names the host and servlet path with the exception.
		assertTrue(e.output().contains("(default) ServletExec: /servlet/lines: javax.servlet.ServletException: boom requested"));
	}

	@Test
	public void allowListAndVirtualHosts() throws Exception
	{
		assertEquals("HTTP/1.0 403 Forbidden\r\nServer: ServletExecApache\r\nContent-type: text/html\r\n\r\n"
			+ "Requests from 127.0.0.9 are not allowed.", direct("127.0.0.9"));
		assertTrue(e.output().contains("allow     = 127.0.0.1,127.0.0.8"));
		assertTrue(direct("127.0.0.8").endsWith("<p>default root</p>"));
		// Host names match in any case, and the port does not matter.
		assertTrue(e.get("/index.html", "Host: VH:8080").endsWith("<p>vh root</p>"));
		// Host vh has its own servlets.properties in the data folder.
		assertTrue(new File(e.data, "vh/servlets.properties").isFile());
	}

	/** A request straight to the engine from the given local address; the frames' data. */
	private static String direct(String from) throws Exception
	{
		// Binds the local end to the given loopback address, so the engine sees that address as
		// the client.
		Socket s = new Socket(InetAddress.getLoopbackAddress(), e.port, InetAddress.getByName(from), 0);
		// After the HTTP head come connector lines closed by an empty line; the first two carry
		// the given address.
		s.getOutputStream().write(("GET /index.html HTTP/1.0\r\nHost: localhost\r\n\r\n" + from + "\r\n" + from
			+ "\r\nlocalhost\r\n80\r\nTest\r\nfalse\r\n\r\n").getBytes());
		InputStream in = s.getInputStream();
		StringBuffer data = new StringBuffer();
		for (int cmd; (cmd = in.read()) != -1; )
		{
			// Each reply frame is a zero command byte, a four-byte big-endian length and that many
			// data bytes; bytes 0 0 1 4 give 260.
			assertEquals(0, cmd);
			byte[] b = in.readNBytes((in.read() << 24) | (in.read() << 16) | (in.read() << 8) | in.read());
			data.append(new String(b));
		}
		s.close();
		return data.toString();
	}

	@Test
	public void unregisteredServesFiveRequestsAtOnce() throws Exception
	{
		e.get("/servlet/demo.Peak");	// loaded before the burst
		Thread[] t = new Thread[8];
		final String[] r = new String[t.length];
		for (int i = 0; i < t.length; i++)
		{
			final int n = i;
			t[i] = new Thread() {
				public void run()
				{
					try { r[n] = e.get("/servlet/demo.Peak"); } catch (Exception x) { r[n] = x.toString(); }
				}
			};
			t[i].start();
		}
		for (int i = 0; i < t.length; i++)
			t[i].join();
		for (int i = 0; i < t.length; i++)
			assertTrue(r[i], r[i].matches("(?s)HTTP/1.0 200 OK.*peak=[1-5]"));
		assertTrue(String.join(" ", r), String.join(" ", r).contains("peak=5"));
	}

	@Test
	public void engineLogLines() throws Exception
	{
		String log = new String(Files.readAllBytes(new File(e.home, "ServletExec.log").toPath()));
		// Both lines carry a bracketed stamp; \r?\n accepts either line end.
		assertTrue(log, log.matches("(?s).*\\[[^\\]]+\\] Lines init lines\\r?\\n.*"));
		assertTrue(log, log.matches("(?s).*\\[[^\\]]+\\] ServletExec is ready to process requests\\r?\\n.*"));
	}

	@Test
	public void mappingRules() throws Exception
	{
		// a prefix matches whole segments only
		assertTrue(e.get("/app/x").contains("servletPath=/app pathInfo=/x"));
		// /apple starts with /app but not as a whole segment, and nothing else maps it.
		assertTrue(e.get("/apple").startsWith("HTTP/1.0 404"));
		// the longest prefix wins
		assertTrue(e.get("/a/b/c").contains("line 0"));
		// /a/c does not reach /a/b, so /a takes it with pathInfo /c.
		assertTrue(e.get("/a/c").contains("servletPath=/a pathInfo=/c"));
		// an invoker prefix takes the next segment as the servlet
		assertTrue(e.get("/inv/demo.Echo/p").contains("name=demo.Echo method=GET servletPath=/inv/demo.Echo pathInfo=/p"));
		// a suffix alias has no path info; prefixes are tried first
		assertTrue(e.get("/app/y.ext").contains("servletPath=/app pathInfo=/y.ext"));
	}
}
