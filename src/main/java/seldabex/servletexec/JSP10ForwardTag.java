package seldabex.servletexec;

import java.io.PrintStream;

public final class JSP10ForwardTag extends JSP10Tag
{
  /**
   * Returns the index just past the whole forward action, or -1 after printing why parsing failed.
   */
  public int parse( JSP10ParseInfo jpi )
  {
    // Initialize.
    filedata = jpi.filedata;
    // Attribute text starts right after the tag name, so the closing-tag search skips
    // "<jsp:forward" itself.
    bodyBegin = jpi.nextpos + "<jsp:forward".length();
    boolean hasBody = false;

    // Find the end of the forward tag.  The forward tag must end with '>' or '/>'.
    //
    StringBuffer orig = new StringBuffer();
    int closingTag = findClosingTag( bodyBegin, orig );

    // -1 from findClosingTag means neither '>' nor '/>' was found.
    if ( closingTag == -1 )
    {
      System.out.println( "JSP10Servlet:  failed to find end of forward tag('>' or '/>')" );
      return -1;
    }

    // Does the forward have a body?
    if ( orig.toString().equalsIgnoreCase("true") )
    {
      hasBody = true;
    }

    // Extract the attributes.
    if ( !extractAttributes( filedata.substring(bodyBegin,closingTag) ) )
    {
      return -1;
    }

    // Check for attributes and only one attribute and it must be a page.
    String attr;

    // Exactly one attribute, named "page", is accepted; format relies on it being at index 0.
    if ( attrNames.size() == 0 )
    {
      System.out.println( "JSP10Servlet:  forward action must have an attribute." );
      return -1;
    }
    else if ( attrNames.size() > 1 )
    {
      System.out.println( "JSP10Servlet:  forward action can only have 1 attribute." );
      return -1;
    }
    else
    {
      attr = (String)attrNames.elementAt(0);
      if ( !attr.equals("page") )
      {
        System.out.println( "JSP10Servlet:  forward action can only have page attribute not " + attr + " attribute." );
        return -1;
      }
    }

    // Parse for <jsp:param> tags.
    if ( !hasBody )
    {
      // Without a body the action ends at the closing '>' of the start tag.
      return (closingTag+1);
    }

    bodyBegin = closingTag + 1;
    // The first "</jsp:forward>" after the start tag ends the body; nesting is not tracked.
    bodyEnd = filedata.indexOf( "</jsp:forward>" , bodyBegin );
    if ( bodyEnd == -1 )
    {
      System.out.println( "JSP10Servlet:  failed to find end of forward tag('</jsp:forward>')" );
      return -1;
    }

    if ( !parseBodyForParamTags( filedata.substring(bodyBegin,bodyEnd) ) )
    {
      return -1;
    }

    // bodyEnd is left on the last character of the body.
    bodyEnd--;
    // Worked example: body ending at index 99 gives bodyEnd 99, so the result is 100 plus the
    // 14-character end tag, 114.
    return (bodyEnd + 1 + "</jsp:forward>".length());
  }



  public void format( JSP10FormatInfo jfi )
  {
    PrintStream out = jfi.out;
    String spacing = jfi.indent;
    String params = getParamQueryString();

    // The "if ( true )" wrapper lets the generated "return;" sit before further generated
    // statements without making them unreachable code.
    out.println( spacing + "if ( true )" );
    out.println( spacing + "{" );

    // Variables to use to sort out scriptlet/expression from raw string.
    String page = (String)attrValues.elementAt(0);

    // A "<%= ... %>" value is emitted as a Java expression: three characters are cut from the
    // front and two from the back.
    if ( page.startsWith("<%=") )
    {
      String expr = page.substring( 3 , page.length()-2 );

      if ( params.length() > 0 )
      {
        out.println( spacing + "    pageContext.forward( String.valueOf( " + expr + " ) + " + params + " );" );
      }
      else
      {
        out.println( spacing + "    pageContext.forward( String.valueOf( " + expr + " ) );" );
      }
    }
    else
    {
      if ( params.length() > 0 )
      {
        out.println( spacing + "    pageContext.forward( \"" + page + "\" + " + params + " );" );
      }
      else
      {
        out.println( spacing + "    pageContext.forward( \"" + page + "\" );" );
      }
    }

    // Nothing after a forward may run in the generated page, so the service method returns.
    out.println( spacing + "    return;" );

    out.println( spacing + "}" );
  }

}
