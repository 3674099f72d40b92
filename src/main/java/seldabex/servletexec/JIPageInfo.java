package seldabex.servletexec;

import javax.servlet.Servlet;

// JIPageInfo holds a page's servlet, its last modified date and the time
// at which the page should next be checked for changes

public final class JIPageInfo
{
  public Servlet servlet;
  public long lastModified;
  public long pageCheckTime;

  public JIPageInfo(Servlet servlet, long lastModified, int pageCheckSeconds)
  {
    this.servlet = servlet;
    this.lastModified = lastModified;
    // 30 seconds gives now + 30000 ms. The product is an int, so pageCheckSeconds must stay at or
    // below 2147483.
    pageCheckTime = System.currentTimeMillis() + (pageCheckSeconds * 1000);
  }
}
