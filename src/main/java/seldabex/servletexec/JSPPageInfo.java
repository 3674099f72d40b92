package seldabex.servletexec;

import javax.servlet.Servlet;

/**
 * This class holds information on JSP pages that have been loaded into
 * memory.
 */
public final class JSPPageInfo
{
	public Servlet  servlet;
	public long     lastModified;
	public long     pageCheckTime;
    public byte[]   filedata;


    /**
     * This constructor sets the servlet, its last modified time, the time
     * of the next page check (timeout given in seconds) and the file data.
     */
    public JSPPageInfo(Servlet s, long last, int timeout, byte[] filedata)
    {
        this.servlet = s;
        this.lastModified = last;
        // The timeout is in seconds; with 30 the next check is now plus 30000 ms. The int product
        // overflows for timeouts above about 2147483 seconds.
        this.pageCheckTime = System.currentTimeMillis() + (timeout * 1000);
        this.filedata = filedata;
    }


    /**
     * This constructor sets only the last modified time and the
     * filedata field.
     */
    public JSPPageInfo(long last, byte[] filedata)
    {
        this.lastModified = last;
        this.filedata = filedata;
    }
}
