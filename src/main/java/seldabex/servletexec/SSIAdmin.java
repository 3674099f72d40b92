/*
 * Serves the administration pages for an SSIServlet: a two-frame layout, a contents menu, a
 * counters table and a file cache form, each picked by the query string. admin runs first on every
 * request, copying the servlet's counters, cache, host and link alias into static fields, then
 * authenticating the caller and dispatching. The page and update methods read only those statics,
 * so they rely on admin having just set them; admin is static synchronized, so one admin request
 * runs at a time. Forms post back with SetCounters or SetFileCache as the query, which update
 * shared state, persist it and redraw the same page.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides admin functionality for the SSIServlet.
 */

public final class SSIAdmin
{
    private static boolean javaScriptEnabled = true;
    private static String serverHost;
    /**
     * Counter values, held as strings, and last-zeroed dates, both keyed by counter name; they
     * refer to the servlet's counters and are replaced on each admin call.
     */
    private static Hashtable cntValues;
    private static Hashtable cntZeros;
    private static SSICounters ssiCounters;
    private static SSIFileCache ssiFileCache;
    private static String alias;
    /**
     * Set per request by admin: true for the global admin user or when no global username is set,
     * false for the servlet's own user. Only the file cache page reads it, to decide whether the
     * size field is editable.
     */
    private static boolean rootuser;

    
    public static synchronized void admin(SSIServlet ssiservlet, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        ServletOutputStream out = response.getOutputStream();
        String qStr = request.getQueryString();
        StringBuffer username = new StringBuffer();
        StringBuffer password = new StringBuffer();

        serverHost    = ssiservlet.serverHost;
        cntValues     = ssiservlet.counters.cntValues;
        cntZeros      = ssiservlet.counters.cntZeros;
        ssiCounters   = ssiservlet.counters;
        ssiFileCache  = ssiservlet.fileCache;
        // A non-null alias has its first character dropped below. The fallback cuts the URI at its
        // "/ssiadmin." match plus 9, the length of "/ssiadmin", so "/x/ssiadmin.shtml" gives 2 + 9
        // = 11 and ".shtml". Links are built as "/ssiadmin" + alias, and both branches cast
        // request to the engine's Request class.
        alias         = ServletExec.getSSISuffixAlias(ssiservlet.info);
        // without an SSI alias, keep the suffix this page was called with
        alias         = (alias != null) ? alias.substring(1) :
                        ((Request) request).URI().substring(((Request) request).URI().indexOf("/ssiadmin.") + 9);

        // A missing user-agent header leaves javaScriptEnabled as an earlier request set it; a
        // fixed browser token found after position 0 clears it.
        String agent = request.getHeader("user-agent");
        if (agent != null)
        {
            if (agent.indexOf("MSIE") > 0)
                javaScriptEnabled = false;
            else
                javaScriptEnabled = true;
        }

        // Basic authentication applies only when a global admin username is configured. The caller
        // is root when the name matches that username, and a lesser user when it matches the
        // servlet's own non-empty username. In both cases the password is compared too, unless the
        // server type is IIS and the OS is reported as Windows NT, where the name alone suffices.
        if (ServletExec.username.length() > 0)
        {
            // When UsernamePassword returns false, the reply is 401 with a Basic challenge so the
            // browser asks for credentials.
            if (! ((Request) request).UsernamePassword(username, password))
            {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                response.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");
                out.print("ServletExec Admin Authorization Failed. (no username/password)");
                return;
            }
            else
            {
                if (ServletExec.username.equals(username.toString()) &&
                    ((ServletExec.context.getServerType() == SEServletContext.IIS &&
                    ServletExec.OS.equalsIgnoreCase("Windows NT")) || ServletExec.password.equals(password.toString())))
                {
                    rootuser = true;
                }
                else if (ssiservlet.info.getUsername().length() > 0 &&
                         ssiservlet.info.getUsername().equals(username.toString()) &&
                         ((ServletExec.context.getServerType() == SEServletContext.IIS &&
                         ServletExec.OS.equalsIgnoreCase("Windows NT")) || ssiservlet.info.getPassword().equals(password.toString())))
                {
                    rootuser = false;
                }
                else
                {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    response.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");
                    out.print("ServletExec Admin Authorization Failed. (username = " + username + ")");
                    return;
                }
            }
        }
        else    // assume rootuser
        {
            rootuser = true;
        }
        
        // Query names are compared without regard to case. A missing or unrecognized one serves
        // the frameset, and an unrecognized one is also logged.
        if (qStr == null || qStr.equalsIgnoreCase("default.html"))
        {
            ReturnDefault(response, out);
        }
        else if (qStr.equalsIgnoreCase("contents.html"))
        {
            ReturnContents(response, out);
        }
        else if (qStr.equalsIgnoreCase("counters.html"))
        {
            ReturnCounters(request, response, out);
        }
        else if (qStr.equalsIgnoreCase("SetCounters"))
        {
            SetCounters(request, response, out);
        }
        else if (qStr.equalsIgnoreCase("filecache.html"))
        {
            ReturnFileCache(request, response, out);
        }
        else if (qStr.equalsIgnoreCase("SetFileCache"))
        {
            // The file cache update decodes the raw post body fetched here, whereas SetCounters
            // reads request parameters.
            String postArgs = ((Request) request).PostArgs();            
            SetFileCache(request, response, out, postArgs);
        }
        else
        {
            ReturnDefault(response, out);
            System.out.println("ServletExec: Received bad SSI admin. request: " + qStr);
        }

        return;
    }


    /**
     * The frameset has a 145-pixel contents column and a main frame; both frames load back through
     * admin with their page names as the query.
     */
    private static void ReturnDefault(HttpServletResponse response, ServletOutputStream out)
        throws IOException
    {
        response.setContentType("text/html");

        out.print("<html><head><title>SSIServlet Administration</title></head>");
        out.print("<frameset cols=\"145, *\">");
        out.print("<frame src=\"/ssiadmin" + alias + "?contents.html\"\tname=\"contents\">");
        out.print("<frame src=\"/ssiadmin" + alias + "?counters.html\"\tname=\"main\">");
        out.print("</frameset>");
        out.print("</html>");
    }


    private static void ReturnContents(HttpServletResponse response, ServletOutputStream out)
        throws IOException
    {
        response.setContentType("text/html");

        // The base target makes each menu link open in the frame that ReturnDefault names main.
        out.print("<html><head><base target=\"main\"></head>");
        out.print("<h1>Contents</h1>");
        out.print("<p><a href=\"/ssiadmin" + alias + "?counters.html\">\tCounters</a>");
        out.print("<p><a href=\"/ssiadmin" + alias + "?filecache.html\">\tFile Cache</a>");
        out.print("</html>");
    }


    private static void ReturnCounters(HttpServletRequest request, HttpServletResponse response, ServletOutputStream out)
        throws IOException
    {
        response.setContentType("text/html");

        // The standard header gets a form action of this URI plus ?SetCounters, so the Zero and
        // Remove buttons post back through admin to SetCounters.
        out.print(AdminServlet.StandardHeader(request.getRequestURI()+"?SetCounters", "SSI Counters", serverHost, request.getHeader("USER-AGENT")));

    	out.print("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");

        // display table headers
        out.print("<th>Name</th>");
        out.print("<th>Value</th>");
        out.print("<th>Last Zeroed</th>");
        out.print("<th>Commands</th>");

        String name;
        String value;
        Date zerodate;
        
        // Hashtable enumeration order is unspecified, so rows may appear in any order. A counter
        // with no entry in cntZeros shows "null" under Last Zeroed, because string concatenation
        // prints a null reference that way.
        Enumeration enu = cntValues.keys();
        if (cntValues.size() > 0 && enu != null)
        {
            while (enu.hasMoreElements())
            {
                name = (String) enu.nextElement();
                value = (String) cntValues.get(name);
                zerodate = (Date) cntZeros.get(name);
                    
                out.print("<tr>");
                out.print("<td align=center bgcolor=#ffffee class=\"normalText\">" + name + "</td>");
                out.print("<td align=center bgcolor=#ffffee class=\"normalText\">" + value + "</td>");
                out.print("<td align=center bgcolor=#ffffee class=\"normalText\">" + zerodate + "</td>");
                // Both buttons are named after the counter, so a click submits name=Zero or
                // name=Remove; a browser sends only the clicked submit button.
                out.print("<td align=center bgcolor=#ffffee class=\"normalText\"><input type=\"Submit\" name=\"" + name + "\" value=\"Zero\">");
                out.print("&nbsp;<input type=\"Submit\" name=\"" + name + "\" value=\"Remove\"></td>");
                out.print("</tr>");
            }
    
            // end the counters table
            out.print("</table>");
        }
        else    // there are no counters yet
        {
            // Closes the table in this branch as well, since the closing tag written above is
            // skipped here.
            out.print("<tr><td bgcolor=#ffffee class=\"alertText\" colspan=4>* no SSI counters exist</td></tr></table>");
        }
        
        out.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
        out.println("<tr><td bgcolor=#eeeeee>");
        out.println("<H3>Quick Help:</H3>");
        out.println("<UL><LI>counters are created by the <TT>#counter</TT> SSI command");
        out.println("<LI>counters can be reset to 0 (zero) or removed using the commands on this page</UL>");
        out.println("</td></tr></table>");
           
        out.print("</FORM></DIV></BODY></HTML>");
    }


    private static void SetCounters(HttpServletRequest request, HttpServletResponse response, ServletOutputStream out)
    	throws IOException
    {
        // loop through and process the parameters from the form
        Enumeration enu = request.getParameterNames();
        if (enu != null)
        {
            while (enu.hasMoreElements())
            {
                String name = (String) enu.nextElement();
                String value = request.getParameter(name);

                // Values are matched without regard to case, and any other value is ignored. Zero
                // on a name not yet in the tables adds it with value "0", while Remove on an
                // absent name changes nothing.
                if (value != null && value.length() > 0)
                {
                    if (value.equalsIgnoreCase("zero"))
                    {
                        cntValues.put(name, "0");
                        cntZeros.put(name, new Date());
                    }
                    else if (value.equalsIgnoreCase("remove"))
                    {
                        cntValues.remove(name);
                        cntZeros.remove(name);
                    }
                }
            }
        }
        // Persists the counters even when no parameter changed anything, then redraws the table
        // from the updated tables.
        ssiCounters.writeCounters();

        ReturnCounters(request, response, out);
    }


    private static void ReturnFileCache(HttpServletRequest request, HttpServletResponse response, ServletOutputStream out)
        throws IOException
    {
        response.setContentType("text/html");

        // The form posts to ?SetFileCache, which admin routes to SetFileCache along with the raw
        // post body.
        out.print(AdminServlet.StandardHeader(request.getRequestURI()+"?SetFileCache", "SSI File Cache", serverHost, request.getHeader("USER-AGENT")));

        out.print("<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">");

        out.print("<TR>");
        out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">File Cache:</TD>");
        
        // The radio pair preselects the current state, so resubmitting without changes keeps it.
        if (ssiFileCache.fileCacheEnabled)
        {
            out.print("<td bgcolor=#ffffee class=\"normalText\"><input type=radio name=\"filecacheenabled\" value=\"true\" checked>Enabled ");
            out.print("<input type=radio name=\"filecacheenabled\" value=\"false\">Disabled</td>");
        }
        else
        {
            out.print("<td bgcolor=#ffffee class=\"normalText\"><input type=radio name=\"filecacheenabled\" value=\"true\">Enabled ");
            out.print("<input type=radio name=\"filecacheenabled\" value=\"false\" checked>Disabled</td>");
        }
        out.print("</tr>");
            
        out.print("<tr>");
        out.print("<TD ALIGN=RIGHT WIDTH=\"40%\" NOWRAP CLASS=\"headerText\">File Cache Size:</td>");

        // Sizes are held in bytes and shown in whole kilobytes by integer division, so 102400
        // shows as 100 and 1500 as 1. Only root gets an input named filecachemaxsize; for others
        // the size is plain text, and their post carries no such field.
        if (rootuser)
        {
            out.print("<td bgcolor=#ffffee class=\"normalText\"><input type=text size=8 name=\"filecachemaxsize\" value=\"" + (ssiFileCache.fileCacheMaxSize / 1024) + "\"> K Bytes</td>");
        }
        else
        {
            out.print("<td bgcolor=#ffffee class=\"normalText\">" + (ssiFileCache.fileCacheMaxSize / 1024) + " K Bytes</td>");
        }
        out.print("</tr>");
        out.print("</table>");

        out.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
        out.print("&nbsp;<INPUT TYPE=reset>");

        // This button's name is the text Flush Cache, which SetFileCache matches as a pair name.
        out.print("&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"Submit\" name=\"Flush Cache\" value=\"Flush Cache\">");
    
        out.println("<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>");
        out.println("<tr><td bgcolor=#eeeeee>");
        out.print("<H3>Quick Help:</H3>");
        out.print("<UL><LI>when SSI file caching is enabled, SSI pages are retained in memory");
        out.print("<LI>when an SSI page is modified, the file cache should be flushed so the modified page will be read</UL>");
        out.println("</td></tr></table>");

        out.print("</FORM></DIV></BODY></HTML>");
    }


    private static void SetFileCache(HttpServletRequest request, HttpServletResponse response, ServletOutputStream out, String postArgs)
        throws IOException
    {
        // process the settings
        if (postArgs != null)
        {
            // Each decoded pair changes the shared cache directly as soon as it is read.
            Decoder dec = new Decoder(postArgs);
            NVPair nvpair;

            while ((nvpair = dec.getNVPair()) != null)
            {
                if (nvpair.name.equalsIgnoreCase("filecacheenabled"))
                {
                    if (nvpair.value.equalsIgnoreCase("true"))
                    {
                        ssiFileCache.fileCacheEnabled = true;
                    }
                    else
                    {
                        // Disabling also empties the cache and zeroes its byte count, so the count
                        // matches the empty list.
                        ssiFileCache.fileCacheEnabled = false;
                        ssiFileCache.fileCache.removeAllElements();
                        ssiFileCache.fileCacheSize = 0;
                    }
                }
                else if (nvpair.name.equalsIgnoreCase("filecachemaxsize"))
                {
                    try
                    {
                        // The form value is in kilobytes: it is clamped to 10..25000 and then
                        // multiplied by 1024, so "5" becomes 10240 bytes and "30000" becomes
                        // 25600000.
                        ssiFileCache.fileCacheMaxSize = Integer.parseInt(nvpair.value);
                
                        if (ssiFileCache.fileCacheMaxSize < 10)
                        {
                            ssiFileCache.fileCacheMaxSize = 10;
                        }
                        else if (ssiFileCache.fileCacheMaxSize > 25000)
                        {
                            ssiFileCache.fileCacheMaxSize = 25000;
                        }
                        ssiFileCache.fileCacheMaxSize = ssiFileCache.fileCacheMaxSize * 1024;

                        // Evicts entries from the end of the list, subtracting each entry's size,
                        // until the total fits or the list is empty. With three 10000-byte entries
                        // cached and a new maximum of 10240, two entries go and 10000 bytes
                        // remain.
                        while (ssiFileCache.fileCacheSize > ssiFileCache.fileCacheMaxSize)
                        {
                            if (ssiFileCache.fileCache.isEmpty())
                                break;
                            ssiFileCache.fileCacheSize -= ((SSIFileCacheInfo) ssiFileCache.fileCache.lastElement()).size;
                            ssiFileCache.fileCache.removeElement(ssiFileCache.fileCache.lastElement());
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                        System.out.println("ServletExec: Illegal File Cache Max Size in preferences: " + nfe);
                        System.out.println("ServletExec: The File Cache Max Size has been set to 100K.");
                        nfe.printStackTrace();
                        // A value that is not an integer, including an empty one, sets 102400
                        // bytes, and this path does no eviction.
                        ssiFileCache.fileCacheMaxSize = 100 * 1024;
                    }
                }
                else if (nvpair.name.equalsIgnoreCase("Flush Cache"))
                {
                        // Flush drops every cached page and resets the byte count, leaving the
                        // enabled and size settings alone.
                        ssiFileCache.fileCache.removeAllElements();
                        ssiFileCache.fileCacheSize = 0;
                        System.out.println("ServletExec:  Flushed SSIServlet File Cache.");
                }
                else if (nvpair.name.equalsIgnoreCase("Submit"))
                {
                    // just ignore it
                }
                else
                {
                    // some settings screen posted other parameters
                    System.out.println("ServletExec: Received an unknown Server Setting: " + nvpair.name + "=" + nvpair.value);
                }
            }
            
            // Preferences are written only when a post body was present; without one the page is
            // just redrawn.
            ssiFileCache.WriteFileCachePrefs();
        }

        ReturnFileCache(request, response, out);
    }
}
