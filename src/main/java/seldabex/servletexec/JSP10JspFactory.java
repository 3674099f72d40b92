/*
 * Creates and initializes a new JSP10PageContext on each getPageContext call using the caller's
 * arguments. releasePageContext delegates to the context's release method, and getEngineInfo
 * returns a fresh engine info object on every call.
 */
package seldabex.servletexec;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

public final class JSP10JspFactory extends JspFactory
{
  JSP10JspFactory()
  {

  }

  public final PageContext getPageContext( Servlet servlet, ServletRequest request, ServletResponse response,
        String errorURL, boolean needSession, int buffer, boolean autoFlush )
  {
    JSP10PageContext pageContext = new JSP10PageContext();

    try
    {
      // If initialize throws IOException, the context is still returned and no error reaches the
      // caller.
      pageContext.initialize( servlet, request, response, errorURL, needSession, buffer, autoFlush );
    }
    catch ( IOException e )
    {
      // ignored; the page context is returned as is.
    }

    return pageContext;
  }



  public final void releasePageContext( PageContext pageContext )
  {
    pageContext.release();
  }



  public final JspEngineInfo getEngineInfo()
  {
    return new JSP10JspEngineInfo();
  }
}
