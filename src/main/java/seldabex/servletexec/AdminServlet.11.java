package seldabex.servletexec;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;
import javax.servlet.http.HttpServlet;

public final class AdminServlet extends HttpServlet {
    private static boolean msie = false;

    private static String htmlEncode(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }
           
    private static void ReturnEditApplication(	boolean	adding,
												String message,
												Request request,
                                                Response response,
                                                JSOutputStream out,
                                                ServerHostInfo host_prefs )
        throws IOException {
        response.setContentType ("text/html");

		String applName     = request.getParameter("applName");
		String applPath     = null;
		String applLocation = null;


		if (adding) {
			String FORM_SUBMIT = new StringBuffer(String.valueOf(request.getRequestURI())).append("?AddApplication").toString();
			
			out.println(StandardHeader(FORM_SUBMIT, "Add Web Application", host_prefs.serverHost, request.getHeader("USER-AGENT")));			
		}
		else {
			String FORM_SUBMIT = new StringBuffer(String.valueOf(request.getRequestURI())).append("?EditApplication").toString();

			out.println(StandardHeader(FORM_SUBMIT, "Edit Web Application", host_prefs.serverHost, request.getHeader("USER-AGENT")));
				
			int pos = host_prefs.applName.indexOf(applName);

			ApplicationInfo ai = (ApplicationInfo)host_prefs.applications.elementAt(pos);

			applPath     = (String)host_prefs.applPath.elementAt(pos);
			applLocation = (String)host_prefs.applLocation.elementAt(pos);
		}
		
		if (message != null) {
			out.println(message);
		}			

        out.println("<TABLE width=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>");
        
        out.print("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");
    
        out.print("<th>Application Name</th>");
        out.print("<th>URL Context Path</th>");
        out.print("<th>Location</th>");
       
        String SIZE = msie ? "30" : "16";
        
		if ( ! adding ){
			// These are used to identify the original data so we can figure
			// out if an item was changed, or should be removed. 
			out.print(new StringBuffer("<INPUT TYPE=HIDDEN NAME=\"oldApplName\" VALUE=\"").append(htmlEncode(applName)).append("\">").toString());
			out.print(new StringBuffer("<INPUT TYPE=HIDDEN NAME=\"oldApplPath\" VALUE=\"").append(htmlEncode(applPath)).append("\">").toString());
		}
        
        out.print("<tr>");			
        out.print(new StringBuffer("<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=").append(SIZE).append(" name=\"applName\" value=\"").toString());	
		out.print( adding ? "" : htmlEncode(applName));	
		out.print("\"></td>");

        out.print(new StringBuffer("<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=").append(SIZE).append(" name=\"applPath\" value=\"").toString());	
		out.print( adding ? "" : htmlEncode(applPath));	
		out.print("\"></td>");

        out.print(new StringBuffer("<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=").append(SIZE).append(" name=\"applLocation\" value=\"").toString());	
		out.print( adding ? "" : htmlEncode(applLocation));	
		out.print("\"></td>");
				

        out.print("</tr>");        
        out.print("</table><p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");	
		out.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\"></CENTER>");

		if (ServletExec.context.getServerType() == 5) {
			out.println("<P CLASS=\"alertText\">");
			
			if (adding) {
				out.println("After a new web application is configured using this page, the web server configuration file ");
				out.println("must be updated to support the web application URL Context Path. The ServletExec AS installer ");
				out.println("can be used to update the web server configuration file, or the file can be modified manually.</P>");
		        out.println("<P CLASS=\"alertText\">");
			}
			else { 
		        out.println("<P CLASS=\"alertText\">");
				out.println("If the URL Context Path is changed, the web server configuration file must be manually updated. ");
			}

			out.println("The web server must then be restarted for the changes to take effect. ");
			out.println("See the ServletExec User Guide for additional information.");
			
	        out.println("</P>");
		}
                    
		out.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
		out.println("<tr><td bgcolor=#eeeeee>");
		out.print("<H3>Quick Help:</H3>");
		out.print("<UL><LI><b>Application Name</b> is the unique name assigned to the web application");
		out.print("<LI><b>URL Context Path</b> is the URL path which causes the application to be invoked");
		out.print("<LI><b>Location</b> is the directory or WAR file where the application is located");
		out.println("</ul></td></tr></table>");

		out.print("</FORM></DIV></BODY></HTML>");
	}

    public static ApplicationInfo getApplInfo(	ServerHostInfo	host_prefs, 
												String			applName ) {
		if ( applName == null ) {
			return null;
		}

		for (int i = 0; i < host_prefs.applications.size(); ++i) { 
   			ApplicationInfo ai = (ApplicationInfo)
   				host_prefs.applications.elementAt(i);

			if (ai != null && ai.getName().equals( applName ) ) {
				return ai;
			}	
		}


		return null;
	}


	
    public static boolean contextPathInUse(	ServerHostInfo	host_prefs, 
											String			applPath ) {
		if ( applPath == null ) {
			return false;
		}
	
		for (int i = 0; i < host_prefs.applications.size(); ++i) { 
   			ApplicationInfo ai = (ApplicationInfo)
   				host_prefs.applications.elementAt(i);

			if (ai != null && ai.getPath().equals( applPath ) ) {
				return true;
			}	
		}


		return false;
	}

    private static void EditApplication(boolean adding, 
										Request request,
                                        Response response,
                                        JSOutputStream out,
                                        String message,
                                        ServerHostInfo host_prefs )
        throws IOException { 
		String applName = request.getParameter("applName");
		String applPath = request.getParameter("applPath");
		String applLocation = request.getParameter("applLocation");

		if ((applName == null) || (applName.trim().length() == 0) ||
		(applPath == null) || (applPath.trim().length() == 0) ||
		(applLocation == null) || (applLocation.trim().length() == 0)) {
			ReturnEditApplication(adding, "<P CLASS=\"errorText\">! ERROR: All 3 fields must contain data.</P>", 
									request, response, out, host_prefs);
			
			return;
		}

		applName = applName.trim();
		applPath = applPath.trim();
		applLocation = applLocation.trim();

		// Path must always start and end in "/"
		if (!applPath.startsWith("/")) {
			applPath = new StringBuffer("/").append(applPath).toString();
		}
		
		if (!applPath.endsWith("/")) {
			applPath = new StringBuffer(applPath).append("/").toString();
		}
		
        ApplicationInfo ai = getApplInfo(host_prefs, applName);

		if ( adding ) {
			// When adding a new application, all items must be unique...
			if (ai != null) {
			ReturnEditApplication(adding, 
										new StringBuffer("<P CLASS=\"errorText\">! ERROR: Application Name \"").append(htmlEncode(applName)).append("\" is already configured</P>").toString(), 
										request, response, out, host_prefs);
				
				return;
			}

			if ( contextPathInUse(host_prefs, applPath) ) {
				ReturnEditApplication(adding, 
										new StringBuffer("<P CLASS=\"errorText\">! ERROR: Context Path \"").append(htmlEncode(applPath)).append("\" is already in use by another configured Application</P>").toString(), request, response, out, host_prefs);
				
				return;
			}
		}
		else {		
			// If we're changing the name, make sure the new name isn't in use...
			String oldApplName = request.getParameter("oldApplName");
			String oldApplPath = request.getParameter("oldApplPath");

			if (!oldApplName.equals( applName )) {			
				if ( getApplInfo(host_prefs, applName) != null ) {
					ReturnEditApplication(adding, 
											new StringBuffer("<P CLASS=\"errorText\">! ERROR: Application Name \"").append(htmlEncode(applName)).append("\" is already configured</P>").toString(), request, response, out, host_prefs);
					return;
				}	
			}
			else if (!oldApplPath.equals( applPath ) ) {
				if ( contextPathInUse( host_prefs, applPath ) ) {
					ReturnEditApplication(adding, 
											new StringBuffer("<P CLASS=\"errorText\">! ERROR: Context Path \"").append(htmlEncode(applPath)).append("\" is already in use by another configured Application</P>").toString(), request, response, out, host_prefs);
					return;
				}
			}
			
			// Remove the original item...	
			removeApplication( true, host_prefs, oldApplName );
		}

		Vector errors = AddApplication(host_prefs, applName, applPath, applLocation);
		
		if (errors == null || errors.size() == 0) {
			host_prefs.WriteApplicationPrefs();

			if (adding) {
				ReturnApplications(new StringBuffer("<P CLASS=\"infoText\">* ").append(htmlEncode(applName)).append(" Added Successfully</P>").toString(), request, response, out, host_prefs);
			}
			else {
				ReturnEditApplication(false, 
								new StringBuffer("<P CLASS=\"infoText\">* ").append(htmlEncode(applName)).append(" Updated Successfully</P>").toString(), request, response, out, host_prefs);
			}
		} else {
			ReturnAddApplicationErrors(host_prefs, request, response, out, applName, applPath, applLocation, errors);
		}
	}
	
    private static void ReturnAddApplicationErrors(	ServerHostInfo host_prefs,
													Request request,
													Response response,
													JSOutputStream out,
													String appName,
													String applPath,
													String applLocation,
													Vector errors )
        throws IOException {
               
		response.setContentType ("text/html");
		
        out.print(StandardHeader(new StringBuffer(String.valueOf(request.getRequestURI())).append("?CreateAppDirectoryStructure").toString(), "Application: " + htmlEncode(appName), host_prefs.serverHost, request.getHeader("USER-AGENT")));               

        out.print(new StringBuffer("<P CLASS=\"errorText\">! ERROR: Unable to Add the Web Application named ").append(htmlEncode(appName)).append(". It lacks the necessary Directory Structure and/or Files.</p>").toString());

		boolean war = false;
		
		int pos = applLocation.lastIndexOf(".");
		
		if (pos != -1 && pos + 1 < applLocation.length()) {
			String ext = applLocation.substring(pos + 1);
			
			if (ext.equalsIgnoreCase("war")) {
				war = true;
			}
		}
		
 		if (errors == null || errors.size() == 0) {
			 out.println("<P CLASS=\"errorText\">! ERROR: Unable to determine the precise cause of failure. Check ServletExec.log for error messages.</p>");
		}
		else { 
			int 		i;
			String 		ee;
			int			seqnum=1;
			boolean 	recommendation=true;
			
			// Print out the problems found, one per table row.
        
	        out.println(new StringBuffer("<input type=\"hidden\" name=\"applName\"     value=\"").append(htmlEncode(appName)).append("\">").toString());
	        out.println(new StringBuffer("<input type=\"hidden\" name=\"applPath\"     value=\"").append(htmlEncode(applPath)).append("\">").toString());
	        out.println(new StringBuffer("<input type=\"hidden\" name=\"applLocation\" value=\"").append(htmlEncode(applLocation)).append("\">").toString());
	
	        out.println("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");
	
	        out.print("<th>Problem Number</th>");
	        out.println("<th>The Problem</th>");
	        
	        for (i=0; i < errors.size(); ++i ) {
				ee = (String)errors.elementAt(i);
				
				if ( ee.indexOf( "context root" ) != -1 ) {
					recommendation = false;
				}
	
	            out.print("<tr>");            	
	            out.print(new StringBuffer("<td align=center bgcolor=#ffffee class=\"normalText\" width=\"10%\">").append(seqnum++).append("</td>").toString());
	            out.print(new StringBuffer("<td align=left bgcolor=#ffffee class=\"normalText\" width=\"90%\">").append(htmlEncode(ee)).append("</td>").toString());
	            out.print("</tr>");        
	         }
	
		    out.println("</table><p>");	
				
			if (!war)	{									
			    out.println("<input type=\"submit\" name=\"create\"       value=\"Create the missing resources\">");	
				out.println("&nbsp;<input type=\"button\" name=\"doNotCreate\"  value=\"Modify Configuration\"   onClick=\"history.back();\"></p>");
			}

			out.println("</FORM></DIV></BODY></HTML>");	
			return;
		}
        
        out.println("</table></FORM></DIV></BODY></HTML>");	
    }

    private static void CreateAppDirectoryStructure(Request request,
                                        Response response,
                                        JSOutputStream out,
                                        String message,
                                        ServerHostInfo host_prefs )
        throws IOException { 
			
		if (request.getParameter("create") != null) {
			Vector errors = new Vector(0, 1);

			String applName     = request.getParameter("applName");
			String applPath     = request.getParameter("applPath");			
			String applLocation = request.getParameter("applLocation");


			// Set up paths to various directories...
			String APPNAME       	= applLocation;
			
			String APPNAME_WEBINF   = new StringBuffer(String.valueOf(APPNAME)).append(ServletExec.FS).append("WEB-INF").toString();
			String APPNAME_WEBXML 	= new StringBuffer(APPNAME_WEBINF).append(ServletExec.FS).append("web.xml").toString();
			String APPNAME_CLASSES	= new StringBuffer(APPNAME_WEBINF).append(ServletExec.FS).append("classes").toString();
			String APPNAME_LIB      = new StringBuffer(APPNAME_WEBINF).append(ServletExec.FS).append("lib").toString();

			File appNameDir    = new File( APPNAME );
			File webInfDir     = new File( APPNAME_WEBINF );
			File webXmlFile    = new File( APPNAME_WEBXML );
			File classesDir    = new File( APPNAME_CLASSES );
			File libraryDir    = new File( APPNAME_LIB);


			if ( ! appNameDir.exists() ) {
				appNameDir.mkdirs();
				
				if ( ! appNameDir.exists() ) {
					errors.addElement(new StringBuffer("ServletExec was NOT able to create ").append(APPNAME).toString());
				}
				else if ( ! appNameDir.canWrite() ) {
					errors.addElement(new StringBuffer("ServletExec was able to create ").append(APPNAME).append(" but is NOT able to write to it.").toString());
				}
			}

			if ( ! webInfDir.exists() ) {
				webInfDir.mkdirs();
				
				if ( ! webInfDir.exists() ) {
					errors.addElement(new StringBuffer("ServletExec was NOT able to create ").append(APPNAME_WEBINF).toString());
				}
				else if ( ! webInfDir.canWrite() ) {
					errors.addElement(new StringBuffer("ServletExec was able to create ").append(APPNAME_WEBINF).append(" but is NOT able to write to it.").toString());
				}
			}

			if ( ! webXmlFile.exists() && webInfDir.exists() && webInfDir.canWrite() ) {
				try {
					FileOutputStream fos = new FileOutputStream(webXmlFile);
					PrintWriter pw = new PrintWriter(fos);
					
					pw.print(new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("<!DOCTYPE web-app PUBLIC '-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN' 'http://java.sun.com/j2ee/dtds/web-app_2_2.dtd'>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("<web-app>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("  <display-name>").append(applName).append("</display-name>").append(ServletExec.NL).toString());

					pw.print(new StringBuffer("  <mime-mapping>").append(ServletExec.NL).toString());
					 pw.print(new StringBuffer("    <extension>jpg</extension>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("    <mime-type>image/jpeg</mime-type>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("  </mime-mapping>").append(ServletExec.NL).toString());			

					pw.print(new StringBuffer("  <mime-mapping>").append(ServletExec.NL).toString());
					 pw.print(new StringBuffer("    <extension>txt</extension>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("    <mime-type>text/plain</mime-type>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("  </mime-mapping>").append(ServletExec.NL).toString());			

					pw.print(new StringBuffer("  <mime-mapping>").append(ServletExec.NL).toString());
					 pw.print(new StringBuffer("    <extension>jpeg</extension>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("    <mime-type>image/jpeg</mime-type>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("  </mime-mapping>").append(ServletExec.NL).toString());			

					pw.print(new StringBuffer("  <mime-mapping>").append(ServletExec.NL).toString());
					 pw.print(new StringBuffer("    <extension>gif</extension>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("    <mime-type>image/gif</mime-type>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("  </mime-mapping>").append(ServletExec.NL).toString());			

					pw.print(new StringBuffer("  <mime-mapping>").append(ServletExec.NL).toString());
					 pw.print(new StringBuffer("    <extension>htm</extension>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("    <mime-type>text/html</mime-type>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("  </mime-mapping>").append(ServletExec.NL).toString());			

					pw.print(new StringBuffer("  <mime-mapping>").append(ServletExec.NL).toString());
					 pw.print(new StringBuffer("    <extension>html</extension>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("    <mime-type>text/html</mime-type>").append(ServletExec.NL).toString());
					pw.print(new StringBuffer("  </mime-mapping>").append(ServletExec.NL).toString());			

					pw.print(new StringBuffer("</web-app>").toString());
					
					pw.close();			
					fos.close();

					if (pw.checkError()) {
						errors.addElement(new StringBuffer("ServletExec had trouble writing to ").append(APPNAME_WEBXML).toString());
					}

				} catch (IOException IOE) {
					errors.addElement(new StringBuffer("ServletExec had trouble writing to ").append(APPNAME_WEBXML).append(". Problem was: ").append(IOE.toString()).toString());					
				}
			}

			if ( ! classesDir.exists() ) {
				classesDir.mkdirs();
				
				if ( ! classesDir.exists() ) {
					errors.addElement(new StringBuffer("ServletExec was NOT able to create ").append(APPNAME_CLASSES).toString());
				}
				else if ( ! classesDir.canWrite() ) {
					errors.addElement(new StringBuffer("ServletExec was able to create ").append(APPNAME_CLASSES).append(" but is NOT able to write to it.").toString());
				}
			}

			if ( ! libraryDir.exists() ) {
				libraryDir.mkdirs();
				
				if ( ! libraryDir.exists() ) {
					errors.addElement(new StringBuffer("ServletExec was NOT able to create ").append(APPNAME_LIB).toString());
				}
				else if ( ! libraryDir.canWrite() ) {
					errors.addElement(new StringBuffer("ServletExec was able to create ").append(APPNAME_LIB).append(" but is NOT able to write to it.").toString());
				}
			}

			if ( ! errors.isEmpty() ) {
		   		ReturnAddApplicationErrors(host_prefs, request, response, out, applName, applPath, applLocation, errors);
		   		return;
			}
			
			// If we got here, things were successfully created. Re-call
			// EditApplication to do the rest.
			
			String postData = request.PostArgs();
				
			EditApplication( true, 
							request,
							response,
							out,
							postData, 
							host_prefs );
		}
	}

    private static void SetApplications(Request request,
                                        Response response,
                                        JSOutputStream out,
                                        String message,
                                        ServerHostInfo host_prefs )
        throws IOException { 
		 
        String Action = request.getParameter("action");
        String msg = null;
            
        if ( Action.equals("Add Web Application...") ) {
			ReturnEditApplication(	true,
									null, 
									request,
		                         	response,
		                         	out,
		                         	host_prefs);
				                         					                         			 
        	return;		    
        }
        
		if ( Action.equals("editApp") ) {
			ReturnEditApplication(	false,
									null, 
									request,
		                         	response,
		                         	out,
		                         	host_prefs);
				                         					                         			 
        	return;
        }

        if (Action.equals("Reload") ) {
            String[] reload = request.getParameterValues("reload");
            boolean  ok = true;
            
            if (reload != null) {
                try { 
					for (int i = 0; i < reload.length; ++i) {
						String name = reload[i];
						int pos = host_prefs.applName.indexOf( name );
						String applPath = (String)host_prefs.applPath.elementAt(pos);
						String applLocation = (String)host_prefs.applLocation.elementAt(pos);
						
						removeApplication(false, host_prefs, reload[i]);
						AddApplication( host_prefs, name, applPath, applLocation);
					}
                } catch (Exception e) { ok = false; }          
                if (ok)
                    msg = "<P CLASS=\"infoText\">* Application(s) Reloaded Successfully</P>";
                else
                    msg = "<P CLASS=\"errorText\">! ERROR Reloading Application(s), Check ServletExec.log</P>";
            }                          
        }
        else if (Action.equals("Remove")) {
            String[] remove = request.getParameterValues("remove");

            boolean  ok = true;
            
            if (remove != null) {
                try { 
					for (int i = 0; i < remove.length; ++i) {
						removeApplication(true, host_prefs, remove[i]);
						host_prefs.WriteApplicationPrefs();
					}
                } catch (Exception e) { ok = false; }          
                if (ok)
                    msg = "<P CLASS=\"infoText\">* Application(s) Removed Successfully</P>";
                else
                    msg = "<P CLASS=\"errorText\">! ERROR Removing Application(s), Check ServletExec.log</P>";
            }                          
        }
        else {
            System.out.println(new StringBuffer("ServletExec: Received bad SetApplications action: ").append(Action).toString());
        }          
        
        ReturnApplications(msg, request, response, out, host_prefs );

		return;
    }

}
