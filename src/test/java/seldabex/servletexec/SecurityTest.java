/*
 * Starts one engine under the security manager named in vmsettings.properties. The default host's
 * security.properties turns off three switches and names one folder for reading and writing.
 * demo.Guarded runs from the Servlets folder and, as remote, from a codebase URL. It replies
 * either denied or its result followed by " ok".
 */
package seldabex.servletexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The security manager chosen in the VM settings: servlets from the Servlets folder are held to
 * their host's security.properties, codebase servlets are untrusted, the engine works as before.
 */
public class SecurityTest
{
	private static Engine e;
	private static File allowed, codebase;

	@BeforeClass
	public static void start() throws Exception
	{
		e = new Engine();
		e.servlet(demo.Guarded.class);
		allowed = new File(e.dir, "allowed");
		Engine.write(allowed, "a.txt", "allowed text");
		Engine.write(e.dir, "secret.txt", "secret text");
		codebase = new File(e.dir, "codebase");
		// write creates codebase/demo and an empty file, which the copy then replaces.
		Files.copy(new File(e.servlets, "demo/Guarded.class").toPath(), Engine.write(codebase, "demo/Guarded.class", "").toPath(),
			java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Engine.write(e.data, "vmsettings.properties", "vm.securityManager=seldabex.servletexec.SESecurityManager\n");
		Engine.write(e.data, "default/security.properties", "security.execute=false\nsecurity.classloader=false\n"
			+ "security.properties.read=false\nsecurity.directories.read=" + allowed + "/\n"
			+ "security.directories.write=" + allowed + "/\n");
		// The name remote gets the same class as demo.Guarded, loaded from the codebase folder's
		// URL.
		Engine.write(e.data, "default/servlets.properties", "servlet.JSP10Servlet.code=seldabex.servletexec.JSP10Servlet\n"
			+ "servlet.remote.code=demo.Guarded\nservlet.remote.codebase=" + codebase.toURI() + "\n");
		Engine.write(e.docs, "index.html", "<p>page</p>");
		Engine.write(e.docs, "a.jsp", "A<jsp:include page=\"b.jsp\" flush=\"true\"/>");
		Engine.write(e.docs, "b.jsp", "B<%= 1 + 1 %>");
		e.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		e.stop();
	}

	private String run(String servlet, String op, String arg) throws Exception
	{
		// Returns the body only, without status line and headers.
		return Engine.body(e.get("/servlet/" + servlet + "?op=" + op + "&arg=" + arg));
	}

	@Test
	public void servletHeldToItsHostsSettings() throws Exception
	{
		// A file outside the allowed folder is denied, one inside is read, running a program is
		// denied, and static files are still served.
		assertEquals("denied", run("demo.Guarded", "read", e.dir + "/secret.txt"));
		assertEquals("allowed text ok", run("demo.Guarded", "read", allowed + "/a.txt"));
		assertEquals("denied", run("demo.Guarded", "exec", "true"));
		assertTrue(e.get("/index.html").endsWith("<p>page</p>"));
	}

	@Test
	public void engineTrustedServletsNot() throws Exception
	{
		// the engine, called by a servlet or page: include, System.out, HTTP session, page compile
		String r = run("demo.Guarded", "include", "/index.html");
		assertTrue(r, r.contains("<p>page</p>") && r.endsWith(" ok"));
		// The servlet's console line reaches ServletExec.log.
		assertTrue(new String(Files.readAllBytes(new File(e.home, "ServletExec.log").toPath())).contains("Guarded includes"));
		assertEquals("AB2", Engine.body(e.get("/a.jsp")));
		// the servlet itself: only its allowed directory and its host's prefs folder
		assertEquals("denied", run("demo.Guarded", "read", allowed + "/../secret.txt"));
		assertEquals(" ok", run("demo.Guarded", "write", allowed + "/w.txt"));
		assertEquals("denied", run("demo.Guarded", "write", e.dir + "/w.txt"));
		// The write went only to the allowed folder.
		assertTrue(new File(allowed, "w.txt").exists() && !new File(e.dir, "w.txt").exists());
		// The reply begins with the first setting of the host's own security.properties.
		assertEquals("security.execute=false ok", run("demo.Guarded", "read", e.data + "/default/security.properties"));
		Engine.write(e.data, "default2/a.txt", "another host's");
		// default2 is another host's folder, so it is denied.
		assertEquals("denied", run("demo.Guarded", "read", e.data + "/default2/a.txt"));
		assertEquals("denied", run("demo.Guarded", "prop", "user.home"));
		// The expected text uses the test VM's own os.name.
		assertEquals(System.getProperty("os.name") + " ok", run("demo.Guarded", "prop", "os.name"));
		assertEquals("denied", run("demo.Guarded", "loader", ""));
		// loaded through a codebase: untrusted, even in the allowed directory
		assertEquals("denied", run("remote", "read", allowed + "/a.txt"));
	}
}
