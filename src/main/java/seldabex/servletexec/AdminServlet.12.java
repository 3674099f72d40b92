package seldabex.servletexec;
import java.io.File;
import java.io.IOException;
import java.util.Vector;
import javax.servlet.http.HttpServlet;

/**
 * The <code>AdminServlet</code> class provides the administration pages
 * for the currently running ServletExec instance.
 */

public final class AdminServlet extends HttpServlet {
  private static boolean rootuser = false;

	/**
	 * Validates the application's location and, if it passes, registers it on the host. Returns
	 * null on success, or a Vector of messages describing every problem found when the application
	 * is not added.
	 */
	private static Vector AddApplication( ServerHostInfo serverHostInfo, String applName, String applPath, String applLocation ) {

		String appFolder;
		Vector problems = new Vector(0,1);

		// check the validity of the context root
		if( !applLocation.endsWith(".war") ) {
			appFolder = applLocation;
			if( !(new File(appFolder)).exists() )
				problems.addElement("The context root folder \""+appFolder+"\" for the Web Application named \""+applName+"\" was not found.");

			// WEB-INF and web.xml are checked even when the context root is missing, so a single
			// call can report up to three messages at once.
			appFolder += ServletExec.FS+"WEB-INF";
			if( !(new File(appFolder)).exists() )
				problems.addElement("The folder \""+appFolder+"\" does not exist.");

			appFolder += ServletExec.FS+"web.xml";
			if( !(new File(appFolder)).exists() )
				problems.addElement("The required file \""+appFolder+"\" was not found.");

			if( !problems.isEmpty() ) {
				System.out.println("The appropriate Directory Structure for the Web Application is not in place.");
				return problems;
			}

		} else {
			// For a WAR file only its existence is checked; its contents are not examined here.
			appFolder = applLocation;
			if( !(new File(appFolder)).exists() )
				problems.addElement("The specified WAR file: \""+appFolder+"\" could not be found.");

			if( !problems.isEmpty() ) {
				System.out.println("The appropriate Directory Structure for the Web Application is not in place.");
				return problems;
			}
		}

		// place into (top level) applications vector by path length in descending order
		int size = serverHostInfo.applPath.size();
		// The four vectors are parallel and must stay index-aligned: every insert or remove
		// touches all of them at the same index.
		int i=0;
		for( ; i<size; i++ ) {
			String testPath = (String)serverHostInfo.applPath.elementAt(i);
			// Strict ">" places a new path after existing paths of equal length. Example: with
			// paths ["/abc","/a"], adding "/ab" (length 3) inserts at index 1, giving
			// ["/abc","/ab","/a"].
			if( applPath.length()>testPath.length() ){
				serverHostInfo.applName.insertElementAt( applName, i );
				serverHostInfo.applPath.insertElementAt( applPath, i );
				serverHostInfo.applLocation.insertElementAt( applLocation, i );
				serverHostInfo.applications.insertElementAt( new ApplicationInfo(serverHostInfo,applName,applPath,applLocation), i );
				break;
			}
		}
		// i equals size only when no insertion happened: the vector was empty, or every existing
		// path is at least as long as the new one. The entry is then appended last.
		if( i==size ) {
			serverHostInfo.applName.addElement( applName );
			serverHostInfo.applPath.addElement( applPath );
			serverHostInfo.applLocation.addElement( applLocation );
			serverHostInfo.applications.addElement( new ApplicationInfo(serverHostInfo,applName,applPath,applLocation) );
		}

		return null;
	}

	/**
	 * This method removes an application (webapp) from this virtual server.
	 * The application is shut down, and then the files from
	 * the webapp are removed from the file system, if <i>removeFiles=true</i>.
	 *
	 * @param removeFiles If <i>true</i>, then the application's files are removed
	 *	from the file system; otherwise the files remain on the file system.
	*/
	public static void removeApplication( boolean removeFiles, ServerHostInfo serverHostInfo, String oldName ) {

		// indexOf matches with equals and finds only the first entry with this name. An unknown
		// name returns silently with nothing changed.
		int index = serverHostInfo.applName.indexOf( oldName );
		if( index<0 )
			return;

		String oldPath		= (String)serverHostInfo.applPath.elementAt(index);
		String oldLocation	= (String)serverHostInfo.applLocation.elementAt(index);

		ApplicationInfo applInfo = (ApplicationInfo)serverHostInfo.applications.elementAt(index);
		// The application is shut down while it is still registered, and only then dropped from
		// all four parallel vectors at the same index.
		applInfo.Shutdown();

		serverHostInfo.applName.removeElementAt( index );
		serverHostInfo.applPath.removeElementAt( index );
		serverHostInfo.applLocation.removeElementAt( index );
		serverHostInfo.applications.removeElementAt( index );

		// Files are deleted last, through the local applInfo reference, after the application is
		// stopped and unregistered.
		if( removeFiles )
			applInfo.DeleteFiles();
	}
	private static void ReturnSession(
	Request req, Response resp,
	JSOutputStream out, ServerHostInfo serverHostInfo )
	throws IOException {

		// Without rootuser set, the page answers 401 with a Basic challenge so the browser prompts
		// for credentials. It returns before any content type or page markup is written.
		if( !rootuser ){
			resp.setStatus(401);
			resp.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"" );
			out.print( "ServletExec Admin Authorization Failed. (not admin user)" );
		  	return;
		}

		resp.setContentType( "text/html" );
		// The first argument is this page's own URI with "?SetSession" appended.
		out.print( StandardHeader( req.getRequestURI() + "?SetSession", "Session Tracking", serverHostInfo.serverHost, req.getHeader( "USER-AGENT" ) ) );

		out.print( "<P>Quick Help, Submit and Reset buttons are at the bottom of the page.</P>" );
		
		//-- table containing all the session tracking settings

		out.print( "<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 WIDTH=\"96%\" bgcolor=#ffcc66><TR>" );

		//-- Session Tracking row

		out.print( "<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Session Tracking:</TD>" );
		if( serverHostInfo.sessionContext.getSessionsEnabled() ){
			// Each boolean setting renders the same radio pair, and only the "checked" attribute
			// moves. The name attributes are the parameter names a submit carries.
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"sessiontracking\" value=\"true\" checked>Enabled " );
			out.print( "<input type=radio name=\"sessiontracking\" value=\"false\">Disabled</td>" );
		} else {
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"sessiontracking\" value=\"true\">Enabled " );
			out.print( "<input type=radio name=\"sessiontracking\" value=\"false\" checked>Disabled</td>" );
		}
		out.print( "</tr><tr>" );

		//-- UrlRewriting row

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">URL Rewriting:</td>" );
		if( serverHostInfo.sessionContext.getUrlrewriting() ){
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"urlrewriting\" value=\"true\" checked>Enabled " );
			out.print( "<input type=radio name=\"urlrewriting\" value=\"false\">Disabled</td>" );
		} else {
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"urlrewriting\" value=\"true\">Enabled " );
			out.print( "<input type=radio name=\"urlrewriting\" value=\"false\" checked>Disabled</td>" );
		}
		out.print( "</tr><tr>" );

		//-- ProtocolSwitchRewriting row

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Protocol Switch Rewriting:</td>" );
		if( serverHostInfo.sessionContext.getProtocolswitchrewriting() ){
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"protswitchrewriting\" value=\"true\" checked>Enabled " );
			out.print( "<input type=radio name=\"protswitchrewriting\" value=\"false\">Disabled</td>" );
		} else {
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"protswitchrewriting\" value=\"true\">Enabled " );
			out.print( "<input type=radio name=\"protswitchrewriting\" value=\"false\" checked>Disabled</td>" );
		}
		out.print( "</tr><tr>" );

		//-- Cookies row

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Cookies:</td>" );
		if( serverHostInfo.sessionContext.getCookiesEnabled() ){
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"cookies\" value=\"true\" checked>Enabled " );
			out.print( "<input type=radio name=\"cookies\" value=\"false\">Disabled</td>" );
		} else {
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"cookies\" value=\"true\">Enabled " );
			out.print( "<input type=radio name=\"cookies\" value=\"false\" checked>Disabled</td>" );
		}
		out.print( "</tr><tr>" );

		//-- Persistence row

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Persistence:</td>" );
		if( serverHostInfo.sessionContext.getPersistence() ){
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"persistence\" value=\"true\" checked>Enabled " );
			out.print( "<input type=radio name=\"persistence\" value=\"false\">Disabled</td>" );
		} else {
			out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"persistence\" value=\"true\">Enabled " );
			out.print( "<input type=radio name=\"persistence\" value=\"false\" checked>Disabled</td>" );
		}
		out.print( "</tr><tr>" );

		//-- MaxResidents row

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Max Residents:</td>" );
		out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"maxresidents\" "
			+"VALUE=\""+serverHostInfo.sessionContext.getMaxresidents()+"\" SIZE=17></TD>" );
		out.print( "</tr><tr>" );

		//-- MaxSessions row

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Max Sessions:</td>" );
		out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"maxsessions\" "
			+"VALUE=\""+serverHostInfo.sessionContext.getMaxsessions()+"\" SIZE=17></TD>" );
		out.print( "</tr><tr>" );

		//-- SwapDirectory row

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Swap Directory:</td>" );
		out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"swapdirectory\" "
			+"VALUE=\""+serverHostInfo.sessionContext.getSwapdirectory()+"\" SIZE=17></TD>" );
		out.print( "</tr><tr>" );

		//-- SwapInterval row (milliseconds shown as seconds)

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Swap Interval:</td>" );
		// Stored values are milliseconds shown as whole seconds. Integer division truncates, so
		// 10500 ms appears as 10.
		out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"swapinterval\" "
			+"VALUE=\""+serverHostInfo.sessionContext.getSwapinterval()/1000+"\" SIZE=10>"
			+" Seconds</TD>" );
		out.print( "</tr><tr>" );

		//-- InavalidationInterval row (milliseconds shown as seconds)

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Invalidation Interval:</td>" );
		out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"inavalidationinterval\" "
			+"VALUE=\""+serverHostInfo.sessionContext.getInavalidationInterval()/1000+"\" SIZE=10>"
			+" Seconds</TD>" );
		out.print( "</tr><tr>" );

		//-- Invalidationtime row (milliseconds shown as minutes)

		out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Invalidation Time:</td>" );
		// Shown in whole minutes. 1800000 ms displays as 30, but 90000 ms displays as 1, dropping
		// the half minute.
		out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"invalidationtime\" "
			+"VALUE=\""+serverHostInfo.sessionContext.getInvalidationtime()/60000+"\" SIZE=10>"
			+" Minutes</TD>" );
		out.print( "</tr>" );

		// The cookie rows are rendered only when cookies are enabled, so a submit with cookies
		// disabled carries no cookie fields. Both branches close the table and emit the same three
		// buttons.
		if( !serverHostInfo.sessionContext.getCookiesEnabled() ){
			out.print( "</table>" );
			out.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">" );
			out.print( "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">" );
			out.print( "&nbsp;<INPUT TYPE=\"Submit\" name=\"setDefaults\" value=\"Set Defaults\">" );
		} else {

			//-- divider line

			out.println( "<tr><td colspan=2 height=2 bgcolor=#ffffff></td></tr>" );

			// Each row ends with "</tr><tr>" to open the next one. Only the final row closes
			// without opening another.
			out.print( "<TR>" );

			//-- CookieName row

			out.print( "<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">Cookie Name:</td>" );
			out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"cookiename\" "
				+"VALUE=\""+serverHostInfo.sessionContext.getCookieName()+"\" SIZE=35></TD>" );
			out.print( "</tr><tr>" );

			//-- CookieComment row

			out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Cookie Comment:</td>" );
			out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"cookiecomment\" "
				+"VALUE=\""+serverHostInfo.sessionContext.getCookieComment()+"\" SIZE=35></TD>" );
			out.print( "</tr><tr>" );

			//-- CookieDomain row

			out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Cookie Domain:</td>" );
			// A null domain gets no VALUE attribute. Otherwise string concatenation would print
			// the text "null" into the field.
			if( serverHostInfo.sessionContext.getCookieDomain() != null ) {
				out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"cookiedomain\" "
					+"VALUE=\""+serverHostInfo.sessionContext.getCookieDomain()+"\" SIZE=35></TD>" );
			} else {
				out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"cookiedomain\" "
				+"SIZE=35></TD>" );
			}
			out.print( "</tr><tr>" );

			//-- CookieMaxAge row

			out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Cookie Max Age:</td>" );
			out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"cookiemaxage\" "
				+"VALUE=\""+serverHostInfo.sessionContext.getCookieMaxAge()+"\" SIZE=35></TD>" );
			out.print( "</tr><tr>" );

			//-- CookiePath row

			out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Cookie Path:</td>" );
			out.print( "<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"cookiepath\" "
				+"VALUE=\""+serverHostInfo.sessionContext.getCookiePath()+"\" SIZE=35></TD>" );
			out.print( "</tr><tr>" );

			//-- CookieSecure row

			out.print( "<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Cookie Secure:</td>" );
			if( serverHostInfo.sessionContext.getCookieSecure() ){
				out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"cookiesecure\" value=\"true\" checked>True " );
				out.print( "<input type=radio name=\"cookiesecure\" value=\"false\">False</td>" );
			} else {
				out.print( "<td CLASS=\"normalText\" BGCOLOR=#ffffee><input type=radio name=\"cookiesecure\" value=\"true\">True " );
				out.print( "<input type=radio name=\"cookiesecure\" value=\"false\" checked>False</td>" );
			}
			out.print( "</tr>" );
			out.print( "</table>" );
			out.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">" );
			out.print( "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">" );
			out.print( "&nbsp;<INPUT TYPE=\"Submit\" name=\"setDefaults\" value=\"Set Defaults\">" );
		}

		//-- Show Quick Help
		
		out.println( "<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 " +
			"BGCOLOR=#EEEEEE>" );
		out.println( "<tr><td bgcolor=#eeeeee>" );
		out.print( "<H3>Quick Help:</H3>" );
		out.print( "<UL>" );
		out.print( "<LI><b>Session Tracking</b> enables/disables session tracking (default=enabled)" );
		out.print( "<LI><b>URL Rewriting</b> enables/disables URL Rewriting for sending session ID (default=disabled)" );
		out.print( "<LI><b>Protocol Switch Rewriting</b> enables/disables URL Rewriting on a protocol switch (default=disabled)" );
		out.print( "<LI><b>Cookies</b> enables/disables use of Cookies for sending session ID (default=enabled)" );
		out.print( "<LI><b>Persistence</b> enables/disables restoring of sessions after a server restart (default=enabled)" );
		out.print( "<LI><b>Max Residents</b> the number of sessions allowed to be in memory at one time (default=1024)" );
		out.print( "<LI><b>Max Sessions</b> the total number of allowed sessions (default=1024)" );
		out.print( "<LI><b>Swap Directory</b> directory where sessions are stored when they are swapped out (default=sessionSwap)" );
		out.print( "<LI><b>Swap Interval</b> interval in seconds for checking if too many sessions are in memory (default=10)" );
		out.print( "<LI><b>Invalidation Interval</b> interval in seconds for checking if sessions are invalid (default=10)" );
		out.print( "<LI><b>Invalidation Time</b> time in minutes a session can be unused before being invalidated (default=30)" );
		// The cookie help items follow the same condition as the cookie rows, so help is listed
		// only for fields that are shown.
		if( serverHostInfo.sessionContext.getCookiesEnabled() ){
			out.print( "<LI><b>Cookie Name</b> named used for session ID Cookie (default=sesessionid)" );
			out.print( "<LI><b>Cookie Comment</b> comment sent with session ID Cookie (default=ServletExec Session Tracking Cookie)" );
			out.print( "<LI><b>Cookie Domain</b> domain sent with session ID Cookie (default=&lt;blank&gt;)" );
			out.print( "<LI><b>Cookie Max Age</b> maximum age of the session ID Cookie (default=-1)" );
			out.print( "<LI><b>Cookie Path</b> path sent with session ID Cookie (default=/)" );
			out.print( "<LI><b>Cookie Secure</b> if true, secure field is sent with session ID Cookie (default=false)" );
		}
		out.print( "</UL>" );
		out.println( "</td></tr></table>" );
		
		// These closing tags end the page. The FORM and DIV they close are not opened anywhere in
		// this method.
		out.print( "</FORM></DIV></BODY></HTML>" );
	}
}
