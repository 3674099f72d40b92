/*
 * Supplies the ServletContext that the engine hands out; only a few methods carry logic. Those are
 * MIME lookup against the shared suffix and type lists in ServletExec, the server info string with
 * the server type derived from it, and a fixed API version. The server type is recomputed whenever
 * the info string is set, in the constructor or in setServerInfo, and other code reads it through
 * getServerType to pick behavior per host. Most other methods print a notice to standard output
 * and return null, so callers get null rather than an empty result.
 */
package seldabex.servletexec;

import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public final class SEServletContext implements ServletContext
{
    /**
     * Server type codes that setServerType assigns from the server info string; -1 is stored when
     * no pattern matches.
     */
    public static final int IIS     = 0;
    public static final int ASIP    = 1;
    public static final int NS      = 2;
    public static final int WT      = 3;
    public static final int SE      = 4;
    public static final int AS      = 5;
    public static final int DB      = 6;

    private String serverInfo;
    private int serverType;


    /**
     * serverInfo must be non-null, because setServerType calls String methods on it straight away.
     */
    public SEServletContext(String serverInfo)
    {
        this.serverInfo = serverInfo;
        setServerType();
    }


    public Servlet getServlet(String servlet) throws ServletException
    {
        System.out.println("SEServletContext.getServlet() shouldn't be called!!!");
        return null;
    }


    public Enumeration getServlets()
    {
        System.out.println("SEServletContext.getServlets() shouldn't be called!!!");
        return null;
    }


    public Enumeration getServletNames()
    {
        System.out.println("SEServletContext.getServletNames() shouldn't be called!!!");
        return null;
    }


    public void log(Exception e, String msg)
    {
        System.out.println("SEServletContext.log() shouldn't be called!!!");
    }


    public void log(String msg)
    {
        System.out.println("SEServletContext.log() shouldn't be called!!!");
    }


    public String getRealPath(String path)
    {
        System.out.println("SEServletContext.getRealPath() should never be called!!!");
        System.out.println("HttpServletRequest.getRealPath() should be used instead!!!");
        return null;
    }


    public String getMimeType(String file)
    {
        if (file == null)
            return null;

        // Takes the extension from the last dot, dot included, so "page.HTML" gives ".HTML",
        // matched without regard to case. A name with no dot returns null, and a dot in a
        // directory part, as in "a.d/readme", yields ".d/readme".
        int pos = file.lastIndexOf('.');
        if (pos >= 0)
        {
            String ext = file.substring(pos);
            // suffix and mimetype are parallel lists, so the type at index i belongs to the suffix
            // at index i; the scan holds the suffix list's monitor throughout.
            synchronized (ServletExec.suffix)
            {
                for (int i=0; i < ServletExec.suffix.size(); i++)
                {
                    if (ext.equalsIgnoreCase((String) ServletExec.suffix.elementAt(i)))
                    {
                        // If the matching suffix has no entry at the same index in mimetype, the
                        // loop goes on to later suffixes instead of returning.
                        if (i < ServletExec.mimetype.size())
                            return (String) ServletExec.mimetype.elementAt(i);
                    }
                }
            }
        }

        return null;
    }


    public String getServerInfo()
    {
        // Only the types IIS, NS and DB get a space and a fixed product tag appended; every other
        // type, including -1, gets the stored string unchanged.
        if (serverType == IIS || serverType == NS || serverType == DB)
            return serverInfo + " " + "ServletExec" + "/" + "3.0";
        else
            return serverInfo;
    }


    public void setServerInfo(String serverInfo)
    {
        this.serverInfo = serverInfo;
        setServerType();
    }


    /**
     * Recomputed after every change to serverInfo so getServerType and getServerInfo stay
     * consistent with it.
     */
    private void setServerType()
    {
        // Tests run in order and the first hit wins, so the suffix test beats every prefix test;
        // all matching is case-sensitive. The WT test needs at least 20 characters and then
        // compares the six characters at indexes 13 to 18 with a fixed word.
        if (serverInfo.endsWith("ServletExecAS/3.0"))
            this.serverType = AS;
        else if (serverInfo.startsWith("Microsoft"))
            this.serverType = IIS;
        else if (serverInfo.startsWith("AppleShareIP"))
            this.serverType = ASIP;
        else if (serverInfo.startsWith("Netscape") || serverInfo.startsWith("iPlanet"))
            this.serverType = NS;
        else if (serverInfo.length() > 19 && serverInfo.substring(13,19).equals("Apache"))
            this.serverType = WT;
        else if (serverInfo.startsWith("New Atlanta"))
            this.serverType = SE;
        else if (serverInfo.startsWith("DynaBase"))
            this.serverType = DB;
        else
            this.serverType = -1;
    }


    public int getServerType()
    {
        return serverType;
    }


    public Object getAttribute(String attr)
    {
        System.out.println("SEServletContext.getAttribute() shouldn't be called!!!");
        return null;
    }


    public Enumeration getAttributeNames()
    {
        System.out.println("SEServletContext.getAttributeNames() shouldn't be called!!!");
        return null;
    }


    public ServletContext getContext(String uripath)
    {
        System.out.println("SEServletContext.getContext() shouldn't be called!!!");
        return null;
    }


    /**
     * Together with getMinorVersion, reports Servlet API version 2.2.
     */
    public int getMajorVersion()
    {
        return 2;
    }


    public int getMinorVersion()
    {
        return 2;
    }


    public java.net.URL getResource(String path)
    {
        System.out.println("SEServletContext.getResource() shouldn't be called!!!");
        return null;
    }


    public java.io.InputStream getResourceAsStream(String path)
    {
        System.out.println("SEServletContext.getResourceAsStream() shouldn't be called!!!");
        return null;
    }


    public RequestDispatcher getRequestDispatcher(String path)
    {
        System.out.println("SEServletContext.getRequestDispatcher() shouldn't be called!!!");
        return null;
    }


    public void log(String message, Throwable throwable)
    {
        System.out.println("SEServletContext.log() shouldn't be called!!!");
    }


    public void setAttribute(String name, Object object)
    {
        System.out.println("SEServletContext.setAttribute() shouldn't be called!!!");
    }


    public void removeAttribute(String name)
    {
        System.out.println("SEServletContext.removeAttribute() shouldn't be called!!!");
    }


    /**
     * Returns null, not an empty enumeration, so callers must check before iterating.
     */
    public Enumeration getInitParameterNames()
    {
        return null;
    }


    public String getInitParameter(String name)
    {
        return null;
    }


    public RequestDispatcher getNamedDispatcher(String name)
    {
        return null;
    }
}
