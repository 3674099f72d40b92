/*
 * Holds two boolean flags, both false until a caller sets them.
 */
package seldabex.servletexec;

public class JSP10TagActionAttr {
	public boolean required = false;
	public boolean rtexprvalue = false;
}
