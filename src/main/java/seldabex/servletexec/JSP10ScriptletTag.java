package seldabex.servletexec;

import java.io.PrintStream;

/**
 * JSP cheat sheet.
 * scriptlet   ::= <%   [whitespace]   code fragment   %>
 *                                                                          
 * <  = 3c
 * %  = 25
 * >  = 3e
 */

public final class JSP10ScriptletTag extends JSP10Tag
{
	/**
	 * Returns the position just past "%>". bodyBegin and bodyEnd delimit the code fragment
	 * inclusively.
	 */
	public int parse( JSP10ParseInfo parseInfo )
	{
		filedata = parseInfo.filedata;

		bodyBegin = parseInfo.nextpos + "<%".length();

		// Find the end of the scriptlet tag.

		int h_end = filedata.indexOf( "%>", bodyBegin );
		if ( h_end == -1 )
		{
			System.out.println( "JSP10Servlet:  failed to find end of scriptlet tag" );
			return -1;
		}

		// bodyEnd points to the last character before the closing '%>'.

		bodyEnd = h_end - 1;

		return h_end + "%>".length();
	}

	public void format( JSP10FormatInfo formatInfo )
	{
		PrintStream out = formatInfo.out;
		String indent = formatInfo.indent;

		// bodyEnd is inclusive, so 1 is added to get substring's exclusive end.
		out.println( indent +  escapeScriptlet( filedata.substring( bodyBegin, bodyEnd + 1 )));
	}

	// Method that implements the JSP spec's way of handling
	// a special case dealing with the %> sequence characters
	// within a scriptlet tag.  It converts %\> character sequence
	// to %>.

	private String escapeScriptlet( String buffer )
	{
		int i = 0;
		char ch;
		StringBuffer str = new StringBuffer( buffer.length()*2 );

		for ( i=0; i<buffer.length(); ++i )
		{
			ch = buffer.charAt( i );

			switch ( ch )
			{
			case '%':
				// Needs two more characters after '%'. A '%' at the end of the buffer, or one
				// followed by anything but "\>", is copied as is.
				if ( i + 2 < buffer.length()
					&& buffer.charAt( i+1 ) == '\\'
					&& buffer.charAt( i+2 ) == '>' )
				{
					str.append( "%>" );
					i += 2;
				}
				else
					str.append( ch );
				break;
			default:
				str.append( ch );
				break;
			}
		}

		return str.toString();
	}
}
