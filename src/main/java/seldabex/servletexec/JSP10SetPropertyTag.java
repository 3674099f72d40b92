package seldabex.servletexec;

import java.io.PrintStream;

public final class JSP10SetPropertyTag extends JSP10Tag
{
	private String beanName = null;
	private String property = null;
	private String param = null;
	private String propValue = null;

	/**
	 * Returns the resume position: just past '/>' for an empty tag, otherwise just past
	 * "</jsp:setProperty>".
	 */
	public int parse( JSP10ParseInfo parseInfo )
	{
		boolean h_more = false;

		filedata = parseInfo.filedata;

		bodyBegin = parseInfo.nextpos + "<jsp:setProperty".length();

		// Find the end of the setProperty tag's opening tag.

		StringBuffer h_temp = new StringBuffer();
		int h_closingTag = findClosingTag( bodyBegin, h_temp );

		if ( h_closingTag == -1 )
		{
			System.out.println( "JSP10Servlet:  failed to find end of setProperty tag('>' or '/>')");
			return -1;
		}

		h_more = h_temp.toString().equalsIgnoreCase( "true" );

		// Extract the setProperty tag's parameters and validate them.

		if ( extractAttributes( filedata.substring( bodyBegin, h_closingTag )) == false )
			return -1;

		if ( storeAttributes() == false )
			return -1;

		// If the setProperty tag was opened with '<jsp:setProperty' and closed with '/>',
		// then we've finished parsing the setProperty tag and can return.
		// Otherwise find the closing setProperty tag ('</jsp:setProperty>') and
		// set the setProperty tag's bodyEnd var to point to the end of the setProperty tag's body.

		if ( h_more == false )
			return h_closingTag + 1;

		bodyBegin = h_closingTag + 1;

		// Find the closing setProperty tag ('</jsp:setProperty>').

		bodyEnd = filedata.indexOf( "</jsp:setProperty>", bodyBegin );
		if ( bodyEnd == -1 )
		{
			System.out.println( "JSP10Servlet:  failed to find end of setProperty tag('</jsp:setProperty>')");
			return -1;
		}

		// bodyEnd is made inclusive, pointing at the last body character. The return adds the 1
		// back.
		bodyEnd--;

		return bodyEnd + 1 + "</jsp:setProperty>".length();
	}

	/**
	 * Fills beanName, property, param and propValue from the attributes. Rejects duplicates,
	 * unknown names, a missing name or property, and the combination of param with value.
	 */
	private boolean storeAttributes()
	{
		// Store the name, property and param/value attribute values so that they can easily
		// accessed in the format() function and validate that the setProperty tag has all of
		// its required attributes.

		// All the setProperty tag's attributes are on the chopping block until they prove their
		// worthiness(ie, are validated and stored).

		if ( attrNames.size() == 0 )
		{   
			System.out.println( "JSP10Servlet:  setProperty action must have an attribute." );
			return false;
		}   

		for ( int i=0; i<attrNames.size(); ++i )
		{
			String h_name = (String)attrNames.elementAt( i );
			String h_value = (String)attrValues.elementAt( i );

			if ( h_name.equals( "name" ) == true )
			{
				if ( beanName != null )
				{   
					System.out.println( "JSP10Servlet:  setProperty can only have 1 name attribute.");
					return false;
				}   
				beanName = h_value;
			}   
			else if ( h_name.equals( "property" ) == true )
			{
				if ( property != null )
				{   
					System.out.println( "JSP10Servlet:  setProperty can only have 1 property attribute.");
					return false;
				}   
				property = h_value;
			}   
			else if ( h_name.equals( "param" ) == true )
			{
				if ( param != null )
				{   
					System.out.println( "JSP10Servlet:  setProperty can only have 1 param attribute.");
					return false;
				}   
				param = h_value;
			}   
			else if ( h_name.equals( "value" ) == true )
			{
				if ( propValue != null )
				{   
					System.out.println( "JSP10Servlet:  setProperty can only have 1 propValue attribute.");
					return false;
				}   
				propValue = h_value;
			}   
			else
			{   
				System.out.println( "JSP10Servlet:  setProperty doesn't recognize " + h_name + " attribute.");
				return false;
			}   
		}

		if ( beanName == null )
		{   
			System.out.println( "JSP10Servlet:  setProperty must have an name attribute.");
			return false;
		}   

		if ( property == null )
		{   
			System.out.println( "JSP10Servlet:  setProperty must have a property attribute.");
			return false;
		}   

		if ( param != null && propValue != null )
		{   
			System.out.println( "JSP10Servlet:  setProperty cannot have a param and value attribute.");
			return false;
		}   

		return true;
	}

	public void format( JSP10FormatInfo formatInfo )
	{
		PrintStream out = formatInfo.out;
		String indent = formatInfo.indent;

		// property "*" copies every request parameter onto the bean, with param and value ignored.
		if ( property.equals( "*" ) == true )
		{
			// The page encoding is passed only when request parameter conversion is enabled,
			// otherwise null.
			if ( formatInfo.jsp10servlet.convertRequestParams == true && formatInfo.parsedPage.encoding != null )
				out.println( indent + "JSP10Servlet.setProperties( pageContext.findAttribute( \"" + beanName + "\" ), request, \"" + formatInfo.parsedPage.encoding + "\" );" );
			else
				out.println( indent + "JSP10Servlet.setProperties( pageContext.findAttribute( \"" + beanName + "\" ), request, null );" );
		}
		else
		{
			if ( propValue != null )
			{
				out.println( indent + "{" );

				if ( propValue.startsWith( "<%=" ) == true )
				{
					// This overwrites the field with the bare expression, so a second call to
					// format() would strip three more characters from the front and two from the
					// back.
					propValue = propValue.substring( 3, propValue.length() - 2 );
					out.println( indent + "    JSP10Servlet.setPropertyRT( pageContext.findAttribute( \"" + beanName + "\" ), \"" + property + "\", " + propValue + " );" );
				}
				else
					out.println( indent + "    JSP10Servlet.setProperty( pageContext.findAttribute( \"" + beanName + "\" ), \"" + property + "\", \"" + JSP10Tag.escapeAttributeValue( propValue ) + "\" );" );

				out.println( indent + "}" );
			}
			else
			{
				// With neither param nor value given, the request parameter has the same name as
				// the property.
				if ( param == null )
					param = property;

				if ( formatInfo.jsp10servlet.convertRequestParams == true && formatInfo.parsedPage.encoding != null )
					out.println( indent + "JSP10Servlet.setProperty( pageContext.findAttribute( \"" + beanName + "\" ), \"" + property + "\", request.getParameterValues( \"" + param + "\" ), \"" + formatInfo.parsedPage.encoding + "\" );" );
				else
					out.println( indent + "JSP10Servlet.setProperty( pageContext.findAttribute( \"" + beanName + "\" ), \"" + property + "\", request.getParameterValues( \"" + param + "\" ), null );" );
			}
		}
	}
}
