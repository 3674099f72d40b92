/*
 * Groups the values handed around together during parsing: the info object, the request, the page
 * being built, the file text and an int position, all public and set once by the constructor.
 */
package seldabex.servletexec;

import javax.servlet.http.HttpServletRequest;

/**
 *
 *  This is the ParseInfo class.
 *
 */
public final class JSP10ParseInfo
{
public 		InfoIntf 				      info;
public		HttpServletRequest 		req;
public		JSP10ParsedPage			  parsedPage;
public		String				        filedata;
public		int 			nextpos;

	public JSP10ParseInfo(InfoIntf info,
	 		               HttpServletRequest req,
			               JSP10ParsedPage parsedPage,
			               String filedata,
			               int nextpos)
	{
		this.info=info;
		this.req=req;
      this.parsedPage=parsedPage;
		this.filedata=filedata;
		this.nextpos=nextpos;
	}
}
