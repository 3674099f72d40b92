/*
 * Translates a jsp:plugin action into Java statements that print browser markup for an applet or
 * bean. parse checks the opening tag's attributes, then hands the body to parseBody. parseBody
 * picks out the params section and the fallback text. format then writes an OBJECT element and an
 * EMBED element carrying the same attributes and params. format reads attrNames, attrValues,
 * paramNames, paramValues and fallback as parse left them, so it must run only after parse has
 * succeeded.
 */
package seldabex.servletexec;

import java.io.PrintStream;

public final class JSP10PluginTag extends JSP10Tag
{
	/**
	 * Raw text between the fallback tags; it stays null when the body has no fallback, and a
	 * second fallback makes parseBody fail.
	 */
	protected String fallback = null;

	/**
	 * Returns the index just past the closing plugin tag, or -1 after printing a message when any
	 * step fails.
	 */
	public int parse( JSP10ParseInfo parseInfo )
	{
		boolean h_more = false;

		filedata = parseInfo.filedata;

		// Attribute scanning starts right after the "<jsp:plugin" keyword.
		bodyBegin = parseInfo.nextpos + "<jsp:plugin".length();

		// Find the end of the plugin action's opening tag.

		StringBuffer h_temp = new StringBuffer();
		// h_temp comes back holding "true" when the opening tag ends with '>' and so has a body,
		// as opposed to '/>'.
		int h_closingTag = findClosingTag( bodyBegin, h_temp );
		if ( h_closingTag == -1 )
		{
			System.out.println( "JSP10Servlet:  failed to find end of plugin tag('>' or '/>')");
			return -1;
		}

		// If there is no body to the plugin tag, i.e. its closed with a
		// '/>', then report an error.

		h_more = h_temp.toString().equalsIgnoreCase( "true" );
		if ( h_more == false )
		{
			System.out.println( "JSP10Servlet:  plugin tag must have a body(ie. can't close tag with '/>')" );
			return -1;
		}

		// Extract the plugin tag attributes.

		if ( extractAttributes( filedata.substring( bodyBegin, h_closingTag )) == false )
			return -1;

		// Validate that the plugin tag has all of its required attributes.

		if ( attrNames.size() < 3 )
		{   
			// At least three attributes are needed before the separate checks below; a tag with
			// three attributes but no type still passes here and fails at the type check.
			System.out.println( "JSP10Servlet:  plugin action must have a type, code and codebase attribute." );
			return -1;
		}   
          
		int h_typeIndex = attrNames.indexOf( "type" );
		if ( h_typeIndex == -1 )
		{   
			System.out.println( "JSP10Servlet:  plugin action must have a type attribute." );
			return -1;
		}   

		// Only the exact lower-case values "bean" and "applet" are accepted; format uses this to
		// choose the MIME type.
		String h_type = (String)attrValues.elementAt( h_typeIndex );
		if ( h_type.equals( "bean" ) == false && h_type.equals( "applet" ) == false )
		{
			System.out.println( "JSP10Servlet:  plugin action's type attribute must have a value of bean or applet not " + h_type + "." );
			return -1;
		}

		if ( attrNames.contains( "code" ) == false )
		{
			System.out.println( "JSP10Servlet:  plugin action must have a code attribute." );
			return -1;
		}

		if ( attrNames.contains( "codebase" ) == false )
		{
			System.out.println( "JSP10Servlet:  plugin action must have a codebase attribute." );
			return -1;
		}

		// bodyBegin moves from the attribute text to the first character after the opening tag's
		// '>'.
		bodyBegin = h_closingTag + 1;

		// Find the end of the plugin action's body.

		bodyEnd = filedata.indexOf( "</jsp:plugin>", bodyBegin );
		if ( bodyEnd == -1 )
		{
			System.out.println( "JSP10Servlet:  failed to find end of plugin tag('</jsp:plugin>')");
			return -1;
		}

		// Parse the body content.

		if ( parseBody( filedata.substring( bodyBegin, bodyEnd )) == false )
			return -1;

		// The index of the closing tag plus its 13 characters gives the scan position for the next
		// tag.
		return bodyEnd + "</jsp:plugin>".length();
	}

	/**
	 * Returns false, after a message, on an unclosed params or fallback section or a second
	 * fallback; any other text in the body is skipped.
	 */
	public boolean parseBody( String str )
	{

		// Parse the plugin tag's body tags.

		boolean h_more = false;

		// j scans for the next '<' and the loop ends when none remains. i only moves after a
		// matched section, so it reaching the end also stops the loop; e.g.
		// "<jsp:fallback>x</jsp:fallback>" sets i to 30, its length.
		for ( int j=0, i=0; i<str.length(); )
		{
			j = str.indexOf( '<', j );
			if ( j == -1 ) 
				break;

			h_more = false;

			// The false first argument makes the match case-sensitive, so "<JSP:PARAMS>" is passed
			// over like any other text.
			if ( str.regionMatches( false, j, "<jsp:params>", 0, "<jsp:params>".length()) == true )
			{
				h_more = true;

				i = j + "<jsp:params>".length();

				// The closing tag is searched from the start of the body, not from j.
				j = str.indexOf( "</jsp:params>" );
				if ( j == -1 )
				{
					System.out.println( "JSP10Servlet:  failed to find end of params tag('</jsp:params>')");
					return false;
				}

				if ( parseBodyForParamTags( str.substring( i, j )) == false )
					return false;

				// Skipping past the closing tag keeps the next '<' search from finding the
				// section's own tags again.
				j += "</jsp:params>".length();
				i = j;
			}
			else if ( str.regionMatches( false, j, "<jsp:fallback>", 0, "<jsp:fallback>".length()) == true )
			{
				h_more = true;

				i = j + "<jsp:fallback>".length();

				j = str.indexOf( "</jsp:fallback>" );
				if ( j == -1 )
				{
					System.out.println( "JSP10Servlet:  failed to find end of params tag('</jsp:fallback>')");
					return false;
				}

				if ( fallback != null )
				{
					System.out.println( "JSP10Servlet:  plugin action can only contain one fallback tag." );
					return false;
				}

				fallback = str.substring( i, j );

				j += "</jsp:fallback>".length();
				i = j;
			}

			// An unmatched '<' is stepped over by one character so indexOf does not return it
			// again.
			if ( h_more == false )
				j++;
		}

		return true;
	}

	/**
	 * Each println emits one line of Java source, prefixed by indent, whose own out.print calls
	 * write the HTML when the generated page runs.
	 */
	public void format( JSP10FormatInfo formatInfo )
	{
		PrintStream out = formatInfo.out;
		String indent = formatInfo.indent;

		// Without a jreversion attribute the MIME types below carry version 1.1.
		String h_jreVersion = "1.1";
		int h_jreVersionIndex = attrNames.indexOf( "jreversion" );
		if ( h_jreVersionIndex != -1 )
			h_jreVersion = (String)attrValues.elementAt( h_jreVersionIndex );

		// The OBJECT opening tag is printed without its closing '>' so the optional attributes
		// that follow can be appended to it.
		out.println( indent + "out.print( \"<OBJECT classid=\\\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\\\"\" );" );

		int h_index = attrNames.indexOf( "align" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" align=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		h_index = attrNames.indexOf( "height" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" height=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		h_index = attrNames.indexOf( "hspace" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" hspace=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		h_index = attrNames.indexOf( "name" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" name=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		h_index = attrNames.indexOf( "vspace" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" vspace=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		h_index = attrNames.indexOf( "title" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" title=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		h_index = attrNames.indexOf( "width" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" width=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		// iepluginurl is written out as the OBJECT element's codebase attribute.
		h_index = attrNames.indexOf( "iepluginurl" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" codebase=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		out.println( indent + "out.println( \">\" );" );

		// code, codebase and type need no -1 check because parse rejects a tag that lacks any of
		// them.
		h_index = attrNames.indexOf( "code" );
		out.println( indent + "out.println( \"<PARAM name=\\\"java_code\\\" value=\\\"" + attrValues.elementAt( h_index ) + "\\\">\" );" );

		h_index = attrNames.indexOf( "codebase" );
		out.println( indent + "out.println( \"<PARAM name=\\\"java_codebase\\\" value=\\\"" + attrValues.elementAt( h_index ) + "\\\">\" );" );

		h_index = attrNames.indexOf( "type" );
		String h_type = (String)attrValues.elementAt( h_index );

		// Any type other than "applet" is written as a bean, which covers "bean", the only other
		// value parse allows.
		if ( h_type.equals( "applet" ) == true )
			out.println( indent + "out.println( \"<PARAM name=\\\"type\\\" value=\\\"application/x-java-applet;version=" + h_jreVersion + "\\\">\" );" );
		else
			out.println( indent + "out.println( \"<PARAM name=\\\"type\\\" value=\\\"application/x-java-bean;version=" + h_jreVersion + "\\\">\" );" );

		h_index = attrNames.indexOf( "archive" );
		if ( h_index != -1 )
			out.println( indent + "out.println( \"<PARAM name=\\\"archive\\\" value=\\\"" + attrValues.elementAt( h_index ) + "\\\">\" );" );

		h_index = attrNames.indexOf( "name" );
		if ( h_index != -1 )
			out.println( indent + "out.println( \"<PARAM name=\\\"name\\\" value=\\\"" + attrValues.elementAt( h_index ) + "\\\">\" );" );

		// A value written as a request-time expression becomes Java code that is evaluated when
		// the page runs. Any other value is copied into the string literal as it is.
		for ( int i=0; i<paramNames.size(); ++i )
		{
			String h_value = (String)paramValues.elementAt( i );
			if ( h_value.startsWith( "<%=" ) == true )
			{
				// Cutting three characters from the front and two from the end strips the "<%="
				// and "%>" delimiters; "<%= x %>" leaves " x ".
				h_value = h_value.substring( 3, h_value.length() - 2 );
				out.println( indent + "out.println( \"<PARAM name=\\\"" + paramNames.elementAt( i ) + "\\\" value=\\\"\" + String.valueOf( " + h_value + " ) + \"\\\">\" );" );
			}
			else
				out.println( indent + "out.println( \"<PARAM name=\\\"" + paramNames.elementAt( i ) + "\\\" value=\\\"" + h_value + "\\\">\" );" );
		}

		// The EMBED element is printed inside COMMENT, so the page holds both the OBJECT form and
		// the EMBED form of the same plugin.
		out.println( indent + "out.println( \"<COMMENT>\" );" );

		h_index = attrNames.indexOf( "type" );
		h_type = (String)attrValues.elementAt( h_index );

		if ( h_type.equals( "applet" ) == true )
			out.println( indent + "out.print( \"<EMBED type=\\\"application/x-java-applet;version=" + h_jreVersion + "\\\"\" );" );
		else
			out.println( indent + "out.print( \"<EMBED type=\\\"application/x-java-bean;version=" + h_jreVersion + "\\\"\" );" );

		h_index = attrNames.indexOf( "code" );
		out.println( indent + "out.print( \" java_code=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		h_index = attrNames.indexOf( "codebase" );
		out.println( indent + "out.print( \" java_codebase=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		h_index = attrNames.indexOf( "align" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" align=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		h_index = attrNames.indexOf( "archive" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" archive=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		h_index = attrNames.indexOf( "height" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" height=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		h_index = attrNames.indexOf( "hspace" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" hspace=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		h_index = attrNames.indexOf( "name" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" name=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		h_index = attrNames.indexOf( "vspace" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" vspace=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		h_index = attrNames.indexOf( "title" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" title=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		h_index = attrNames.indexOf( "width" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" width=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		// nspluginurl becomes the EMBED element's pluginspage attribute, mirroring iepluginurl on
		// OBJECT.
		h_index = attrNames.indexOf( "nspluginurl" );
		if ( h_index != -1 )
			out.println( indent + "out.print( \" pluginspage=\\\"" + attrValues.elementAt( h_index ) + "\\\"\" );" );

		for ( int i=0; i<paramNames.size(); ++i )
		{
			String h_value = (String)paramValues.elementAt( i );
			if ( h_value.startsWith( "<%=" ) == true )
			{
				h_value = h_value.substring( 3, h_value.length() - 2 );
				out.println( indent + "out.print( \" " + paramNames.elementAt( i ) + "=\\\"\" + String.valueOf( " + h_value + " ) + \"\\\"\" );" );
			}
			else
				out.println( indent + "out.print( \" " + paramNames.elementAt( i ) + "=\\\"" + h_value + "\\\"\" );" );
		}

		out.println( indent + "out.println( \">\" );" );
		out.println( indent + "out.println( \"<NOEMBED>\" );" );
		out.println( indent + "out.println( \"</COMMENT>\" );" );
		
		// Fallback text is escaped with escapeTemplateData so it can sit inside the generated Java
		// string literal.
		if ( fallback != null )
			out.println( indent + "out.println( \"" + JSP10Tag.escapeTemplateData( fallback ) + "\" );" );
		
		// NOEMBED and EMBED close together on one line, and OBJECT closes last.
		out.println( indent + "out.println( \"</NOEMBED></EMBED>\" );" );
		out.println( indent + "out.println( \"</OBJECT>\" );" );
	}
}
