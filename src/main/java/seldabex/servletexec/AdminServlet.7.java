package seldabex.servletexec;

import java.io.File;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

/**
 *  Admin pages for managing the list of servers and for viewing and changing
 *  the servlet security settings.
 */

public final class AdminServlet extends HttpServlet
{
	/**
	 * Background colour shared by every settings table.
	 */
	private static final String BG_COLOR = "#ffcc66";

	/**
	 * Picks the wider path input size in the security page.
	 */
	private static boolean msie = false;
	private static boolean rootuser = false;

	/**
	 * Controls the restart banner and hides the "currently disabled" note on the security page.
	 */
	private static boolean securityManagerChanged = false;

	/**
	 * Renders the servlet security page for one server host. With the ServletExec security manager
	 * active it shows the permission toggles and the read and write path lists. Otherwise it
	 * explains what servlets may do and offers an enable button. Only root users get the page.
	 */
	private static void ReturnSecurity(Request req, Response resp, JSOutputStream out, ServerHostInfo serverHost)
			throws java.io.IOException
	{
		// Non-root callers get a 401 with a Basic challenge so the browser prompts for credentials
		// again. The body is plain text, and the method returns before any page markup is written.
		if ( ! rootuser ) {
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");
			out.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}

		resp.setContentType("text/html");
		out.print(StandardHeader(req.getRequestURI()+"?SetSecurity", "Servlet Security", serverHost.serverHost, req.getHeader("USER-AGENT")));

		//determine if the ServletExec SecurityManager is configured
		boolean securityManager = ServletExec.securityManager.equals("seldabex.servletexec.SESecurityManager"); 

		//print out the warning to restart server if security has been changed
		if (securityManagerChanged) {
			out.println("<P><SPAN CLASS=\"errorText\">! Servlet Security Manager has been " + 
				(securityManager ? "enabled" : "disabled") + "</SPAN><BR>");
			out.print("<SPAN CLASS=\"alertText\">Restart ");
			// The restart advice names ServletExec for server type 5 and the web server for every
			// other type.
			if (ServletExec.context.getServerType()==5)
				out.print("ServletExec ");
			else
				out.print("the web server ");
			out.println("for changes to take effect</SPAN></P>");
		}

		if (securityManager) {
			out.print("<P>These security settings apply only to local servlets. Remote servlets are always untrusted " +
				"and have limited privileges.</P>");
			out.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=" + BG_COLOR + " WIDTH=\"96%\">");
			out.print("<TR>");
			out.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Networking (Listen):</TD>");
			// Each permission is a true/false radio pair, with exactly one button checked to match
			// the current ServerHostInfo value. Some form names are lower case (setfactory,
			// printjobaccess, clipboardaccess) and differ from the field names, so whatever reads
			// the submission must use these exact names.
			if (serverHost.networkingListen) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"networkingListen\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"networkingListen\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"networkingListen\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"networkingListen\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Networking (Connect):</TD>");
			if (serverHost.networkingConnect) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"networkingConnect\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"networkingConnect\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"networkingConnect\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"networkingConnect\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">System Properties (Read):</td>");
			if (serverHost.propertiesRead) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"propertiesRead\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"propertiesRead\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"propertiesRead\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"propertiesRead\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">System Properties (Write):</td>");
			if (serverHost.propertiesWrite) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"propertiesWrite\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"propertiesWrite\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"propertiesWrite\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"propertiesWrite\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Start New Process:</td>");
			if (serverHost.execute) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"execute\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"execute\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"execute\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"execute\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Load Dynamic Library:</td>");
			if (serverHost.link) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"link\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"link\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"link\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"link\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Create Class Loader:</td>");
			if (serverHost.classloader) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"classloader\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"classloader\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"classloader\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"classloader\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Set Factory:</td>");
			if (serverHost.setFactory) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"setfactory\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"setfactory\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"setfactory\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"setfactory\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Print Job Access:</td>");
			if (serverHost.printJobAccess) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"printjobaccess\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"printjobaccess\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"printjobaccess\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"printjobaccess\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr><tr>");
			out.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Clipboard Access:</td>");
			if (serverHost.clipboardAccess) {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"clipboardaccess\" value=\"true\" checked>Enabled ");
				out.print("<input type=radio name=\"clipboardaccess\" value=\"false\">Disabled</td>");
			}
			else {
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"clipboardaccess\" value=\"true\">Enabled ");
				out.print("<input type=radio name=\"clipboardaccess\" value=\"false\" checked>Disabled</td>");
			}
			out.print("</tr></table>");
			// When msie is set, path inputs are 90 characters wide instead of 60. Both path tables
			// share this width.
			String size = (msie ? "90" : "60");
			out.println("<P><TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=" + BG_COLOR + " WIDTH=\"96%\">");
			out.println("<TH>Read Directories & Files</TH>");
			// Each stored read entry gets its own text box named readDirs, so the values come back
			// as a multi-valued parameter. The literal "all" is shown as is, and every other entry
			// goes through DecodeDirString.
			for(int i=0; i<serverHost.readDirs.size(); i++) {
				out.print("<tr>");
				if (((String)serverHost.readDirs.elementAt(i)).equalsIgnoreCase("all"))
					out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee ALIGN=CENTER><input type=text size="+size+" name=\"readDirs\" value=\"" + ((String)serverHost.readDirs.elementAt(i)) + "\"></td>");
				else
					out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee ALIGN=CENTER><input type=text size="+size+" name=\"readDirs\" value=\"" + DecodeDirString((String)serverHost.readDirs.elementAt(i)) + "\"></td>");
				out.print("</tr>");
			}
			out.print("<tr>");
				// This trailing empty box is how a new path is added, one per submit. For example,
				// two stored paths render three readDirs inputs.
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee ALIGN=CENTER><input type=text size="+size+" name=\"readDirs\"></td>");
			out.print("</tr>");
			out.print("</table>");
			out.println("<P><TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=" + BG_COLOR + " WIDTH=\"96%\">");
			out.print("<TH>Write/Delete Directories & Files</TH>");
			for(int i=0; i<serverHost.writeDirs.size(); i++) {
				out.print("<tr>");
				if (((String)serverHost.writeDirs.elementAt(i)).equalsIgnoreCase("all"))
					out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee ALIGN=CENTER><input type=text size="+size+" name=\"writeDirs\" value=\"" + ((String)serverHost.writeDirs.elementAt(i)) + "\"></td>");
				else
					out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee ALIGN=CENTER><input type=text size="+size+" name=\"writeDirs\" value=\"" + DecodeDirString((String)serverHost.writeDirs.elementAt(i)) + "\"></td>");
				out.print("</tr>");
			}
			out.print("<tr>");
				// This blank writeDirs box plays the same role for write/delete paths as the blank
				// readDirs box does for read paths.
				out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee ALIGN=CENTER><input type=text size="+size+" name=\"writeDirs\"></td>");
			out.print("</tr>");
			out.print("</table>");
			out.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
			out.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
			out.print("&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"Submit\" name=\"disableSecurity\" value=\"Disable Security Manager\">");
			out.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
			out.println("<tr><td bgcolor=#eeeeee>");
			out.print("<H3>Quick Help:</H3>");
			out.print("<UL>");
			out.print("<LI><b>networking (listen)</b> allows servlets to listen for network connections");
			out.print("<LI><b>networking (connect)</b> allows servlets to open network connections");
			out.print("<LI><b>system properties (read)</b> allows servlets to read Java VM system properties");
			out.print("<LI><b>system properties (write)</b> allows servlets to write Java VM system properties");
			out.print("<LI><b>start new process</b> allows servlets to invoke external (native) processes");
			out.print("<LI><b>load dynamic library</b> allows servlets to load native libraries");
			out.print("<LI><b>create class loader</b> allows servlets to create custom class loaders");
			out.print("<LI><b>set factory</b> allows servlets to set socket and stream handler factories");
			out.print("<LI><b>print job access</b> allows servlets to initiate print job requests");
			out.print("<LI><b>clipboard access</b> allows servlets to access the system clipboard");
			out.print("<LI><b>read directories & files</b> specifies directories from which servlets may read files, ");
			out.print("or the names of files to which servlets have read access; directories must be specified as absolute paths;");
			out.print(" a value of &quot;all&quot; gives servlets unlimited access to directories and files");
			if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
			 	out.print("; use \":\" as the file separator in directory paths");
			out.print("<LI><b>write/delete directories & files</b> specifies directories from which servlets may write and delete files, ");
			out.print("or the names of files to which servlets have write/delete access; directories must be specified as absolute paths;");
			out.print(" a value of &quot;all&quot; gives servlets unlimited access to directories and files");
			if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
			 	out.print("; use \":\" as the file separator in directory paths");
			out.print("</UL>");
			out.println("</td></tr></table>");
		}
		else {
			// After a toggle the restart banner above already reports the new state, so the
			// "currently disabled" note is printed only when nothing has changed.
			if (!securityManagerChanged)
				out.println("<P CLASS=\"alertText\">* Servlet Security Manager is currently disabled</P>");
			out.println("<P>When the Servlet Security Manager is disabled, all servlets are trusted and are allowed to ");
			out.println("perform the following actions:");
			out.println("<UL><LI>establish network network connections");
			out.println("<LI>read and write the Java VM system properties");
			out.println("<LI>invoke external (native) processes");
			out.println("<LI>load native libraries");
			out.println("<LI>create custom class loaders");
			out.println("<LI>set socket and stream handler factories");
			out.println("<LI>initiate print job requests");
			out.println("<LI>access the system clipboard");
			out.println("<LI>read and write directories and files");
			out.println("</ul></p>");
			// For server type 4 the enable button is withheld, so the manager cannot be turned on
			// from this page.
			if (ServletExec.context.getServerType()==4)
				out.println("<p>The Servlet Security Manager may not be enabled for the ServletExec Debugger.</P>");
			else {
				out.println("<p>You may restrict servlets from performing any or all of these actions ");
				out.println("if the Servlet Security Manager is enabled.</p>");
				out.println("<p><input type=\"Submit\" name=\"enableSecurity\" value=\"Enable Security Manager\">");
			}
		}

		// This closes the FORM, DIV, BODY and HTML elements in one go, so any markup added to the
		// page has to be printed before it.
		out.print("</FORM></DIV></BODY></HTML>");
	}

	/**
	 * Handles the server list actions. "Add Server" and "editServer" go straight to the edit form
	 * and skip the list. "Remove Servers" deletes the chosen hosts and their preference folders,
	 * then the list is shown again.
	 */
	private static void SetServers(Request req, Response resp, JSOutputStream out, String host, ServerHostInfo serverHost)
			throws java.io.IOException
	{
		if ( ! rootuser ) {
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");
			out.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;
		}

		String hostdetails = null;
		String action = req.getParameter("action");
		// Both actions share the edit form, and the first argument is true only when adding.
		if (action.equals("Add Server") || action.equals("editServer")) {
			ReturnEditServer(action.equals("Add Server"), null, req, resp, out, serverHost);
			return;
		}
		else if (action.equals("Remove Servers")) {
			// These are the checked names; when none are checked the result is null, nothing is
			// removed and the server prefs are not rewritten.
			String[] serverList = req.getParameterValues("remove");
			if (serverList!=null) {
				for (int i=0; i<serverList.length; i++) {
					String currname = serverList[i];
					//don't delete default
					if (!currname.equalsIgnoreCase("default")) {
						((ServerHostInfo)ServletExec.serverHosts.get(currname.toLowerCase())).Shutdown();
						// Map keys are lower case, but the preference folder path below uses the
						// name exactly as submitted.
						ServletExec.serverHosts.remove(currname.toLowerCase());
						//find and remove prefs folder
						try {
							// By this point the host is already shut down and gone from the map. A
							// failed path check only skips the folder deletion, and the next name
							// is still handled.
							File f = new File(ServletExec.prefFolder+currname);
							// Both paths are made canonical before comparing. The folder must sit
							// directly inside the preference folder, so names with separators or
							// ".." that resolve elsewhere are rejected.
							File prefBase = new File(ServletExec.prefFolder).getCanonicalFile();
							File prefParent = f.getCanonicalFile().getParentFile();
							if (prefParent == null || !prefParent.equals(prefBase)) {
								System.out.println("ServletExec:  Invalid preference directory: "+ServletExec.prefFolder+currname);
								continue;
							}
							// Files are deleted before the directory because File.delete does not
							// remove a non-empty directory. Each failure is logged and the loop
							// carries on.
							String[] list = f.list();
							for (int j=0; j<list.length; j++) {
								File prefFile = new File(ServletExec.prefFolder+currname+ServletExec.FS+list[j]);
								if (!prefFile.delete()) {
									System.out.println("ServletExec:  Failed to delete preference file: "+ServletExec.prefFolder+currname+ServletExec.FS+list[j]);
								}
							}
							if (!f.delete()) {
								System.out.println("ServletExec:  Failed to delete preference directory: "+ServletExec.prefFolder+currname);
							}
						}
						catch (Exception e) {
							// Any exception here is logged and does not stop the rest of the
							// removals.
							System.out.println("ServletExec:  Exception occurred while deleting preference directory: "+ServletExec.prefFolder+currname);
							e.printStackTrace();
						}
					}
				}
				//write out the servers list
				ServletExec.WriteServerPrefs();
			}
		}
		else
			System.out.println("ServletExec: Received bad SetServers action: " + action);

		// This runs after a removal and after an unknown action, and hostdetails is always null at
		// this point.
		ReturnServers(hostdetails, req, resp, out, serverHost);
		return;
	}
}
