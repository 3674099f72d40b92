package seldabex.servletexec;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/** A simple tag for test pages: prints "Hello " + who + mark through pageContext.getOut(). */
public class HelloTag extends TagSupport
{
	private String who = "World";
	private char mark = '!';

	public void setWho(String w) { who = w; }
	public void setMark(char c) { mark = c; }

	public int doStartTag() throws JspException
	{
		try
		{
			// who defaults to "World" and mark to '!', giving "Hello World!".
			pageContext.getOut().print("Hello " + who + mark);
		}
		catch (java.io.IOException e)
		{
			// Only the message text of the IOException is kept; the cause is not attached.
			throw new JspException(e.toString());
		}
		// The tag body is never evaluated.
		return SKIP_BODY;
	}
}
