/*
 * Drives the admin pages of a running engine over HTTP, posting URL-encoded forms as a browser
 * would, then checks both the returned HTML and the properties files the admin writes under the
 * engine's data folder. Each test starts its own Engine, often with Greeter or ApiCaller
 * registered, and stops it in a finally block so a failed assertion leaves no process running. The
 * helpers page, post and read wrap GET, POST and file reads, and restart brings the same engine
 * back so saved settings can be read again. The last test calls the allow-list codec and matcher
 * directly, with no engine.
 */
package seldabex.servletexec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

import seldabex.servletexec.admintest.ApiCaller;
import seldabex.servletexec.admintest.Greeter;

/**
 * The admin pages at /servlet/admin?<page>, posted as a browser would, and AdminAPI called from a
 * servlet, through the web-server stand-in.
 */
public class AdminTest
{
	/**
	 * Fully qualified name of the Greeter servlet, used both in /servlet/<class> URLs and in
	 * servletClass form fields.
	 */
	static final String G = Greeter.class.getName();
	/**
	 * Empty web.xml with a 2.2 doctype, written into application folders so they carry a
	 * WEB-INF/web.xml when added.
	 */
	static final String WEB_XML = "<?xml version=\"1.0\"?><!DOCTYPE web-app PUBLIC '-//Sun Microsystems, Inc.//DTD Web "
		+ "Application 2.2//EN' 'http://java.sun.com/j2ee/dtds/web-app_2_2.dtd'><web-app></web-app>";

	/**
	 * Each header is a raw "Name: value" line; only the response body is returned, through
	 * Engine.body.
	 */
	static String page(Engine e, String query, String... headers) throws Exception
	{
		return Engine.body(e.get("/servlet/admin?" + query, headers));
	}

	static String post(Engine e, String action, String form) throws Exception
	{
		// The form must already be URL-encoded, since it is sent byte for byte as ISO-8859-1.
		return Engine.body(e.post("/servlet/admin?" + action, "application/x-www-form-urlencoded", form.getBytes("ISO-8859-1")));
	}

	static String read(Engine e, String file) throws Exception
	{
		// ISO-8859-1 maps each byte to one char, so the result does not depend on the platform
		// charset.
		return new String(Files.readAllBytes(new File(e.data, file).toPath()), "ISO-8859-1");
	}

	static String basic(String user) throws Exception
	{
		// Builds a whole header line, so basic("root:rpw") can be passed straight into the headers
		// of page or e.get.
		return "Authorization: Basic " + Base64.getEncoder().encodeToString(user.getBytes("ISO-8859-1"));
	}

	/** Restarts on new ports and waits for the new engine. */
	static void restart(Engine e) throws Exception
	{
		e.stop();
		// The output length before the start marks where the new run begins; the wait below
		// searches only from that offset, so the previous run's ready line is not matched.
		int n = e.output().length();
		e.start();
		// Polls every 50 ms with no upper limit until the new engine prints its ready line.
		while (e.output().indexOf("ServletExec is ready to process requests", n) == -1)
			Thread.sleep(50);
	}

	@Test
	public void everyPageRendersAndTheIISPagesSave() throws Exception
	{
		Engine e = new Engine().start();
		try
		{
			// default.html is the frameset; its main frame markup shows the frame shell was
			// served.
			assertTrue(page(e, "default.html").contains("name=\"main\" MARGINWIDTH=0 MARGINHEIGHT=0 NORESIZE><NOFRAMES>"));
			String menu = page(e, "contents.html");
			assertTrue(menu, menu.contains("?servers.html\">") && menu.contains("/servlet/admin/ssiadmin.shtml?counters.html"));
			// Every page must answer 200 and end with </HTML>, compared in upper case after
			// trimming trailing whitespace.
			for (String p : new String[] { "contents", "about", "register", "viewlogs", "shutdown", "vmsettings", "classpath",
				"vmoptions", "vmproperties", "selogging", "servers", "security", "applications", "servlets", "aliases",
				"filters", "logging", "session", "groups", "resources" })
			{
				String r = e.get("/servlet/admin?" + p + ".html");
				assertTrue(p + r, r.startsWith("HTTP/1.0 200") && r.trim().toUpperCase().endsWith("</HTML>"));
			}
			// Groups are sent as repeated group/users pairs, the first pair left empty; the page
			// shown back must hold the admins row.
			assertTrue(post(e, "SetGroups", "group=&users=&group=admins&users=bob").contains("value=\"admins\""));
			assertTrue(post(e, "SetResources", "resource=/secure&groups=admins&users=bob").contains("value=\"/secure\""));
			assertTrue(read(e, "default/group.properties").contains("admins.users=bob"));
			assertTrue(read(e, "default/resource.properties").contains("/secure.groups=admins"));
			// Asks for the last 2 entries of the log; the page heading echoes both the count and
			// the file name.
			String log = post(e, "ViewLogEntries", "logfile=ServletExec.log&entries=2");
			assertTrue(log, log.contains("Displaying the last 2 entries of ServletExec.log"));
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void authentication() throws Exception
	{
		Engine e = new Engine();
		// Root credentials plus a virtual server shop with its own username and password, whose
		// servlets folder is the engine's own; written before start so the first run reads them.
		Engine.write(e.data, "servers.properties", "servletexec.username=root\nservletexec.password=rpw\n"
			+ "servletexec.shop.servlets=" + e.servlets + "/\nservletexec.shop.username=su\nservletexec.shop.password=spw\n");
		e.start();
		try
		{
			// Without credentials the reply carries a Basic challenge for the admin realm.
			assertTrue(e.get("/servlet/admin?about.html").contains("WWW-Authenticate: Basic realm=\"ServletExec Admin\""));
			assertTrue(e.get("/servlet/admin?about.html", basic("root:x")).startsWith("HTTP/1.0 401"));
			assertTrue(page(e, "vmsettings.html", basic("root:rpw")).contains("<TITLE>Java Virtual Machine (VM) Settings"));
			// su is accepted only together with Host: shop; its menu links to servlet pages but
			// not to the servers page.
			String menu = page(e, "contents.html", basic("su:spw"), "Host: shop");
			assertTrue(menu, menu.contains("?servlets.html") && !menu.contains("?servers.html"));
			// su is refused the VM settings page even on its own host.
			assertTrue(e.get("/servlet/admin?vmsettings.html", basic("su:spw"), "Host: shop").startsWith("HTTP/1.0 401"));
			// Without the shop host header, su's credentials are refused.
			assertTrue(e.get("/servlet/admin?about.html", basic("su:spw")).startsWith("HTTP/1.0 401"));

			// a browser at another address: the stand-in passes it on, and the allow list (none) refuses it
			Socket s = new Socket();
			s.bind(new InetSocketAddress("127.0.0.5", 0));
			s.connect(new InetSocketAddress("127.0.0.1", e.webPort));
			OutputStream out = s.getOutputStream();
			out.write(("GET /servlet/admin?about.html HTTP/1.0\r\n" + basic("root:rpw") + "\r\n\r\n").getBytes("ISO-8859-1"));
			// Reads until the engine closes the connection, so the whole reply, ending with the
			// refusal text, is in r.
			String r = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
			s.close();
			assertTrue(r, r.endsWith("ServletExec Admin Authorization Failed For Admin User. (ip=127.0.0.5)"));
		}
		finally
		{
			e.stop();
		}
		// Written while stopped, so the restart reads admin=disabled and answers 403 even before
		// any credentials are checked.
		Engine.write(e.data, "servers.properties", "servletexec.admin=disabled\n");
		restart(e);
		try
		{
			assertTrue(e.get("/servlet/admin?about.html").startsWith("HTTP/1.0 403"));
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void virtualServers() throws Exception
	{
		Engine e = new Engine().start().servlet(Greeter.class);
		try
		{
			// The form ends with serverName=, so appending a name completes it; allow limits admin
			// access for that host to 10.1.*.*.
			String form = "&servletsFolder=" + new File(e.dir, "shop") + "&username=su&password=spw&allow=10.1.*.*&errorPage=&serverName=";
			// The server is added as Shop, but later forms refer to it as shop.
			assertTrue(post(e, "AddServer", form + "Shop").contains("Shop Added Successfully"));
			assertTrue(e.get("/servlet/" + G).endsWith("Hello null"));
			// Host: shop selects the new virtual server, whose own servlets folder has no Greeter,
			// hence 404 while the default host still answers.
			assertTrue(e.get("/servlet/" + G, "Host: shop").startsWith("HTTP/1.0 404"));

			// a rename that fails a check keeps the server
			String r = post(e, "EditServer", "oldServerName=shop&serverName=Store&servletsFolder=&allow=*");
			assertTrue(r, r.contains("Servlets Folder must be configured"));
			// Renaming to Default clashes with the default server.
			r = post(e, "EditServer", "oldServerName=shop" + form + "Default");
			assertTrue(r, r.contains("Server Name \"Default\" is already configured"));
			// After both failed edits the server list still links to shop.
			assertTrue(page(e, "servers.html").contains("serverName=shop\">"));
			assertTrue(post(e, "EditServer", "oldServerName=shop" + form + "Store").contains("Store Updated Successfully"));
			// A successful rename leaves no data folder under the old name and saves the allow
			// list under the new one.
			assertFalse(new File(e.data, "Shop").exists());
			assertTrue(read(e, "servers.properties").contains("servletexec.Store.allow=10.1.*.*"));

			// the list names it in lower case, the folder keeps its case
			assertFalse(post(e, "SetServers", "remove=store&action=Remove+Servers").contains("serverName=store"));
			assertFalse(new File(e.data, "Store").exists() || read(e, "servers.properties").contains("Store"));
			// The edit form for the default server, reached through SetServers; its allow field is
			// empty.
			r = page(e, "SetServers=null&action=editServer&serverName=default");
			assertTrue(r, r.contains("NAME=\"allow\" VALUE=\"\""));
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void servlets() throws Exception
	{
		Engine e = new Engine().start().servlet(Greeter.class);
		try
		{
			// cls ends with argValue0=, so each call appends its own value for the who init
			// argument; the class name carries a .class suffix, which the add still accepts.
			String cls = "&servletCodeBase=&servletClass=" + G + ".class&argName0=who&argValue0=";
			assertTrue(post(e, "AddServlet", "servletName=g" + cls + "World").contains("g Added Successfully"));
			post(e, "AddServlet", "servletName=h" + cls + "Two");
			assertTrue(e.get("/servlet/g").endsWith("Hello World"));
			// Load order g then h; the startup list saved in servlets.properties follows it.
			String order = "action=Update&servletName0=g&loadOrder0=1&servletName1=h&loadOrder1=2";
			assertTrue(post(e, "SetServlets", order).contains("Load Order Updated"));
			// The edit saves who=Edited, but the running g keeps answering World until the reload
			// further down.
			assertTrue(post(e, "EditServlet", "oldServletName=g&servletName=g" + cls + "Edited").contains("g Updated Successfully"));
			assertTrue(read(e, "default/servlets.properties").contains("servlets.startup= g h "));

			// a failed rename shows the servlet it started from
			String r = post(e, "EditServlet", "oldServletName=g&servletName=h&servletClass=");
			assertTrue(r, r.contains("must both be configured") && r.contains("NAME=\"oldServletName\" VALUE=\"g\"")
				&& r.contains("VALUE=\"Edited\""));
			assertTrue(e.get("/servlet/g").endsWith("Hello World"));
			// Reload replaces the running instance, which now reads the edited argument.
			assertTrue(post(e, "SetServlets", "action=Reload&reload=g").contains("Reloaded Successfully"));
			assertTrue(e.get("/servlet/g").endsWith("Hello Edited"));
			// Removing h drops every servlet.h. key from servlets.properties.
			assertTrue(post(e, "SetServlets", "action=Remove&remove=h").contains("Removed Successfully"));
			String prefs = read(e, "default/servlets.properties");
			assertTrue(prefs, prefs.contains("servlet.g.initArgs=who=\"Edited\"") && !prefs.contains("servlet.h."));
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void aliasesAndFilters() throws Exception
	{
		Engine e = new Engine().start().servlet(Greeter.class);
		try
		{
			post(e, "AddServlet", "servletName=g&servletCodeBase=&servletClass=" + G + "&argName0=who&argValue0=World");
			post(e, "AddServlet", "servletName=Upper&servletCodeBase=&servletClass=" + G + "&argName0=upper&argValue0=1");
			// Aliases are servletAlias/servletNames pairs, the first empty; hi is saved as /hi and
			// the *.jsp row keeps the JSP mapping.
			String r = post(e, "SetAliases", "servletAlias=&servletNames=&servletAlias=hi&servletNames=g&servletAlias=*.jsp&servletNames=JSP10Servlet&Submit=Submit");
			assertTrue(r, r.contains("value=\"/hi\"") && read(e, "default/rules.properties").contains("/hi=g"));
			assertTrue(e.get("/hi/x").endsWith("Hello World"));
			// Maps text/plain output to the Upper servlet, so the greeting comes back in upper
			// case.
			post(e, "SetFilters", "mimeType=&servletName=&mimeType=text/plain&servletName=Upper&Submit=Submit");
			assertTrue(read(e, "default/mimeservlets.properties").contains("text/plain=Upper"));
			assertTrue(e.get("/hi/x").endsWith("HELLO WORLD"));
			// Posting only the *.jsp row drops the /hi alias, so /hi/x is no longer found.
			post(e, "SetAliases", "servletAlias=*.jsp&servletNames=JSP10Servlet&Submit=Submit");
			assertTrue(e.get("/hi/x").startsWith("HTTP/1.0 404"));
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void loggingVMAndSecuritySettingsReadBackAfterRestart() throws Exception
	{
		Engine e = new Engine().start();
		try
		{
			File se = new File(e.dir, "selogs"), sl = new File(e.dir, "slogs");
			post(e, "SetLogging", "slogenabled=true&slogbuf=15&slogroll=64");
			assertTrue(read(e, "default/logging.properties").contains("servlet.log.rollover=64"));
			// Engine log settings need a restart, which the reply asks for; the log folders are
			// checked after the restart below.
			assertTrue(post(e, "SetSELogging", "max=3&rollover=200&sedir=" + se + "&servletdir=" + sl).contains("Restart ServletExec"));
			post(e, "SetVMSettings", "maxHeapSize=32768&systemErr=java.io.PrintStream");
			// "+++" decodes to three spaces and the last option is empty; after the restart no
			// option or property shows an empty value.
			post(e, "SetVMOptions", "option=-Xss1m&option=+++&option=");
			// a%3Db decodes to a=b, which the properties page shows after the restart.
			post(e, "SetVMProperties", "property=a%3Db&property=+");
			// Enabling writes the security manager class to vmsettings.properties; it is then
			// disabled again before the restart.
			assertTrue(post(e, "SetSecurity", "enableSecurity=1").contains("Security Manager has been enabled"));
			assertTrue(read(e, "vmsettings.properties").contains("vm.securityManager=seldabex.servletexec.SESecurityManager"));
			assertTrue(post(e, "SetSecurity", "disableSecurity=1").contains("Security Manager has been disabled"));
			post(e, "SetSecurity", "execute=false&readDirs=" + e.docs + "&readDirs=");
			assertTrue(read(e, "default/security.properties").contains("security.execute=false"));
			restart(e);
			// The log files now exist in the folders chosen above, proving the restart read the
			// new settings.
			assertTrue(new File(se, "ServletExec.log").isFile() && new File(sl, "Servlet.log").isFile());
			assertTrue(page(e, "selogging.html").contains("name=\"max\" value=\"3\""));
			assertTrue(page(e, "logging.html").contains("name=\"slogbuf\" value=\"15\""));
			assertTrue(page(e, "vmsettings.html").contains("NAME=\"systemErr\" VALUE=\"java.io.PrintStream\""));
			String r = page(e, "vmoptions.html") + page(e, "vmproperties.html");
			assertTrue(r, r.contains("value=\"-Xss1m\"") && r.contains("value=\"a=b\"") && !r.contains("value=\"\""));
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void sessionTracking() throws Exception
	{
		Engine e = new Engine().start().servlet(Greeter.class);
		try
		{
			// invalidationtime is given in minutes: 5 is saved as 300000 ms.
			post(e, "SetSession", "cookies=true&cookiename=mysid&invalidationtime=5&maxresidents=100&maxsessions=50");
			String p = read(e, "default/session.properties");
			assertTrue(p, p.contains("session.cookie.name=mysid") && p.contains("session.invalidationtime=300000")
				&& p.contains("session.maxsessions=100"));
			// The request with s=1 gets a cookie under the configured name mysid.
			assertTrue(e.get("/servlet/" + G + "?s=1").contains("Set-Cookie: mysid="));
			// Set Defaults restores the cookie name sesessionid.
			post(e, "SetSession", "setDefaults=Set+Defaults");
			assertTrue(read(e, "default/session.properties").contains("session.cookie.name=sesessionid"));
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void webApplications() throws Exception
	{
		Engine e = new Engine().start();
		try
		{
			File a = new File(e.dir, "shop"), b = new File(e.dir, "blog");
			// shop has no WEB-INF yet, so the add is refused with an offer to create the missing
			// resources.
			String r = post(e, "AddApplication", "applName=shop&applPath=shop&applLocation=" + a);
			assertTrue(r, r.contains("lacks the necessary Directory Structure") && r.contains("Create the missing resources"));
			// create=1 builds the folders, including WEB-INF/lib, and adds the application in the
			// same step.
			r = post(e, "CreateAppDirectoryStructure", "applName=shop&applPath=/shop/&applLocation=" + a + "&create=1");
			assertTrue(r, r.contains("shop Added Successfully") && new File(a, "WEB-INF/lib").isDirectory());
			Engine.write(a, "index.html", "shop page");
			assertTrue(e.get("/shop/index.html").endsWith("shop page"));
			Engine.write(b, "WEB-INF/web.xml", WEB_XML);
			Engine.write(b, "index.html", "blog page");
			post(e, "AddApplication", "applName=blog&applPath=/blog/&applLocation=" + b);

			String old = "oldApplName=blog&oldApplPath=/blog/&applLocation=" + b;
			// /shop/ already belongs to the shop application.
			assertTrue(post(e, "EditApplication", old + "&applName=news&applPath=/shop/").contains("is already in use"));
			// The name shop is taken; the form comes back with blog as the old name.
			r = post(e, "EditApplication", old + "&applName=shop&applPath=/blog/");
			assertTrue(r, r.contains("is already configured") && r.contains("NAME=\"oldApplName\" VALUE=\"blog\""));
			assertTrue(post(e, "EditApplication", old + "&applName=news&applPath=/news/").contains("news Updated Successfully"));
			assertTrue(e.get("/news/index.html").endsWith("blog page"));
			// a bad location is refused before the application is touched; its missing resources can be created
			String bad = "oldApplName=news&oldApplPath=/news/&applName=news&applPath=/news/&applLocation=" + b + "2";
			assertTrue(post(e, "EditApplication", bad).contains("was not found"));
			assertTrue(e.get("/news/index.html").endsWith("blog page"));
			// an edit keeps the application's own folder (its swapped sessions)
			File kept = Engine.write(new File(e.data, "default/news"), "sessionSwap/kept", "x");
			assertTrue(post(e, "CreateAppDirectoryStructure", bad + "&create=1").contains("news Updated Successfully"));
			assertTrue(kept.exists());
			assertTrue(read(e, "default/application.properties").contains("application.news.location=" + b + "2"));
			assertTrue(read(e, "default/application.properties").contains("application.news.path=/news/"));

			// Reload succeeds while the folder exists; after the rename below it fails.
			assertTrue(post(e, "SetApplications", "action=Reload&reload=shop").contains("Reloaded Successfully"));
			assertTrue(a.renameTo(new File(e.dir, "gone")));
			assertTrue(post(e, "SetApplications", "action=Reload&reload=shop").contains("ERROR Reloading"));
			// Removing news deletes its keys but leaves shop's, and its path answers 404.
			assertTrue(post(e, "SetApplications", "action=Remove&remove=news").contains("Removed Successfully"));
			assertFalse(read(e, "default/application.properties").contains("news"));
			assertTrue(read(e, "default/application.properties").contains("application.shop.path=/shop/"));
			assertTrue(e.get("/news/index.html").startsWith("HTTP/1.0 404"));
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void registrationIsRefused() throws Exception
	{
		Engine e = new Engine().start();
		try
		{
			// An invalid serial is echoed back, and the page states the unregistered limit of 5
			// concurrent requests.
			String r = post(e, "SetRegister", "serial=ABC-123&Register=Register");
			assertTrue(r, r.contains("! INVALID SERIAL NUMBER") && r.contains("value=\"ABC-123\"")
				&& r.contains("Not Registered, ServletExec supports a maximum of 5 concurrent requests"));
			// The engine output tells why the registration failed.
			assertTrue(e.output().contains("Failed to Register ServletExec - License module could not be found."));
			assertTrue(post(e, "SetRegister", "Register=Register").contains("! INVALID SERIAL NUMBER"));
			// Sets a root user while unregistered; the register page then shows the field empty
			// and disabled.
			post(e, "SetRegister", "rootusername=x&rootpassword=y&confirmpassword=y&Submit=Submit");
			assertTrue(page(e, "register.html").contains("name=\"rootusername\" value=\"\" disabled=\"true\""));
			assertTrue(post(e, "SetRegister", "Unregister=Unregister").contains("Not Registered"));
			// Unregistering saves the serial as the literal text null.
			assertTrue(read(e, "servers.properties").contains("servletexec.serial=null"));
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void shutdownDestroysSavesAndExits() throws Exception
	{
		Engine e = new Engine().start().servlet(Greeter.class);
		try
		{
			// Creates a session, so the shutdown has one to swap out to disk.
			assertTrue(e.get("/servlet/" + G + "?s=1").contains("Set-Cookie: sesessionid="));
			assertTrue(page(e, "shutdown.html").contains("name=\"Shutdown\""));
			assertTrue(post(e, "Shutdown", "Shutdown=Shutdown").contains("The ServletExec application server has been shutdown"));
			// Waits at most 200 × 50 ms = 10 s for the process to exit.
			for (int i = 0; i < 200 && e.alive(); i++)
				Thread.sleep(50);
			assertFalse(e.alive());
			// The shutdown destroyed the servlet, swapped the session to a .data file and stopped
			// the servlet log.
			assertTrue(e.output().contains("Greeter destroyed: " + G));
			assertTrue(new File(e.data, "default/sessionSwap").list()[0].endsWith(".data"));
			assertTrue(new String(Files.readAllBytes(new File(e.home, "Servlet.log").toPath())).contains("Logging stopped"));
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void adminAPIFromAServlet() throws Exception
	{
		Engine e = new Engine().start().servlet(Greeter.class).servlet(ApiCaller.class);
		try
		{
			File app = new File(e.dir, "app");
			Engine.write(app, "WEB-INF/web.xml", WEB_XML);
			Engine.write(app, "index.html", "app page");
			// ApiCaller receives the application's location and an operation name op, appended per
			// call.
			String api = "/servlet/" + ApiCaller.class.getName() + "?loc=" + app + "&op=";
			String r = e.get(api + "add");
			// The add reply prints the settings made through the API: the startup servlet, the
			// cookie name and the log buffer.
			assertTrue(r, r.contains("servlets.startup=api") && r.contains("apisid") && r.contains("servlet.log.buffer=20"));
			assertTrue(e.get("/apialias/x").endsWith("Hello add"));
			assertTrue(e.get("/app/index.html").endsWith("app page"));
			String prefs = read(e, "default/servlets.properties") + read(e, "default/rules.properties") + read(e, "servers.properties")
				+ read(e, "default/session.properties") + read(e, "default/logging.properties") + read(e, "selogging.properties")
				+ read(e, "default/application.properties");
			for (String s : new String[] { "servlets.startup= api", "/apialias=api", "servletexec.apihost.username=u",
				"session.cookie.name=apisid", "servlet.log.buffer=20", "servletexec.log.backups=7", "application.app.path=/app/" })
				assertTrue(s, prefs.contains(s));

			// A file in the application's own data folder must survive the API edit, which moves
			// the path to /app2/.
			File kept = Engine.write(new File(e.data, "default/app"), "sessionSwap/kept", "x");
			e.get(api + "edit");
			assertTrue(kept.exists());
			assertTrue(e.get("/app2/index.html").endsWith("app page"));
			prefs = read(e, "default/servlets.properties") + read(e, "default/rules.properties") + read(e, "servers.properties");
			assertTrue(prefs, prefs.contains("who=\"edit\"") && prefs.contains("/apialias=other") && prefs.contains("apihost.errorpage=/e.html"));

			// an edit or a reload that fails keeps the application
			assertTrue(app.renameTo(new File(e.dir, "gone")));
			r = e.get(api + "bad");
			assertTrue(r, r.split("refused").length == 3 && r.contains("application.app.path=/app2/"));
			assertTrue(new File(e.dir, "gone").renameTo(app));

			// Remove clears the virtual server from servers.properties and its data folder, and
			// the alias from rules.properties.
			r = e.get(api + "remove");
			assertTrue(r, r.contains("{}") && r.endsWith("null\n"));
			assertFalse(read(e, "servers.properties").contains("apihost") || new File(e.data, "apihost").exists());
			assertFalse(read(e, "default/rules.properties").contains("/apialias"));
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void allowListsAndTheAllowRule() throws Exception
	{
		assertNull(ServletExec.DecodeAllow(null));
		assertNull(ServletExec.DecodeAllow(" "));
		// Each address becomes four ints with * as -1, and the short 7.8 is padded with wildcards,
		// so three addresses give 12 ints.
		int[] a = ServletExec.DecodeAllow("10.0.*.*, 192.168.1.5,7.8");
		assertArrayEquals(new int[] { 10, 0, -1, -1, 192, 168, 1, 5, 7, 8, -1, -1 }, a);
		// Encoding joins with commas and no spaces, writing the padding of 7.8 as .*.*; a null
		// list encodes to an empty string.
		assertEquals("10.0.*.*,192.168.1.5,7.8.*.*", ServletExec.EncodeAllow(a));
		assertEquals("", ServletExec.EncodeAllow(null));
		assertTrue(AdminServlet.allowIP("10.0.3.4", a) && AdminServlet.allowIP("192.168.1.5", a));
		// 10.0.3 has only three parts and matches no entry.
		assertFalse(AdminServlet.allowIP("192.168.1.6", a) || AdminServlet.allowIP("10.0.3", a));
		assertTrue(AdminServlet.allowIP("127.0.0.1", null));
		assertFalse(AdminServlet.allowIP("10.0.3.4", null));
	}
}
