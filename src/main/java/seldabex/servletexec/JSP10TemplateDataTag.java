/*
 * Writes a stretch of page template text as generated out.print statements, escaping it and
 * splitting long text into several calls.
 */
package seldabex.servletexec;

public final class JSP10TemplateDataTag extends JSP10Tag
{
	
	public JSP10TemplateDataTag(String fd, int bodyBegin, int bodyEnd)
	{
		filedata = fd;
		this.bodyBegin = bodyBegin;
		this.bodyEnd = bodyEnd;
	}
	
	public void format(JSP10FormatInfo info)
	{
		String msg = "";
		// bodyEnd -1 means everything to the end of the text; an empty range writes nothing.
		if ( bodyEnd == -1 )
			msg = JSP10Tag.escapeTemplateData(filedata.substring(bodyBegin));
		else if ( bodyBegin <= bodyEnd )
			msg = JSP10Tag.escapeTemplateData(filedata.substring(bodyBegin, bodyEnd+1));
		else
			return;
		
		// deal with msg's that are larger than the maximum size for a .java file method
		int offset;
		while ( msg.length() > 65535 )
		{
			offset = 65535;
			// Backs the cut off trailing backslashes so no escape sequence is split between two
			// calls.
			while ( msg.charAt(offset-1) == '\\' )
				--offset;
			
			info.out.println(info.indent+"out.print( \""+msg.substring(0, offset)+"\" );");
			msg = msg.substring(offset);
		}
		info.out.println(info.indent+"out.print( \""+msg+"\" );");
	}
}
