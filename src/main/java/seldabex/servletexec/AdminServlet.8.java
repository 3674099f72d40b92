package seldabex.servletexec;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public final class AdminServlet extends HttpServlet {

    static private boolean msie = false;
    static private boolean rootuser = false;

    static private boolean vmSettingsChanged     = false;
    static private boolean securityManagerChanged = false;

//------------------------------------------------------------------------


   private static void SetSecurity(Request req, Response res, JSOutputStream os, String par, ServerHostInfo hostInfo) throws IOException {
      String param = par;
      
      NVPair nv;

      if (!rootuser) {
          res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
          res.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
          os.print("ServletExec Admin Authorization Failed. (not admin user)");
          return;
      }     

      if (param != null) {
         Decoder d = new Decoder(param);

         // remove old properties
         hostInfo.readDirs.removeAllElements();
         hostInfo.writeDirs.removeAllElements();

         while ((nv = d.getNVPair()) != null) {
            if (nv.name.equalsIgnoreCase("enableSecurity")) {
               ServletExec.securityManager = "seldabex.servletexec.SESecurityManager";
                 // allow reading and writing all directories
                 hostInfo.readDirs.addElement("all");
                 hostInfo.writeDirs.addElement("all");
               ServletExec.WriteVMSettingsPrefs();
               vmSettingsChanged = true;
               securityManagerChanged = true;
               break;
            } else if (nv.name.equalsIgnoreCase("disableSecurity")) {
               ServletExec.securityManager = "";
               ServletExec.WriteVMSettingsPrefs();
               vmSettingsChanged = true;
               securityManagerChanged = true;
               break;

            } else if (nv.name.equalsIgnoreCase("networkingListen")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.networkingListen = true;
               else
                  hostInfo.networkingListen = false;
                  
            } else if (nv.name.equalsIgnoreCase("networkingConnect")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.networkingConnect = true;
               else
                  hostInfo.networkingConnect = false;
                  
            } else if (nv.name.equalsIgnoreCase("propertiesRead")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.propertiesRead = true;
               else
                  hostInfo.propertiesRead = false;
                  
            } else if (nv.name.equalsIgnoreCase("propertiesWrite")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.propertiesWrite = true;
               else
                  hostInfo.propertiesWrite = false;

            } else if (nv.name.equalsIgnoreCase("execute")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.execute = true;
               else
                  hostInfo.execute = false;
               
            } else if (nv.name.equalsIgnoreCase("link")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.link = true;
               else
                  hostInfo.link = false;
               
            } else if (nv.name.equalsIgnoreCase("classloader")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.classloader = true;
               else
                  hostInfo.classloader = false;
               
            } else if (nv.name.equalsIgnoreCase("setfactory")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.setFactory = true;
               else
                  hostInfo.setFactory = false;
               
            } else if (nv.name.equalsIgnoreCase("printjobaccess")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.printJobAccess = true;
               else
                  hostInfo.printJobAccess = false;
                  
            } else if (nv.name.equalsIgnoreCase("clipboardaccess")) {
               if (nv.value.equalsIgnoreCase("true"))
                  hostInfo.clipboardAccess = true;
               else
                  hostInfo.clipboardAccess = false;                  
               
            } else if (nv.name.equalsIgnoreCase("readDirs")) {
               if (nv.value.length() > 0) {
                  if (nv.value.equalsIgnoreCase("all"))
                    hostInfo.readDirs.addElement(nv.value);
                  else
                    hostInfo.readDirs.addElement(EncodeDirString(nv.value, true));
               }
            } else if (nv.name.equalsIgnoreCase("writeDirs")) {
               if (nv.value.length() > 0) {
                  if (nv.value.equalsIgnoreCase("all"))
                    hostInfo.writeDirs.addElement(nv.value);
                  else
                      hostInfo.writeDirs.addElement(EncodeDirString(nv.value, true));
               }
            }
         }

         hostInfo.WriteSecurityPrefs();
      }

      ReturnSecurity(req, res, os, hostInfo);

      return;
   }     

//------------------------------------------------------------------------

  private static String escapeHtml(Object value) {
    String text = String.valueOf(value);
    StringBuffer sb = new StringBuffer(text.length());
    for (int k = 0; k < text.length(); k++) {
      char c = text.charAt(k);
      switch (c) {
        case '<':  sb.append("&lt;"); break;
        case '>':  sb.append("&gt;"); break;
        case '&':  sb.append("&amp;"); break;
        case '"':  sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }

  private static void ReturnServlets(String message, Request req, Response res, JSOutputStream os,
                                     ServerHostInfo hostInfo) throws IOException {

    String servletName;       // a servlet servletName
    int i;
    JSServletConfig servletConfig;
    int initOrder;
    Vector vNames;

    res.setContentType("text/html");
    os.print(StandardHeader( req.getRequestURI() + "?SetServlets", "Configure Servlets",
                                    hostInfo.serverHost, true, false, req.getHeader("USER-AGENT")) );

    if (message != null)
      os.println(message);
    os.println("<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");
    os.println("<th>Servlet Name</th>");
    os.println("<th>Load Order</th>");
    os.println("<th>Reload</th>");
    os.println("<th>Remove</th>");
    vNames = HashKeysToVector(hostInfo.servletsPrefs);
    if (vNames.size() != 0) {   // print servlets if we have any
      for (i = 0; i < vNames.size(); i++) {
        servletName = (String) vNames.elementAt(i);

        servletConfig = (JSServletConfig) hostInfo.servletsPrefs.get(servletName);
        os.println("<tr>");

        // servlet name, linked to its edit page
        os.println("<td align=center width=\"55%\" bgcolor=#ffffee class=\"normalText\"><a href=\"" +
                    req.getRequestURI() + "?SetServlets=null&action=" + "edit"+
                    "&servletName=" + escapeHtml(servletName) + "\">" + escapeHtml(servletName) + "</a></td>");
        os.println("<td align=center width=\"15%\" bgcolor=#ffffee class=\"normalText\">");
        os.println("<input type=hidden name=\"servletName" + i + "\" value=\"" + escapeHtml(servletName) + "\">");
        os.print("<input type=text name=\"loadOrder" + i + "\" value=\"");
        initOrder = (hostInfo.initOrder.indexOf(servletName))+1;
        String ldOrder = ((initOrder < 1)? "" : Integer.toString(initOrder));
        os.print((servletConfig.ldAtInit)? ldOrder : "");;
        os.println("\" size=3></td>");
        os.print("<td align=center width=\"15%\" bgcolor=#ffffee class=\"normalText\">");
        os.println("<input type=checkbox name=\"reload\" value=\"" + escapeHtml(servletName) + "\"></td>");
        os.print("<td align=center width=\"15%\" bgcolor=#ffffee class=\"normalText\">");
        os.println("<input type=checkbox name=\"remove\" value=\"" + escapeHtml(servletName) + "\"></td>");
        os.println("</tr>");
      }

      // close Servlets and start a new table for the buttons
      if (msie) {
        os.println("</table>");
        os.println("<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6>");
      }
      os.println("<tr bgcolor=#ffffff>");
      os.println("<td align=center width=\"55%\" class=\"normalText\"><input type=submit name=\"action\" value=\"Add Servlet...\"></td>");
      os.println("<td align=center width=\"15%\" class=\"normalText\"><input type=submit name=\"action\" value=\"Update\"></td>");
      os.println("<td align=center width=\"15%\" class=\"normalText\"><input type=submit name=\"action\" value=\"Reload\"></td>");
      os.println("<td align=center width=\"15%\" class=\"normalText\"><input type=submit name=\"action\" value=\"Remove\"></td>");
      os.println("</tr>");
      os.println("</table>");
    }
    else {    // ** No servlets: only offer to add one
      os.println("<tr bgcolor=#ffffff><td colspan=4><span class=\"alertText\">* No servlets configured. Click \"Add Servlet...\" to add a new servlet.</span></td></tr>");
      os.println("</table>");
      os.println("<p><input type=submit name=\"action\" value=\"Add Servlet...\"></p>");
    }

    os.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
    os.println("<tr><td bgcolor=#eeeeee>");
    os.println("<H3>Quick Help:</H3>");
    os.println("<UL><LI><b>servlet name</b> is the name that is used to invoke the servlet</LI>");
    os.println("<LI><b>init load order</b> specifies whether to load the servlet when ServletExec initializes and the order it should be loaded; ");
    os.println("if not, it's loaded the first time the servlet is invoked</LI></UL>");
    os.println("</td></tr></table>");

    os.println("</FORM></DIV></BODY></HTML>");
  }

  private static void SetServlets(Request req, Response res, JSOutputStream os, String param,
                                  ServerHostInfo hostInfo) throws IOException {

    String[] removeServlets;  // servlet names that are marked as remove
    String servletName;       // a servlet servletName
    int i;
    JSServletConfig servletConfig;
    Integer loadOrder;
    String message = null;    // status message shown above the servlet list

    // the action to perform comes from the "action" parameter
    String action = req.getParameter("action");

    // ** Go to Add Servlet page
    if (action.equals("Add Servlet...") || action.equals("edit")) {
      ReturnEditServlet((action.equals("Add Servlet...")), null,
                                    req, res, os, hostInfo);
      return;
    }

    // ** Set init load order and write Servlets Prefs file
    if( action.equals("Update") ) {

      // this hashtable is a map of servlet names to initialization order
      Hashtable initTable = new Hashtable();

      // get the servlet config info from the map
      // quit when we stop seeing servlet names
      i = 0;
      hostInfo.initOrder.removeAllElements();
      while ((servletName = req.getParameter("servletName" + i)) != null) {
        servletConfig = (JSServletConfig) hostInfo.servletsPrefs.get(servletName);
        // determine if the servlet loads on startup
        String strOrder = req.getParameter( "loadOrder" + i );

        try {
          // make sure the load order is an integer and greater than zero
          // if not, don't load on startup
          loadOrder = new Integer(strOrder);
          if (loadOrder.intValue() < 1)
            throw new NumberFormatException();
          // because it's an integer, the servlet gets loaded
          servletConfig.setLoadAtInit(true);
          servletConfig.setLoadOrder(loadOrder);
          initTable.put(servletName, loadOrder);
        }
        catch (NumberFormatException nfe) {
          // make the loadAtInit flag false
          servletConfig.setLoadAtInit(false);
          servletConfig.setLoadOrder(-1);
        }

        i++;
      }

      // pick the lowest order remaining and add it to the order.  then remove it
      // from initTable.  keep going until initTable is empty. 
      // looping:  for each entry in the servlets map, if its order matches j then it's the next one to add
      for (int j = 1; initTable.size() > 0 && j != Integer.MAX_VALUE; j++) {
        while (initTable.contains( new Integer(j))) {
          Enumeration testKeys = initTable.keys();
          String testName;
          while (testKeys.hasMoreElements()) {
            testName = (String) testKeys.nextElement();
            if ( ((Integer)initTable.get(testName)).intValue() == j ) {
              hostInfo.initOrder.addElement(testName);
              initTable.remove(testName);
              break;
            }
          }
        }
      }

      hostInfo.WriteServletsPrefs();
      message = "<P CLASS=\"infoText\">* Servlet Load Order Updated</P>";
    }

    // ** Reload indicated servlets
    else if( action.equals("Reload") ) {
      String[] reload = req.getParameterValues("reload");
      boolean reloadTest = true;    // whether all of the servlets reloaded successfully. "true" is good

      if (reload != null) {
         for (i = 0; i < reload.length; i++) {
            // determine if the servlet is already loaded, unload it
            if (hostInfo.servlets.containsKey(reload[i])) {
              Servlet s = (Servlet) hostInfo.servlets.remove(reload[i]);
              if (s != null)
                s.destroy();
            }
            // this method loads the servlet indicated by the servlet name
            try {
              hostInfo.context.loadConfiguredServlet(reload[i]);
            }
            catch (UnavailableException ue) {
                  System.out.println("ServletExec: Caught UnavailableException when loading " +
                      reload[i] + ": " + ue.getMessage());
                 ue.printStackTrace();
              reloadTest = false;
            }
            catch (ServletException se) {
                  System.out.println("ServletExec: Caught ServletException when loading " +
                      reload[i] + ": " + se.getMessage());
                 se.printStackTrace();
              reloadTest = false;
            }
         }
         if (reloadTest)
            message = "<P CLASS=\"infoText\">* Servlet(s) Reloaded Successfully</P>";
         else
            message = "<P CLASS=\"errorText\">! ERROR Reloading Servlet(s), Check ServletExec.log</P>";
      }
    }

    // ** Remove marked Servlets and write Servlets prefs file
    else if( action.equals("Remove") ) {
      // read the removeServlet checkboxes
      removeServlets = req.getParameterValues("remove");
      if( removeServlets != null ) {  
        for( i=0; i<removeServlets.length; i++)
            hostInfo.removeServlet(removeServlets[i]);
        // write the servlets prefs file
        hostInfo.WriteServletsPrefs();
        message = "<P CLASS=\"infoText\">* Servlet(s) Removed Successfully</P>";
      }
    }

    else // ** Bad action parameter
      System.out.println("ServletExec: Received bad SetServlets action: " + action );

    ReturnServlets(message, req, res, os, hostInfo);
  }

//-------------------------------------------------------------------------

  private static void ReturnEditServlet(boolean add, String message,
                       Request req, Response res, JSOutputStream os,
                       ServerHostInfo hostInfo) throws IOException {

    int i;
    JSServletConfig servletConfig = null;
    String iniURL;      // the value of the attribute of the input field
    int numArgs;
    String argSize;    // size of input fields within them

    res.setContentType("text/html");
    String servletName = req.getParameter("servletName");
    if (add) {
      os.println(StandardHeader( req.getRequestURI() + "?AddServlet", "Add Servlet",
                                     hostInfo.serverHost, req.getHeader("USER-AGENT")) );
    }
    else {
      os.println(StandardHeader( req.getRequestURI() + "?EditServlet", "Edit Servlet",
                                     hostInfo.serverHost, req.getHeader("USER-AGENT")) );
      // the existing configuration fills the form when editing
      servletConfig = (JSServletConfig) hostInfo.servletsPrefs.get(servletName);
    }

    // print error message if one was passed
    if (message != null) {
      os.println(message);
    }
    os.println("<TABLE width=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");

    if (msie)
      argSize = "70";
    else
      argSize = "40";
    
    // print the servlet name (and the old name as a hidden field when editing)
    os.println("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\" WIDTH=\"25%\">Servlet Name:</TD>");
    os.print("<TD bgcolor=#ffffee CLASS=\"normalText\">");
    if (!add)
      os.print("<INPUT TYPE=HIDDEN NAME=\"oldServletName\" VALUE=\"" + escapeHtml(servletName) + "\">");
    os.print("<INPUT TYPE=TEXT NAME=\"servletName\" VALUE=\"" +
                                                 ((servletName == null)? "" : escapeHtml(servletName)) + "\" SIZE=" + argSize + ">");
    os.println("</TD></TR>");

    String theClass = "servletClass";
    os.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Servlet Class:</TD>");
    os.print("<TD BGCOLOR=#ffffee CLASS=\"normalText\"><INPUT TYPE=text NAME=\"" + theClass + "\" VALUE=\"");
    // get the servlet class from the input form or from the servlet's configuration
    iniURL = (add)? req.getParameter("servletClass") : servletConfig.getClassName();
    os.print( (iniURL == null)? "" : escapeHtml(iniURL));
    os.println("\" SIZE=" + argSize + "></TD></TR>");

    String theBase = "servletCodeBase";
    os.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Code Base:</TD>");
    os.print("<TD BGCOLOR=#ffffee CLASS=\"normalText\"><INPUT TYPE=text NAME=\"" 
                                                                            + theBase + "\" VALUE=\"");
    iniURL = ((add)? req.getParameter("servletCodeBase") : servletConfig.cBase);
    os.println( (iniURL == null)? "" : escapeHtml(iniURL) );
    os.println("\" SIZE=" + argSize + "></TD></TR>");
    os.println("</TABLE>");


    os.println("<p><TABLE width=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");

    // print servlet init arguments table header
    os.println("<TR><TD COLSPAN=2 ALIGN=CENTER CLASS=\"headerText\">Initialization Parameters</TD></TR>");
    os.println("<TR><TD ALIGN=CENTER CLASS=\"headerText\">name</TD>");
    os.println("<TD ALIGN=CENTER CLASS=\"headerText\">value</TD></TR>");

    // argument values
    // when editing, fill the rows with the servlet's init parameters
    i = 0;

    if (msie)
      argSize = "40";
    else
      argSize = "30";
    if (servletConfig != null) {
      for( i = 0; i < servletConfig.argNames.size(); i++) {
        os.println("<TR><TD align=center BGCOLOR=#ffffee CLASS=\"normalText\"><INPUT TYPE=TEXT SIZE=" + argSize + 
                                                   " NAME=\"argName" + i + "\" VALUE=\"" + escapeHtml(servletConfig.argNames.elementAt(i)) + "\"></TD>");
        os.println("<TD align=center BGCOLOR=#ffffee CLASS=\"normalText\"><INPUT TYPE=TEXT SIZE=" + argSize + 
                                                     " NAME=\"argValue" + i + "\" VALUE=\"" + escapeHtml(servletConfig.argValues.elementAt(i)) + "\"></TD></TR>");
      }
    } // print empty init args rows

    numArgs = (i < 6)? 6 : i+1;
    while (i < numArgs)  {
        os.println("<TR><TD align=center BGCOLOR=#ffffee CLASS=\"normalText\"><INPUT TYPE=TEXT SIZE=" + argSize + " NAME=\"argName" + i + "\"></TD>");
        os.println("<TD align=center BGCOLOR=#ffffee CLASS=\"normalText\"><INPUT TYPE=TEXT SIZE=" + argSize + " NAME=\"argValue" + i + "\"></TD></TR>");
        i++;
    }

    os.println("</TABLE>");

    // submit and reset buttons
    os.println("<p><INPUT TYPE=submit VALUE=\"Submit\">&nbsp;<INPUT TYPE=reset>");

    os.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
    os.println("<tr><td bgcolor=#eeeeee>");
    os.println("<H3>Quick Help:</H3>");
    os.println("<UL><LI><b>servlet name</b> is the name that will be used to invoke the servlet</LI>");
    os.println("<LI><b>servlet class</b> is the name of the class that contains the servlet's <TT>service()</TT> method; ");
    os.println("the class name must include full package information, and is case-sensitive</LI>");
    os.println("<LI><b>code base</b> specifies the directory or <TT>.zip</TT> file that contains the class files for ");
    os.println("remote servlets; for example: ");
    os.println("<BLOCKQUOTE>http://www.vendor.example/coolservlets/<BR>");
    os.println("http://www.vendor.example/servlets/coolservlet.zip</BLOCKQUOTE>");
    os.println("code base is not used for local servlets</LI></UL>");
    os.println("</td></tr></table>");

    os.print("</FORM></DIV></BODY></HTML>");
  }

}
