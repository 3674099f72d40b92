/*
 * Parses a jsp:getProperty action from the page text and emits one Java statement for it. parse
 * finds the end of the opening tag and pulls out its attributes. It then has storeAttributes check
 * that there is exactly one name and one property attribute, and keeps their values in fields. If
 * the tag has a body, parse skips it up to the closing tag. format later writes an out.print call
 * that looks up the named attribute through pageContext and passes it, with the property name, to
 * JSP10Servlet.getProperty.
 */
package seldabex.servletexec;

import java.io.PrintStream;

public final class JSP10GetPropertyTag extends JSP10Tag
{
  /**
   * Both fields stay null until storeAttributes sees the matching attribute, so a non-null value
   * there marks a duplicate.
   */
  private String beanName = null;
  private String property = null;

  public int parse( JSP10ParseInfo jpi )
  {
    // Initialize.
    filedata = jpi.filedata;
    // Starts scanning just past the 16-character tag name, so a tag at position 10 gives a
    // bodyBegin of 26.
    bodyBegin = jpi.nextpos + "<jsp:getProperty".length();
    boolean hasBody = false;

    // Find the end of the getProperty tag.  The getProperty tag must end with '>' or '/>'.
    //
    StringBuffer orig = new StringBuffer();
    int closingTag = findClosingTag( bodyBegin, orig );

    if ( closingTag == -1 )
    {
      System.out.println( "JSP10Servlet:  failed to find end of getProperty tag('>' or '/>')" );
      return -1;
    }

    // Does the getProperty have a body?
    if ( orig.toString().equalsIgnoreCase("true") )
    {
      hasBody = true;
    }

    // Extract the attributes.
    if ( !extractAttributes( filedata.substring(bodyBegin,closingTag) ) )
    {
      return -1;
    }

    // Store name and property attribute values.  Both must be there and only 1.
    if ( !storeAttributes() )
    {
      return -1;
    }

    // Skip past the body, if any.
    if ( !hasBody )
    {
      return (closingTag+1);
    }

    bodyBegin = closingTag + 1;
    // The body itself is never examined; only the position of the closing tag matters.
    bodyEnd = filedata.indexOf( "</jsp:getProperty>" , bodyBegin );
    if ( bodyEnd == -1 )
    {
      System.out.println( "JSP10Servlet:  failed to find end of getProperty tag('</jsp:getProperty>')" );
      return -1;
    }

    // bodyEnd is left on the last character of the body.
    bodyEnd--;
    // If the closing tag is found at 200, bodyEnd drops to 199 and the result is 218, the index
    // just past the 18-character closing tag.
    return (bodyEnd + 1 + "</jsp:getProperty>".length());
  }



  private boolean storeAttributes()
  {
    if ( attrNames.size() == 0 )
    {
      System.out.println( "JSP10Servlet:  getProperty action must have an attribute." );
      return false;
    }

    for ( int i=0; i<attrNames.size(); i++ )
    {
      String attr = (String)attrNames.elementAt(i);
      String value = (String)attrValues.elementAt(i);

      if ( attr.equals("name") )
      {
        if ( beanName != null )
        {
          System.out.println( "JSP10Servlet:  getProperty can only have 1 name attribute." );
          return false;
        }
        beanName = value;
      }
      else if ( attr.equals("property") )
      {
        if ( property != null )
        {
          System.out.println( "JSP10Servlet:  getProperty can only have 1 property attribute." );
          return false;
        }
        property = value;
      }
      else
      {
        System.out.println( "JSP10Servlet:  getProperty doesn't recognize " + attr + " attribute." );
        return false;
      }
    }

    if ( beanName == null )
    {
      System.out.println( "JSP10Servlet:  getProperty must have an name attribute." );
      return false;
    }
    if ( property == null )
    {
      System.out.println( "JSP10Servlet:  getProperty must have a property attribute." );
      return false;
    }

    return true;
  }



  public void format( JSP10FormatInfo jfi )
  {
    PrintStream out = jfi.out;
    String spacing = jfi.indent;

    out.println( spacing + "out.print( JSP10Servlet.getProperty( pageContext.findAttribute( \"" + beanName + "\" ), \"" + property + "\" ) );" );
  }

}
