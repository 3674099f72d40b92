package seldabex.servletexec;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** A body tag for test pages: writes its body upper-cased, then closes the body content. */
public class UpperTag extends BodyTagSupport
{
	/**
	 * The body is written once, upper-cased, to the enclosing writer. SKIP_BODY stops any further
	 * evaluation.
	 */
	public int doAfterBody() throws JspException
	{
		try
		{
			BodyContent b = getBodyContent();
			b.getEnclosingWriter().print(b.getString().toUpperCase());
			b.close();
		}
		catch (java.io.IOException e)
		{
			throw new JspException(e.toString());
		}
		return SKIP_BODY;
	}
}
