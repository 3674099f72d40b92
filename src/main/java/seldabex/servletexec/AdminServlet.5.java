package seldabex.servletexec;

import java.io.IOException;
import java.util.StringTokenizer;
import javax.servlet.http.HttpServlet;

/**
 * Admin pages for the Java VM classpath, options and properties, and the handlers that save them.
 * State lives in static fields, so it is shared by all requests and threads.
 */
public final class AdminServlet extends HttpServlet {
	/**
	 * Chooses the width of the form's text fields: 100 for MSIE, 60 otherwise.
	 */
	private static boolean msie = false;
	/**
	 * Every handler checks this first. When it is false, the handler answers 401 with a Basic
	 * challenge and a one-line message instead of the page.
	 */
	private static boolean rootuser = false;
	/**
	 * This class only ever sets these flags to true. Because they are static, once a save happens
	 * the "has been modified" banner shows on every later request until the class is reloaded.
	 */
	private static boolean vmSettingsChanged = false;
	private static boolean classpathChanged = false;
	private static boolean vmOptionsChanged = false;
	private static boolean vmPropertiesChanged = false;

	/**
	 * Types 4 and 5 get a read-only view of the running VM's java.class.path. Other types get an
	 * editable form built from ServletExec.classpath, with one field per entry and one blank field
	 * for adding a new one.
	 */
	private static void ReturnClasspath(Request request, Response response, JSOutputStream qw) throws IOException {
		if (!rootuser) {
			response.setStatus(401);
			response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
			qw.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}
		response.setContentType("text/html");
		String reqURL = request.getRequestURI() + "?SetClasspath";
		qw.println(StandardHeader(reqURL, "Java Virtual Machine (VM) Classpath", null, request.getHeader("USER-AGENT")));
		// server type 4 is the debugger (IDE), 5 the application server: both only show the classpath
		if (ServletExec.context.getServerType() == 4 ||
				ServletExec.context.getServerType() == 5) {
			StringBuffer cpBuffer = new StringBuffer();
			// Splits on the platform separator so each entry gets its own line. For example,
			// "a.jar:b.jar" on Unix becomes "a.jar<br>b.jar<br>".
			StringTokenizer tok = new StringTokenizer(System.getProperty("java.class.path"),
				System.getProperty("path.separator"));
			while (tok.hasMoreTokens()) {
				cpBuffer.append(tok.nextToken() +"<br>");
			}
			if (ServletExec.context.getServerType() == 4) {
				qw.println("<P CLASS=\"alertText\">VM Classpath for the ServletExec Debugger is defined by your development environment (IDE)</P>");
			} else {
				qw.print("<P CLASS=\"alertText\">VM Classpath for the ServletExec Application Server is defined by the ");
				if (ServletExec.OS.startsWith("Windows")) {
					qw.println(" StartServletExec.bat file</P>");
				} else {
					qw.println(" startup script</P>");
				}
			}
			qw.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 WIDTH=\"96%\" bgcolor=#ffcc66>");
			qw.println("<TR><TD Align=right nowrap CLASS=\"headerText\" WIDTH=\"25%\">Home Directory:</td>");
			qw.println("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +System.getProperty("user.dir") + "</td></tr>");
			qw.println("<TR><TD Align=right valign=top nowrap CLASS=\"headerText\">Classpath:</td>");
			qw.println("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +cpBuffer +"</td></tr>");
			qw.println("</table>");
		} else if (classpathChanged == true) {
			qw.println("<P><SPAN CLASS=\"errorText\">! VM Classpath has been modified</SPAN><BR>");
			qw.println("<SPAN CLASS=\"alertText\">Restart the web server for changes to take effect</SPAN></P>");
			// begin input form
			qw.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");
			qw.println("<th>Java VM Classpath</th>");
			int size = (msie ? 100 : 60);
			for (int i=0; i < ServletExec.classpath.size(); i++) {
				qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
									" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"path\" value=\"" +
									encodeAttribute((String)ServletExec.classpath.elementAt(i)) +"\">" +
									"</TD></TR>");
			}
			// The blank field is the only way to add an entry. The save handler drops it when it
			// is left empty, so one new entry can be added per submit.
			qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
									" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"path\">" +
									"</TD></TR></TABLE>");

			qw.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
			qw.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
			qw.println("<p><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
			qw.println("<tr><td bgcolor=#eeeeee>");
			qw.print("<H3>Quick Help:</H3>");
			qw.print("<UL>");
			qw.print("<LI>classpath directories are used by the Java VM to search for class files");
			qw.println("<LI>directories required by ServletExec are automatically included in the classpath and cannot be modified");
			qw.println("<LI>you may want to enter additional directories to the classpath if, for example, your ");
			qw.println("servlets share common class files (third-party libraries, perhaps)");
			qw.println("<LI>classpath directories must be specified as absolute paths");
			qw.println("<li>when adding <kbd>.jar</kbd> or <kbd>.zip</kbd> files, the full path must be specified. " +
				"For example: <kbd>C:\\archives\\myJar.jar</kbd><br>");
			// Only an OS name equal to "Mac OS", ignoring case, gets the extra hint.
			if (ServletExec.OS.equalsIgnoreCase("Mac OS")) {
				qw.print("<LI>use \":\" as the file separator in directory paths");
			}
			qw.println("</ul></td></tr></table>");
		} else {
			qw.println("<P CLASS=\"alertText\">* Changes to the VM Classpath require a web server restart to take effect</P>");
			// begin input form
			qw.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");
			qw.println("<th>Java VM Classpath</th>");
			int size = (msie ? 100 : 60);
			for (int i=0; i < ServletExec.classpath.size(); i++) {
				qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
									" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"path\" value=\"" +
									encodeAttribute((String)ServletExec.classpath.elementAt(i)) +"\">" +
									"</TD></TR>");
			}
			qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
									" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"path\">" +
									"</TD></TR></TABLE>");

			qw.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
			qw.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
			qw.println("<p><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
			qw.println("<tr><td bgcolor=#eeeeee>");
			qw.print("<H3>Quick Help:</H3>");
			qw.print("<UL>");
			qw.print("<LI>classpath directories are used by the Java VM to search for class files");
			qw.println("<LI>directories required by ServletExec are automatically included in the classpath and cannot be modified");
			qw.println("<LI>you may want to enter additional directories to the classpath if, for example, your ");
			qw.println("servlets share common class files (third-party libraries, perhaps)");
			qw.println("<LI>classpath directories must be specified as absolute paths");
			qw.println("<li>when adding <kbd>.jar</kbd> or <kbd>.zip</kbd> files, the full path must be specified. " +
				"For example: <kbd>C:\\archives\\myJar.jar</kbd><br>");
			if (ServletExec.OS.equalsIgnoreCase("Mac OS")) {
				qw.print("<LI>use \":\" as the file separator in directory paths");
			}
			qw.println("</ul></td></tr></table>");
		}

		// Closes FORM, DIV and BODY, none of which this method opens itself.
		qw.print("</FORM></DIV></BODY></HTML>");
	}

	/**
	 * Lists each stored VM option in a field named "option", plus a blank one. The field name must
	 * match what SetVMOptions reads.
	 */
	private static void ReturnVMOptions(Request request, Response response, JSOutputStream qw) throws IOException {
		if (!rootuser) {
			response.setStatus(401);
			response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
			qw.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}
		response.setContentType("text/html");
		String reqURL = request.getRequestURI() + "?SetVMOptions";
		qw.println(StandardHeader(reqURL, "Java Virtual Machine (VM) Options",null, request.getHeader("USER-AGENT")));
		if (vmOptionsChanged == true) {
			qw.println("<P><SPAN CLASS=\"errorText\">! VM Options has been modified</SPAN><BR>");
			qw.println("<SPAN CLASS=\"alertText\">Restart the web server for changes to take effect</SPAN></P>");
		} else {
			qw.println("<P CLASS=\"alertText\">* Changes to the VM Options require a web server restart to take effect</P>");
		}

		// begin input form
		qw.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");
		qw.println("<th>Java VM Options</th>");
		int size = (msie ? 100 : 60);
		for (int i=0; i < ServletExec.vmOptions.size(); i++) {
			qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
								" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"option\" value=\"" +
								encodeAttribute((String)ServletExec.vmOptions.elementAt(i)) +"\">" +
								"</TD></TR>");
		}
		qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
								" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"option\">" +
								"</TD></TR></TABLE>");

		qw.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
		qw.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
		qw.println("<p><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
		qw.println("<tr><td bgcolor=#eeeeee>");
		qw.print("<H3>Quick Help:</H3>");
		qw.print("<UL>");
		qw.print("<LI>additional VM options can be set on this page");
		qw.print("<LI>to set the bootclasspath enter a value of -Xbootclasspath:&lt;bootclasspath&gt;");
		qw.print("<LI>to set a system property enter a value of -D&lt;property=value&gt;");
		qw.println("</ul></td></tr></table>");

		qw.print("</FORM></DIV></BODY></HTML>");
	}

	/**
	 * Same layout as the options page, with fields named "property".
	 */
	private static void ReturnVMProperties(Request request, Response response, JSOutputStream qw) throws IOException {
		if (!rootuser) {
			response.setStatus(401);
			response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
			qw.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}
		response.setContentType("text/html");
		String reqURL = request.getRequestURI() + "?SetVMProperties";
		qw.println(StandardHeader(reqURL, "Java Virtual Machine (VM) Properties",null, request.getHeader("USER-AGENT")));
		if (vmPropertiesChanged == true) {
			qw.println("<P><SPAN CLASS=\"errorText\">! VM Properties has been modified</SPAN><BR>");
			qw.println("<SPAN CLASS=\"alertText\">Restart the web server for changes to take effect</SPAN></P>");
		} else {
			qw.println("<P CLASS=\"alertText\">* Changes to the VM Properties require a web server restart to take effect</P>");
		}

		// begin input form
		qw.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");
		qw.println("<th>Java VM Properties</th>");
		int size = (msie ? 100 : 60);
		for (int i=0; i < ServletExec.vmProperties.size(); i++) {
			qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
								" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"property\" value=\"" +
								encodeAttribute((String)ServletExec.vmProperties.elementAt(i)) +"\">" +
								"</TD></TR>");
		}
		qw.println("<TR><TD ALIGN=CENTER BGCOLOR=#FFFFEE" +
								" CLASS=\"normalText\"><input type=text " +"size=" +size + " name=\"property\">" +
								"</TD></TR></TABLE>");

		qw.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
		qw.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
		qw.println("<p><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
		qw.println("<tr><td bgcolor=#eeeeee>");
		qw.print("<H3>Quick Help:</H3>");
		qw.print("<UL>");
		qw.print("<LI>additional VM system properties can be set on this page");
		qw.print("<LI>to set a system property enter a value of &lt;property=value&gt;");
		qw.println("</ul></td></tr></table>");

		qw.print("</FORM></DIV></BODY></HTML>");
	}

	/**
	 * setDefaults wins over everything else; when it is present, params is not read at all.
	 * Unknown names are ignored, and a repeated name keeps its last value. Even when params is
	 * null and nothing changes, the prefs are still written and the changed flag is still set.
	 */
	private static void SetVMSettings(Request request, Response response,
		JSOutputStream qw, String params) throws IOException {
		if (!rootuser) {
			response.setStatus(401);
			response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
			qw.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}

		// restore the default VM settings
		if (request.getParameter("setDefaults") != null) {
			// These replace every setting at once, including the three string settings.
			ServletExec.nativeStackSize = 128;
			ServletExec.javaStackSize = 400;
			ServletExec.minHeapSize = 1024;
			ServletExec.maxHeapSize = 16384;
			ServletExec.enableVerboseGC = false;
			ServletExec.verbose = false;
			ServletExec.enableJITC = true;
			ServletExec.enableClassGC = true;
			ServletExec.disableAsyncGC = false;
			ServletExec.verify = 1;
			ServletExec.javaVM = 0;
			ServletExec.securityManager = "";
			ServletExec.systemOut = "seldabex.servletexec.SESystemOutputStream";
			ServletExec.systemErr = "seldabex.servletexec.SESystemOutputStream";
		} else if (params != null) {
			Decoder decoder = new Decoder(params);
			NVPair param;
			while ((param = decoder.getNVPair()) != null) {
				if (param.name.equalsIgnoreCase("nativeStackSize")) {
					try {
						// A value that fails to parse (for example "12k") or is below 1 (for
						// example "0") is logged and the previous setting is kept. No error
						// reaches the page.
						int i = Integer.parseInt(param.value);
						if (i >= 1) {
							ServletExec.nativeStackSize = i;
						} else {
							System.out.println("ServletExec: Illegal nativeStackSize value received: " +i);
						}
					} catch(NumberFormatException e) {
						System.out.println("ServletExec: Illegal nativeStackSize value received: " +e.getMessage());
						e.printStackTrace();
					}
				} else if (param.name.equalsIgnoreCase("javaStackSize")) {
					try {
						int i = Integer.parseInt(param.value);
						if (i >= 1) {
							ServletExec.javaStackSize = i;
						} else {
							System.out.println("ServletExec: Illegal javaStackSize value received: " +i);
						}
					} catch(NumberFormatException e) {
						System.out.println("ServletExec: Illegal javaStackSize value received: " +e.getMessage());
						e.printStackTrace();
					}
				} else if (param.name.equalsIgnoreCase("minHeapSize")) {
					try {
						int i = Integer.parseInt(param.value);
						if (i >= 1) {
							ServletExec.minHeapSize = i;
						} else {
							System.out.println("ServletExec: Illegal minHeapSize value received: " +i);
						}
					} catch(NumberFormatException e) {
						System.out.println("ServletExec: Illegal minHeapSize value received: " +e.getMessage());
						e.printStackTrace();
					}
				} else if (param.name.equalsIgnoreCase("maxHeapSize")) {
					try {
						int i = Integer.parseInt(param.value);
						if (i >= 1) {
							ServletExec.maxHeapSize = i;
						} else {
							System.out.println("ServletExec: Illegal maxHeapSize value received: " +i);
						}
					} catch(NumberFormatException e) {
						System.out.println("ServletExec: Illegal maxHeapSize value received: " +e.getMessage());
						e.printStackTrace();
					}
				} else if (param.name.equalsIgnoreCase("enableVerboseGC")) {
					// Any value other than "true", ignoring case, counts as false, including "yes"
					// or "1".
					if ((param.value).equalsIgnoreCase("true"))
						ServletExec.enableVerboseGC = true;
					else
						ServletExec.enableVerboseGC = false;
				} else if (param.name.equalsIgnoreCase("verbose")) {
					if ((param.value).equalsIgnoreCase("true"))
						ServletExec.verbose = true;
					else
						ServletExec.verbose = false;
				} else if (param.name.equalsIgnoreCase("enableJITC")) {
					if ((param.value).equalsIgnoreCase("true"))
						ServletExec.enableJITC = true;
					else
						ServletExec.enableJITC = false;
				} else if (param.name.equalsIgnoreCase("enableClassGC")) {
					if ((param.value).equalsIgnoreCase("true"))
						ServletExec.enableClassGC = true;
					else
						ServletExec.enableClassGC = false;
				} else if (param.name.equalsIgnoreCase("disableAsyncGC")) {
					if ((param.value).equalsIgnoreCase("true"))
						ServletExec.disableAsyncGC = true;
					else
						ServletExec.disableAsyncGC = false;
				} else if (param.name.equalsIgnoreCase("verify")) {
					// NONE gives 0 and ALL gives 2. Anything else, including an empty value, falls
					// back to 1.
					if ((param.value).equalsIgnoreCase("NONE"))
						ServletExec.verify = 0;
					else if ((param.value).equalsIgnoreCase("ALL"))
						ServletExec.verify = 2;
					else
						ServletExec.verify = 1;
				} else if (param.name.equalsIgnoreCase("javaVM")) {
					// HOTSPOT gives 1, IBM 2 and MICROSOFT 3. An unrecognised name gives 0, the
					// same as the default.
					if ((param.value).equalsIgnoreCase("HOTSPOT"))
						ServletExec.javaVM = 1;
					else if ((param.value).equalsIgnoreCase("IBM"))
						ServletExec.javaVM = 2;
					else if ((param.value).equalsIgnoreCase("MICROSOFT"))
						ServletExec.javaVM = 3;
					else
						ServletExec.javaVM = 0;
				} else if (param.name.equalsIgnoreCase("securityManager")) {
					// Stored as received, so an empty value clears the setting.
					ServletExec.securityManager = param.value;
				} else if (param.name.equalsIgnoreCase("systemOut")) {
					ServletExec.systemOut = param.value;
				} else if (param.name.equalsIgnoreCase("systemErr")) {
					ServletExec.systemErr = param.value;
				}
			}
		}

		// settings are not written out on Mac OS
		if(!ServletExec.OS.equalsIgnoreCase("Mac OS")) {
			ServletExec.WriteVMSettingsPrefs();
		}

		// Set even on Mac OS, where nothing was written.
		vmSettingsChanged = true;
		ReturnVMSettings(request, response, qw);
	}

	/**
	 * Mirrors SetVMOptions, but the list is written out only when the server type is not 5.
	 */
	private static void SetClasspath(Request request, Response response,
		JSOutputStream qw, String params) throws IOException {
		if (!rootuser) {
			response.setStatus(401);
			response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
			qw.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}

		// With no params nothing is cleared or saved and the flag stays as it was; the page is
		// just shown again.
		if (params != null) {
			// The list is cleared before decoding, so the submitted form replaces it wholesale.
			// Entries not sent back are dropped, and a submission with no "path" pairs leaves it
			// empty. Entries keep the order of the pairs in params.
			ServletExec.classpath.removeAllElements();
			Decoder decoder = new Decoder(params);
			NVPair param;

			while ((param = decoder.getNVPair()) != null) {
				if (param.name.equalsIgnoreCase("path")) {
					if (param.value.length() > 0)
					  ServletExec.classpath.addElement(param.value.trim());
				}
			}

			// server type 5 (application server) keeps its classpath in the startup script
			if (ServletExec.context.getServerType() != 5) {
				ServletExec.WriteClasspathPrefs();
			}
			classpathChanged = true;
		}
		ReturnClasspath(request, response, qw);
	}

	private static void SetVMOptions(Request request, Response response,
		JSOutputStream qw, String params) throws IOException {
		if (!rootuser) {
			response.setStatus(401);
			response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
			qw.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}

		if (params != null) {
			ServletExec.vmOptions.removeAllElements();
			Decoder decoder = new Decoder(params);
			NVPair param;

			while ((param = decoder.getNVPair()) != null) {
				if (param.name.equalsIgnoreCase("option")) {
					if (param.value.length() > 0)
						ServletExec.vmOptions.addElement(param.value.trim());
				}
			}

			// Unlike the classpath, options are written for every server type.
			ServletExec.WriteVMOptions();

			vmOptionsChanged = true;
		}
		ReturnVMOptions(request, response, qw);
	}

	/**
	 * Escapes the five characters that could end or break a double-quoted attribute value; null
	 * gives "". For example, a"b<c becomes a&quot;b&lt;c. Each character is visited once, so an
	 * existing "&amp;" becomes "&amp;amp;".
	 */
	private static String encodeAttribute(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

}  // end of AdminServlet class
