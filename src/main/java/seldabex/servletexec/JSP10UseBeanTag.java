/*
 * Parses a jsp:useBean action out of JSP source text and writes the Java statements that find or
 * create the bean. parse finds the end of the opening tag with findClosingTag and reads the
 * attributes with extractAttributes. storeAttributes then checks them and records the id in the
 * page's beanIDs. If the tag has a body, that text is turned back into bytes and parsed into
 * parsedBody. format first writes a declaration that reads the bean from its scope, then a
 * null-guarded block that creates and stores it and writes the body's tags. The fields set by
 * parse drive all of this output, so parse must succeed before format runs.
 */
package seldabex.servletexec;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * The useBean tag.
 */
public final class JSP10UseBeanTag extends JSP10Tag
{
	/**
	 * Scope codes. When the scope field keeps -1 because no scope attribute was given, every
	 * branch below falls to its else case and uses pageContext, i.e. page scope.
	 */
	private static final int PAGE_SCOPE        = 1;
	private static final int REQUEST_SCOPE     = 2;
	private static final int SESSION_SCOPE     = 3;
	private static final int APPL_SCOPE        = 4;
	
	/**
	 * Set only when findClosingTag writes "true" (any case) into its buffer, meaning the tag is
	 * not self-closed and a body follows.
	 */
	private boolean           hasBody      = false;
	private JSP10ParsedPage   parsedBody;

	// attributes
	private String		  	  id           = null;
	/**
	 * Holds -1 until a scope attribute is seen, which also lets storeAttributes reject a second
	 * scope attribute.
	 */
	private int			  	  scope        = -1;
	private String            clazz        = null;
	private String            type         = null;
	private String            beanName     = null;
	
	/**
	 * Construct a UseBean object.
	 */
	public JSP10UseBeanTag()
	{
	}
	/**
	 * Parse the useBean tag.
	 *
	 * @param  p  the information needed to parse the tag.
	 *
	 * @return updated index into the file.
	 */
	public int parse( JSP10ParseInfo p )
	{
		int index;
		
		filedata = p.filedata;
		// Scanning starts just after the 12 characters of "<jsp:useBean", so p.nextpos must point
		// at the tag's '<'.
		bodyBegin = p.nextpos + "<jsp:useBean".length();
		StringBuffer sb = new StringBuffer();
		index = findClosingTag( bodyBegin, sb );
		if ( index == -1 )
		{
			System.out.println( "JSP10Servlet:  failed to find end of useBean tag('>' or '/>')" );
			return -1;
		}

		if ( sb.toString().equalsIgnoreCase( "true" ) )
			hasBody = true;
		
		// Only the attribute text between the tag name and the closing character reaches
		// extractAttributes.
		String tag = filedata.substring( bodyBegin, index );
		
		if ( !extractAttributes( tag ) )
			return -1;

		if ( !storeAttributes( p.parsedPage ) )
			return -1;

		// A self-closed tag ends at index, so parsing resumes at the next character.
		if ( !hasBody )
			return index + 1;

		bodyBegin = index + 1;
		// The body ends at the first "</jsp:useBean>" after the opening tag.
		bodyEnd = filedata.indexOf( "</jsp:useBean>", bodyBegin );
		if ( bodyEnd == -1 )
		{
			System.out.println( "JSP10Servlet:  failed to find end of useBean tag('</jsp:useBean>')" );
			return -1;
		}

		parsedBody = new JSP10ParsedPage();
		// The body takes the page's encoding so its bytes are read back the way the page was. With
		// no encoding, getBytes() falls back to the platform default.
		parsedBody.encoding = p.parsedPage.encoding;
		if ( parsedBody.encoding == null )
		{
			if ( !JSP10Servlet.parseFile( p.info, p.req, filedata.substring( bodyBegin, bodyEnd ).getBytes(), 
										parsedBody ) )
				return -1;
		}
		else
		{
			try
			{
				if ( !JSP10Servlet.parseFile( p.info, p.req, filedata.substring( bodyBegin, bodyEnd ).
										getBytes( parsedBody.encoding ), parsedBody ) )
					return -1;
			}
			catch ( UnsupportedEncodingException e )
			{
				System.out.println( "JSP10Servlet:  useBean caught exception: " + e );
				e.printStackTrace();
				return -1;
			}
		}
		
		// Example: if the end tag's '<' is at 50, bodyEnd becomes 49 and the return value is
		// 49+1+14=64, the first index after "</jsp:useBean>".
		bodyEnd--;

		return bodyEnd + 1 + "</jsp:useBean>".length();
	}
	private boolean storeAttributes( JSP10ParsedPage parsedPage )
	{
		// A useBean with no attributes is rejected before the loop, because id is always required.
		if ( attrNames.size() == 0 )
		{
			System.out.println( "JSP10Servlet:  useBean action must have an attribute." );
			return false;
		}
		
		for ( int i = 0; i < attrNames.size(); i++ )
		{
			String ns = (String)attrNames.elementAt( i );
			String vs = (String)attrValues.elementAt( i );

			if ( ns.equals( "id" ) )
			{
				if ( id != null )
				{
					System.out.println( "JSP10Servlet:  useBean can only have 1 id attribute." );
					return false;
				}
				
				// Ids must be unique across the page, since beanIDs is shared by every useBean tag
				// parsed into it. The id is recorded here, before the checks after the loop; if a
				// later check fails, the id stays registered.
				if ( parsedPage.beanIDs.contains( vs ) )
				{
					System.out.println( "JSP10Servlet:  the value for id is already in use by another usebean tag: " + 
										vs );
					return false;
				}
				
				id = vs;
				parsedPage.beanIDs.addElement( id );
			}
			else if ( ns.equals( "scope" ) )
			{
				if ( scope != -1 )
				{
					System.out.println( "JSP10Servlet:  useBean can only have 1 scope attribute." );
					return false;
				}

				// Scope values must match exactly, in lower case; any other value fails the parse.
				if ( vs.equals( "page" ) )
					scope = PAGE_SCOPE;
				else if ( vs.equals( "request" ) )
					scope = REQUEST_SCOPE;
				else if ( vs.equals( "session" ) )
					scope = SESSION_SCOPE;
				else if ( vs.equals( "application" ) )
					scope = APPL_SCOPE;
				else
				{
					System.out.println( "JSP10Servlet:  useBean cannot have a scope attribute with value: " +
										vs + "." );
					return false;
				}
			}
			else if ( ns.equals( "class" ) )
			{
				if ( clazz != null )
				{
					System.out.println( "JSP10Servlet:  useBean can only have 1 class attribute." );
					return false;
				}

				clazz = vs;
			}
			else if ( ns.equals( "type" ) )
			{
				if ( type != null )
				{
					System.out.println( "JSP10Servlet:  useBean can only have 1 type attribute." );
					return false;
				}

				type = vs;
			}
			else if ( ns.equals( "beanName" ) )
			{
				if ( beanName != null )
				{
					System.out.println( "JSP10Servlet:  useBean can only have 1 beanName attribute." );
					return false;
				}

				beanName = vs;
			}
			else
			{
				System.out.println( "JSP10Servlet:  useBean doesn't recognize " + ns + " attribute." );
				return false;
				
			}
		}

		// After the loop, the rules are: id is required, at least one of class or type is
		// required, and class excludes beanName. So beanName can only appear together with type.
		if ( id == null )
		{
			System.out.println( "JSP10Servlet:  useBean must have an id attribute." );
			return false;
		}

		if ( clazz == null && type == null )
		{
			System.out.println( "JSP10Servlet:  useBean must have a class or type attribute." );
			return false;
		}

		if ( clazz != null && beanName != null )
		{
			System.out.println( "JSP10Servlet:  useBean cannot have a class and beanName attribute." );
			return false;
		}
		
		return true;
	}
	/**
	 * Format and write out the servlet code.
	 *
	 * @param  fi information which is used and updated during the format.
	 */
	 public void format( JSP10FormatInfo fi )
	{
		formatBeanFinder( fi.out, fi.indent );
		
		formatBeanCreator( fi.info, fi.out, fi.indent, fi.parsedPage, fi.jsp10servlet );
	}
	/**
	 * The declared type is type if given, else class. Example: id="cart", scope="session",
	 * class="Cart" gives: Cart cart = (Cart)session.getAttribute( "cart" );
	 */
	public void formatBeanFinder( PrintStream out, String indent )
	{
		if ( scope == REQUEST_SCOPE )
		{
			if ( type != null )
				out.println( indent + type + " " + id + " = (" + type + 
							 ")request.getAttribute( \"" + id + "\" );" );
			else
				out.println( indent + clazz + " " + id + " = (" + clazz + 
							 ")request.getAttribute( \"" + id + "\" );" );
		}
		else if ( scope == SESSION_SCOPE )
		{
			if ( type != null )
				out.println( indent + type + " " + id + " = (" + type + 
							 ")session.getAttribute( \"" + id + "\" );" );
			else
				out.println( indent + clazz + " " + id + " = (" + clazz + 
							 ")session.getAttribute( \"" + id + "\" );" );
		}
		else if ( scope == APPL_SCOPE )
		{
			if ( type != null )
				out.println( indent + type + " " + id + " = (" + type + 
							 ")application.getAttribute( \"" + id + "\" );" );
			else
				out.println( indent + clazz + " " + id + " = (" + clazz + 
							 ")application.getAttribute( \"" + id + "\" );" );
		}
		else
		{
			if ( type != null )
				out.println( indent + type + " " + id + " = (" + type + 
							 ")pageContext.getAttribute( \"" + id + "\" );" );
			else
				out.println( indent + clazz + " " + id + " = (" + clazz + 
							 ")pageContext.getAttribute( \"" + id + "\" );" );
		}
	}
	public void formatBeanCreator( InfoIntf info, PrintStream out, String indent, JSP10ParsedPage parsedPage,
						JSP10Servlet jsp10servlet )
	{
		out.println( indent + "if ( " + id + " == null )" );
		out.println( indent + "{" );

		// For session and application scope, the attribute is read again inside a block
		// synchronized on that shared object and created only if it is still null. This way
		// concurrent requests do not each create and store their own bean.
		if ( scope == SESSION_SCOPE )
		{
			out.println( indent + "    synchronized ( session )" );
			out.println( indent + "    {" );
			if ( type != null )
				out.println( indent + "        " + id + " = (" + type + 
							 ")session.getAttribute( \"" + id + "\" );" );
			else
				out.println( indent + "        " + id + " = (" + clazz + 
							 ")session.getAttribute( \"" + id + "\" );" );
			out.println( indent + "        if ( " + id + " == null )" );
			out.println( indent + "        {" );
			
			formatBeanCreator2( info, out, indent + "        ", parsedPage, jsp10servlet );
			
			out.println( indent + "        }" );
			out.println( indent + "    }" );
		}
		else if ( scope == APPL_SCOPE )
		{
			out.println( indent + "    synchronized ( application )" );
			out.println( indent + "    {" );
			if ( type != null )
				out.println( indent + "        " + id + " = (" + type + 
							 ")application.getAttribute( \"" + id + "\" );" );
			else
				out.println( indent + "        " + id + " = (" + clazz + 
							 ")application.getAttribute( \"" + id + "\" );" );
			out.println( indent + "        if ( " + id + " == null )" );
			out.println( indent + "        {" );
			
			formatBeanCreator2( info, out, indent + "        ", parsedPage, jsp10servlet );
			
			out.println( indent + "        }" );
			out.println( indent + "    }" );
		}
		else
			formatBeanCreator2( info, out, indent, parsedPage, jsp10servlet );
			
		out.println( indent + "}" );
	}
	public void formatBeanCreator2( InfoIntf info, PrintStream out, String indent, 
					JSP10ParsedPage parsedPage, JSP10Servlet jsp10servlet )
	{
		// With only type given there is nothing to instantiate, so the generated code throws
		// InstantiationException at run time if the bean is absent.
		if ( clazz == null && beanName == null )
		{
			out.println( indent + "    throw new InstantiationException( \"Failed to find bean in specified scope.\" );" );
			return;
		}
		if ( clazz != null )
		{
			if ( type != null )
				out.println( indent + "    " + id + " = (" + type + ")new " + clazz + "();" );
			else
				out.println( indent + "    " + id + " = (" + clazz + ")new " + clazz + "();" );
		}
		else
		{
			// storeAttributes left clazz null here, so type is set. A beanName of the form
			// "<%=expr%>" loses its first 3 and last 2 characters and is inserted as Java code,
			// without quotes. For example "<%=name%>" becomes name. Any other beanName is inserted
			// as a string literal.
			if ( beanName.startsWith( "<%=" ) )
			{
				beanName = beanName.substring( 3, beanName.length() - 2 );
				out.println( indent + "    " + id + " = (" + type + 
							 ")java.beans.Beans.instantiate( this.getClass().getClassLoader(), " + beanName + " );" );
			}
			else
			{
				out.println( indent + "    " + id + " = (" + type + 
							 ")java.beans.Beans.instantiate( this.getClass().getClassLoader(), \"" + beanName + "\" );" );
			}
		}
			
		// The new bean is stored under its id in the same scope the finder read from; page scope
		// is the default.
		if ( scope == REQUEST_SCOPE )
			out.println( indent + "    request.setAttribute( \"" + id + "\", " + id + " );" );
		else if ( scope == SESSION_SCOPE )
			out.println( indent + "    session.setAttribute( \"" + id + "\", " + id + " );" );
		else if ( scope == APPL_SCOPE )
			out.println( indent + "    application.setAttribute( \"" + id + "\", " + id + " );" );
		else
			out.println( indent + "    pageContext.setAttribute( \"" + id + "\", " + id + " );" );

		// The body's tags are written only inside the creation block, so they run only when the
		// bean was just created. info2 indents them 8 spaces deeper than this block.
		if ( hasBody )
		{
			out.println( indent + "    if ( " + id + " != null )" );
			out.println( indent + "    {" );

			//  Format the parsed body of the useBean tag.
			JSP10FormatInfo info2 = new JSP10FormatInfo( info, out, indent + "        ", parsedPage, jsp10servlet );

			for( int i=0; i < parsedBody.getServiceTagSize(); i++ )
				( parsedBody.getServiceTag( i ) ).format( info2 );

			out.println( indent + "    }" );
		}
	}
}
