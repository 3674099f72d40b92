package seldabex.servletexec;
import java.io.IOException;
import javax.servlet.http.HttpServlet;

public final class AdminServlet extends HttpServlet

{

  // =====================================================================
  // private variables
  // =====================================================================

  /** true if MSIE is detected */
  private static boolean msie=false;

  /** true if the admin user is logged in */
  private static boolean rootuser = false;

  /** flag indicating ServletExec Logging changes written */
  private static boolean seLoggingChanged = false;

  // =====================================================================
  // private methods
  // =====================================================================

  // =====================================================================
  // METHOD TO RETURN SERVLET LOGGING SET LOGGING
  // =====================================================================

  private static void ReturnLogging(Request req, Response res, JSOutputStream out,
                                    ServerHostInfo info)
                                    throws IOException
  {
    // check for administrator login

    if ( !rootuser )
    {
      res.setStatus(401);
      res.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
      out.print( "ServletExec Admin Authorization Failed. (not admin user)" );
      return;
    }

    // set servlet logging page

    res.setContentType( "text/html" );
    out.print( StandardHeader(req.getRequestURI() + "?SetLogging",
                              "Servlet Logging",
                               info.serverHost,
                               false, true,
                               req.getHeader("USER-AGENT")) );
    out.print ("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#FFCC66 WIDTH=\"96%\">");

    // enabling logging

    out.print( "<TR>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">Servlet Logging:</TD>");
    if ( info.logger.slogEnabled)
    {
       out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
                 "<input type=radio name=\"slogenabled\" value=\"true\" checked>Enabled ");
       out.print("<input type=radio name=\"slogenabled\" value=\"false\">" +
                 "Disabled</td>");
    }
    else
    {
       out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
                 "<input type=radio name=\"slogenabled\" value=\"true\">Enabled ");
       out.print("<input type=radio name=\"slogenabled\" value=\"false\" checked>" +
                 "Disabled</td>");
    }
    out.print("</tr>");

    // set log buffer limit

    out.print("<tr>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">Servlet Log Buffer Limit:</td>");
    out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
               "<input type=text size=8 name=\"slogbuf\" value=\"" +
                info.logger.slogBufferLimit + "\"> Log Entries</td>");
    out.print("</tr>");

    // set log rollover limit

    out.print("<tr>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">Servlet Log Rollover Limit:</td>");
    out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
               "<input type=text size=8 name=\"slogroll\" value=\"" +
                (info.logger.slogRolloverLimit/1024) + "\"> K Bytes</td>");
    out.print("</tr>");

    // add html submit button and end form

    out.print("</table>");
    out.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\" " +
               "onClick=\"return confirmSubmit( this.form )\">");
    out.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");

    // add flush log buffer button

    out.print("&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"Submit\" name=\"Flush Log Buffer\" value=\"Flush Log Buffer\">");

    // quick help

    out.println ("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
    out.println( "<tr><td bgcolor=#eeeeee>" );
    out.print( "<H3>Quick Help:</H3>" );
    out.print( "<UL><LI>when <b>logging</b> is enabled, a Servlet.log file is " +
               "created in the Servlet Logs directory" );
    out.print( "<LI>the <b>log buffer limit</b> specifies the number of log " +
               "entries to buffer in memory before " );
    out.print( "they are written to the Servlet.log file" );
    out.print( "<LI>the <b>log rollover limit</b> specifies the size in 1K " +
               "bytes to which the Servlet.log file will " );
    out.print( "grow before it is rolled over to a file named Servlet.log.x," +
               " where x is incremented by 1 for each rollover" );
    out.print( "<LI>the <b>flush log buffer</b> button can be used to flush" +
               " the log entries buffered in memory " );
    out.print( "and force them to be written to the Servlet.log file</UL>" );
    out.println( "</td></tr></table>");
    out.print( "</FORM></DIV></BODY></HTML>" );
  }

  // =====================================================================
  // METHOD TO PROCESS AND RETURN SERVLET LOGGING SET LOGGING
  // =====================================================================

  private static void SetLogging(Request req, Response res, JSOutputStream out,
                                 String queryString,
                                 ServerHostInfo info)
                                 throws IOException
  {
    NVPair nvpair;
    Decoder decoder;

    // check for administrator login

    if ( !rootuser )
    {
      res.setStatus(401);
      res.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
      out.print( "ServletExec Admin Authorization Failed. (not admin user)" );
      return;
    }

    // process query string for option values

    if ( queryString != null )
    {
      // update information fields

      decoder = new Decoder(queryString);
      while ( (nvpair = decoder.getNVPair()) != null)
      {
        if (nvpair.name.equalsIgnoreCase("slogenabled"))
        {
           // enabled logging?

           if ( nvpair.value.equalsIgnoreCase("true") )
                info.logger.slogEnabled = true;
           else info.logger.slogEnabled = false;
        }
        else if (nvpair.name.equalsIgnoreCase("slogbuf"))
        {
           // set buffer limit

           try
           {
             info.logger.slogBufferLimit = Integer.parseInt(nvpair.value);
             if (info.logger.slogBufferLimit < 10)
                 info.logger.slogBufferLimit = 10;
             else if (info.logger.slogBufferLimit > 200)
                      info.logger.slogBufferLimit = 200;
           }
           catch ( NumberFormatException ne )
           {
              System.out.println( "ServletExec: Illegal " +
                                  "slogBufferLimit value received: " +
                                  ne.getMessage() );
              ne.printStackTrace();
              info.logger.slogBufferLimit = 10;
           }
        }
        else if (nvpair.name.equalsIgnoreCase("slogroll"))
        {
           // set rollover limit

           try
           {
             info.logger.slogRolloverLimit = Integer.parseInt(nvpair.value);
             if (info.logger.slogRolloverLimit < 8)
                 info.logger.slogRolloverLimit = 8;
             else if (info.logger.slogRolloverLimit > 5000)
                      info.logger.slogRolloverLimit = 5000;
             info.logger.slogRolloverLimit =
             info.logger.slogRolloverLimit * 1024; // convert K bytes to bytes
           }
           catch ( NumberFormatException ne )
           {
              System.out.println( "ServletExec: Illegal " +
                                  "slogRolloverLimit value received: " +
                                  ne.getMessage() );
              ne.printStackTrace();
              info.logger.slogRolloverLimit = 8192;
           }
        }
        else if (nvpair.name.equalsIgnoreCase("Flush Log Buffer"))
        {
          // flush log buffer

          info.logger.FlushBuffer();
        }
      }

      // signal that pref options have changed to Servlet Logger

      info.logger.PrefChanged();

      // write information to preferences file

      info.WriteLoggingPrefs();
    }

    ReturnLogging(req, res, out, info);
  }

  // =====================================================================
  // METHOD TO RETURN SERVLET EXEC LOGGING
  // =====================================================================

  private static void ReturnSELogging(Request req, Response res, JSOutputStream out,
                                      ServerHostInfo info)
                                      throws IOException
  {
    // check for administrator login

    if ( !rootuser )
    {
      res.setStatus(401);
      res.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
      out.print( "ServletExec Admin Authorization Failed. (not admin user)" );
      return;
    }

    // set ServletExec logging page

    res.setContentType( "text/html" );
    out.print( StandardHeader(req.getRequestURI() + "?SetSELogging",
                              "ServletExec Logging", null,
                              req.getHeader("USER-AGENT")) );
    // indicate that changes were made

    if ( seLoggingChanged )
    {
      out.println ("<P><SPAN CLASS=\"errorText\">! ServletExec Logging has been modified" +
               "</SPAN><BR>");
      out.println ("<SPAN CLASS=\"alertText\">Restart ServletExec for changes to " +
                   "take effect</SPAN></P>");
    }
    else
    {
      out.println ("<P CLASS=\"alertText\">* Changes to ServletExec Logging require a " +
                   "ServletExec restart to take effect</P>");
    }

    // add option fields

    out.print ("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#FFCC66 WIDTH=\"96%\">");

    // max backups

    out.print("<tr>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">Max ServletExec.log backups:</td>");
    out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
               "<input type=text size=5 name=\"max\" value=\"" +
                ServletExec.max_se_backups + "\"></td>");
    out.print("</tr>");

    // ServletExec.log rollover limit

    out.print("<tr>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">ServletExec.log Rollover Limit:</td>");
    out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
               "<input type=text size=5 name=\"rollover\" value=\"" +
               ServletExec.se_log_rollover +
               "\"> K Bytes</td>");
    out.print("</tr>");

    // ServletExec.log directory

    out.print("<tr>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">ServletExec.log directory:</td>");
    out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
               "<input type=text size=50 name=\"sedir\" value=\"" +
                ServletExec.logDir + "\"></td>");
    out.print("</tr>");

    // Servlet.log directory

    out.print("<tr>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">Servlet.log directory:</td>");
    out.print("<td CLASS=\"normalText\" BGCOLOR=#ffffee>" +
               "<input type=text size=50 name=\"servletdir\" value=\"" +
               ServletExec.servletLogsDir +
               "\"></td>");
    out.print("</tr>");

    // add html submit button and end form

    out.print("</table>");
    out.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\" \"" +
               ">");
    out.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");

    // quick help

    out.println ("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
    out.println( "<tr><td bgcolor=#eeeeee>" );
    out.print( "<H3>Quick Help:</H3>" );
    out.print( "<UL><LI><b>Max ServletExec.log backups</b> indicates the maximum " +
               "number of ServletExec.log backup files" );
    out.print( "<LI><b>ServletExec.log Rollover Limit</b> specifies the size in 1K " +
               "bytes to which ServletExec.log will " );
    out.print( "grow before it is rolled over" );
    out.print( "<LI><b>ServletExec.log directory</b> indicates where the " +
                "ServletExec.log files will be placed" );
    out.print( "<LI><b>Servlet.log directory</b> indicates where the " +
                "Servlet.log files will be placed" );
    out.println( "</td></tr></table>");

    out.print( "</FORM></DIV></BODY></HTML>" );
  }

  // =====================================================================
  // METHOD TO PROCESS AND RETURN SERVLET EXEC LOGGING
  // =====================================================================

  private static void SetSELogging(Request req, Response res, JSOutputStream out,
                                   String queryString,
                                   ServerHostInfo info)
                                   throws IOException
  {
    NVPair nvpair;
    Decoder decoder;

    // check for administrator login

    if ( !rootuser )
    {
      res.setStatus(401);
      res.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
      out.print( "ServletExec Admin Authorization Failed. (not admin user)" );
      return;
    }

    if ( queryString != null )
    {
      // update information fields

      decoder = new Decoder(queryString);
      while ( (nvpair = decoder.getNVPair()) != null)
      {
        if (nvpair.name.equalsIgnoreCase("max"))
        {
           try
           {
              ServletExec.max_se_backups = Integer.parseInt(nvpair.value);
           }
           catch ( NumberFormatException ne )
           {
              System.out.println( "ServletExec: Illegal " +
                                  "max value received: " +
                                  ne.getMessage() );
              ne.printStackTrace();
           }
        }
        else if (nvpair.name.equalsIgnoreCase("rollover"))
        {
           try
           {
              ServletExec.se_log_rollover = Integer.parseInt(nvpair.value);
           }
           catch ( NumberFormatException ne )
           {
              System.out.println( "ServletExec: Illegal " +
                                  "rollover value received: " +
                                  ne.getMessage() );
              ne.printStackTrace();
           }
        }
        else if (nvpair.name.equalsIgnoreCase("sedir"))
        {
           ServletExec.logDir = nvpair.value;
           if ( !ServletExec.logDir.endsWith(ServletExec.FS) )
                 ServletExec.logDir = ServletExec.logDir + ServletExec.FS;
        }
        else if (nvpair.name.equalsIgnoreCase("servletdir"))
        {
           ServletExec.servletLogsDir = nvpair.value;
           if ( !ServletExec.servletLogsDir.endsWith(ServletExec.FS) )
                 ServletExec.servletLogsDir = ServletExec.servletLogsDir + ServletExec.FS;
        }
      }

      // write information to preferences file

      ServletExec.WriteLoggingPrefs();

      // indicate logging changes written

      seLoggingChanged = true;
    }

    ReturnSELogging(req, res, out, info);
  }

  // =====================================================================
  // METHOD TO RETURN CONFIGURED WEB APPLICATIONS
  // =====================================================================

  private static void ReturnApplications(String message,
                                         Request req, Response res, JSOutputStream out,
                                         ServerHostInfo info)
                                         throws IOException
  {
    // set web applications configuration page

    res.setContentType( "text/html" );
    out.print( StandardHeader(req.getRequestURI() + "?SetApplications",
                              "Configure Web Applications",
                               info.serverHost,
                               true, false,
                               req.getHeader("USER-AGENT")) );
    // add output message

    if ( message != null )
           out.println( message );

    // add table header

    out.print  ("<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");
    out.print( "<th>Application Name</th>" );
    out.print( "<th>Administration</th>" );
    out.print( "<th>Reload</th>" );
    out.print( "<th>Remove</th>" );

    // display configured web applications

    if ( info.applName.size() != 0 )
    {
      for ( int i=0; i < info.applName.size(); i++ )
      {
        // display current application

        String applName = (String)(info.applName.elementAt(i));
        String applPath = (String)(info.applPath.elementAt(i));
        out.println("<tr>");
        out.println( "<td align=center width=\"40%\" bgcolor=#ffffee " +
                     "class=\"normalText\"><a href=\"" +
                      req.getRequestURI() +
                     "?SetApplications=null&action=" + "editApp" +
                     "&applName=" + applName +
                     "\">" + applName + "</a></td>" );
        out.println( "<td align=center width=\"25%\" bgcolor=#ffffee class=\"normalText\">" );
        out.println( "<a target=\"_blank\" href=\"" + applPath + "admin" + "\">" +
                     "Application Settings" + "</a></td>" );
        out.print( "<td align=center width=\"20%\" bgcolor=#ffffee class=\"normalText\">" );
        out.println( "<input type=checkbox name=\"reload\" " +
                     "value=\"" + applName +
                     "\"></td>" );
        out.print ( "<td align=center width=\"15%\" bgcolor=#ffffee class=\"normalText\">" );
        out.println( "<input type=checkbox name=\"remove\" " +
                     "value=\"" + applName +
                     "\"></td>" );
        out.println ("</tr>");
      }

      // add a row of action buttons (for MSIE a new table is started first)

      if ( msie )
      {
        out.println ("</table>");
        out.println ("<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6>");
      }
      out.println( "<tr bgcolor=#ffffff>" );
      out.println( "<td align=center width=\"40%\" class=\"normalText\"><input type=submit name=\"action\" " +
                   "value=\"Add Web Application...\"></td>" );
      out.println( "<td width=\"25\">&nbsp;</td>" );
      out.println( "<td align=center width=\"20%\" class=\"normalText\"><input type=submit name=\"action\" " +
                   "value=\"Reload\"></td>" );
      out.println( "<td align=center width=\"15%\" class=\"normalText\"><input type=submit name=\"action\" " +
                   "value=\"Remove\"></td>" );
      out.println( "</tr>" );

      // end table

      out.println( "</table>" );
    }
    else
    {
      // add table with "Add Web Application..." button

      out.println( "<tr bgcolor=#ffffff><td colspan=4>" +
                   "<span class=\"alertText\">* No applications configured. Click " +
                   "\"Add Web Application...\" to add a new application.</span></td></tr>" );
      out.println ("</table>");
      out.println( "<p><input type=submit name=\"action\" value=\"Add Web Application...\"></p>" );
    }

    // quick help

    out.println ("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
    out.println( "<tr><td bgcolor=#eeeeee>" );
    out.print( "<H3>Quick Help:</H3>" );
    out.print( "<UL><LI><b>Application Name</b> is the name assigned to the web application" );

    out.print( "<LI><b>Administration</b> provides a link for administering the application" );
    out.print( "<LI>select the <b>Reload</b> box to reload the application</UL>" );
    out.println( "</td></tr></table>");
    out.print( "</FORM></DIV></BODY></HTML>" );
  }


}
