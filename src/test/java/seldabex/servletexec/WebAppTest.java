/*
 * start() builds three web applications on disk, writes application.properties and the admin
 * credentials, and starts one Engine shared by every test until stop(). app() writes a web.xml
 * with the given DOCTYPE and body, copies ApplServlet into WEB-INF/classes and packs Lib into
 * WEB-INF/lib/lib.jar; the shop folder is then zipped entry by entry into shop.war. Every mapped
 * name runs appl.ApplServlet, whose reply starts with that name followed by servletPath, pathInfo
 * and other values, so the assertions can read which mapping won. Because the engine is shared,
 * changes made by one test, such as the session timeout of 7 or the added application "n", remain
 * visible to tests that run later.
 */
package seldabex.servletexec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Web applications, declared in application.properties and served through the stand-in: "shop" is
 * a folder with a 2.2 web.xml, "w" a .war of the same folder, "m" a folder whose 2.3 web.xml
 * DOCTYPE the resolver does not know, with overlapping mappings and a default servlet.
 */
public class WebAppTest
{
	/**
	 * The first %s is the servlet name and the second holds extra elements such as init-params or
	 * load-on-startup.
	 */
	private static final String SERVLET = "<servlet><servlet-name>%s</servlet-name><servlet-class>appl.ApplServlet</servlet-class>%s</servlet>";
	private static final String MAP = "<servlet-mapping><servlet-name>%s</servlet-name><url-pattern>%s</url-pattern></servlet-mapping>";
	/**
	 * Basic credentials root:pw, matching the servletexec.username and password written to
	 * servers.properties in start().
	 */
	private static final String AUTH = "Authorization: Basic " + Base64.getEncoder().encodeToString("root:pw".getBytes());
	private static Engine e;
	private static File shop, m;

	@BeforeClass
	public static void start() throws Exception
	{
		e = new Engine();
		// Shop's web.xml: greeting=hello for the context, colour=red only for "one", "boot" loaded
		// at startup, exact, prefix, suffix and /err mappings, a mapping without url-pattern that
		// the admin page reports, a 20-minute timeout, the foo MIME type, a missing welcome file
		// before index.html, and error pages for 404 and IllegalStateException.
		shop = app("shop", "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN\" \"http://java.sun.com/j2ee/dtds/web-app_2_2.dtd\">",
			"<display-name>Shop</display-name><context-param><param-name>greeting</param-name><param-value>hello</param-value></context-param>"
			+ String.format(SERVLET, "one", "<init-param><param-name>colour</param-name><param-value>red</param-value></init-param>")
			+ String.format(SERVLET, "boot", "<init-param><param-name>startup</param-name><param-value>y</param-value></init-param><load-on-startup>1</load-on-startup>")
			+ String.format(MAP, "one", "/exact") + String.format(MAP, "one", "/pre/*") + String.format(MAP, "one", "*.do") + String.format(MAP, "one", "/err")
			+ "<servlet-mapping><servlet-name>one</servlet-name></servlet-mapping>"
			+ "<session-config><session-timeout>20</session-timeout></session-config>"
			+ "<mime-mapping><extension>foo</extension><mime-type>text/x-foo</mime-type></mime-mapping>"
			+ "<welcome-file-list><welcome-file>missing.html</welcome-file><welcome-file>index.html</welcome-file></welcome-file-list>"
			+ "<error-page><error-code>404</error-code><location>/404.html</location></error-page>"
			+ "<error-page><exception-type>java.lang.IllegalStateException</exception-type><location>/err</location></error-page>");
		Engine.write(shop, "a.foo", "foo file");
		Engine.write(shop, "a+b.html", "a plus");
		Engine.write(shop, "dir/index.html", "<p>welcome</p>");
		Engine.write(shop, "404.html", "<p>not here</p>");
		// The JSP prints "jsp 3 " and the context path, then includes dir/index.html, so /shop
		// gives "jsp 3 /shop <p>welcome</p>".
		Engine.write(shop, "p.jsp", "<%= \"jsp \" + (1+2) + \" \" + request.getContextPath() %> <jsp:include page=\"dir/index.html\" flush=\"true\"/>");
		// The SSI page echoes its own name and includes a virtual path taken from the application
		// root, giving "ssi s.shtml <p>welcome</p>".
		Engine.write(shop, "s.shtml", "ssi <!--#echo var=\"DOCUMENT_NAME\" --> <!--#include virtual=\"/dir/index.html\" -->");
		File war = new File(e.dir, "shop.war");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war));
		// Files.walk returns shop's own folder first; its relative name is empty and is skipped.
		// Folders become entries ending in "/" with no data, so the war has the same tree as the
		// folder.
		for (Iterator<Path> i = Files.walk(shop.toPath()).iterator(); i.hasNext(); )
		{
			File f = i.next().toFile();
			String name = shop.toPath().relativize(f.toPath()).toString();
			if (name.length() > 0)
				add(zip, f.isDirectory() ? name + "/" : name, f.isDirectory() ? null : f);
		}
		zip.close();
		m = app("m", "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">",
			String.format(SERVLET, "a", "") + String.format(SERVLET, "b", "") + String.format(SERVLET, "c", "") + String.format(SERVLET, "d", "")
			+ String.format(MAP, "a", "/p/x") + String.format(MAP, "b", "/p/*") + String.format(MAP, "c", "/p/q/*") + String.format(MAP, "d", "*.do")
			+ String.format(MAP, "a", "/"));
		// Each application gets a path and a location: /shop/ and /m/ point to folders and /w/ to
		// the war file.
		Engine.write(e.data, "default/application.properties", "application.shop.path=/shop/\napplication.shop.location=" + shop
			+ "\napplication.w.path=/w/\napplication.w.location=" + war + "\napplication.m.path=/m/\napplication.m.location=" + m + "\n");
		Engine.write(e.data, "servers.properties", "servletexec.username=root\nservletexec.password=pw\n");
		e.start();
	}

	/** An application folder: web.xml, the test servlet in WEB-INF/classes and the class it uses in WEB-INF/lib/lib.jar. */
	private static File app(String name, String doctype, String body) throws Exception
	{
		File dir = new File(e.dir, name);
		// The XML declaration and DOCTYPE come before <web-app>, so the DOCTYPE decides which DTD
		// the parser looks for.
		Engine.write(dir, "WEB-INF/web.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" + doctype + "\n<web-app>" + body + "</web-app>\n");
		new File(dir, "WEB-INF/classes/appl").mkdirs();
		new File(dir, "WEB-INF/lib").mkdirs();
		// The class files are read from target/test-classes relative to the working directory, so
		// the tests must run from the project root after the test classes are compiled.
		Files.copy(new File("target/test-classes/appl/ApplServlet.class").toPath(), new File(dir, "WEB-INF/classes/appl/ApplServlet.class").toPath());
		ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(dir, "WEB-INF/lib/lib.jar")));
		add(jar, "appl/Lib.class", new File("target/test-classes/appl/Lib.class"));
		jar.close();
		return dir;
	}

	private static void add(ZipOutputStream zip, String name, File f) throws Exception
	{
		// A null file makes an empty entry; that is how folder entries are written.
		zip.putNextEntry(new ZipEntry(name));
		if (f != null)
			zip.write(Files.readAllBytes(f.toPath()));
		zip.closeEntry();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		e.stop();
	}

	@Test
	public void servletsByMappingsAndInvokerSeeTheirParamsAndWebInfClasses() throws Exception
	{
		String r = e.get("/shop/exact");
		// init=red and context=hello come from web.xml, started=boot shows the load-on-startup
		// servlet ran first, and lib=ApplClassLoader shows Lib was loaded from WEB-INF/lib.
		assertTrue(r, r.endsWith("one servletPath=/exact pathInfo=null context=hello init=red started=boot lib=ApplClassLoader error=null"));
		r = e.get("/shop/pre/x/y");
		assertTrue(r, r.contains("one servletPath=/pre pathInfo=/x/y context=hello init=red"));
		r = e.get("/shop/a/b.do?q=1");
		assertTrue(r, r.contains("one servletPath=/a/b.do pathInfo=null"));
		// The invoker runs a class by name without a servlet entry, so there is no init parameter,
		// while the context and the startup servlet are the same.
		r = e.get("/shop/servlet/appl.ApplServlet/x");
		assertTrue(r, r.contains("appl.ApplServlet servletPath=/servlet/appl.ApplServlet pathInfo=/x context=hello init=null started=boot lib=ApplClassLoader"));
		// The include parameter makes the servlet include the welcome page before it prints its
		// own line.
		r = e.get("/shop/exact?include=dir/index.html");
		assertTrue(r, r.contains("<p>welcome</p>one servletPath=/exact"));
	}

	@Test
	public void staticFilesWelcomeFilesErrorPagesAndPages() throws Exception
	{
		// The query is ignored for static files, and the MIME type comes from shop's mime-mapping.
		String r = e.get("/shop/a.foo?x=1");
		assertTrue(r, r.startsWith("HTTP/1.0 200") && r.contains("Content-Type: text/x-foo") && r.endsWith("foo file"));
		assertTrue(e.get("/shop/a+b.html").endsWith("a plus"));
		// missing.html does not exist, so the second welcome file, index.html, is served for the
		// folder.
		assertTrue(e.get("/shop/dir/").endsWith("<p>welcome</p>"));
		// WEB-INF is not served, so like an unknown path it yields 404 with the 404.html error
		// page.
		for (String path : new String[] { "/shop/WEB-INF/web.xml", "/shop/nothing" })
		{
			r = e.get(path);
			assertTrue(r, r.startsWith("HTTP/1.0 404") && r.endsWith("<p>not here</p>"));
		}
		r = e.get("/shop/exact?fail=1");
		// The exception error page sends the request to /err, which "one" serves with the
		// exception in its error field.
		assertTrue(r, r.contains("one servletPath=/err") && r.contains("error=java.lang.IllegalStateException: failed on purpose"));
		assertTrue(e.get("/shop/p.jsp").contains("jsp 3 /shop <p>welcome</p>"));
		assertTrue(e.get("/shop/s.shtml").contains("ssi s.shtml <p>welcome</p>"));
	}

	@Test
	public void warIsUnpackedAndServed() throws Exception
	{
		assertTrue(e.output(), new File(e.data, "default/w/WAR/WEB-INF/lib/lib.jar").isFile());
		assertTrue(e.get("/w/a.foo").endsWith("foo file"));
		String r = e.get("/w/pre/x");
		assertTrue(r, r.contains("one servletPath=/pre pathInfo=/x context=hello init=red started=boot lib=ApplClassLoader"));
	}

	@Test
	public void applicationSettingsAreShownAndTheSessionTimeoutWrittenBack() throws Exception
	{
		String r = e.get("/shop/admin");
		// Without credentials, and with a wrong password, the admin page asks for Basic auth in
		// the "ServletExec Admin" realm.
		assertTrue(r, r.startsWith("HTTP/1.0 401") && r.contains("WWW-Authenticate: Basic realm=\"ServletExec Admin\""));
		assertTrue(e.get("/shop/admin", "Authorization: Basic " + Base64.getEncoder().encodeToString("root:no".getBytes())).startsWith("HTTP/1.0 401"));
		r = e.get("/shop/admin", AUTH);
		assertTrue(r, r.contains(">Shop<") && r.contains("greeting = hello") && r.contains("404 &rarr; /404.html") && r.contains("VALUE=\"20\"")
			&& r.contains("A servlet-mapping tag was found lacking the required url-pattern tag."));
		// Posting timeout=7 writes the new value back to shop's web.xml.
		r = e.post("/shop/admin", "application/x-www-form-urlencoded", "timeout=7".getBytes(), AUTH);
		assertTrue(r, r.contains("saved to WEB-INF/web.xml") && r.contains("VALUE=\"7\""));
		assertTrue(new String(Files.readAllBytes(new File(shop, "WEB-INF/web.xml").toPath())).contains("<session-timeout>7</session-timeout>"));
		r = e.get("/shop/exact?session=1");
		// The session's max inactive interval is 7 minutes × 60 = 420 seconds.
		assertTrue(r, r.endsWith("session=1/420"));
	}

	@Test
	public void sessionsUseACookieOnTheContextPath() throws Exception
	{
		String r = e.get("/shop/pre/s?session=1");
		int i = r.indexOf("Set-Cookie: JSESSIONID=");
		assertTrue(r, i != -1 && r.contains("; path=/shop\r\n") && r.contains("session=1/"));
		// "Set-Cookie: " is 12 characters, so the substring is "JSESSIONID=<id>", sent back
		// unchanged as the Cookie header.
		String id = r.substring(i + 12, r.indexOf(';', i));
		assertTrue(e.get("/shop/pre/s?session=1", "Cookie: " + id).contains("session=2/"));
	}

	@Test
	public void webXmlWithAnUnknownDoctypeParses() throws Exception
	{
		assertTrue(e.get("/m/p/x").contains("a servletPath=/p/x pathInfo=null"));
		// No message containing "parsing" may appear, so the unknown 2.3 DOCTYPE must not produce
		// a parse complaint.
		assertFalse(e.output(), e.output().contains("parsing"));
	}

	@Test
	public void applicationAddedThroughTheAdminApiIsServed() throws Exception
	{
		// ApplServlet's add parameters register application "n" at /n/ using m's folder; it then
		// routes like m and is recorded in application.properties.
		e.get("/shop/exact?add=n&path=n&location=" + m);
		assertTrue(e.get("/n/p/q/r").contains("c servletPath=/p/q pathInfo=/r"));
		assertTrue(new String(Files.readAllBytes(new File(e.data, "default/application.properties").toPath())).contains("application.n.path=/n/"));
	}

	@Test
	public void mappingOrderExactPrefixSuffixDefault() throws Exception
	{
		String[][] cases = {
			{ "/m/p/x", "a servletPath=/p/x pathInfo=null" },		// exact before prefix
			{ "/m/p/q/r", "c servletPath=/p/q pathInfo=/r" },		// longest prefix first
			{ "/m/p/qq", "b servletPath=/p pathInfo=/qq" },			// prefixes end on a segment
			{ "/m/p", "b servletPath=/p pathInfo=null" },
			{ "/m/p/a.do", "b servletPath=/p pathInfo=/a.do" },		// prefix before suffix
			{ "/m/a/b.do", "d servletPath=/a/b.do pathInfo=null" },	// suffix before default
			{ "/m/foo/bar", "a servletPath=/foo/bar pathInfo=null" },	// the default servlet
			{ "/m/servlet", "a servletPath=/servlet pathInfo=null" },	// the invoker needs a name
			{ "/m/admin", "HTTP/1.0 401" },							// the built-in exact /admin
		};
		for (String[] c : cases)
		{
			String r = e.get(c[0]);
			assertTrue(c[0] + ": " + r, r.contains(c[1]));
		}
		// In shop the invoker needs an existing class name after /servlet/, so all three paths
		// give 404.
		for (String path : new String[] { "/shop/servlet", "/shop/servlet/", "/shop/servlet/NoSuch" })
			assertTrue(path, e.get(path).startsWith("HTTP/1.0 404"));
	}
}
