package seldabex.servletexec;

import com.torrovo.license.LicenseException;
import com.torrovo.util.JSPLink;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.Vector;
import javax.servlet.http.HttpServlet;

/**
 * Admin pages for registration, about, log viewing and shutdown. All methods are static and act on
 * shared ServletExec state.
 */
public final class AdminServlet extends HttpServlet {

    /**
     * This is shared by every request and read by each admin check in this class.
     */
    private static boolean rootuser = false;
    
    /**
     * Handles three cases: Register applies a serial number, Unregister clears the registration,
     * and anything else updates the root user's name, password and allow list. When a name repeats
     * in the query, the last value wins.
     */
    private static void SetRegister(Request request, Response response, 
                                        JSOutputStream out, String querydata)
                throws IOException {
        boolean register = false;
        boolean unregister = false;
        boolean posted = false;
        boolean forminit = false;
        NVPair serial = null;
        
        // server type 4 is the ServletExec Debugger
        if (ServletExec.context.getServerType() == 4) {
            // This returns before the rootuser check, so the debugger shows the page as posted and
            // initialized and changes nothing.
            ReturnRegister(request, response, out, true, true, null);
            return;
        }
        
        if (!rootuser) {
            // The Basic challenge makes the browser ask for credentials again.
            response.setStatus(401);
            response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
            out.print("ServletExec Admin Authorization Failed. (not admin user)");
            return;
        }
        
        if (querydata != null) {
            Decoder decoder = new Decoder(querydata);
            NVPair username = null;
            NVPair password = new NVPair("", "");
            NVPair confirm = new NVPair("", "");
            NVPair allowParam = null;
            NVPair nvp;
            while ((nvp = decoder.getNVPair()) != null) {
                if (nvp.name.equals("serial")) {
                    serial = nvp;
                    continue;
                }
                if (nvp.name.equals("Register")) {
                    register = true;
                    continue;
                }
                if (nvp.name.equals("Unregister")) {
                    unregister = true;
                    continue;
                }
                if (nvp.name.equals("rootusername")) {
                    username = nvp;
                    continue;
                }
                if (nvp.name.equals("rootpassword")) {
                    password = nvp;
                    continue;
                }
                if (nvp.name.equals("confirmpassword")) {
                    confirm = nvp;
                    continue;
                }
                if (nvp.name.equals("allow")) {
                    allowParam = nvp;
                }
            }
            
            if (register) {
                posted = true;
                try {
                    JSPLink.resetBuffer();
                    // Mode becomes 2 when initialize accepts the serial and 1 when it returns
                    // false. A LicenseException or Unregister sets it to 0.
                    if (JSPLink.initialize ("1", "*", serial.value)) {
                        ServletExec.mode = 2;
                    } else {
                        ServletExec.mode = 1;
                    }
                    // The serial and prefs are saved whenever initialize returns, even when it
                    // returns false.
                    ServletExec.serial = serial.value;
                    forminit = true;
                    ServletExec.WriteServerPrefs();
                    ServletExec.expDate = new GregorianCalendar();
                    // clear() drops the current time's fields, so only the year and day-of-year
                    // set below count. Day 32 gives the first of February of that year.
                    ServletExec.expDate.clear();
                    ServletExec.expDate.set(GregorianCalendar.YEAR, JSPLink.getBufferStart());
                    ServletExec.expDate.set(GregorianCalendar.DAY_OF_YEAR, JSPLink.getBufferEnd());
                } catch (LicenseException se) {
                    ServletExec.mode = 0;
                    String s = se.getMessage();
                    System.out.println("Failed to Register ServletExec" + " - " + s);
                    // The expiry date is logged only for this exact message text.
                    if ((s != null) && (s.equals("License key has expired."))) {
                        ServletExec.expDate = new GregorianCalendar();
                        ServletExec.expDate.clear();
                        ServletExec.expDate.set(GregorianCalendar.YEAR, JSPLink.getBufferStart());
                        ServletExec.expDate.set(GregorianCalendar.DAY_OF_YEAR, JSPLink.getBufferEnd());
                        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
                        System.out.println("The license key expired on " + 
                            df.format(ServletExec.expDate.getTime()) + ".");
                    }
                }
            } else if (unregister) {
                ServletExec.mode = 0;
                // The serial is set to the string "null", not to a null reference.
                ServletExec.serial = "null";
                ServletExec.username = "";
                ServletExec.password = "";
                // -1 in all four allow slots marks the allow list as empty.
                ServletExec.allow[0] = -1;
                ServletExec.allow[1] = -1;
                ServletExec.allow[2] = -1;
                ServletExec.allow[3] = -1;
                ServletExec.WriteServerPrefs();
            } else {
                forminit = true;
                // Account settings can change only while registered (mode not 0). In mode 0 the
                // form counts as posted and nothing is saved.
                if (ServletExec.mode != 0) {
                    // Password and confirm default to "", so leaving both out counts as a match.
                    // If they differ, posted stays false and nothing is saved.
                    if (password.value.equals(confirm.value)) {
                        posted = true;
                        ServletExec.username = username.value;
                        ServletExec.password = password.value;
                        // An empty allow parameter sets the allow list to null.
                        if ((allowParam.value != null) && (allowParam.value.length() != 0)) {
                            ServletExec.allow = ServletExec.DecodeAllow(allowParam.value);
                        } else {
                            ServletExec.allow = null;
                        }
                        ServletExec.WriteServerPrefs();
                    }
                } else {
                    posted = true;
                }
            }
        }
        if (register) {
            // Only the Register path passes the submitted serial back to the page.
            ReturnRegister(request, response, out, posted, forminit, serial.value);
        } else if (unregister) {
            ReturnRegister(request, response, out, true, true, null);
        } else {
            ReturnRegister(request, response, out, posted, forminit, null);
        }
    }

    public static void ReturnAbout (Request request, Response response, 
                                    JSOutputStream out)
                throws IOException {
        response.setContentType("text/html");

        if (ServletExec.context.getServerType() == 4) {
            out.print(StandardHeader("", "ServletExec Debugger 3.0", 
                    null, request.getHeader("USER-AGENT")));
        } else {
            out.print(StandardHeader("", "Northwind eWave ServletExec 3.0", 
                    null, request.getHeader("USER-AGENT")));
        }
        out.print("<P>Copyright &copy; 1997-2000 Northwind Systems Inc. All rights reserved.<BR>");
        out.println("<A HREF=\"http://www.northwind.example/\" TARGET=\"top\">http://www.northwind.example</A>");

        // Technical Support
        out.println("<H3>Technical Support</H3>");
        out.println("<P>There are three options available for ServletExec technical support. Standard Support ");
        out.println("is provided free of charge with every ServletExec purchase, and has the following features:");
        out.println("<UL><LI>Unlimited email-based support for installation and configuration problems");
        out.println("<LI>90 days of email-based support for general (non-installation) problems");
        out.println("<LI>Free updates for point releases (bug fixes and minor feature enhancements)</UL></P>");
        out.println("<P><I>We do not provide telephone-based support under the ");
        out.println("Standard Support option.</I></P>");
        
        out.println("<P>If you need technical support, ");
        out.println("first check the <b>ServletExec Tech Support FAQ</b> to see if the answer to your question is there:</p>");
        out.println("<blockquote>");
        out.println("<a href=\"http://www.northwind.example/support-faq.html\" TARGET=\"top\">http://www.northwind.example/support-faq.html</a>");
        out.println("</blockquote>");
        out.println("<p>If not, send email with a complete description of the ");
        out.println("problem to <A HREF=\"mailto:support@northwind.example\">support@northwind.example</A>, also ");
        out.println("indicate the operating system, web server, and ServletExec version you're running.</p>");
        
        out.println("<P>If you need telephone- or pager-based support, please visit our web site for details ");
        out.println("regarding the Enhanced and Premium Support options:</p>");
        out.println("<blockquote>");
        out.println("<a href=\"http://www.northwind.example/support.html\" TARGET=\"top\">http://www.northwind.example/support.html</a>");
        out.println("</blockquote>");

        // Mailing List
        out.println("<H3>Northwind eWave ServletExec Mailing List</H3>");
        out.println("<P>The Northwind eWave ServletExec mailing list is a discussion forum for servlet developers. ");
        out.println("To subscribe to the Northwind eWave ServletExec mailing list, send email to:</P>");
        out.println("<BLOCKQUOTE><A HREF=\"mailto:listserv@northwind.example\">listserv@northwind.example</A></BLOCKQUOTE>");
        out.println("<P>and include the following text in the message body:</P>");
        out.println("<BLOCKQUOTE>subscribe ewave-servletexec</BLOCKQUOTE>");
        out.println("<P>You'll receive a confirmation email with instructions for posting messages and unsubscribing.</P>");

        // Credits
        out.println("<H3>Credits</H3>");
        out.println("<P>ServletExec was developed by:");
        out.println("<BLOCKQUOTE>Alex Sample<BR>");
        out.println("Jamie Sample<BR>");
        out.println("Casey Example<BR>");
        out.println("Robin Placeholder</BLOCKQUOTE></P>");

        out.println("</FORM></DIV></BODY></HTML>");
    }

    private static void ReturnViewLogs(Request request, Response response, 
                                		    JSOutputStream out, 
		                                    ServerHostInfo serverinfo)
                throws IOException {
        // The first view selects Servlet.log and shows 25 entries.
        DisplayViewLogsForm(request, response, out, serverinfo, 25, "Servlet.log");
        out.print("</FORM></DIV></BODY></HTML>");
    }

    private static void DisplayViewLogsForm (Request request, Response response, 
                                			JSOutputStream out, 
											ServerHostInfo serverinfo, 
											int entries, String items)
                throws IOException {
        response.setContentType("text/html");
        out.print(StandardHeader(request.getRequestURI() + "?ViewLogEntries", 
            "View Logs", serverinfo.serverHost, request.getHeader("USER-AGENT")));

        out.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");
        out.print("<TR>");
        out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" CLASS=\"headerText\">Log File:</TD>");
        out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><select name=\"logfile\">");
        boolean rotateFound = false;
        // The option text is always "Servlet.log", whatever slogName is called. ViewLogEntries
        // maps it back to slogName.
        if (new File(serverinfo.logger.slogName).exists()) {
            rotateFound = true;
            if (items.equals("Servlet.log")) {
                out.print("<option selected>Servlet.log");
            } else {
                out.print("<option>Servlet.log");
            }
        }
        int x = 1;
        // Rotated files are probed from .1 upward and the scan stops at the first missing number.
        // If .2 is gone, .3 and later are not listed.
        while (new File(serverinfo.logger.slogName + "." + x).exists()) {
            if (items.equals("Servlet.log." + x)) {
                out.print("<option selected>Servlet.log." + x);
            } else {
                out.print("<option>Servlet.log." + x);
            }
            x++;
        }
        
        boolean execFound = false;
        if (ServletExec.seLogPath != null) {
            // ServletExec log files are listed only when seLogPath is set.
            if (new File(ServletExec.seLogPath + "ServletExec" + ".log").exists()) {
                execFound = true;
                if (items.equals("ServletExec.log")) {
                    out.print("<option selected>ServletExec.log");
                } else {
                    out.print("<option>ServletExec.log");
                }
            }
            // Finding only rotated files is still enough to set execFound, so Quick Help describes
            // ServletExec.log.
            x = 1;
            while (new File(ServletExec.seLogPath + "ServletExec" + ".log." + x).exists()) {
                execFound = true;
                if (items.equals("ServletExec.log." + x)) {
                    out.print("<option selected>ServletExec.log." + x);
                } else {
                    out.print("<option>ServletExec.log." + x);
                }
                x++;
            }
        }

        boolean nativeFound = false;
        // The native log is offered only to the root user.
        if (rootuser) {
            if (new File(ServletExec.seLogPath + "ServletExec" + "Native.log").exists()) {
                nativeFound = true;
                if (items.equals("ServletExecNative.log")) {
                    out.print("<option selected>ServletExecNative.log");
                } else {
                    out.print("<option>ServletExecNative.log");
                }
            }
        }
        out.print("</select>");
        out.print("</td></tr>");

        out.print("<tr>");
        out.print("<td align=right NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Display Last:</td>");
        out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=text size=8 name=\"entries\" " + 
                    "value=\"" + entries + "\"> <B>Entries</B></td>");
        out.print("</tr></table>");

        out.print("<p><input type=\"Submit\" value=\"View Log File\">&nbsp;<input type=reset></p>");
        
        out.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
        out.println("<tr><td bgcolor=#eeeeee><h3>Quick Help</h3><ul>");
        out.println("<li><b>Servlet.log</b> contains output from the servlet <tt>log()</tt> method");
        if (execFound) {
            out.println("<li><b>ServletExec.log</b> contains output from the ServletExec Java code, including ");
            out.println("tracebacks of all exceptions and errors caught by ServletExec; it also contains output ");
            out.println("from <tt>System.out</tt> and <tt>System.err</tt>");
        }
        if (nativeFound) {
            out.println("<li><b>ServletExecNative.log</b> contains output from the ServletExec native code, ");
            out.println("including the settings used by ServletExec when instantiating the Java VM");
        }
        out.println("</ul></td></tr></table>");
    }
	
    private static String encodeHTML(String value) {
        // Spaces become &nbsp; so log indentation stays visible, and characters above 0xFF become
        // '?'. Example: "a <b>" gives "a&nbsp;&lt;b&gt;".
        StringBuffer buf = new StringBuffer(value.length());
        for (int x=0; x<value.length(); x++) {
            char c = value.charAt(x);
            switch (c) {
                case ' ':
                    buf.append("&nbsp;");
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                case '&':
                    buf.append("&amp;");
                    break;
                default:
                    if (c <= 0x00ff) {
                        buf.append(c);    
                    } else {
                        buf.append("?");
                    }
                    break;
            }
        }
        return buf.toString();
    }
	
    private static void ViewLogEntries (Request request, Response response, 
                                			JSOutputStream out, 
											String querydata, 
											ServerHostInfo serverinfo)
                throws IOException {
        String _filename = null;
        // -1 means no "entries" parameter was given.
        int _numentries = -1;

        if (querydata != null) {
            Decoder decoder = new Decoder (querydata);
            NVPair nvp;
            while ((nvp = decoder.getNVPair()) != null) {
                // Parameter names here are matched without regard to case. SetRegister matches
                // them exactly.
                if (nvp.name.equalsIgnoreCase("logfile")) {
                    _filename = nvp.value;
                } else if (nvp.name.equalsIgnoreCase("entries")) {
                    try {
                        _numentries = Integer.parseInt(nvp.value);
                    } catch (NumberFormatException e) {
                        _numentries = 25;
                    }
                }
            }
        }

        // Missing, zero, negative and non-numeric entry counts all become 25.
        if (_numentries <=0) {
            _numentries = 25;
        }

        if (_filename == null) {
            DisplayViewLogsForm(request, response, out, serverinfo, _numentries, "Servlet.log");
        } else {
            DisplayViewLogsForm(request, response, out, serverinfo, _numentries, _filename);
        }

        if (_filename != null) {
            try {
                // only plain log file names inside the log directories may be read
                if ((_filename.indexOf('/') >= 0) || (_filename.indexOf('\\') >= 0) 
                        || (_filename.indexOf("..") >= 0)) {
                    throw new IOException("invalid log file name: " + _filename);
                }
                FileReader filereader;
                boolean isEXECFile = false;
                if (_filename.startsWith("Servlet.log")) {
                    if (_filename.equalsIgnoreCase("Servlet.log")) {
                        // Only the live log gets flushed, so entries still buffered in memory
                        // appear. Rotated files are read as they are.
                        serverinfo.logger.FlushBuffer();
                    }
                    // "Servlet.log" is 11 characters, so "Servlet.log.3" reads slogName + ".3".
                    // The listed names are fixed, and this maps them back to the real rotated file
                    // names.
                    if (_filename.length() > 11) {
                        filereader = new FileReader(serverinfo.logger.slogName + _filename.substring(11));
                    } else {
                        filereader = new FileReader(serverinfo.logger.slogName);
                    }
                } else {
                    if (_filename.startsWith("ServletExec.log")) {
                        isEXECFile = true;
                    }
                    // seLogPath is joined without a separator, so it has to end with one. If it is
                    // null, the result is the literal text "null" followed by the name.
                    filereader = new FileReader(ServletExec.seLogPath + _filename);
                }
                BufferedReader reader = new BufferedReader(filereader);
                Vector vc = new Vector();
                String line;
                boolean showIt = false;
                // showIt starts false, so lines before the first '[' entry are never shown.
                while ((line = reader.readLine()) != null) {
                    // non-root users only see ServletExec.log entries tagged with their own host
                    if ((line.length() != 0) && (line.charAt(0) == '[')) {
                        // Lines starting with '[' begin a new entry and decide visibility, and the
                        // lines after them inherit that decision. An entry is hidden only in
                        // ServletExec.log files, only for non-root users, and only when column 31
                        // holds '(' with a host other than this one. The match uses > 0 because a
                        // tagged line starts with '['.
                        if (!isEXECFile || rootuser 
                                || (line.length() <= 31) 
                                || (line.charAt(31) != '(') 
                                || (line.indexOf("(" + serverinfo.serverHost + ")") > 0)) {
                            showIt = true;
                        } else {
                            showIt = false;
                        }
                    }
                    if (showIt) {
                        // This keeps a sliding window of the newest lines. With 25 requested, the
                        // 26th shown line pushes out the first. Continuation lines count toward
                        // the limit too.
                        if (vc.size() == _numentries) {
                            vc.removeElementAt(0);
                        }
                        vc.addElement(line);
                    }
                }
                out.print("<p><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");
                out.print("<th>Displaying the last " + _numentries + " entries of " + encodeHTML(_filename) + "</th>");
                for (int x=0; x<vc.size(); x++) {
                    out.print("<tr><td bgcolor=#ffffee style=\"font-size:9pt; font-family:MONOSPACE\">");
                    out.print(encodeHTML((String)vc.elementAt(x)));
                    out.print("</td></tr>");
                }
                out.print("</table>");
            } catch (Exception e) {
                // Closes the result table in case the failure happened after rows had started to
                // be written.
                out.print("</td></tr></table>");
                out.print("<P class=\"alertText\">The last " + _numentries + " entries of " + encodeHTML(_filename) + 
                    " could not be displayed.<P>");
                out.print("<P class=\"alertText\">The following exception was caught: " + encodeHTML(String.valueOf(e)));
                System.out.println("ServletExec: exception occurred in ViewLogEvents - " + e);
                e.printStackTrace();
                out.print("</P>");
            }
        }
        out.print("</FORM></DIV></BODY></HTML>");
    }

    private static void ReturnShutdown (Request request, Response response, 
                                		JSOutputStream out, ServerHostInfo serverinfo)
                throws IOException {
        // This only shows the confirmation form. Shutdown below does the actual shutdown.
        if (!rootuser) {
            response.setStatus(401);
            response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
            out.print("ServletExec Admin Authorization Failed. (not admin user)");
            return;
        }
        response.setContentType("text/html");
        if (ServletExec.context.getServerType() == 4) {
            out.print(StandardHeader(request.getRequestURI() + "?Shutdown", "ServletExec Debugger Shutdown", 
                    null, request.getHeader("USER-AGENT")));
        } else {
            out.print(StandardHeader(request.getRequestURI() + "?Shutdown", 
                    "ServletExec Application Server Shutdown", 
                    null, request.getHeader("USER-AGENT")));
        }
        out.print("<p><input type=\"Submit\" name=\"Shutdown\" value=\"Shutdown\">");
        out.print("</FORM></DIV></BODY></HTML>");
    }

    private static void Shutdown (Request request, Response response, 
                                		JSOutputStream out, String querydata, 
										ServerHostInfo serverinfo)
                throws IOException {
        if (!rootuser) {
            response.setStatus(401);
            response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
            out.print("ServletExec Admin Authorization Failed. (not admin user)");
            return;
        }
        // The server is shut down before any of the page is written.
        ServletExec.Shutdown();
        response.setContentType("text/html");
        if (ServletExec.context.getServerType() == 4) {
            out.print(StandardHeader(request.getRequestURI() + "?Shutdown", 
                    "ServletExec Debugger Shutdown", serverinfo.serverHost, request.getHeader("USER-AGENT")));
            out.print("<p class=\"infoText\">* The ServletExec Debugger has been shutdown</CENTER>");
        } else {
            out.print(StandardHeader(request.getRequestURI() + "?Shutdown", 
                    "ServletExec Application Server Shutdown", serverinfo.serverHost, request.getHeader("USER-AGENT")));
            out.print("<p class=\"infoText\">* The ServletExec application server has been shutdown</CENTER>");
        }
        out.print("</FORM></DIV></BODY></HTML>");
    }
}
