/*
 * Reports the fixed version 1.1 for both the implementation and the specification; only
 * same-package code can construct it.
 */
package seldabex.servletexec;

import javax.servlet.jsp.JspEngineInfo;

public final class JSP10JspEngineInfo extends JspEngineInfo
{
  JSP10JspEngineInfo()
  {

  }

  public final String getImplementationVersion()
  {
    return "1.1";
  }

  public final String getSpecificationVersion()
  {
    return "1.1";
  }
}
