/*
 * Serves as the ServletConfig for an SSI servlet, returning the context, name and init parameter
 * table given to its constructor. Parameter lookups read that Hashtable directly, so a missing
 * name yields null.
 */
package seldabex.servletexec;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public final class SSIConfig implements ServletConfig
{
    private ServletContext context;
    private String name;
    private Hashtable initParms;


    public SSIConfig(ServletContext context, String name, Hashtable initParms)
    {
        this.context = context;
        this.name = name;
        this.initParms = initParms;
    }


    public ServletContext getServletContext()
    {
        return context;
    }


    public String getInitParameter(String name)
    {
        // A null name throws NullPointerException, as Hashtable.get does.
        return (String) initParms.get(name);
    }


    public Enumeration getInitParameterNames()
    {
        return initParms.keys();
    }


    public String getServletName()
    {
        return name;
    }
}
