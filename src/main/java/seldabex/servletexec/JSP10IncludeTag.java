/*
 * Parses a jsp:include action and emits the Java call that performs it. parse accepts exactly two
 * attributes, page and flush, in either order, and flush must be true. If the tag has a body, the
 * text up to the closing tag goes to parseBodyForParamTags. format finds which position holds page
 * and writes a pageContext.include call, appending the parameter query string when it is
 * non-empty.
 */
package seldabex.servletexec;

import java.io.PrintStream;

public final class JSP10IncludeTag extends JSP10Tag
{
  public int parse( JSP10ParseInfo jpi )
  {
    // Initialize.
    filedata = jpi.filedata;
    // Skips the 12 characters of the tag name, so with nextpos 40, scanning starts at 52.
    bodyBegin = jpi.nextpos + "<jsp:include".length();
    boolean hasBody = false;

    // Find the end of the include tag.  The include tag must end with '>' or '/>'.
    //
    StringBuffer orig = new StringBuffer();
    int closingTag = findClosingTag( bodyBegin, orig );

    if ( closingTag == -1 )
    {
      System.out.println( "JSP10Servlet:  failed to find end of include tag('>' or '/>')" );
      return -1;
    }

    // Does the include have a body?
    if ( orig.toString().equalsIgnoreCase("true") )
    {
      hasBody = true;
    }

    // Extract the attributes.
    if ( !extractAttributes( filedata.substring(bodyBegin,closingTag) ) )
    {
      return -1;
    }

    // There must be exactly a page and a flush attribute, in either order.
    String attr1, attr2;
    // Ends up holding the flush attribute's value in both orders: the value at position 1 when
    // page comes first, and the value at position 0 when flush comes first.
    String flush = null;

    if ( attrNames.size() < 2 )
    {
      System.out.println( "JSP10Servlet:  include action must have a page and flush attribute." );
      return -1;
    }
    else if ( attrNames.size() > 2 )
    {
      System.out.println( "JSP10Servlet:  include action can only have a page and flush attribute." );
      return -1;
    }
    else
    {
      String pageattr = "page";
      String pagevalue = null;
      String flushattr = "flush";
      String flushvalue = null;

      // pagevalue and flushvalue simply hold the values at positions 0 and 1, whatever their
      // attribute names are.
      attr1 = (String)attrNames.elementAt(0);
      pagevalue = (String)attrValues.elementAt(0);
      attr2 = (String)attrNames.elementAt(1);
      flushvalue = (String)attrValues.elementAt(1);

      if ( attr1.equals(pageattr) )
      {
        // Good so far.  Make sure second attribute flush.

        if ( attr2.equals(flushattr) )
        {
          flush = flushvalue;
        }
        else
        {
          System.out.println( "JSP10Servlet:  include action can only have a page and flush attribute not " + attr2 + " attribute." );
          return -1;
        }
      }
      else if ( attr1.equals(flushattr) )
      {
        // Good so far.  Make sure second attribute page.

        if ( attr2.equals(pageattr) )
        {
          flush = pagevalue;
        }
        else
        {
          System.out.println( "JSP10Servlet:  include action can only have a page and flush attribute not " + attr2 + " attribute." );
          return -1;
        }
      }
      else
      {
        System.out.println( "JSP10Servlet:  include action can only have a page and flush attribute not " + attr1 + " attribute." );
        return -1;
      }

      // Now just check flush value.
      if ( !flush.equals("true") )
      {
        System.out.println( "JSP10Servlet:  include action's flush attribute can only have a value of true not " + flush + "." );
        return -1;
      }
    }

    // Parse for <jsp:param> tags.
    if ( !hasBody )
    {
      return (closingTag+1);
    }

    bodyBegin = closingTag + 1;
    bodyEnd = filedata.indexOf( "</jsp:include>" , bodyBegin );
    if ( bodyEnd == -1 )
    {
      System.out.println( "JSP10Servlet:  failed to find end of include tag('</jsp:include>')" );
      return -1;
    }

    // Only the text between the opening tag and the first closing tag is passed on for param
    // parsing.
    if ( !parseBodyForParamTags( filedata.substring(bodyBegin,bodyEnd) ) )
    {
      return -1;
    }

    // bodyEnd is left on the last character of the body.
    bodyEnd--;
    // If the closing tag is at 100, bodyEnd drops to 99 and the result is 114, the index just past
    // the 14-character closing tag.
    return (bodyEnd + 1 + "</jsp:include>".length());
  }



  public void format( JSP10FormatInfo jfi )
  {
    PrintStream out = jfi.out;
    String spacing = jfi.indent;
    String params = getParamQueryString();

    String page;
    // parse has already required exactly two attributes, page and flush, so when position 0 is not
    // page, position 1 is.
    if ( ((String)attrNames.elementAt(0)).equals("page") )
    {
      page = (String)attrValues.elementAt(0);
    }
    else
    {
      page = (String)attrValues.elementAt(1);
    }

    // Variables to use to sort out scriptlet/expression from raw string.

    if ( page.startsWith("<%=") )
    {
      // Drops the leading <%= and the last two characters, so <%= url %> yields the expression
      // text ' url ', which the generated code wraps in String.valueOf.
      String expr = page.substring( 3 , page.length()-2 );

      if ( params.length() > 0 )
      {
        out.println( spacing + "pageContext.include( String.valueOf( " + expr + " ) + " + params + " );" );
      }
      else
      {
        out.println( spacing + "pageContext.include( String.valueOf( " + expr + " ) );" );
      }
    }
    else
    {
      if ( params.length() > 0 )
      {
        out.println( spacing + "pageContext.include( \"" + page + "\" + " + params + " );" );
      }
      else
      {
        out.println( spacing + "pageContext.include( \"" + page + "\" );" );
      }
    }
  }

}
