package seldabex.servletexec;

import javax.servlet.jsp.HttpJspPage;

/**
 *
 *  Holds a JSP page, its last modification time and the time of its next check.
 *
 */
public final class JSP10PageInfo
{
public		HttpJspPage			servlet;
public		long				    lastModified;
public		long				    pageCheckTime;

	public JSP10PageInfo(HttpJspPage servlet, long lastModified, int jspCheckInterval)
	{
		this.servlet=servlet;
		this.lastModified=lastModified;
		// The interval is in seconds; e.g. 5 gives now plus 5000 ms.
		pageCheckTime=System.currentTimeMillis()+1000*jspCheckInterval;
	}
	
	/**
	 * Leaves servlet null and pageCheckTime 0.
	 */
	public JSP10PageInfo(long lastModified)
	{
		this.lastModified=lastModified;
	}
}
