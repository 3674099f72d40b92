/*
 * Holds one tag action's settings as public fields with no behaviour; each field starts null, or
 * empty for the table.
 */
package seldabex.servletexec;

import java.util.Hashtable;

public class JSP10TagAction {
	public String tagclass = null;
	public String teiclass = null;
	public String bodycontent = null;
	public String info = null;
	public Hashtable attributes = new Hashtable();
	public Class tagclazz;
	public Class teiclazz;
}
