package seldabex.servletexec;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Wraps an HttpServletRequest for server side includes. Parameters come from the supplied table
 * merged with the wrapped request's; everything else is delegated to req. Methods that cast req to
 * Request throw ClassCastException unless req is a ServletExec Request.
 */
final public class SSIRequest implements javax.servlet.http.HttpServletRequest
{
    /**
     * Public, so it can be set to null after construction; the parameter getters check for null
     * and then behave as if there were no parameters.
     */
    public Hashtable parameters = null;
    private HttpServletRequest req;
    
    
    /**
     * The supplied table must be non-null, since containsKey is called on it, and its values must
     * be String[]. It is changed in place, so the caller's table also gains the original request's
     * parameters.
     */
    public SSIRequest(HttpServletRequest req, Hashtable parameters)
    {
        this.req = req;
        this.parameters = parameters;
        
        // Add parameters on the original request to the parameters hashtable.
        // The parameters that were passed in the original remain in
        // tack and the ones that are passed on the original request
        // are added to the array of parameters.
        
        String name, v[], values[];
        Enumeration names = req.getParameterNames();
        while (names.hasMoreElements())
        {
            // Get the name for each parameter.
            name = (String)names.nextElement();
            // Get this parameters values.
            values     = req.getParameterValues(name);
            // For a name present in both, the supplied values come first and the original
            // request's follow. For example, supplied a={"1"} and request a={"2","3"} give
            // a={"1","2","3"}.
            if (this.parameters.containsKey(name))
            {
                // If the parameters already contains this parameter
                // reallocate the parameter with enough room to store the original
                // parameters and the new parameter.
                v = (String[])this.parameters.get(name);
                String[] newValues = new String[v.length + values.length];
                int i;
                for (i=0; i<v.length; i++)
                {
                    newValues[i] = v[i];
                }
                int k=0;
                for (i=v.length; i<newValues.length; i++)
                {
                    newValues[i] = values[k];
                    k++;
                }
                // A new array replaces the entry, so the caller's old array v is left as it was.
                this.parameters.put(name,newValues);
                // Duplicate parameter so dont create another entry
                // for it.
            }
            else
            {
                // Insert a new parameter into the parameters.                
                this.parameters.put(name, values);
            }
        }
    }
    
    //-------------------------------------------------------------------------
    // ServletExec methods
    //-------------------------------------------------------------------------
    
    public String URL()
    {
        // Like the other ServletExec methods, this reads or writes the wrapped Request itself, so
        // the change is seen by every holder of that request.
        return ((Request)req).URL();
    }
    
    public void setURL(String url)
    {
        ((Request)req).setURL(url);
    }
    
    public String URI()
    {
        return ((Request)req).URI();
    }

    public void setURI(String uri)
    {
        ((Request)req).setURI(uri);
    }
    
    public boolean getInvoker()
    {
        return ((Request)req).getInvoker();
    }
    
    public void setInvoker(boolean invoker)
    {
        ((Request)req).setInvoker(invoker);
    }
    
    public int getServletPathLen()
    {
        return ((Request)req).getServletPathLen();
    }
    
    public void setServletPathLen(int len)
    {
        ((Request)req).setServletPathLen(len);
    }

    //-------------------------------------------------------------------------
    // Interface methods.
    //-------------------------------------------------------------------------
    
    public Object getAttribute(String name)
    {
        return ((ServletRequest)req).getAttribute(name);
    }
    
    public void setAttribute(String name, Object value)
    {
        ((ServletRequest)req).setAttribute(name, value);
    }
    
    public Enumeration getAttributeNames()
    {
        return ((ServletRequest)req).getAttributeNames();
    }
    
    public String getCharacterEncoding()
    {
        return ((ServletRequest)req).getCharacterEncoding();
    }
    
    public int getContentLength()
    {
        return ((ServletRequest)req).getContentLength();
    }
    
    public String getContentType()
    {
        return ((ServletRequest)req).getContentType();
    }
    
    public ServletInputStream getInputStream() throws IOException
    {
        return ((ServletRequest)req).getInputStream();
    }
    
    public String getParameter(String name)
    {
        // Check to make sure there are parameters...
        if (parameters != null)
        {
            // Check the value...
            String v[] = (String[])parameters.get(name);
            // A missing name gives null. Otherwise the first value is returned, which after a
            // merge is the supplied value rather than the original request's.
            if (v == null)
            {
                // Parameter doesn't exist.
                return null;
            }
            // Doesnt matter how many values there are return the first one.
            return v[0];
        }
        return null;
    }
    
    /**
     * The keys cover both the supplied names and the original request's names, each only once.
     */
    public Enumeration getParameterNames()
    {
        if (parameters != null)
        {
            // Get the list of parameters
            return parameters.keys();
        }
        
        // No parameters, so return an empty enumeration.
        Vector v = new Vector();
        return v.elements();
    }
    
    public String[] getParameterValues(String name)
    {
        if (parameters != null)
        {
            return (String[])parameters.get(name);
        }
        return null;
    }
    
    public String getProtocol()
    {
        return ((ServletRequest)req).getProtocol();
    }
    
    public String getRealPath(String path)
    {
        return ((ServletRequest)req).getRealPath(path);
    }
    
    public String getRemoteAddr()
    {
        return ((ServletRequest)req).getRemoteAddr();
    }
    
    public String getRemoteHost()
    {
        return ((ServletRequest)req).getRemoteHost();
    } 
    
    public String getScheme()
    {
        return ((ServletRequest)req).getScheme();
    }
    
    public String getServerName()
    {
        return ((ServletRequest)req).getServerName();
    }
    
    public int getServerPort()
    {
        return ((ServletRequest)req).getServerPort();
    }

    
    
    
    //-------------------------------------------------------------------------
    // HttpServletRequest methods.
    //-------------------------------------------------------------------------
    
    public String getAuthType()
    {
        return req.getAuthType();
    }
    
    
    public long getDateHeader(String header)
    {
        return req.getDateHeader(header);
    }
    
    
    public String getHeader(String header)
    {
        return req.getHeader(header);
    }
    
    
    public Enumeration getHeaderNames()
    {
        return req.getHeaderNames();
    }
    
    
    public int getIntHeader(String header)
    {
        return req.getIntHeader(header);
    }
    
    
    public String getMethod()
    {
        return req.getMethod();
    }
    
    
    public String getPathInfo()
    {
        return req.getPathInfo();
    }
    
    
    public String getPathTranslated()
    {
        return req.getPathTranslated();
    }

    /**
     * Parameters were merged once in the constructor, so changing the query string here does not
     * change what getParameter returns.
     */
    public void setQueryString(String qs)
    {
        ((Request)req).setQueryString(qs);
    }
    
    public String getQueryString()
    {
        return req.getQueryString();
    }
    
    
    public String getRemoteUser()
    {
        return req.getRemoteUser();
    }
    
    
    public String getRequestURI()
    {
        return req.getRequestURI();
    }
    
    
    public String getServletPath()
    {
        return req.getServletPath();
    }
    
    
    public BufferedReader getReader() throws IOException
    {
        return ((ServletRequest)req).getReader();
    }
    
    
    public Cookie[] getCookies()
    {
        return req.getCookies();
    }
    
    
    public HttpSession getSession()
    {
        // The no-argument form always creates a session if none exists.
        return req.getSession(true);
    }
    
    
    public HttpSession getSession(boolean create)
    {
        return req.getSession(create);
    }
    
    
    public String getRequestedSessionId()
    {
        return req.getRequestedSessionId();
    }

    
    public boolean isRequestedSessionIdValid()
    {
        return req.isRequestedSessionIdValid();
    }
    
    
    public boolean isRequestedSessionIdFromCookie()
    {
        return req.isRequestedSessionIdFromCookie();
    }

    
    public boolean isRequestedSessionIdFromUrl()
    {
        return req.isRequestedSessionIdFromUrl();
    }   
    
    
    /**
     * Both spellings answer from the wrapped request's isRequestedSessionIdFromUrl.
     */
    public boolean isRequestedSessionIdFromURL()
    {
        return req.isRequestedSessionIdFromUrl();
    }    
    
    
    public RequestDispatcher getRequestDispatcher(String path)
    {
        return ((ServletRequest)req).getRequestDispatcher(path);
    }  
    
    public Enumeration getHeaders(String value)
    {
        return req.getHeaders(value);
    }
    
    
    public String getContextPath()
    {
        return req.getContextPath();
    }
    
    public Principal getUserPrincipal()
    {
        return req.getUserPrincipal();
    }

    
    public Enumeration getLocales()
    {
        return ((ServletRequest)req).getLocales();
    }


    public boolean isSecure()
    {
        return ((ServletRequest)req).isSecure();
    }

    /**
     * Removes the attribute with the given name from 
     * this servlet request. 
     * The attribute will be removed from the request before any data is sent
     * back to the client.
     * 
     * Attribute names should follow the same convention as package names.
     * Names beginning with java.* and
     * javax.* are reserved for use by Sun Microsystems.
     */
    public void removeAttribute(String name)
    {
        ((ServletRequest)req).removeAttribute(name);
    }

    /**
     * Returns the preferred Locale that the client will accept content in,
     * based on the Accept-Language header. 
     * If the client request doesn't provide an Accept-Language header, this 
     * method returns the default locale for the server.
     */
    public Locale getLocale()
    {
        return ((ServletRequest)req).getLocale();
    }
    
    /**
     * Returns a boolean indicating whether the authenticated 
     * user is included in the specified logical "role".
     * 
     * If the user has not been authenticated, the method returns false.
     */
    public boolean isUserInRole(String role)
    {
        return req.isUserInRole(role);
    }
}
