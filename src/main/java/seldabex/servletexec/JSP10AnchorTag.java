/*
 * Rewrites an HTML anchor tag so that its href value goes through response.encodeURL at request
 * time. parse must run before format: it stores the tag's span (bodyBegin through bodyEnd,
 * inclusive) and the href value's span in fields, and returns the index after the tag, or -1 on
 * malformed input. format then emits generated print statements from those fields, and echoes the
 * tag unchanged when no href was found.
 */
package seldabex.servletexec;

final public class JSP10AnchorTag extends JSP10Tag {
  /**
   * Start (inclusive) and end (exclusive) of the href value within filedata, with any quotes left
   * outside; parse sets them and format reads them.
   */
  private int hrefValueBegin;
  private int hrefValueEnd;

  /**
   * parse sets this to false when no "href" fits inside the tag, and format then copies the whole
   * tag as plain text.
   */
  private boolean foundhref = true;
  
  
  public int parse(JSP10ParseInfo parseInfo) {
    filedata = parseInfo.filedata;
    bodyBegin = parseInfo.nextpos;
      
    bodyEnd = findClosingTag(bodyBegin + "<a".length());
    if (bodyEnd == -1) {
      System.out.println("JSP10Servlet:  failed to find end of anchor tag('>')");
      return -1;
    }

    // Move past <a
    hrefValueBegin = bodyBegin + "<a".length();
    while (true) {
      // The match ignores case, so "HREF" is found too; the scan moves one character at a time
      // from just after "<a".
      if (filedata.regionMatches(true, hrefValueBegin, "href", 0, 4)) {
        // Move past href
        hrefValueBegin += 4;

        // Move to the '=' after href
        while (filedata.charAt(hrefValueBegin) != '=') {
          if(hrefValueBegin > bodyEnd){
            System.out.println("JSP10Servlet:  a <a ...> tag is missing a href value(1).");
            return -1;
          }
          hrefValueBegin++;
        }
    
        // Move past '=' and any following spaces
        hrefValueBegin++;
        while (filedata.charAt(hrefValueBegin) == ' ') {
          if(hrefValueBegin > bodyEnd){
            System.out.println("JSP10Servlet:  a <a ...> tag is missing a href value(2).");

            return -1;
          }
        hrefValueBegin++;
        }
      
        // Determine type of termination
        int circumflexType = ' ';
        if (filedata.charAt(hrefValueBegin) == '"') {
          circumflexType = '"';
          hrefValueBegin++;
        
        } else if (filedata.charAt(hrefValueBegin) == '\'') {
          circumflexType = '\'';
          hrefValueBegin++;
        }

        // For <a href="x.jsp"> starting at index 0, bodyEnd is 15 and the value starts at 9; this
        // scan stops at the quote at 14, giving "x.jsp". An unquoted value ends at a space or at
        // bodyEnd, so the closing '>' stays outside the value.
        hrefValueEnd = hrefValueBegin;
        while ((filedata.charAt(hrefValueEnd) != circumflexType) &&  
                ! ((hrefValueEnd == bodyEnd) &&  // Some pages have no " at the end
                (circumflexType==' ')      )     //   such as, <a href="blah.jsp?q=2>Click here</a>
        ){
          if(hrefValueEnd > bodyEnd){
            System.out.println("JSP10Servlet:  a <a ...> tag has a bad href value.");
            return -1;
          }

          hrefValueEnd++;
        }
        break;
      } 
      hrefValueBegin++;

      // Gives up once "href" can no longer fit before bodyEnd.
      if(hrefValueBegin+4 > bodyEnd){
        foundhref = false;
        break;
      }
    }
    // The caller resumes parsing just after the tag's last character.
    return bodyEnd + 1;
  }

  public void format(JSP10FormatInfo formatInfo)
  {
    if(foundhref){
      String hrefvalue = filedata.substring(hrefValueBegin, hrefValueEnd);
  
      // Three prints are emitted: the tag text before the value, the encoded value, and the rest
      // from hrefValueEnd through '>'. For the example above they print <a href=", x.jsp and ">.
      formatInfo.out.println( formatInfo.indent + "out.print( \"" +
                              escapeTemplateData(filedata.substring(bodyBegin, hrefValueBegin)) +
                              "\" );");
  
      if(hrefvalue.startsWith("<%=")){
        // A value such as <%= url %> loses its leading "<%=" and trailing "%>", so " url " is
        // compiled as a Java expression inside encodeURL instead of being printed as text.
        String hrefvalueexpr = hrefvalue.substring(3, hrefvalue.length()-2);
        formatInfo.out.println( formatInfo.indent + "out.print( response.encodeURL( String.valueOf( " +
                                hrefvalueexpr + ") ) );");
      } else {
        formatInfo.out.println( formatInfo.indent + "out.print( response.encodeURL( \"" + escapeTemplateData(hrefvalue) + "\" ) );");
      }
      formatInfo.out.println( formatInfo.indent + "out.print( \"" +
                              escapeTemplateData(filedata.substring(hrefValueEnd, bodyEnd + 1)) +
                              "\" );");
    }else{
      formatInfo.out.println( formatInfo.indent + "out.print( \"" +
                              escapeTemplateData(filedata.substring(bodyBegin, bodyEnd + 1)) +
                              "\" );");      
    }
  }
}
