package seldabex.servletexec;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import javax.servlet.http.HttpServlet;

final public class AdminServlet extends HttpServlet 
{
  private static boolean msie=false; // is browser msie?
  private static boolean rootuser=false;
  private static boolean vmPropertiesChanged=false;

    private static void SetVMProperties(Request req,Response rsp,JSOutputStream rspStream,String query) throws IOException
    {
      NVPair nvp;

      if (rootuser==false)
      {
        rsp.setStatus(401);
        rsp.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");
        rspStream.print("ServletExec Admin Authorization Failed. (not admin user)");
        return;
      }
      if (query != null)
      {
        ServletExec.vmProperties.removeAllElements();
        Decoder decoder = new Decoder(query);
        while(true)
        {
          nvp = decoder.getNVPair();
          if (nvp==null)
            break;
          else if (nvp.name.equalsIgnoreCase("property")){
            if (nvp.value.length() > 0) {
              ServletExec.vmProperties.addElement(nvp.value.trim());
            }
          }
        }

        ServletExec.WriteVMProperties();
        vmPropertiesChanged = true;
      }
      ReturnVMProperties(req,rsp,rspStream);
    }

  private static void ReturnServers(String statusMsg,Request req,Response rsp,JSOutputStream rspStream,ServerHostInfo hostInfo) throws IOException
  {
    if (rootuser==false)
    {
      rsp.setStatus(401);
      rsp.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");
      rspStream.print("ServletExec Admin Authorization Failed. (not admin user).");
      return;
    }

    rsp.setContentType("text/html");

    rspStream.print(StandardHeader(req.getRequestURI() + "?SetServers","Configure Virtual Servers",hostInfo.serverHost,true,false,req.getHeader("USER-AGENT")));

    if(statusMsg != null){
     rspStream.println(statusMsg);
    }
    rspStream.println("<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");

    rspStream.println("<th>Virtual Server Name</th>");
    rspStream.println("<th>Remove</th>");

   Enumeration enum1 = ServletExec.serverHosts.keys();

    if(enum1 != null){
      while(enum1.hasMoreElements() == true)
      {
        String server = (String)enum1.nextElement();

        // internal is not for manual editing
        if (server.equalsIgnoreCase("internal"))
        {
          continue;
        }

        rspStream.println("<tr>");

          rspStream.println("<td align=center width=\"55%\" bgcolor=#ffffee class=\"normalText\">" + "<a href=\"" + req.getRequestURI() + "?SetServers=null&action=" + "editServer" + "&serverName=" + server + "\">" + server + "</a>" + "</td>");

        // all servers have the option to be removed by administrators but of course not the default server
        if (server.equalsIgnoreCase("default") != true)
        {
          rspStream.print("<td align=center width=\"15%\" bgcolor=#ffffee class=\"normalText\">");
          rspStream.println("<input type=checkbox name=\"remove\" value=\"" + server + "\">" + "</td>");
          rspStream.println("</tr>");
        }
        else
        {
            rspStream.println("<td align=center width=\"15%\" bgcolor=#ffffee>&nbsp;</td></tr>");
        }
      }

      if (msie == true)
      {
        rspStream.println("</table>");
        rspStream.println("<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6>");
      }
      rspStream.println("<tr bgcolor=#ffffff>");
      rspStream.println("<td align=center width=\"55%\" class=\"normalText\">" + "<input type=submit name=\"action\" value=\"Add Server\">" + "</td>");
      rspStream.println("<td align=center width=\"15%\" class=\"normalText\">" + "<input type=submit name=\"action\" value=\"Remove Servers\">" + "</td>");
      rspStream.println("</tr>");
      rspStream.println("</table>");
    }
    else
    {
      rspStream.println("<tr bgcolor=#ffffff><td colspan=4><span class=\"alertText\">* No Virtual Servers configured. Click \"Add Virtual Server...\" to add a new Virtual Server.</span></td></tr>");
      rspStream.println("</table>");
      rspStream.println("<p><input type=submit name=\"action\" value=\"Add Virtual Server...\"></p>");
    }

    rspStream.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
    rspStream.println("<tr><td bgcolor=#eeeeee>");
    rspStream.println("<H3>Quick Help:</H3><UL>");
    rspStream.println("<LI>The configuration for a server named \"default\" is used for virtual servers that are NOT configured. ");
    rspStream.println("</ul></td></tr></table>");

    rspStream.print("</FORM></DIV></BODY></HTML>");
  }

    private static void EditServer(boolean addTrue,Request req,Response rsp,JSOutputStream rspStream,String statusMsg,ServerHostInfo hostInfo) throws IOException
  {
    String Allow = null;
    String ErrorPage;
    String Username;
    String Password;

    String serverName = req.getParameter("serverName");
    String rootFolder = null;
    String servletsFolder = req.getParameter("servletsFolder");

    Username = req.getParameter("username");
    Password = req.getParameter("password");
    if(Password == null){
      Password = "";
    }

    Allow = req.getParameter("allow");
    ErrorPage = req.getParameter("errorPage");
    String oldServerName = req.getParameter("oldServerName");

// add new server, make sure the name is unique
    if (addTrue == true && ServletExec.serverHosts.get(serverName.toLowerCase()) != null)
    {
      ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: Server Name \"" + serverName + "\" is already configured</P>",req,rsp,rspStream,hostInfo);
      return;
    }

    // remove old server config if name was changed, together with its preference directory
    if (oldServerName != null && serverName != null && serverName.equals(oldServerName) != true )
    {
      if(oldServerName.equalsIgnoreCase("default") == true){
        ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: You cannot change the name of the Virtual Server named <i>default</i></P>",req,rsp,rspStream,hostInfo);
        return;
      }

      ServerHostInfo info = null;
      if (oldServerName != null)
      {
          info = (ServerHostInfo) ServletExec.serverHosts.get(oldServerName.toLowerCase());
      }

      if (info != null)
      {
        info.Shutdown();
        ServletExec.serverHosts.remove(oldServerName.toLowerCase());

        try
        {
          File file = new File(ServletExec.prefFolder + oldServerName);
          String[] filenames = file.list();
          for (int i = 0; i < filenames.length; i++)
          {
            File newfile = new File(ServletExec.prefFolder + oldServerName + ServletExec.FS + filenames[i]);

            if (newfile.delete() == false)
            {
              System.out.println("ServletExec:  Failed to delete preference file: "+ServletExec.prefFolder + oldServerName + ServletExec.FS + filenames[i]);
            }
          }
          if (file.delete() == false)
          {
            System.out.println("ServletExec:  Failed to delete preference directory: "+ServletExec.prefFolder + oldServerName);
          }
        }
        catch (Exception e)
        {
          System.out.println("ServletExec:  Exception occurred while deleting preference directory: "+ServletExec.prefFolder + oldServerName);
          e.printStackTrace();
        }
      }
    }

    if (serverName == null || serverName.trim().length() == 0)
    {
      ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: Server Name must be configured</P>",req,rsp,rspStream,hostInfo);
      return;
    }

    // the root folder is only entered on Mac OS, except for server type 5
    if ( (ServletExec.context.getServerType() != 5) && ServletExec.OS.equalsIgnoreCase("Mac OS") )
    {
      rootFolder = req.getParameter("rootFolder");
      if (rootFolder == null || rootFolder.trim().length() == 0)
      {
        ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: Root folder must be configured</P>",req,rsp,rspStream,hostInfo);
        return;
      }
      else
      {
        // relative paths must begin with the file separator
        if (rootFolder.charAt(0) != ':')
        {
          rootFolder = ":" + rootFolder;
        }
        rootFolder = EncodeDirString(rootFolder,false);
      }
      if (rootFolder.endsWith(ServletExec.FS) == false)
      {
        rootFolder += ServletExec.FS;
      }
    }

    if (servletsFolder == null || servletsFolder.trim().length() == 0)
    {
      ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: Servlets Folder must be configured</P>",req,rsp,rspStream,hostInfo);
      return;
    }
    else
    {
      servletsFolder = EncodeDirString(servletsFolder,true);
    }
    if (servletsFolder.endsWith(ServletExec.FS) == false)
    {
      servletsFolder += ServletExec.FS;
    }

    if(ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType() == 0){
      // no username and password check on Windows NT with server type 0
    }
    else {
        if (Username != null && Username.trim().length() > 0)
        {
          if (Password == null || Password.trim().length() == 0)
          {
            ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: Password must be configured</P>",req,rsp,rspStream,hostInfo);
            return;
          }
        }

        if (Password != null && Password.trim().length() > 0)
        {
          if (Username == null || Username.trim().length() == 0)
          {
            ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: User Name must be configured</P>",req,rsp,rspStream,hostInfo);
            return;
          }
        }
    }

    if (Allow == null || Allow.trim().length() == 0)
    {
      ReturnEditServer(addTrue,"<P CLASS=\"errorText\">! ERROR: Allowed IPs must be configured</P>",req,rsp,rspStream,hostInfo);
      return;
    }
    
    if (ServletExec.serverHosts.containsKey(serverName.toLowerCase()))
    {
      ServerHostInfo info = (ServerHostInfo) ServletExec.serverHosts.get(serverName.toLowerCase());
      // the root folder is only entered on Mac OS, except for server type 5
      if ( (ServletExec.context.getServerType() != 5) && ServletExec.OS.equalsIgnoreCase("Mac OS") )
        {
        info.setRootFolder(rootFolder);
      }
      info.setServletsFolder(servletsFolder);
      if (ServletExec.context.getServerType() != 4){
        info.setUsername(Username);
        info.setPassword(Password);
      }
      if (Allow != null && Allow.trim().length() != 0)
      {
        info.setAllow(Allow);
      }
      else
      {
      info.setAllow(null);
      }
      if (ErrorPage != null && ErrorPage.trim().length() != 0)
      {
        info.setErrorPage(ErrorPage.trim());
      }
      else
      {
        info.setErrorPage(null);
      }
    }
    else
    {
       ServerHostInfo info;
      // server type 4 keeps no username or password
      if(ServletExec.context.getServerType() == 4){
        Username = "";
        Password = "";
      }

      if (Allow != null && Allow.trim().length() != 0)
      {
          Allow = Allow.trim();
      }
      else
      {
        Allow = null;
      }

    // the root folder is only entered on Mac OS, except for server type 5
    if ( (ServletExec.context.getServerType() != 5) && ServletExec.OS.equalsIgnoreCase("Mac OS") ){
      info = new ServerHostInfo(rootFolder,servletsFolder,serverName,Username,Password,ServletExec.DecodeAllow(Allow),ErrorPage);
      }
      else {
        info = new ServerHostInfo(null,servletsFolder,serverName,Username,Password,ServletExec.DecodeAllow(Allow),ErrorPage);
      }
      ServletExec.serverHosts.put(serverName.toLowerCase(),info);
    }
    ServletExec.WriteServerPrefs();
    if(addTrue == true){
      ReturnServers("<P CLASS=\"infoText\">* " + serverName + " Added Successfully</P>",req,rsp,rspStream,hostInfo);
    } else {
      ReturnEditServer(false,"<P CLASS=\"infoText\">* " + serverName + " Updated Successfully</P>",req,rsp,rspStream,hostInfo);
    }
  }

  private static void ReturnEditServer(boolean addTrue,String statusMsg,Request req,Response rsp,JSOutputStream rspStream,ServerHostInfo hostInfo) throws IOException
  {
    String Allow = null;
    String ErrorPage;
    String Username;
    String Password;

    rsp.setContentType("text/html");

    String serverName = req.getParameter("serverName");
    String rootFolder = "";
    String servletsFolder = "";

    // DEFAULT VALUES FOR NEW SERVER
    Username = "";
    Password = "";
    Allow = "*.*.*.*";
    ErrorPage = "";

    String inputSize = "40";

// new server gets an empty form, an existing one shows its current settings
    if (addTrue == true)
    {
      rspStream.println(StandardHeader(req.getRequestURI() + "?AddServer","Add Server",hostInfo.serverHost,req.getHeader("USER-AGENT")));
      serverName = ""; // no name yet on it
    }
    else
    {
      rspStream.println(StandardHeader(req.getRequestURI() + "?EditServer","Edit Server",hostInfo.serverHost,req.getHeader("USER-AGENT")));
      ServerHostInfo info = (ServerHostInfo) ServletExec.serverHosts.get(serverName.toLowerCase());
      if (info != null)
      {
        rootFolder = info.getRootFolder();
        servletsFolder = info.getServletsFolder();
        // server type 4 shows no username or password
        if(ServletExec.context.getServerType() == 4){
          Username = "";
        } else {
          Username = info.getUsername();
        }

        if(ServletExec.context.getServerType() == 4){
          Password = "";
        } else {
          Password = info.getPassword();
        }

        if(info.allow != null){
            Allow = ServletExec.EncodeAllow(info.allow);
        }
        if(info.errorPage != null){
          ErrorPage = info.errorPage;
        }
      }
    }

    if (statusMsg != null)
    {
      rspStream.println(statusMsg);
    }

    if (addTrue != true)
    {
        rspStream.print("<INPUT TYPE=HIDDEN NAME=\"oldServerName\" VALUE=\"" + serverName + "\">");
    }

    rspStream.println("<TABLE width=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");

    // is browser an msie apparatus?
    if (msie==true)
    {
      inputSize = "60"; // wider fields for MSIE
    }

    rspStream.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Server Name:</TD>");
    rspStream.print("<TD COLSPAN=3 CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"serverName\" VALUE=\"" + serverName + "\" SIZE=30></TD></TR>");

    // the root folder is only entered on Mac OS, except for server type 5
    if ((ServletExec.context.getServerType() != 5) && ServletExec.OS.equalsIgnoreCase("Mac OS") )
      {
        rspStream.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Root Directory:</TD>");
        rspStream.print("<TD COLSPAN=3 CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"rootFolder\" VALUE=\":" + DecodeDirString(rootFolder) + "\" SIZE=" + inputSize + "></TD></TR>");
    }

    rspStream.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Servlets Directory:</TD>");
    rspStream.print("<TD COLSPAN=3 CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"servletsFolder\" VALUE=\"" + DecodeDirString(servletsFolder) + "\" SIZE=" + inputSize + "></TD></TR>");

    rspStream.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">User Name:</TD>");
    rspStream.print("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"username\" VALUE=\"" + Username + "\" SIZE=15></TD>");
    if(ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType() == 0){
      rspStream.print("<TD BGCOLOR=#ffffee WIDTH=0></TD><TD BGCOLOR=#ffffee WIDTH=0></TD>");
    } else {
      rspStream.print("<TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Password:</TD>");
      rspStream.print("<TD CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"password\" VALUE=\"" + Password + "\" SIZE=15></TD>");
    }
    rspStream.print("</TR><TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Allowed IPs:</TD>");
    rspStream.print("<TD COLSPAN=3 CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"allow\" VALUE=\"" + Allow + "\" SIZE=30></TD></TR>");

    rspStream.print("<TR><TD ALIGN=RIGHT NOWRAP CLASS=\"headerText\">Error Page:</TD>");
    rspStream.print("<TD COLSPAN=3 CLASS=\"normalText\" BGCOLOR=#ffffee><INPUT TYPE=text NAME=\"errorPage\" VALUE=\"" + ErrorPage + "\" SIZE=30></TD></TR>");

    rspStream.print("</TABLE>");

    rspStream.print("<P><INPUT TYPE=submit VALUE=\"Submit\">&nbsp;<INPUT TYPE=reset></P>");
    rspStream.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
    rspStream.println("<tr><td bgcolor=#eeeeee>");
  
    rspStream.print("<H3>Quick Help:</H3>");
    rspStream.print("<UL><LI>the virtual <b>server name</b> must be the host name (for example: www.domain.com) and not the IP address. ");
    rspStream.print("Note that <b>server name</b> is case Insensitive. Therefore www.domain.com is the same as www.DOMAIN.com so only one or the other could be used.");
    rspStream.print("<LI>the configuration for server name \"default\" is used for virtual servers that aren't configured");
    // the root folder is only entered on Mac OS, except for server type 5
    if ( (ServletExec.context.getServerType() != 5) && ServletExec.OS.equalsIgnoreCase("Mac OS") ){
      rspStream.print("<LI>use \":\" as the file separator in directory paths; relative paths must begin with the file separator");
      rspStream.print("<LI>the <b>root directory</b> must be specified as a relative path from the web server's root directory");
      rspStream.print("<LI>the <b>servlets directory</b> may be specified as an absolute path, or a relative path from the web server's root directory");
      }
    else {
      rspStream.print("<LI>the <b>servlets directory</b> must be specified as an absolute path");
    }
    if ( ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType() == 0){
      rspStream.print("<LI>the <b>username</b> for a virtual server provides admin access to only that server");
      rspStream.print("<LI>the <b>username</b> for a virtual server must match a Windows NT username");
    } else {
      rspStream.print("<LI>the <b>username</b> and <b>password</b> for a virtual server provides admin access to only that server");
    }
    rspStream.print("<LI>the <b>Allowed IPs</b> are comma-separated IP addresses which can contain '*' characters");
    rspStream.print("<LI>the <b>Error Page</b> specifies a relative URL to be returned when an error occurs");

    rspStream.println("</ul></td></tr></table>");
  
    rspStream.print("</FORM></DIV></BODY></HTML>");
  }

}
