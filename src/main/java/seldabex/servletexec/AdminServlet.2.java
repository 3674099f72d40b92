package seldabex.servletexec;
import java.io.IOException;
import java.text.DateFormat;
import javax.servlet.http.HttpServlet;

/*
 * Default Administration servlet for ServletExec
 */

public final class AdminServlet extends HttpServlet
{
   private static boolean rootuser = false;  // current user is 'root'

   private static void ReturnContents(Request request, Response response, JSOutputStream os, ServerHostInfo hostInfo)
      throws IOException
    {
      boolean isUnix = clientIsUnix(request);
      response.setContentType("text/html");
      os.println("<HTML><HEAD>");
      os.println("<STYLE TYPE=\"TEXT/CSS\">");
      os.println("<!--");
      if (isUnix) {
         os.println(".title    { font-family: Helvetica, Verdana,  Arial, sans-serif; color: #FFCC00; font-size: 12pt; font-weight: bold }");
         os.println("a:link    { font-family: Helvetica, Verdana,  Arial, sans-serif; color: #CCCCCC; font-size: 10pt; font-weight: bold; text-decoration: none }");
         os.println("a:visited { font-family: Helvetica, Verdana,  Arial, sans-serif; color: #CCCCCC; font-size: 10pt; font-weight: bold; text-decoration: none }");
      } else {
         os.println(".title    { font-family: Verdana, Helvetica, Arial, sans-serif; color: #FFCC00; font-size: 10pt; font-weight: bold }");
         os.println("a:link    { font-family: Verdana, Helvetica, Arial, sans-serif; color: #CCCCCC; font-size:  9pt; font-weight: bold; text-decoration: none }");
         os.println("a:visited { font-family: Verdana, Helvetica, Arial, sans-serif; color: #CCCCCC; font-size:  9pt; font-weight: bold; text-decoration: none }");
      }
      os.println("a:hover   { color: #FFFFFF; text-decoration: underline }");
      os.println("-->");
      os.println("</STYLE>");
      os.println("<BASE TARGET=\"main\">");
      os.println("</HEAD>");
      os.println("<BODY BGCOLOR=#003366 ALINK=#FFFFFF><DIV STYLE=\"margin: 0\">");
      os.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=6>");

      int fontSize = isUnix ? 13 : 11;

      // product name, version and server type

      os.print("<TR><TD><SPAN CLASS=\"title\" STYLE=\"font-size: " + fontSize + "pt\">" + "ServletExec" +
               "&nbsp;" + "3.0".substring(0, 3));
      if (ServletExec.context.getServerType() == 5 && ServletExec.groupName != null)
         os.print("<BR>&nbsp;&nbsp;" + ServletExec.groupName);
      else if (ServletExec.context.getServerType() == 0)
         os.print("<BR>&nbsp;&nbsp;ISAPI");
      else if (ServletExec.context.getServerType() == 2)
         os.print("<BR>&nbsp;&nbsp;NSAPI");
      else if (ServletExec.context.getServerType() == 4)
         os.print("<BR>&nbsp;&nbsp;Debugger");
      else if (ServletExec.context.getServerType() == 6)
         os.print("<BR>&nbsp;&nbsp;DynaBase");
      os.println("</SPAN></TD></TR>");

      // admin

      os.println("<TR><TD><SPAN CLASS=\"title\">Admin</SPAN><BR>");
      os.println("<SPAN STYLE=\"line-height: 0.95\">");
      os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?about.html\">help</A><BR>");
      if (rootuser)
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?register.html\">register</A><BR>");
      os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?viewlogs.html\">view&nbsp;logs</A>");
      if (ServletExec.context.getServerType() == 5 ||
          ServletExec.context.getServerType() == 4)
         os.println("<BR>&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?shutdown.html\">shutdown</A>");
      os.println("</SPAN></TD></TR>");

      // virtual machine

      if (rootuser) {
         os.println("<TR><TD><SPAN CLASS=\"title\">Virtual&nbsp;Machine</SPAN><BR>");
         os.println("<SPAN STYLE=\"line-height: 0.95\">");
         if (!ServletExec.OS.equalsIgnoreCase("Mac OS"))
            os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?vmsettings.html\">settings</A><BR>");
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?classpath.html\">classpath</A>");
         if (!ServletExec.OS.equalsIgnoreCase("Mac OS") &&
             ServletExec.context.getServerType() != 5 &&
             ServletExec.context.getServerType() != 4) {
           if (ServletExec.JDK12)
              os.println("<BR>&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?vmoptions.html\">options</A>");
           else
              os.println("<BR>&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?vmproperties.html\">properties</A>");
         }
         os.println("</SPAN></TD></TR>");
      }
   
      // web applications

      os.println("<TR><TD><SPAN CLASS=\"title\">Web&nbsp;Applications</SPAN><BR>");
      os.println("<SPAN STYLE=\"line-height: 0.95\">");
      os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?applications.html\">configure</A></SPAN></TD></TR>");

      // servlets

      os.println("<TR><TD><SPAN CLASS=\"title\">Servlets</SPAN><BR>");
      os.println("<SPAN STYLE=\"line-height: 0.95\">");
      os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?servlets.html\">configure</A><BR>");
      os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?aliases.html\">aliases</A><BR>");
      os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?filters.html\">filters</A>");
      if (rootuser)
         os.println("<BR>&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?logging.html\">logging</A>");
      os.println("</SPAN></TD></TR>");

      // server-side includes (SSI)

      String ssiAlias = ServletExec.getSSISuffixAlias(hostInfo);
      if (ssiAlias != null) {
         os.println("<TR><TD><SPAN CLASS=\"title\">Server-Side<BR>&nbsp;Includes&nbsp;(SSI)</SPAN><BR>");
         os.println("<SPAN STYLE=\"line-height: 0.95\">");
         os.print("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "/ssiadmin" +
                  ssiAlias.substring(1) + "?counters.html\">counters</A><BR>");
         os.print("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "/ssiadmin" +
                  ssiAlias.substring(1) + "?filecache.html\">file&nbsp;cache</A>");
         os.println("</SPAN></TD></TR>");
      }

      // advanced

      if (rootuser) {
         os.println("<TR><TD><SPAN CLASS=\"title\">Advanced</SPAN><BR>");
         os.println("<SPAN STYLE=\"line-height: 0.95\">");
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?servers.html\">virtual&nbsp;servers</A><BR>");
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?security.html\">servlet&nbsp;security</A><BR>");
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?session.html\">session&nbsp;tracking</A><BR>");
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?selogging.html\">logging</A>");
         os.println("</SPAN></TD></TR>");
      }

      // iis security

      if (ServletExec.context.getServerType() == 0) {
         os.println("<TR><TD><SPAN CLASS=\"title\">IIS&nbsp;Security</SPAN><BR>");
         os.println("<SPAN STYLE=\"line-height: 0.95\">");
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?groups.html\">groups</A><BR>");
         os.println("&nbsp;&nbsp;<A HREF=\"" + request.getRequestURI() + "?resources.html\">resources</A></SPAN></TD></TR>");
      }
      
      os.println("</TABLE></DIV></BODY></HTML>");
   }

   private static void AppendValidNumScript(StringBuffer strbuf)
   {
      strbuf.append("function isValidNum (InString, RangeMin, RangeMax)  {\n");
      strbuf.append("\tif ((InString == null) || (InString == \"\"))\n");
      strbuf.append("\t\treturn (false);\n");
      strbuf.append("\tRefString=\"1234567890\";\n");
      strbuf.append("\tfor (Count=0; Count < InString.length; Count++)  {\n");
      strbuf.append("\t\tTempChar= InString.substring (Count, Count+1);\n");
      strbuf.append("\t\tif (RefString.indexOf (TempChar, 0)==-1)\n");
      strbuf.append("\t\t\treturn (false);\n");
      strbuf.append("\t}\n");
      strbuf.append("\tif((InString>=RangeMin) && (InString<=RangeMax))\n");
      strbuf.append("\t\treturn (true);\n");
      strbuf.append("\telse\n");
      strbuf.append("\t\treturn (false);\n");
      strbuf.append("}\n");
   }

   private static void ReturnRegister(Request request, Response response, JSOutputStream os, boolean validpws,
                                      boolean validserial, String badserial)
      throws IOException
   {
      // mode 0 means not registered
      boolean isRegistered = (ServletExec.mode != 0);

      response.setContentType("text/html");
      os.print(AdminServlet.StandardHeader(request.getRequestURI() + "?SetRegister", "Register ServletExec", null,
                                           request.getHeader("USER-AGENT")));

      // Serial Number block

      os.print("<P><TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");

      if (isRegistered) {
         String serialnumber = ServletExec.serial;
         // debugger
         if (ServletExec.context.getServerType() == 4)
            serialnumber = "-- ServletExec Debugger --";
         os.println("<TR><TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Serial Number:</TD>");
         os.println("<TD CLASS=\"normalText\" BGCOLOR=#ffffee>" + serialnumber + "</TD></TR>");
         os.println("<TR><TD ALIGN=RIGHT CLASS=\"headerText\">Mode:</TD>");
         if (ServletExec.mode == 2)
            os.println("<TD CLASS=\"normalText\" BGCOLOR=#ffffee>Registered</TD></TR>");
         else {
            DateFormat format=DateFormat.getDateInstance(DateFormat.LONG);
            os.println("<TD CLASS=\"normalText\" BGCOLOR=#ffffee>Evaluation (expires on " + format.format(ServletExec.expDate.getTime()) + ")</TD></TR>");
         }
         os.println("</TABLE>");
         os.println("<p><input type=\"Submit\" name=\"Unregister\" value=\"Unregister\">");
      }
      else {
         if (! validserial)
            os.println("<TR><TD COLSPAN=2 ALIGN=CENTER CLASS=\"errorText\" BGCOLOR=#ffffff>! INVALID SERIAL NUMBER -- PLEASE TRY AGAIN</TD></TR>");
         os.println("<TR><TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Serial Number:</TD>");
         if (badserial == null)
            os.println("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><input type=text size=33 name=\"serial\"></TD></TR>");
         else
            os.println("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><input type=text size=33 name=\"serial\" value=\"" +
                       badserial.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;") +
                       "\"></TD></TR>");
         os.println("<TR><TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Mode:</TD>");
         os.println("<TD CLASS=\"normalText\" BGCOLOR=#ffffee>Not Registered</TD></TR>");
         os.println("<TR><TD COLSPAN=2 CLASS=\"alertText\" BGCOLOR=#FFFFFF ALIGN=CENTER>");
         os.println("* Not Registered, ServletExec supports a maximum of " + Integer.toString(5) + " concurrent requests");
         os.println("</TD></TR></TABLE>");
         os.println("<p><input type=\"Submit\" name=\"Register\" value=\"Register\"></p>");
      }

      // Admin Username/Password block

      os.print("<P><HR NOSHADE></p>");
      os.print("<P><TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#FFCC66 WIDTH=\"96%\">");

      if (! validpws) {
         os.print("<TR><TD COLSPAN=2 ALIGN=CENTER CLASS=\"alertText\" BGCOLOR=#ffffee>");
         os.print("PASSWORDS DID NOT MATCH -- PLEASE TRY AGAIN");
         os.print("</TD></TR>");
      }

      String username = ServletExec.username;
      String password = ServletExec.password;
      // debugger
      if (ServletExec.context.getServerType() == 4) {
         username = "";
         password = "";
      }
      os.print("<TR><TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\" CLASS=\"headerText\">Admin Username:</TD>");
      os.print("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><input type=text size=15 name=\"rootusername\" value=\"" + username + "\" " +
               (isRegistered ? "" : "disabled=\"true\"") + "></TD></TR>");
      // no password fields for ISAPI on Windows NT
      if (!ServletExec.OS.equalsIgnoreCase("Windows NT") || ServletExec.context.getServerType() != 0) {
         os.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Admin Password:</TD>");
         os.print("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><input type=password size=15 name=\"rootpassword\" value=\"" + password + "\" " +
                  (isRegistered ? "" : "disabled=\"true\"") + "></TD></TR>");
         os.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"normalText\">Confirm Password:</TD>");
         os.print("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><input type=password size=15 name=\"confirmpassword\" value=\"" + password + "\" " +
                  (isRegistered ? "" : "disabled=\"true\"") + "></TD></TR>");
      }
      os.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Allowed IPs:</TD>");
      os.print("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><input type=text size=33 name=\"allow\" value=\"" + ServletExec.EncodeAllow(ServletExec.allow) + "\" " +
               (isRegistered ? "" : "disabled=\"true\"") + "></TD></TR></TABLE>");
      os.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
      os.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");

      // Quick Help

      os.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
      os.println("<tr><td bgcolor=#eeeeee>");
      os.println("<H3>Quick Help:</H3>");
      os.print("<UL>");
      if (ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType() == 0)
         os.println("<LI>the <b>Admin Username</b> must match a Windows NT user name");
      os.println("<LI><b>Allowed IPs</b> governs the IP addresses from which clients may access the ServletExec Admin UI. ");
      os.println("Multiple IPs may be specified with a comma-separated list of IP addresses. Use the '*' character to denote a range of IPs. ");
      os.println("Access to the ServletExec Admin UI is always allowed from the local machine on which ServletExec runs with one exception: ");
      os.println("If the file servers.properties is modified so that <KBD>servletexec.admin=disabled</KBD>, then access to the ServleExec Admin UI will not be allowed from <b>any</b> machine.");
      os.println("</ul></td></tr></table>");

      os.println("</FORM></DIV></BODY></HTML>");
   }

}
