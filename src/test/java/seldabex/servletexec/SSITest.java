/*
 * Runs server-side include pages, servlet tags, the SSI admin, templates and multipart uploads
 * through a started engine, comparing whole response bodies. Each test builds its engine with
 * engine(), which can replace servlets.properties and rules.properties before start, and the
 * @After method stops the engine the test last created. page sends GETs and post sends
 * authenticated form POSTs. The last test reads a body built by multipart() directly through
 * MultiForm, from an in-memory stream.
 */
package seldabex.servletexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletInputStream;

import org.junit.After;
import org.junit.Test;

/**
 * Server-side includes, the SSI admin, templates and uploads, through the engine and the stand-in.
 */
public class SSITest
{
	/**
	 * Prefix for a custom servlets.properties, keeping the SSI and JSP servlets registered
	 * alongside the test's own.
	 */
	private static final String SERVLETS = "servlet.SSIServlet.code=seldabex.servletexec.SSIServlet\n"
		+ "servlet.JSP10Servlet.code=seldabex.servletexec.JSP10Servlet\n";
	/**
	 * Matches the root:pw account written in the counters test; post sends it on every call.
	 */
	private static final String AUTH = "Authorization: Basic " + Base64.getEncoder().encodeToString("root:pw".getBytes());
	private Engine e;

	@After
	public void stop() throws Exception
	{
		// Runs even when an assertion failed, so no engine is left running between tests.
		if (e != null)
			e.stop();
	}

	/** A new engine; servlets are added to SSIServlet and JSP10Servlet, rules replace the defaults. */
	private Engine engine(String servlets, String rules) throws Exception
	{
		e = new Engine();
		if (servlets != null)
			Engine.write(e.data, "default/servlets.properties", SERVLETS + servlets);
		if (rules != null)
			Engine.write(e.data, "default/rules.properties", rules);
		return e;
	}

	private String page(String path, String... headers) throws Exception
	{
		return Engine.body(e.get(path, headers));
	}

	private String post(String path, String form) throws Exception
	{
		return Engine.body(e.post(path, "application/x-www-form-urlencoded", form.getBytes(), AUTH));
	}

	@Test
	public void directivesIncludeFilesPagesAndJsp() throws Exception
	{
		engine(null, null);
		Engine.write(e.docs, "inc.html", "INC");
		Engine.write(e.docs, "sub/b.shtml", "B:<!--#echo var=\"DOCUMENT_URI\"-->");
		// a nested relative include after another include still resolves from sub/
		Engine.write(e.docs, "sub/a.jsp", "A[<jsp:include page=\"b.jsp\" flush=\"true\"/>][<jsp:include page=\"c.jsp\" flush=\"true\"/>]");
		Engine.write(e.docs, "sub/b.jsp", "<%= \"sub-\" + 'b' %>");
		Engine.write(e.docs, "sub/c.jsp", "sub-c");
		Engine.write(e.docs, "c.jsp", "ROOT-C");
		Engine.write(e.docs, "a.shtml", "<!--#include virtual=\"/inc.html\"-->|<!--#include file=\"sub/b.shtml\"-->|"
			+ "<!--#include virtual=\"/sub/a.jsp\"-->|<!--#echo var=\"DOCUMENT_NAME\"-->|<!--#echo var=\"QUERY_STRING\"-->|"
			+ "<!--#echo var=\"HTTP_X_T\"-->|<!--#config timefmt=\"%Y\" sizefmt=\"bytes\"--><!--#echo var=\"DATE_LOCAL\"-->|"
			+ "<!--#fsize virtual=\"/inc.html\"-->|<!--#config sizefmt=\"abbrev\"--><!--#fsize file=\"inc.html\"-->|"
			+ "<!--#config errmsg=\"[E]\"--><!--#bogus-->|<!--#random-->R<!--#echo var=\"random\"-->R|"
			+ "<!--#hide query_string=\"q*\"-->HIDDEN<!--#show query_string=\"q*\"-->|<!--#nossi--><!--#echo var=\"x\"-->");
		e.start();
		// The random value, 1 to 100, is masked as R#R; timefmt %Y makes DATE_LOCAL the year; the
		// hide/show pair drops HIDDEN for the query q=1; after nossi the echo stays as text.
		assertEquals("INC|B:/a.shtml|A[sub-b][sub-c]|a.shtml|q=1|t|" + Calendar.getInstance().get(Calendar.YEAR)
			+ "|3|1|[E]|R#R||<!--#echo var=\"x\"-->", page("/a.shtml?q=1", "X-T: t").replaceAll("R([1-9][0-9]?|100)R", "R#R"));
	}

	@Test
	public void directiveErrorsAndUnfinishedTagsShowInline() throws Exception
	{
		engine(null, null).start();
		// Every bad directive is replaced by its error text, and unfinished tags pass through
		// unchanged.
		Engine.write(e.docs, "e.shtml", "<!--#include virtual=\"rel.html\"-->|<!--#include virtual=\"/none.html\"-->|"
			+ "<!--#include bad=\"x\"-->|<!--#echo var=\"nosuch\"-->|<!--#echo var=\"a-->|<!--#counter bad=\"x\"-->|<!--#echo-->|"
			+ "<servlet>x</servlet>|<!--#x|<servlet code=ssitest.Echo>no end</b>");
		assertEquals("** SSI ERROR - virtual URL path must begin with a '/' **|** SSI ERROR - file not found **|"
			+ "** SSI ERROR - valid include tag names are file and virtual **|** SSI ERROR - bad value, nosuch **|"
			+ "** SSI ERROR - no closing quote for a tag value **|** SSI ERROR - valid counter tag names are incr and echo **|"
			+ "** SSI ERROR - no echo tag name **|<servlet>x</servlet>|<!--#x|<servlet code=ssitest.Echo>no end</b>", page("/e.shtml"));
	}

	@Test
	public void servletTagRunsTheServletAndKeepsTheTextAfterIt() throws Exception
	{
		engine(null, null).servlet(ssitest.Echo.class);
		File cls = new File(e.dir, "cb/ssitest/Echo.class");
		cls.getParentFile().mkdirs();
		// The compiled Echo class is copied to a folder and into a zip, to be loaded through each
		// codebase form.
		Files.copy(new File(e.servlets, "ssitest/Echo.class").toPath(), cls.toPath());
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(e.dir, "cb.zip")));
		zip.putNextEntry(new ZipEntry("ssitest/Echo.class"));
		zip.write(Files.readAllBytes(cls.toPath()));
		zip.close();
		// A passes the init parameter x=1 and a param tag; B loads from a folder URL, C from a zip
		// URL, D through the default loader.
		Engine.write(e.docs, "s.shtml", "A:<servlet code=\"ssitest.Echo.class\" x=1><param name=who value=\"Ann\"><br></servlet>"
			+ ":B:<SERVLET code=ssitest.Echo codebase=\"" + new File(e.dir, "cb").toURI() + "\"></SERVLET>"
			+ ":C:<servlet code='ssitest.Echo' codebase=" + new File(e.dir, "cb.zip").toURI() + "></servlet>"
			+ ":D:<servlet code=ssitest.Echo><param name=who value=out></servlet>:end");
		e.start();
		// the last servlet writes to the stream after the others used the writer
		assertEquals("A:x=1 who=Ann p=7 ServletClassLoader:B:x=null who=null p=7 NetworkClassLoader"
			+ ":C:x=null who=null p=7 NetworkClassLoader:D:x=null who=out p=7 ServletClassLoader:end", page("/s.shtml?p=7"));
	}

	@Test
	public void webAppPagesRunServletTagsAndIncludeJsp() throws Exception
	{
		engine(null, null);
		File app = new File(e.dir, "shop");
		Engine.write(app, "WEB-INF/web.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD "
			+ "Web Application 2.2//EN\" \"http://java.sun.com/j2ee/dtds/web-app_2_2.dtd\">\n<web-app>\n</web-app>\n");
		File cls = new File(app, "WEB-INF/classes/ssitest/Echo.class");
		cls.getParentFile().mkdirs();
		Files.copy(new File("target/test-classes/ssitest/Echo.class").toPath(), cls.toPath());
		Engine.write(app, "x.jsp", "<%= 1 + 2 %>");
		Engine.write(app, "s.shtml", "A:<servlet code=ssitest.Echo><param name=who value=Bo></servlet>|<!--#include virtual=\"/x.jsp\"-->|"
			+ "<servlet code=ssitest.Echo><param name=who value=out></servlet>|<servlet code=ssitest.Echo x=1></servlet>|end");
		// Registers the application at /shop/ before start, so the engine reads it on its first
		// run.
		Engine.write(e.data, "default/application.properties", "application.shop.path=/shop/\napplication.shop.location=" + app + "\n");
		e.start();
		// init parameters are refused in an application
		assertEquals("A:x=null who=Bo p=null ApplClassLoader|3|x=null who=out p=null ApplClassLoader|Error.  The file was not found.|end",
			page("/shop/s.shtml"));
	}

	@Test
	public void countersAndCacheSettingsOutliveARestartBehindTheAdminAuth() throws Exception
	{
		engine(null, null);
		// Admin credentials, so the SSI admin needs Basic authentication.
		Engine.write(e.data, "servers.properties", "servletexec.username=root\nservletexec.password=pw\n");
		Engine.write(e.docs, "c.shtml", "<!--#counter incr=\"Hits\"--><!--#echo count=\"hits\"-->,<!--#counter echo=\"views\"-->,"
			+ "<!--#echo lastzero=\"hits\"-->");
		e.start();
		page("/c.shtml");
		String c = page("/c.shtml");
		// On the second request both counters read 2, and lastzero prints a yyyy/mm/dd:hh:mm:ss
		// time stamp.
		assertTrue(c, c.matches("2,2,\\d{4}/\\d\\d/\\d\\d:\\d\\d:\\d\\d:\\d\\d"));
		c = e.get("/servlet/admin/ssiadmin.shtml?counters.html");
		assertTrue(c, c.startsWith("HTTP/1.0 401"));
		// Zero resets hits to 0 in the counters table.
		assertTrue(post("/servlet/admin/ssiadmin.shtml?SetCounters", "hits=Zero").contains("hits</td><td align=center bgcolor=#ffffee class=\"normalText\">0<"));
		// The SSI admin also answers under a path other than /servlet/admin; the saved cache
		// settings are read back after the restart.
		post("/x/ssiadmin.shtml?SetFileCache", "filecacheenabled=true&filecachemaxsize=50");
		e.stop();
		e.start();
		// hits restarts from its zeroed value while views kept its count across the restart.
		assertTrue(page("/c.shtml").startsWith("1,3,"));
		String cache = page("/servlet/admin/ssiadmin.shtml?filecache.html", AUTH);
		assertTrue(cache, cache.contains("value=\"true\" checked") && cache.contains("value=\"50\""));
	}

	@Test
	public void fileCacheServesCachedPagesUntilEvictedOrFlushed() throws Exception
	{
		engine(null, null);
		Engine.write(e.docs, "f.shtml", "v1");
		Engine.write(e.docs, "big.shtml", String.format("%12000s", "b1"));
		e.start();
		String admin = "/servlet/admin/ssiadmin.shtml?SetFileCache";
		post(admin, "filecacheenabled=true&filecachemaxsize=20");
		assertEquals("v1", page("/f.shtml"));
		Engine.write(e.docs, "f.shtml", "v2");
		assertEquals("v1", page("/f.shtml"));
		// Loads big into the cache while the limit is 20.
		page("/big.shtml");
		Engine.write(e.docs, "big.shtml", "b2");
		// Raising the limit keeps both cached pages, so the old big and f contents are still
		// served.
		post(admin, "filecachemaxsize=30");
		assertTrue(page("/big.shtml").endsWith("b1"));
		assertEquals("v1", page("/f.shtml"));
		// below the cached bytes: the least recently used page goes
		post(admin, "filecachemaxsize=10");
		assertEquals("b2", page("/big.shtml"));
		assertEquals("v1", page("/f.shtml"));
		// Flushing empties the cache, so the edited f is read from disk.
		post(admin, "Flush+Cache=Flush+Cache");
		assertEquals("v2", page("/f.shtml"));
	}

	@Test
	public void templateMergesThePageWithWhatIsFoundFromItsFolderUpToTheRoot() throws Exception
	{
		engine("servlet.TemplateServlet.code=seldabex.servletexec.TemplateServlet\n", "*.html=TemplateServlet\n");
		// Files outside the document root are not used: none stays undefined.
		Engine.write(e.dir, "default.template", "OUTSIDE");
		Engine.write(e.dir, "default.definitions", "none=OUTSIDE\n");
		Engine.write(e.docs, "t/default.template", "<subst data=banner/>|<subst data=HEAD></subst>|<subst data=\"BODY\"/>|"
			+ "<subst data=multi/>|<subst data=root/>|<subst data=none/> <");
		// multi continues onto the next line with a backslash, and the continuation's leading
		// spaces are dropped, giving ab.
		Engine.write(e.docs, "t/default.definitions", "# c\nbanner=<b>B</b>\nmulti=a\\\n  b\n");
		Engine.write(e.docs, "default.definitions", "root=R\n");
		Engine.write(e.docs, "t/deep/page.html", "<html><head><title>T</title></head><body>Hello body</body></html>");
		Engine.write(e.docs, "plain.html", "<body>plain</body>");
		e.start();
		assertEquals("<b>B</b>|<title>T</title>|Hello body|ab|R|<!-- ERROR: Couldn't find definition for element: none --> <",
			page("/t/deep/page.html"));
		// No template is found for a page at the root, so it is served unchanged.
		assertEquals("<body>plain</body>", page("/plain.html"));
		// no SSI alias here: the SSI admin still answers
		assertTrue(page("/servlet/admin/ssiadmin.shtml").contains("ssiadmin.shtml?counters.html"));
	}

	@Test
	public void uploadSavesFilesByteForByte() throws Exception
	{
		// Small allows only 1k per upload and saves under /small by default.
		engine("servlet.UploadServlet.code=seldabex.servletexec.UploadServlet\n"
			+ "servlet.Small.code=seldabex.servletexec.UploadServlet\nservlet.Small.initArgs=limit=1k,defaultDir=/small\n", null);
		Engine.write(e.docs, "ok.html", "OK-PAGE");
		Engine.write(e.docs, "err.html", "ERR-PAGE");
		e.start();
		byte[] bin = new byte[4095];	// a full read chunk, with the CR of the boundary line after it
		for (int i = 0; i < bin.length; i++)
			bin[i] = (byte) (i * 7);
		String type = "multipart/form-data; boundary=XyZ";
		assertTrue(page("/servlet/UploadServlet").contains("<h1>Upload Failed</h1>"));
		// uploadDir and uploadFileName apply to the file parts after them: t.txt, sent first, goes
		// to upload/, bin is saved as in/r.bin, and g.txt goes to in/.
		assertEquals("OK-PAGE", Engine.body(e.post("/servlet/UploadServlet", type, multipart("t", "t.txt", "t\r\n",
			"uploadDir", null, "/in", "uploadFileName", null, "r.bin", "successPage", null, "/ok.html", "f", "C:\\x\\b.bin", bin,
			"g", "g.txt", "last"))));
		assertEquals("t\r\n", new String(Files.readAllBytes(new File(e.docs, "upload/t.txt").toPath())));
		assertTrue(java.util.Arrays.equals(bin, Files.readAllBytes(new File(e.docs, "in/r.bin").toPath())));
		assertEquals("last", new String(Files.readAllBytes(new File(e.docs, "in/g.txt").toPath())));
		assertEquals("OK-PAGE", Engine.body(e.post("/servlet/UploadServlet", type, multipart("successPage", null, "/ok.html",
			"p", "100%.txt", "pct"))));
		// A % in a file name is kept as is.
		assertEquals("pct", new String(Files.readAllBytes(new File(e.docs, "upload/100%.txt").toPath())));
		// An upload folder that is really a file fails the upload, so the error page is returned.
		assertEquals("ERR-PAGE", Engine.body(e.post("/servlet/UploadServlet", type, multipart("errorPage", null, "/err.html",
			"uploadDir", null, "/ok.html", "f", "f.bin", bin))));
		// a folder, page or file name that climbs out of its folder is refused; names are shown as text
		Engine.write(e.dir, "secret.txt", "SECRET");
		String[][] out = { { "successPage", "/../secret.txt" }, { "uploadDir", "/../out" }, { "uploadFileName", "../x.txt" } };
		for (String[] f : out)
			assertTrue(f[0], Engine.body(e.post("/servlet/UploadServlet", type, multipart(f[0], null, f[1], "f", "f.txt", "x"))).contains("<h1>Upload Failed</h1>"));
		assertFalse(new File(e.dir, "out").exists() || new File(e.docs, "x.txt").exists());
		assertTrue(Engine.body(e.post("/servlet/UploadServlet", type, multipart("f", "<i>.txt", "x"))).contains("<td>&lt;i&gt;.txt</td>"));
		// The 4095-byte file exceeds Small's 1k limit and is not saved.
		assertTrue(Engine.body(e.post("/servlet/Small", type, multipart("f", "f.bin", bin))).contains("<h1>Upload Failed</h1>"));
		assertTrue(Engine.body(e.post("/servlet/Small", type, multipart("f", "f.txt", "small"))).contains("<td>f.txt</td>"));
		assertFalse(new File(e.docs, "small/f.bin").exists());
		assertEquals("small", new String(Files.readAllBytes(new File(e.docs, "small/f.txt").toPath())));
	}

	@Test
	public void multipartReaderSplitsPartsAtEachBoundary() throws Exception
	{
		// A field with CR,LF inside, a file part with an empty name, and a file whose data holds a
		// near-boundary line --XyZx.
		byte[] body = multipart("f", null, "line1\r\nline2", "e", "", "", "a", "C:\\dir\\a%20b.bin", "x\r\n--XyZx\r\n\r");
		MultiForm form = new MultiForm(stream(body));
		FormData fd = form.getNextFormData();
		assertEquals("f", fd.getName());
		assertNull(fd.getFileName());
		assertEquals("line1\r\nline2", fd.getData());
		fd = form.getNextFormData();
		assertEquals("", fd.getFileName());
		// A part with an empty file name is skipped with flushData, which still reports success.
		assertTrue(fd.flushData());
		fd = form.getNextFormData();
		// The path in the file name is cut to its last segment and %20 is decoded.
		assertEquals("a b.bin", fd.getFileName());
		File f = File.createTempFile("part", ".bin");
		assertTrue(fd.writeData(f.getPath()));
		assertEquals("x\r\n--XyZx\r\n\r", new String(Files.readAllBytes(f.toPath()), "ISO-8859-1"));
		// After the closing boundary no parts are left, so null is returned.
		assertNull(form.getNextFormData());
		// a closing boundary without its CR,LF
		body = multipart("a", "a.txt", "data");
		// Drops the final CR,LF of the closing boundary.
		fd = new MultiForm(stream(java.util.Arrays.copyOf(body, body.length - 2))).getNextFormData();
		assertTrue(fd.writeData(f.getPath()));
		assertEquals("data", new String(Files.readAllBytes(f.toPath())));
		f.delete();
	}

	/** A multipart body with boundary XyZ from (name, file name or null for a field, String or byte[] content) triples. */
	private static byte[] multipart(Object... parts) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Each part is a boundary line, a Content-Disposition header, a blank line and its
		// content, followed by CR,LF before the next boundary.
		for (int i = 0; i < parts.length; i += 3)
		{
			b.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
				+ (parts[i + 1] == null ? "" : "; filename=\"" + parts[i + 1] + "\"") + "\r\n\r\n").getBytes("ISO-8859-1"));
			b.write(parts[i + 2] instanceof byte[] ? (byte[]) parts[i + 2] : ((String) parts[i + 2]).getBytes("ISO-8859-1"));
			b.write("\r\n".getBytes());
		}
		b.write("--XyZ--\r\n".getBytes());
		return b.toByteArray();
	}

	private static ServletInputStream stream(byte[] b)
	{
		final ByteArrayInputStream in = new ByteArrayInputStream(b);
		// Only read and available are overridden; both delegate to the byte array.
		return new ServletInputStream() {
			public int read()
			{
				return in.read();
			}

			public int available()
			{
				return in.available();
			}
		};
	}
}
