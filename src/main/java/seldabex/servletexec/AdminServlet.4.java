package seldabex.servletexec;
import java.io.IOException;
import javax.servlet.http.HttpServlet;

/**
 * Implements the admin interface for ServletExec.
 **/
public final class AdminServlet extends HttpServlet 
{
	/**
	 * A flag to indicate that the current user is the admin user
	 **/
	private static boolean rootuser = false;
	
	//set once the vm settings have been modified; they take effect after a restart
	private static boolean vmSettingsChanged = false;
	
	/**
	 * Renders the VM settings form for the admin user. Both normal exits end with the closing
	 * FORM, DIV, BODY and HTML tags, so any new early return after the header needs the same
	 * closing tags.
	 */
	private static void ReturnVMSettings(Request OBreq,  
            Response OBres,  
            JSOutputStream out) throws IOException
    {
		//if not admin then send an error saying so, and stop
		if (!rootuser)
        {
			// The WWW-Authenticate header with a Basic realm makes the browser prompt for
			// credentials. A bare 401 without it would show no login prompt.
			OBres.setStatus(401);
            OBres.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
			// No content type is set on this path; text/html is set only once the admin check has
			// passed.
			out.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}
        OBres.setContentType("text/html");
        // The form target is the request URI with "?SetVMSettings" appended, e.g. "/servlet/admin"
        // becomes "/servlet/admin?SetVMSettings". String.valueOf turns a null URI or header result
        // into the text "null".
        String bob = new StringBuffer(String.valueOf(StandardHeader((new StringBuffer(String.valueOf(OBreq.getRequestURI()))).append("?SetVMSettings").toString(), "Java Virtual Machine (VM) Settings", null, OBreq.getHeader("USER-AGENT")))).toString();
        out.print(bob);
        
        //ServletExec Debugger
        if(ServletExec.context.getServerType() == 4)
        {
        	out.println("<P CLASS=\"alertText\">VM Settings for the ServletExec Debugger are defined by your development environment (IDE)</P>");
        }
        else
        if(ServletExec.context.getServerType() == 5)
        {
        	// vmSettingsChanged is static, so once set it is shared by every request and this
        	// notice stays until the VM is restarted.
        	if(vmSettingsChanged)
            {
            	out.println("<P><SPAN CLASS=\"errorText\">! VM Settings have been modified</SPAN><BR>");
                out.println("<SPAN CLASS=\"alertText\">Restart ServletExec for changes to take effect</SPAN></P>");
            }
            else
            {
            	out.println("<P CLASS=\"alertText\">* Changes to the VM Settings require a ServletExec restart to take effect<BR>");
            	out.print("- additional VM Settings are defined by the ");
            	// Only an OS name starting with "Windows" points to the batch file; every other OS
            	// gets the generic startup script wording.
            	if(ServletExec.OS.startsWith("Windows"))
                	out.println("StartServletExec.bat file</P>");
            	else
                	out.println("ServletExec startup script</P>");
            }
        }
        else
        {
        	//runs inside the web server
        	if(vmSettingsChanged)
            {
            	out.println("<P><SPAN CLASS=\"errorText\">! VM Settings have been modified</SPAN><BR>");
                out.println("<SPAN CLASS=\"alertText\">Restart the web server for changes to take effect</SPAN></P>");
            }
            else
            	out.println("<P CLASS=\"alertText\">* Changes to the VM Settings require a web server restart to take effect</P>");
        }
        out.print("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 WIDTH=\"96%\" bgcolor=#ffcc66><TR>");
        String vmName = System.getProperty("java.vm.name");
        String vmDescription;
        // If java.vm.name is absent, the VM name is left out, giving "<version> from <vendor>"
        // rather than "<name> <version> from <vendor>".
        if(vmName == null)
            vmDescription = (new StringBuffer(String.valueOf(System.getProperty("java.version")))).append(" from ").append(System.getProperty("java.vendor")).toString();
        else
            vmDescription = (new StringBuffer(String.valueOf(vmName))).append(" ").append(System.getProperty("java.version")).append(" from ").append(System.getProperty("java.vendor")).toString();
        out.println("<TD Align=right nowrap CLASS=\"headerText\" WIDTH=\"25%\">Current Java VM:</td>");
        out.println((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee>")).append(vmDescription).append("</td></tr><tr>").toString());
        String vmInfo = System.getProperty("java.vm.info");
        if(vmInfo != null)
        {
            out.println("<TD Align=right nowrap CLASS=\"headerText\" WIDTH=\"25%\">Current VM Info:</td>");
            out.println((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee>")).append(vmInfo).append("</td></tr><tr>").toString());
        }
        out.println("<TD Align=right nowrap CLASS=\"headerText\" WIDTH=\"25%\">Current JITC:</td>");
        String compiler = System.getProperty("java.compiler");
        // An empty java.compiler value is shown as "none", the same as an absent one.
        if(compiler != null && compiler.length() > 0)
            out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee>")).append(compiler).toString());
        else
            out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>none");
        // Both branches above leave the JITC cell open, and this closes it.
        out.print(" </td></tr><tr>");
        // This row ends with "</tr>" and opens no new row, so each later section must start its
        // own "<tr>". Example output: "Windows NT 4.0 on x86".
        out.print((new StringBuffer("<TD Align=right nowrap CLASS=\"headerText\">Operating System:</td><td CLASS=\"normalText\" BGCOLOR=#ffffee>")).append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).append(" on ").append(System.getProperty("os.arch")).append(" </td></tr>").toString());
        
        //ServletExec Debugger
        if(ServletExec.context.getServerType() == 4)
        {
            // The Debugger gets only the read-only rows: the table and page are closed here, with
            // no input fields or submit buttons.
            out.print("</table>");
            out.print("</FORM></DIV></BODY></HTML>");
            return;
        }
        // The VM option rows appear only when the OS is not "Mac OS" and the server type is not 5.
        // On those setups the form holds only Security Manager, System Output and System Error.
        // The Quick Help list below uses the same test and must stay in step with it.
        if(!ServletExec.OS.equalsIgnoreCase("Mac OS") && ServletExec.context.getServerType() != 5)
        {
            out.println((new StringBuffer("<tr><td colspan=2 height=2 bgcolor=#ffffff></td></tr>")).toString());
            if(ServletExec.OS.startsWith("Windows"))
            {
                out.print((new StringBuffer("<tr>")).toString());
                out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Selected Java VM:</TD>")).toString());
                // A javaVM of 1 checks HotSpot, 2 checks IBM and 3 checks Microsoft. Any other
                // value checks Sun Classic, which is the default named in the Quick Help.
                if(ServletExec.javaVM == 1)
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"javaVM\" value=\"CLASSIC\">Sun Classic ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"HOTSPOT\" checked>Sun HotSpot ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"IBM\">IBM")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"MICROSOFT\">Microsoft</td>")).toString());
                }
                else
                if(ServletExec.javaVM == 2)
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"javaVM\" value=\"CLASSIC\">Sun Classic ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"HOTSPOT\">Sun HotSpot ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"IBM\" checked>IBM")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"MICROSOFT\">Microsoft</td>")).toString());
                }
                else
                if(ServletExec.javaVM == 3)
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"javaVM\" value=\"CLASSIC\">Sun Classic ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"HOTSPOT\">Sun HotSpot ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"IBM\">IBM")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"MICROSOFT\" checked>Microsoft</td>")).toString());
                }
                else
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"javaVM\" value=\"CLASSIC\" checked>Sun Classic ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"HOTSPOT\">Sun HotSpot ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"IBM\">IBM")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"javaVM\" value=\"MICROSOFT\">Microsoft</td>")).toString());
                }
                out.println("</tr>");
            }
            // When javaVM is 3, every row from JITC through Verify is left out. This test does not
            // depend on the OS branch above, so it applies off Windows as well.
            if(ServletExec.javaVM != 3)
            {
                out.print((new StringBuffer("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">JITC:</TD>")).toString());
                if(ServletExec.enableJITC)
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"enableJITC\" value=\"true\" checked>Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"enableJITC\" value=\"false\">Disabled</td>")).toString());
                }
                else
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"enableJITC\" value=\"true\">Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"enableJITC\" value=\"false\" checked>Disabled</td>")).toString());
                }
                // From here on each row ends with "</tr><tr>", leaving an open row for the next
                // cell to fill. The last one is closed at the "</tr>" after the Verify row, so any
                // row added in between must keep this pattern.
                out.println((new StringBuffer("</tr><tr><td colspan=2 height=2 bgcolor=#ffffff></td></tr><tr>")).toString());
                // Stack sizes, Async GC and Verify are offered only when java.version starts with
                // "1.1", for example "1.1.8". Any other version skips these rows.
                if(System.getProperty("java.version").startsWith("1.1"))
                {
                    out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Native Stack Size:</td>")).toString());
                    // The current value is written into the VALUE attribute so that submitting
                    // unchanged keeps it. A null String field would be appended as the text
                    // "null".
                    out.print((new StringBuffer("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"nativeStackSize\" VALUE=\"")).append(ServletExec.nativeStackSize).append("\" SIZE=10> K Bytes</TD>").toString());
                    out.print((new StringBuffer("</tr><tr>")).toString());
                    out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Java Stack Size:</td>")).toString());
                    out.print((new StringBuffer("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"javaStackSize\" VALUE=\"")).append(ServletExec.javaStackSize).append("\" SIZE=10> K Bytes</TD>").toString());
                    out.print((new StringBuffer("</tr><tr>")).toString());
                }
                out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Minimum Heap Size:</td>")).toString());
                out.print((new StringBuffer("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"minHeapSize\" VALUE=\"")).append(ServletExec.minHeapSize).append("\" SIZE=10> K Bytes</TD>").toString());
                out.print((new StringBuffer("</tr><tr>")).toString());
                out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Maximum Heap Size:</td>")).toString());
                out.print((new StringBuffer("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"maxHeapSize\" VALUE=\"")).append(ServletExec.maxHeapSize).append("\" SIZE=10> K Bytes</TD>").toString());
                out.print((new StringBuffer("</tr><tr>")).toString());
                out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Verbose GC:</TD>")).toString());
                if(ServletExec.enableVerboseGC)
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"enableVerboseGC\" value=\"true\" checked>Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"enableVerboseGC\" value=\"false\">Disabled</td>")).toString());
                }
                else
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"enableVerboseGC\" value=\"true\">Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"enableVerboseGC\" value=\"false\" checked>Disabled</td>")).toString());
                }
                out.print((new StringBuffer("</tr><tr>")).toString());
                out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Verbose:</TD>")).toString());
                if(ServletExec.verbose)
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"verbose\" value=\"true\" checked>Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"verbose\" value=\"false\">Disabled</td>")).toString());
                }
                else
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"verbose\" value=\"true\">Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"verbose\" value=\"false\" checked>Disabled</td>")).toString());
                }
                out.print((new StringBuffer("</tr><tr>")).toString());
                out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Class GC:</TD>")).toString());
                if(ServletExec.enableClassGC)
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"enableClassGC\" value=\"true\" checked>Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"enableClassGC\" value=\"false\">Disabled</td>")).toString());
                }
                else
                {
                    out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"enableClassGC\" value=\"true\">Enabled ")).toString());
                    out.print((new StringBuffer("<input type=radio name=\"enableClassGC\" value=\"false\" checked>Disabled</td>")).toString());
                }
                if(System.getProperty("java.version").startsWith("1.1"))
                {
                    out.print((new StringBuffer("</tr><tr>")).toString());
                    out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Async GC:</TD>")).toString());
                    // The field is named disableAsyncGC, so the "Enabled" radio posts "false" and
                    // "Disabled" posts "true"; this is the reverse of the other Enabled/Disabled
                    // pairs on the page.
                    if(!ServletExec.disableAsyncGC)
                    {
                        out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"disableAsyncGC\" value=\"false\" checked>Enabled ")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"disableAsyncGC\" value=\"true\">Disabled</td>")).toString());
                    }
                    else
                    {
                        out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"disableAsyncGC\" value=\"false\">Enabled ")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"disableAsyncGC\" value=\"true\" checked>Disabled</td>")).toString());
                    }
                    out.print((new StringBuffer("</tr><tr>")).toString());
                    out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Verify:</TD>")).toString());
                    // A verify of 0 checks None and 2 checks All. Every other value, including 1,
                    // checks Remote, which the Quick Help gives as the default.
                    if(ServletExec.verify == 0)
                    {
                        out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"verify\" value=\"NONE\" checked>None ")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"verify\" value=\"REMOTE\">Remote")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"verify\" value=\"ALL\">All</td>")).toString());
                    }
                    else
                    if(ServletExec.verify == 2)
                    {
                        out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"verify\" value=\"NONE\">None ")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"verify\" value=\"REMOTE\">Remote")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"verify\" value=\"ALL\" checked>All</td>")).toString());
                    }
                    else
                    {
                        out.print((new StringBuffer("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"verify\" value=\"NONE\">None ")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"verify\" value=\"REMOTE\" checked>Remote")).toString());
                        out.print((new StringBuffer("<input type=radio name=\"verify\" value=\"ALL\">All</td>")).toString());
                    }
                }
                out.println("</tr>");
            }
        }
        out.println((new StringBuffer("<tr><td colspan=2 height=2 bgcolor=#ffffff></td></tr>")).toString());
        out.print((new StringBuffer("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Security Manager:</td>")).toString());
        out.print((new StringBuffer("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"securityManager\" VALUE=\"")).append(ServletExec.securityManager).append("\" SIZE=40></TD>").toString());
        out.print((new StringBuffer("</tr><tr>")).toString());
        out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">System Output:</td>")).toString());
        out.print((new StringBuffer("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"systemOut\" VALUE=\"")).append(ServletExec.systemOut).append("\" SIZE=40></TD>").toString());
        out.print((new StringBuffer("</tr><tr>")).toString());
        out.print((new StringBuffer("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">System Error:</td>")).toString());
        out.print((new StringBuffer("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"systemErr\" VALUE=\"")).append(ServletExec.systemErr).append("\" SIZE=40></TD>").toString());
        out.print((new StringBuffer("</tr></table>")).toString());
        // A browser sends the name only of the submit button that was clicked, so the handler can
        // tell "Submit" from "setDefaults" by which parameter is present. Reset only restores the
        // values written into this page.
        out.println((new StringBuffer("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">")).toString());
        out.println((new StringBuffer("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">")).toString());
        out.println((new StringBuffer("&nbsp;<input type=\"submit\" name=\"setDefaults\" value=\"Set Defaults\"></p>")).toString());
        out.println((new StringBuffer("<p><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>")).toString());
        out.println((new StringBuffer("<tr><td bgcolor=#eeeeee>")).toString());
        out.print((new StringBuffer("<H3>Quick Help:</H3>")).toString());
        out.print((new StringBuffer("<UL>")).toString());
        // Same conditions as the form section above, so the help lists only the fields that were
        // actually shown.
        if(!ServletExec.OS.equalsIgnoreCase("Mac OS") && ServletExec.context.getServerType() != 5)
        {
            if(ServletExec.OS.startsWith("Windows"))
                out.print((new StringBuffer("<LI><b>Java VM</b> - sets VM to Sun Classic, Sun HotSpot, IBM or Microsoft (default=Sun Classic)")).toString());
            if(ServletExec.javaVM != 3)
            {
                out.print((new StringBuffer("<LI><b>JITC</b> - enables/disables JITC if one is present (default=enabled)")).toString());
                if(System.getProperty("java.version").startsWith("1.1"))
                {
                    out.print((new StringBuffer("<LI><b>Native Stack Size</b> - the maximum native stack size of Java created threads (default=128K)")).toString());
                    out.print((new StringBuffer("<LI><b>Java Stack Size</b> - the maximum Java stack size (default=400K)")).toString());
                }
                out.print((new StringBuffer("<LI><b>Minimum Heap Size</b> - the initial heap size (default=1024K)")).toString());
                out.print((new StringBuffer("<LI><b>Maximum Heap Size</b> - the maximum heap size (default=16384K or 16M)")).toString());
                out.print((new StringBuffer("<LI><b>Verbose GC</b> - whether garbage collection messages will appear (default=disabled)")).toString());
                out.print((new StringBuffer("<LI><b>Verbose</b> - whether Java VM messages will appear (default=disabled)")).toString());
                out.print((new StringBuffer("<LI><b>Class GC</b> - enables/disables class garbage collection (default=enabled)")).toString());
                if(System.getProperty("java.version").startsWith("1.1"))
                {
                    out.print((new StringBuffer("<LI><b>Async GC</b> - enables/disables async garbage collection (default=enabled)")).toString());
                    out.print((new StringBuffer("<LI><b>Verify</b> - sets verify mode to none, remote or all (default=remote)")).toString());
                }
            }
        }
        out.print((new StringBuffer("<LI><b>Security Manager</b> - sets the Security Manager for the Java VM (default=none)")).toString());
        out.print((new StringBuffer("<LI><b>System Output</b> - sets the System Output Stream for the Java VM (default=seldabex.servletexec.SESystemOutputStream)")).toString());
        out.print((new StringBuffer("<LI><b>System Error</b> - sets the System Error Output Stream for the Java VM (default=seldabex.servletexec.SESystemOutputStream)")).toString());
        out.println("</UL></td></tr></table></p>");
		out.print("</FORM></DIV></BODY></HTML>");
	}

}
