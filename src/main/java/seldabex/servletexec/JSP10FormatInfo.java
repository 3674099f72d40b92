/*
 * Carries the state that each tag's format step needs while generating Java source: the stream
 * that receives the code, the indent prefix for every line, the parsed page, the servlet, and a
 * parent name. The parent name stays null unless the six-argument constructor sets it.
 */
package seldabex.servletexec;

import java.io.PrintStream;

final public
class JSP10FormatInfo {
    public InfoIntf info;

    public PrintStream out;
    public String indent;
    public String parent;
    public JSP10ParsedPage parsedPage;
    public JSP10Servlet jsp10servlet;

    public
    JSP10FormatInfo(InfoIntf info1, PrintStream out1, String indent1, 
		    JSP10ParsedPage parsedPage1, JSP10Servlet jsp10servlet1) {
	info = info1;
	out = out1;
	indent = indent1;
	parsedPage = parsedPage1;
	jsp10servlet = jsp10servlet1;
	parent = null;
    }

    public
    JSP10FormatInfo(InfoIntf info1, PrintStream out1, String indent1, 
		    JSP10ParsedPage parsedPage1, JSP10Servlet jsp10servlet1, 
		    String parent1) {
	info = info1;
	out = out1;
	indent = indent1;
	parsedPage = parsedPage1;
	jsp10servlet = jsp10servlet1;
	parent = parent1;
    }
}
