/*
 * Implements the JSP page context for one request: initialize binds the servlet, request, response
 * and page options and wraps the response writer in a buffered JSP10JspWriter. The accessor and
 * attribute methods then serve the page, and release drops those references and empties the page
 * state so the same instance can be initialized again. Page-scope attributes live in a local
 * table, while the other scopes go to the request, the session (only if one was obtained) and the
 * servlet context. forward, include and handlePageException resolve paths and dispatch through the
 * Context. pushBody and popBody keep a stack of nested body writers, and getOut follows that
 * stack.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

/**
 *
 *  This is the PageContext class.
 *
 */
public final class JSP10PageContext extends PageContext
{
  private Servlet      servlet;
  private ServletRequest  request;
  private ServletResponse response;
  private String       errorPageURL;
  private boolean      needsSession;
  private int          bufferSize;
  private boolean      autoFlush;
  private ServletConfig  config;
  private ServletContext  application;
  private HttpSession  session = null;
  private JspWriter      writer;
  private Hashtable    pageAttributes = new Hashtable();
  /**
   * Stack of enclosing writers for pushBody and popBody; when it is not empty, element 0 is the
   * page writer and later elements are outer body contents.
   */
  private Vector    bodyContentVector = new Vector();
  /**
   * Innermost body content, or null when output goes straight to writer.
   */
  private BodyContent  bodyContent = null;

  /**
   * Package-private, so instances come from this package; they hold no request state until
   * initialize is called.
   */
  JSP10PageContext()
  {
  }

  /**
   *
   *  Initializes the PageContext
   *
   */
  public final void initialize(
    Servlet servlet,
    ServletRequest request,
    ServletResponse response,
    String errorPageURL,
    boolean needsSession,
    int bufferSize,
    boolean autoFlush)
      throws IOException, IllegalStateException, IllegalArgumentException
  {
    this.servlet=servlet;
    this.request=request;
    this.response=response;
    this.errorPageURL=errorPageURL;
    this.needsSession=needsSession;
    this.bufferSize=bufferSize;
    this.autoFlush=autoFlush;

    // config must be read before application, which is taken from it.
    config=servlet.getServletConfig();
    application=config.getServletContext();

    // Only here is the request cast to HttpServletRequest, and getSession() creates a session if
    // none exists; without needsSession, session stays null and session-scope operations do
    // nothing.
    if (needsSession)
      session=((HttpServletRequest)request).getSession();

    writer=new JSP10JspWriter(
      ((HttpServletResponse)response).getWriter(),
      bufferSize,
      autoFlush);
  }

  /**
   *
   *  Releases the PageContext
   *
   */
  public final void release()
  {
    servlet=null;
    request=null;
    response=null;
    errorPageURL=null;
    config=null;
    application=null;
    session=null;
    writer=null;
    bodyContent=null;
    // The tables are emptied rather than replaced, so the same objects serve the next initialize.
    pageAttributes.clear();
    bodyContentVector.removeAllElements();
  }

  public final void setAttribute(String name, Object attribute)
  {
    // Hashtable rejects null, so a null name or value throws NullPointerException.
    pageAttributes.put(name, attribute);
  }

  public final void setAttribute(String name, Object attribute, int scope)
  {
    // An unknown scope, or session scope with no session, is ignored without error.
    if (scope==PAGE_SCOPE)
      setAttribute(name,attribute);
    else if (scope==REQUEST_SCOPE)
      request.setAttribute(name,attribute);
    else if (scope==SESSION_SCOPE)
    {
      if (session!=null)
        session.putValue(name,attribute);
    }
    else if (scope==APPLICATION_SCOPE)
      application.setAttribute(name,attribute);
  }

  public final Object getAttribute(String name)
  {
    return pageAttributes.get(name);
  }

  public final Object getAttribute(String name, int scope)
  {
    if (scope==PAGE_SCOPE)
      return getAttribute(name);
    else if (scope==REQUEST_SCOPE)
      return request.getAttribute(name);
    else if (scope==SESSION_SCOPE)
    {
      if (session!=null)
        return session.getValue(name);
    }
    else if (scope==APPLICATION_SCOPE)
      return application.getAttribute(name);
    // Reached for an unknown scope or for session scope without a session.
    return null;
  }

  public final Object findAttribute(String name)
  {
    // Searches page, request, session and application in that order and returns the first non-null
    // value; a name set in both request and application yields the request value.
    Object attrib=null;
    // look in local attributes
    if ((attrib=getAttribute(name))!=null)
      return attrib;
    // look in request attributes
    if ((attrib=request.getAttribute(name))!=null)
      return attrib;
    // look in session attributes, if there is a session
    if (session!=null)
    {
      if ((attrib=session.getValue(name))!=null)
        return attrib;
    }
    // look in servlet context attributes
    return application.getAttribute(name);
  }

  public final void removeAttribute(String name)
  {
    pageAttributes.remove(name);
  }

  public final void removeAttribute(String name, int scope)
  {
    if (scope==PAGE_SCOPE)
      removeAttribute(name);
    else if (scope==REQUEST_SCOPE)
      request.removeAttribute(name);
    else if (scope==SESSION_SCOPE)
    {
      if (session!=null)
        session.removeValue(name);
    }
    else if (scope==APPLICATION_SCOPE)
      application.removeAttribute(name);
  }

  public final int getAttributesScope(String name)
  {
    // Same search order as findAttribute; 0 means the name is in no scope, since the standard
    // scope constants run from 1 to 4.
    if (getAttribute(name)!=null)
      return PAGE_SCOPE;
    else if (request.getAttribute(name)!=null)
      return REQUEST_SCOPE;
    else if (session!=null&&session.getValue(name)!=null)
      return SESSION_SCOPE;
    else if (application.getAttribute(name)!=null)
      return APPLICATION_SCOPE;
    else
      return 0;
  }

  public final Enumeration getAttributeNamesInScope(int scope)
  {
    if (scope==PAGE_SCOPE)
      return pageAttributes.keys();
    else if (scope==REQUEST_SCOPE)
      return request.getAttributeNames();
    else if (scope==SESSION_SCOPE)
    {
      if (session!=null)
      {
        // The session gives a String array, so its names are copied into a Vector to produce an
        // Enumeration.
        String[] list=session.getValueNames();
        Vector collector=new Vector(list.length);
        for (int i=0; i<list.length; i++)
          collector.addElement(list[i]);
        return collector.elements();
      }
    }
    else if (scope==APPLICATION_SCOPE)
      return application.getAttributeNames();
    // Returns null, not an empty Enumeration, for an unknown scope or a missing session.
    return null;
  }

  public final JspWriter getOut()
  {
    // Inside a body tag the current writer is the innermost body content.
    return (bodyContent!=null) ? bodyContent : writer;
  }

  public final HttpSession getSession()
  {
    return session;
  }

  public final Object getPage()
  {
    return servlet;
  }

  public final ServletRequest getRequest()
  {
    return request;
  }

  public final ServletResponse getResponse()
  {
    return response;
  }

  public final Exception getException()
  {
    // handlePageException stores the exception here before forwarding to the error page.
    Object exception=request.getAttribute("javax.servlet.jsp.jspException");
    // An attribute of any other type, or no attribute, gives null.
    return (exception instanceof Exception) ? (Exception)exception : null;
  }

  public final ServletConfig getServletConfig()
  {
    return config;
  }

  public final ServletContext getServletContext()
  {
    return application;
  }

  public final void forward(String relativeUrlPath)
      throws ServletException, IOException
  {
     try
     {
       // Clearing throws IOException once the buffer has been flushed to the client; a forward is
       // then impossible, so the error becomes IllegalStateException.
       writer.clear();
     }
     catch (IOException e)
     {
       throw new IllegalStateException(
         "forward failed because some data has already been written to the client");
     }
		// A path not starting with '/' is made absolute against the current servlet path; the path
		// must be non-empty, since charAt(0) is read first.
		if(relativeUrlPath.charAt(0)!='/')
      {
			String target=JSP10Servlet.getAbsoluteUrlPath(((HttpServletRequest)request).getServletPath(),relativeUrlPath);
      // A null result from getAbsoluteUrlPath marks a path that cannot be resolved.
      if(target==null)
         throw new IllegalArgumentException(
            "forward failed because path is illegal: "+relativeUrlPath);
         
         relativeUrlPath=target;
      }
 	   // The dispatcher comes from application cast to Context, which also receives the request.
 	   RequestDispatcher dispatcher=((Context)application).getRequestDispatcher(relativeUrlPath,request);
     if(dispatcher==null)
        throw new IllegalArgumentException(
           "forward failed to get dispatcher for: "+relativeUrlPath);

	   dispatcher.forward(request, response);
  }

  public final void include(String relativeUrlPath)  
      throws ServletException, IOException
  {
		// Flushing first puts this page's buffered output ahead of the included output.
		writer.flush();
		if(relativeUrlPath.charAt(0)!='/') 
      {
        // Base for relative paths: the include servlet path if this page is itself being included,
        // then the na.jsp.directive.include.uri attribute, then the request's own servlet path.
        String servletPath=(String)((HttpServletRequest)request).getAttribute("javax.servlet.include.servlet_path");
      if(servletPath==null)
      {
         servletPath=(String)((HttpServletRequest)request).getAttribute("na.jsp.directive.include.uri");
         if(servletPath==null)
	         servletPath=((HttpServletRequest)request).getServletPath();
      }
		String target=JSP10Servlet.getAbsoluteUrlPath(servletPath,relativeUrlPath);
      if(target==null)
         throw new IllegalArgumentException(
            "include failed because path is illegal: "+relativeUrlPath);
        
        relativeUrlPath=target;
      }
 	   RequestDispatcher dispatcher=((Context)application).getRequestDispatcher(relativeUrlPath,request);
      if(dispatcher==null)
         throw new IllegalArgumentException(
            "include failed to get dispatcher for: "+relativeUrlPath);
    
	   dispatcher.include(request,response);
  }

  public final void handlePageException(Exception exception)
      throws ServletException, IOException
  {
    Throwable targetException=exception;
    // unwrap the target of an InvocationTargetException
    if (exception instanceof InvocationTargetException)
      targetException=((InvocationTargetException)exception).getTargetException();

    try
    {
      // If the buffer was already flushed, the error page cannot be sent; the failure is only
      // printed and the method returns without throwing.
      writer.clear();
    }
    catch (IOException e1)
    {
      System.out.println("JSP10Servlet: error page couldn't be sent because some data");
      System.out.println("JSP10Servlet: has already been sent to the client.");
      targetException.printStackTrace();
      return;
    }
    // The literal string "null" also counts as no error page.
    if (errorPageURL!=null&&!errorPageURL.equals("null"))
    {
      // remove the servlet include path request attribute
      request.removeAttribute(
				  "javax.servlet.include.servlet_path");
      // Stored under the key that getException reads, so the error page can obtain it; include
      // reads the removed include path first, so removing it stops that path from steering
      // relative includes in the error page.
      request.setAttribute("javax.servlet.jsp.jspException", targetException);

      forward(errorPageURL);

      // The trace is printed only after forward returns; if forward throws, that exception
      // propagates instead.
      targetException.printStackTrace();
      return;
    }

    ///////// NO ERROR PAGE SPECIFIED /////////
    
    throw new ServletException(targetException);
  }

  public BodyContent pushBody()
  {
    if (bodyContent==null)
    {
      // The first push saves and wraps the page writer, and later pushes save and wrap the current
      // body content; after two pushes the stack is [writer, body1] and body2 is current.
      bodyContentVector.addElement(writer);
      bodyContent=new JSP10BodyContent(writer);
    }
    else
    {
      bodyContentVector.addElement(bodyContent);
      bodyContent=new JSP10BodyContent(bodyContent);
    }
    return bodyContent;
  }

  public JspWriter popBody()
  {
    // With [writer, body1] on the stack and body2 current, a pop makes body1 current and leaves
    // [writer]; a further pop finds size 1, clears the stack and returns the page writer.
    if (bodyContentVector.size()>1)
    {
      bodyContent=(BodyContent)bodyContentVector.elementAt(bodyContentVector.size()-1);
      bodyContentVector.removeElementAt(bodyContentVector.size()-1);
      return bodyContent;
    }
    else
    {
      bodyContent=null;
      bodyContentVector.removeAllElements();
      return writer;
    }
  }

}
