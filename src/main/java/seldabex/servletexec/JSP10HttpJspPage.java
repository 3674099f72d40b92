/*
 * Base class for generated JSP servlets that routes the container's servlet lifecycle calls to the
 * JSP hooks. init stores the config before calling jspInit, and destroy calls jspDestroy. service
 * casts the request and response to their HTTP types and passes them to the subclass's
 * _jspService.
 */
package seldabex.servletexec;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

public abstract class JSP10HttpJspPage implements HttpJspPage
{
  private ServletConfig config;

  public final ServletConfig getServletConfig()
  {
    return config;
  }



  public java.lang.String getServletInfo()
  {
    return "A JSP generated servlet.";
  }



  public void jspInit()
  {

  }



  public void jspDestroy()
  {

  }



  public final void init( ServletConfig config ) throws ServletException
  {
    this.config = config;

    jspInit();
  }



  public final void destroy()
  {
    jspDestroy();
  }



  public abstract void _jspService( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException;



  public final void service( ServletRequest req, ServletResponse res )
        throws ServletException, IOException
  {
    // A request or response that is not HTTP makes this cast throw ClassCastException.
    _jspService( (HttpServletRequest)req, (HttpServletResponse)res );
  }
}
