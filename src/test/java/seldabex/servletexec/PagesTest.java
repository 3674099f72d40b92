/*
 * Starts one engine for the class with three page servlets registered in servlets.properties and
 * picked by suffix in rules.properties. Each page syntax is checked by writing a page into the
 * document root and fetching it through the web server. Compiled pages land as classes under
 * Servlets/pagecompile. Parse failures are checked both in the 500 reply and in the engine's
 * console output, which logged() polls. All tests share the engine, its document root,
 * application-scope beans and compiled classes, and each uses page names of its own.
 */
package seldabex.servletexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages compiled to servlets: JSP 1.0 (JSP10Servlet), the older page syntax (JSPServlet) and
 * Java in HTML (JIServlet), through the engine and the web-server stand-in.
 */
public class PagesTest
{
	private static Engine e;

	@BeforeClass
	public static void start() throws Exception
	{
		e = new Engine();
		// The beans, tag classes and servlets of the pages are on the engine's class path.
		e.classpath += File.pathSeparator + "target/test-classes";
		String s = "seldabex.servletexec.";
		Engine.write(e.data, "default/servlets.properties", "servlet.JSP10Servlet.code=" + s + "JSP10Servlet\n"
			+ "servlet.SSIServlet.code=" + s + "SSIServlet\nservlet.JSPServlet.code=" + s + "JSPServlet\n"
			+ "servlet.JIServlet.code=" + s + "JIServlet\n");
		// The suffix of the requested file picks the compiler: .jsp, .jsp0 or .jhtml.
		Engine.write(e.data, "default/rules.properties", "*.jsp=JSP10Servlet\n*.jsp0=JSPServlet\n*.jhtml=JIServlet\n");
		e.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		e.stop();
	}

	/**
	 * query is appended as given, so it must start with ? or be empty; headers are raw lines such
	 * as a Cookie header.
	 */
	private static String page(String name, String text, String query, String... headers) throws Exception
	{
		Engine.write(e.docs, name, text);
		return e.get("/" + name + query, headers);
	}

	/** Waits for the engine to print the text (its output is read on another thread). */
	private static void logged(String text) throws Exception
	{
		for (int i = 0; i < 100 && !e.output().contains(text); i++)
			Thread.sleep(50);
		assertTrue(text + "\n" + e.output(), e.output().contains(text));
	}

	@Test
	public void scriptingElementsAndPageDirective() throws Exception
	{
		String jsp = "<%@ page import=\"java.util.*\" contentType=\"text/plain\" %><%! int hits; %>"
			+ "<% hits++; List l = new ArrayList(); l.add(\"Ann\"); %>Expr: hi <%= l.get(0) %> hits=<%= hits %>";
		// The declaration makes hits a field of the generated servlet, so it counts across
		// requests: 1 here, 2 on the next fetch.
		String r = page("expr.jsp", jsp, "");
		assertTrue(r, r.startsWith("HTTP/1.0 200 OK") && r.contains("Content-Type: text/plain"));
		assertTrue(r, r.endsWith("Expr: hi Ann hits=1"));
		assertTrue(e.get("/expr.jsp").endsWith("hits=2"));
		assertTrue(new File(e.servlets, "pagecompile/_expr_xjsp.class").isFile());
	}

	@Test
	public void errorPageGetsTheException() throws Exception
	{
		Engine.write(e.docs, "err.jsp", "<%@ page isErrorPage=\"true\" %>Error: <%= exception.getMessage() %>"
			+ " / <%= pageContext.getException() %>");
		// The page writes lost and then throws; only err.jsp's output is in the body, and
		// exception and pageContext.getException() give the same throwable, once as its message
		// and once as its toString.
		String r = page("boom.jsp", "<%@ page errorPage=\"err.jsp\" %>lost<% if (true) throw new IllegalStateException(\"boom\"); %>", "");
		assertEquals("Error: boom / java.lang.IllegalStateException: boom", Engine.body(r));
	}

	@Test
	public void beansInPageAndSessionScope() throws Exception
	{
		// p is page scope, so each request gets a new bean whose count comes from parameter n;
		// cart is session scope, and property="*" copies each matching parameter, here name=Bob,
		// count=7 and grade=A.
		String jsp = "<jsp:useBean id=\"cart\" class=\"seldabex.servletexec.PageBean\" scope=\"session\"/>"
			+ "<jsp:useBean id=\"p\" class=\"seldabex.servletexec.PageBean\"/>"
			+ "<jsp:setProperty name=\"p\" property=\"name\" value=\"Ann\"/><jsp:setProperty name=\"p\" property=\"count\" param=\"n\"/>"
			+ "<jsp:setProperty name=\"cart\" property=\"*\"/>Bean: <jsp:getProperty name=\"p\" property=\"name\"/> / "
			+ "<jsp:getProperty name=\"p\" property=\"count\"/> Cart: <jsp:getProperty name=\"cart\" property=\"name\"/> / "
			+ "<jsp:getProperty name=\"cart\" property=\"count\"/> / <jsp:getProperty name=\"cart\" property=\"grade\"/>";
		// "class" is a read-only property of every bean; property="*" leaves it alone.
		String r = page("bean.jsp", jsp, "?n=42&name=Bob&count=7&grade=A&class=x");
		assertTrue(r, r.endsWith("Bean: Ann / 42 Cart: Bob / 7 / A"));
		// The regex keeps what follows Set-Cookie: up to the first semicolon, the session cookie's
		// name=value.
		String cookie = "Cookie: " + r.replaceAll("(?s).*Set-Cookie: ([^;]*);.*", "$1");
		// The same session keeps cart at Bob / 7 / A without those parameters, while p is rebuilt
		// with count 1.
		assertTrue(e.get("/bean.jsp?n=1", cookie).endsWith("Bean: Ann / 1 Cart: Bob / 7 / A"));
		assertTrue(e.get("/bean.jsp").endsWith("Cart: nobody / 0 / -"));
	}

	@Test
	public void includeAndForward() throws Exception
	{
		Engine.write(e.docs, "sub/part.jsp", "[part <%= request.getParameter(\"x\") %>]");
		// The included page sees the including request's x=1, and its text lands between A and B.
		assertTrue(page("inc.jsp", "A <jsp:include page=\"sub/part.jsp\" flush=\"true\"/> B", "?x=1").endsWith("A [part 1] B"));
		// Text written before and after the forward is dropped; the forwarded page gets x=3 from
		// its own query.
		assertEquals("[part 3]", Engine.body(page("fwd.jsp", "lost <jsp:forward page=\"sub/part.jsp?x=3\"/> more", "")));
		// a forward keeps the request's parameters; those of its own query are added and win
		Engine.write(e.docs, "sub/box.jsp", "<%= request.getParameter(\"n\") %>,<%= request.getParameter(\"x\") %>,<%= request.getQueryString() %>");
		assertEquals("9,null,n=9&go=yes", Engine.body(page("f1.jsp", "<jsp:forward page=\"sub/box.jsp\"/>", "?n=9&go=yes")));
		// f2 is asked with n=9; the forward adds x=1&n=3, so n is 3, and the query string shown is
		// the forward's own.
		assertEquals("3,1,x=1&n=3", Engine.body(page("f2.jsp", "<jsp:forward page=\"sub/box.jsp?x=1&n=3\"/>", "?n=9")));
	}

	/** A tag library: "hello" (a simple tag with a String and a char attribute) and "upper" (a body tag). */
	private static void tld() throws Exception
	{
		// who accepts runtime expressions and mark is optional; upper declares no bodycontent, so
		// it may have a body, while hello's empty bodycontent forbids one.
		Engine.write(e.docs, "WEB-INF/t.tld", "<?xml version=\"1.0\"?>\n<!DOCTYPE taglib PUBLIC \"-//Sun Microsystems, Inc.//DTD "
			+ "JSP Tag Library 1.1//EN\" \"http://java.sun.com/j2ee/dtds/web-jsptaglibrary_1_1.dtd\">\n<taglib><tlibversion>1.0"
			+ "</tlibversion><shortname>t</shortname><tag><name>hello</name><tagclass>seldabex.servletexec.HelloTag</tagclass>"
			+ "<bodycontent>empty</bodycontent><attribute><name>who</name><rtexprvalue>true</rtexprvalue></attribute>"
			+ "<attribute><name>mark</name><required>false"
			+ "</required></attribute></tag><tag><name>upper</name><tagclass>seldabex.servletexec.UpperTag</tagclass></tag></taglib>");
	}

	@Test
	public void taglibWithSimpleAndBodyTags() throws Exception
	{
		tld();
		// The second hello's who is the expression "x"+1, printed as x1, and its mark is ?.
		String jsp = "<%@ taglib uri=\"/WEB-INF/t.tld\" prefix=\"t\" %><t:hello who=\"World\"/> <t:hello who='<%= \"x\"+1 %>' mark=\"?\"/>"
			+ " <t:upper>body <t:hello who=\"inner\"/></t:upper> END";
		// The char attribute compiles, and the simple tag inside the body tag writes into its body.
		assertEquals("Hello World! Hello x1? BODY HELLO INNER! END", Engine.body(page("tag.jsp", jsp, "")));
	}

	@Test
	public void javaErrorShowsTheCompilerMessage() throws Exception
	{
		// Assigning a String to an int fails in javac; the 500 page names the generated source
		// file and repeats the compiler's message.
		String r = page("bad.jsp", "<% int x = \"not an int\"; %>", "");
		assertTrue(r, r.startsWith("HTTP/1.0 500") && r.contains("<h1>Error getting compiled page</h1>"));
		assertTrue(r, r.contains("_bad_xjsp.java:") && r.contains("incompatible types: String cannot be converted to int"));
	}

	@Test
	public void editedPageIsRecompiled() throws Exception
	{
		assertEquals("one", Engine.body(page("edit.jsp", "<%= \"one\" %>", "")));
		File f = Engine.write(e.docs, "edit.jsp", "<%= \"two\" %>");
		// Moves the file time 2 s forward so the engine sees the page as newer than its compiled
		// class.
		f.setLastModified(f.lastModified() + 2000);
		assertEquals("two", Engine.body(e.get("/edit.jsp")));
	}

	@Test
	public void precompileCompilesWithoutRunning() throws Exception
	{
		// jsp_precompile=true compiles the page and answers a fixed message without running it;
		// false runs it as usual.
		String r = page("pre.jsp", "ran <% int y; %>", "?jsp_precompile=true");
		assertEquals("The JSP page was successfully precompiled.", Engine.body(r));
		assertTrue(new File(e.servlets, "pagecompile/_pre_xjsp.class").isFile());
		assertTrue(Engine.body(e.get("/pre.jsp?jsp_precompile=false")).startsWith("ran"));
	}

	@Test
	public void olderPageSyntax() throws Exception
	{
		Engine.write(e.docs, "sub/inc.txt", "included text");
		// One directive sets import and content_type, the script block declares a field and a
		// method, include inlines the text file, bean creates cart with name Ann, and the servlet
		// tag runs GreetServlet with who=tag and p=1.
		String jsp = "<%@ import=\"java.util.Vector\" content_type=\"text/plain\" %>\n<script runat=server>\nint hits = 0;\n"
			+ "String greet(String s) { return \"hi \" + s; }\n</script>\n<%@ include=\"sub/inc.txt\" %>\n"
			+ "<bean name=\"cart\" type=\"seldabex.servletexec.PageBean\">\n<param name=\"name\" value=\"Ann\">\n</bean>\n"
			+ "Old: <%= greet(cart.getName()) %> <% hits++; Vector v = new Vector(); %>hits=<%= hits %>\n"
			+ "<servlet code=\"seldabex.servletexec.GreetServlet\" who=\"tag\"><param name=p value=1></servlet> after";
		String r = page("old.jsp0", jsp, "");
		assertTrue(r, r.contains("Content-Type: text/plain"));
		assertEquals("\n\nincluded text\n\nOld: hi Ann hits=1\n[Greet tag 1] after", Engine.body(r));
	}

	@Test
	public void javaInHtml() throws Exception
	{
		// The java blocks import, add an interface, declare a field, run code and print; a
		// backquoted expression in a tag attribute is replaced by its value, so title=`hits`
		// becomes title=1 and id=`hits` inside the quoted href becomes id=1.
		String jhtml = "<java type=import>java.util.Vector\nseldabex.servletexec.PageBean</java><java type=implements>"
			+ "SingleThreadModel</java><java type=class>int hits;</java><java>hits++; PageBean b = new PageBean(); "
			+ "b.setName(request.getParameter(\"name\"));</java><p>JHTML: <java type=print>b.getName()</java> <b title=`hits`>"
			+ " <a href=\"item.jhtml?id=`hits`\">item</a>\n<servlet code=\"seldabex.servletexec.GreetServlet\" who=\"j\">"
			+ "<param name=p value=2></servlet> after";
		String r = page("page.jhtml", jhtml, "?name=Ann");
		assertEquals("<p>JHTML: Ann <b title=1> <a href=\"item.jhtml?id=1\">item</a>\n[Greet j 2] after", Engine.body(r));
	}

	@Test
	public void parseErrorsFailThePageAndSayWhy() throws Exception
	{
		String t = "<%@ taglib uri=\"/WEB-INF/t.tld\" prefix=\"t\" %>";
		String[][] pages = {
			{ "e1.jsp", "<jsp:UseBean id=\"b\" class=\"x\"/>", "JSP tags are case-sensitive.  Change this tag to \"<jsp:useBean\"" },
			{ "e2.jsp", "<%@ tag x=\"1\" %>", "unrecognized directive." },
			{ "e3.jsp", "<jsp:useBean class=\"x\"/>", "useBean must have an id attribute." },
			{ "e4.jsp", "a\n<% int x = 1;", "failed to find end of scriptlet tag" },
			{ "e5.jsp", t + "<t:hello bogus=\"1\"/>", "action ('hello') can't have an attribute ('bogus')." },
			{ "e6.jsp", t + "<t:hello>x</t:hello>", "action ('hello') can't have a body." },
			{ "e7.jsp", "<%@ taglib uri=\"none.tld\" prefix=\"n\" %>", "TLD parsing exception: java.io.FileNotFoundException" },
			{ "e8.jsp0", "<bean name=a>x", "JSPServlet:  a </bean> tag is missing." },
			{ "e9.jhtml", "<java>int x;", "JIServlet:  a </java> tag is missing." } };
		tld();
		// Each broken page must give a 500 that points to the log, and its own message must show
		// in the engine output.
		for (String[] p : pages)
		{
			String r = page(p[0], p[1], "");
			assertTrue(r, r.startsWith("HTTP/1.0 500") && r.contains("(Check ServletExec.log for error messages)"));
			logged(p[2]);
		}
		// The unclosed scriptlet of e4.jsp starts on its second line, which the message reports
		// along with the text it could not finish.
		logged("the problem occurred around line number 2:\nJSP10Servlet:  [<% int x = 1;]");
	}

	@Test
	public void generatedPageBranches() throws Exception
	{
		Engine.write(e.docs, "sub/frag.txt", "frag <%= 1+1 %>");
		String b = "seldabex.servletexec.PageBean";
		// isThreadSafe=false makes the page a SingleThreadModel, info feeds getServletInfo,
		// session=false sends no cookie, the included fragment is compiled in and prints frag 2,
		// and the JSP comment prints nothing.
		String jsp = "<%@ page isThreadSafe=\"false\" info=\"About\" session=\"false\" %><%@ include file=\"sub/frag.txt\" %>"
			+ "<%-- hidden --%><jsp:useBean id=\"a\" class=\"" + b + "\" scope=\"application\"> new<jsp:setProperty name=\"a\" "
			+ "property=\"count\" value=\"<%= 9 %>\"/></jsp:useBean><jsp:useBean id=\"r\" type=\"Object\" beanName=\"" + b
			+ "\" scope=\"request\"/><jsp:setProperty name=\"a\" property=\"grade\" value=\"z\"/> <%= this instanceof "
			+ "SingleThreadModel %> <%= getServletInfo() %> <jsp:getProperty name=\"a\" property=\"count\"/><jsp:getProperty "
			+ "name=\"a\" property=\"grade\"/> <%= r.getClass().getName() %> <% pageContext.setAttribute(\"q\", \"v\", "
			+ "PageContext.REQUEST_SCOPE); pageContext.removeAttribute(\"q\", PageContext.REQUEST_SCOPE); %><%= request.getAttribute(\"q\") %>";
		String r = page("gen.jsp", jsp, "");
		// The application bean is new on this first request, so its body prints new and sets count
		// 9; beanName makes r a PageBean held as Object; q is set and removed, so getAttribute
		// gives null.
		assertEquals("frag 2 new true About 9z " + b + " null", Engine.body(r));
		assertFalse(r, r.contains("Set-Cookie"));
		// The application-scope bean exists now, so its body does not run again.
		assertEquals("frag 2 true About 9z " + b + " null", Engine.body(e.get("/gen.jsp")));
		// After a flush, forward fails; the page has sent what it had.
		assertEquals("sent", Engine.body(page("late.jsp", "sent<% out.flush(); %><jsp:forward page=\"gen.jsp\"/>", "")));
		logged("forward failed because some data has already been written to the client");
	}

	@Test
	public void olderSyntaxesBranches() throws Exception
	{
		Engine.write(e.docs, "sub/part.jsp0", "[part <%= request.getParameter(\"x\") %>]");
		String jsp = "<%@ method=\"doGet\" implements=\"SingleThreadModel\" extends=\"javax.servlet.http.HttpServlet\" %>"
			+ "<%= this instanceof SingleThreadModel %> <%@ include=\"sub/part.jsp0\" %>";
		// method=doGet puts the page code in doGet, so GET works and POST is refused; implements
		// adds SingleThreadModel, and the included part.jsp0 sees x=1.
		assertEquals("true [part 1]", Engine.body(page("m.jsp0", jsp, "?x=1")));
		assertTrue(e.post("/m.jsp0", "text/plain", new byte[0]).contains("HTTP method POST is not supported"));
		String jhtml = "<java type=extends>javax.servlet.http.HttpServlet</java><a href=plain.html>p</a> <a name=x>n</a> "
			+ "<A HREF = `\"d\"+1`.html>d</A>";
		// Unquoted href values get quotes, a name attribute stays as written, and the upper-case
		// HREF's backquoted expression becomes "d1.html", keeping the space before the equals
		// sign.
		assertEquals("<a href=\"plain.html\">p</a> <a name=x>n</a> <A HREF =\"d1.html\">d</A>", Engine.body(page("x.jhtml", jhtml, "")));
		// a file name that is no Java name still gives a class
		assertEquals("old", Engine.body(page("my-page.jsp0", "old", "")));
		assertEquals("jhtml", Engine.body(page("my-page.jhtml", "jhtml", "")));
	}
}
