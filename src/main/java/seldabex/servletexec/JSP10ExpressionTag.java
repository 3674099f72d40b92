/*
 * Records the text between "<%=" and "%>" as a Java expression; format then writes a statement
 * printing String.valueOf of that expression at the current indent.
 */
package seldabex.servletexec;

final public
class JSP10ExpressionTag
extends JSP10Tag {
    public int
    parse(JSP10ParseInfo parseInfo) {
	filedata = parseInfo.filedata;
	bodyBegin = parseInfo.nextpos+"<%=".length();

	int nextPos = filedata.indexOf("%>", bodyBegin);
	if (nextPos == -1) {
	    System.out.println("JSP10Servlet:  failed to find end of expression tag");
	    return -1;
	}

	// bodyEnd is inclusive, hence the +1 in format.
	bodyEnd = nextPos-1;

	nextPos += "%>".length();

	return nextPos;
    }

    public void
    format(JSP10FormatInfo formatInfo) {
	formatInfo.out.println(formatInfo.indent+
			       "out.print( String.valueOf( "+
			       filedata.substring(bodyBegin, bodyEnd+1)+
			       " ) );");
    }
}
