package seldabex.servletexec;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.http.HttpServlet;

public final class AdminServlet extends HttpServlet {
    private static boolean msie = false;

    private static void EditServlet( boolean add, Request req, Response res, 
                                     JSOutputStream writer, String postdata, 
                                     ServerHostInfo shi ) throws IOException {
        int loadorder = -1;
        boolean loadatinit = false;
        String servletName  = null;
        String servletClass = null;
        String servletCodeBase = null;
        String oldServletName = null;
        JSServletConfig servletprefs = null;
        servletName = req.getParameter( "servletName" );
        servletClass = req.getParameter( "servletClass" );
        
        // Both fields must be non-blank after trimming. Otherwise the form is shown again with the
        // error and nothing is changed.
        if (servletName == null || servletName.trim().length() == 0 || 
            servletClass == null || servletClass.trim().length() == 0 ) {            
            ReturnEditServlet( add, "<P CLASS=\"errorText\">! ERROR: Servlet Name and Servlet Class must both be configured</P>", req,res, writer, shi );
            return;
        } else {
            
            ///////////////////////////////////////////////////////////////////
            //
            // If this is a new servlet, then be sure that the servlet name
            // has not already been used for something else.
            //
            ///////////////////////////////////////////////////////////////////
        
            if( add == true && shi.servletsPrefs.get(servletName) != null ) {
              ReturnEditServlet( add, "<P CLASS=\"errorText\">! ERROR: Servlet Name \"" + 
                                 encodeHtml( servletName ) + "\" is already configured</P>", req, res, writer, shi );
              return;
            }
            
            // Load order and load-at-init are not posted by this form. They are carried over from
            // the existing entry, so an edit keeps them. When there is no old entry they stay at
            // -1 and false.
            oldServletName = req.getParameter( "oldServletName" );
            servletprefs = shi.getServlet( oldServletName );
            if( servletprefs != null ) {
               loadorder  = servletprefs.getLoadOrder( );
               loadatinit = servletprefs.getLoadAtInit( );
            }
            
            ///////////////////////////////////////////////////////////////////
            //
            // In any case, the old named servlet must first be removed
            //
            ///////////////////////////////////////////////////////////////////
            
            shi.removeServlet( oldServletName );
            servletCodeBase = req.getParameter( "servletCodeBase" );
            // The suffix ".class" is 6 characters, so "pkg.Foo.class" becomes "pkg.Foo".
            if ( servletClass.endsWith( ".class" )) {
             
                servletClass = servletClass.substring(0, servletClass.length() - 6);
            }
            Vector argNames  = new Vector( );
            Vector argValues = new Vector( );
            Vector valueSeps = new Vector( );                
            // i is the index of the next expected init-argument row. Posted pairs are walked in
            // order, and only a pair named "argName" + i is taken. A row with a blank name or a
            // blank value still advances i, so later rows keep matching. A pair whose name skips
            // ahead of i, such as argName2 while i is 1, is passed over.
            int i = 0;
            Decoder d = new Decoder( postdata );
            NVPair nv;
            while ( (nv = d.getNVPair()) != null ) {
                String argName = "argName" + Integer.toString(i); 
                if ( nv.name.equals( argName ) ) {
                    String argname = req.getParameter( argName );
                    if ( argname != null && argname.length() != 0 ) { 
                        String values = "argValue" + Integer.toString(i);
                        String argvalue = req.getParameter( values );
                        if ( argvalue != null && argvalue.length() != 0 ) {
                            // A double quote is the separator unless the value has a double quote
                            // after its first character. In that case a single quote is used, so
                            // the stored value is not cut short.
                            String valueSep = "\"";
                            if ( argvalue.indexOf('\"') > 0 ) {
                                valueSep = "'";
                            }
                            argNames.addElement ( argname );
                            argValues.addElement( argvalue );
                            valueSeps.addElement( valueSep );
                            i++;
                        }
                        else i++;
                    }
                    else i++;
                }
            }                
            JSServletConfig jsc = new JSServletConfig( shi.context, servletName, 
                                                       servletClass, servletCodeBase, 
                                                       "no", argNames, argValues, valueSeps );
            jsc.setLoadOrder ( loadorder  );
            jsc.setLoadAtInit( loadatinit );
            
            ///////////////////////////////////////////////////////////////////
            //
            // Add, or replace servlet, and write the preference file
            //
            ///////////////////////////////////////////////////////////////////
           
            shi.servletsPrefs.put( jsc.getServletName(), jsc );
            
            // Servlets set to load at init are appended to initOrder after the new entry is
            // stored.
            if ( jsc.getLoadAtInit() ) {
                shi.initOrder.addElement( jsc.getServletName() );
            }
            // The preference file is written only after the in-memory map has been updated, so the
            // file matches the map.
            shi.WriteServletsPrefs( );
            if ( add ) {
                
                ReturnServlets( "<P CLASS=\"infoText\">* " + encodeHtml( servletName ) + 
                                " Added Successfully</P>", req, res, writer, shi );
            } else {            
                
                ReturnEditServlet( false, "<P CLASS=\"infoText\">* " + encodeHtml( servletName ) + 
                                   " Updated Successfully</P>", req, res, writer, shi );
            }        
        }
    }

    private static void ReturnAliases( Request request, Response res, 
                                       JSOutputStream writer, ServerHostInfo shi ) 
                                     throws IOException {
       
        // The input width depends only on the static msie flag.
        String fieldSize = msie ? "40" : "30";
        res.setContentType( "text/html" );
        writer.print( StandardHeader( request.getRequestURI() + "?SetAliases",
                                      "Servlet Aliases", shi.serverHost, 
                                      request.getHeader("USER-AGENT"))); 
        writer.print( "<P>Enter data into the blank input fields at the top of the form to create a new servlet alias. " );
        writer.print( "To delete a servlet alias, edit the alias and servlet name so that both fields are blank.</P>" );
        writer.println( "<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">" );
        writer.println( "<th>Alias</th>" );
        writer.println( "<th>Servlet Name(s)</th>" );
        writer.print( "<tr>" );
        writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + " name=\"servletAlias\"></td>" );
        writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + " name=\"servletNames\"></td>" );
        writer.print( "</tr>" );
        // Prefix rows come first, then suffix rows, each in stored order. Every row posts the same
        // two field names, servletAlias and servletNames, which SetAliases reads back as
        // alternating pairs.
        int len = shi.prefixAliases.size();
        for ( int i = 0; i < len; i++ ) {
            String alias = (String)shi.prefixAliases.elementAt(i);
            Vector servlets = (Vector)shi.prefixServlets.elementAt(i);
            writer.print( "<tr>" );
            writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + 
                          " name=\"servletAlias\" value=\"" + encodeHtml( alias ) + "\"></td>" );
            writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + 
                          " name=\"servletNames\" value=\"" );
            for ( int j = 0; j < servlets.size(); j++ ) {
                writer.print( encodeHtml( (String) servlets.elementAt(j) ) );
                // Names are joined with a bare comma. SetAliases splits on commas and trims each
                // name, so this round-trips.
                if ( j + 1 < servlets.size() ) writer.print( "," );
            }
            writer.print( "\"></td>" );
            writer.print( "</tr>" );
        }
        len = shi.suffixAliases.size();
        for ( int i = 0; i < len; i++ ) {
            String alias = (String)shi.suffixAliases.elementAt(i);
            Vector servlets = (Vector) shi.suffixServlets.elementAt(i);
            writer.print( "<tr>" );
            writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + 
                          " name=\"servletAlias\" value=\"" + encodeHtml( alias ) + "\"></td>" );
            writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize +
                          " name=\"servletNames\" value=\"" );
            for ( int j = 0; j < servlets.size(); j++ ) {
                writer.print( encodeHtml( (String) servlets.elementAt(j) ) );
                if ( j + 1 < servlets.size() ) writer.print( "," );
            }
            writer.print( "\"></td>" );
            writer.print( "</tr>" );
        }
        
        writer.print( "</TABLE><P><input type=\"Submit\" name=\"Submit\" value=\"Submit\">" );
        writer.print( "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">" );
        if( ServletExec.context.getServerType() == 5 ) {
           writer.print( "<P CLASS=\"alertText\">After being configured on this page,  " );
           writer.print( "a directive for each Servlet Alias must be manually added to the appropriate web server " );
           writer.print( "configuration file:</P>" );
           writer.print( "<UL CLASS=\"alertText\"><LI><TT>servletexec.properties</TT> for Microsoft IIS" );
           writer.print( "<LI><TT>obj.conf</TT> for Netscape Enterprise or iPlanet Web Server" );
           writer.print( "<LI><TT>httpd.conf</TT> for Apache" );
           writer.print( "</UL><P CLASS=\"alertText\">The web server must then be restarted for the changes to take effect.</P>" );
       }
       writer.println( "<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>" );
       writer.println( "<tr><td bgcolor=#eeeeee>" );
       writer.print( "<H3>Quick Help:</H3>" );
       writer.print( "<UL><LI><b>servlet names</b> must be defined on the <A HREF=\"" + encodeHtml( request.getRequestURI() ) +
                     "?servlets.html\">Configure Servlets</A> page" );
       writer.print( "<LI><b>servlet chains</b> can be created by entering multiple servlet names, " );  
       writer.print( "separated by commas" );
       writer.print( "<LI>a <b>suffix alias</b> is one that begins with '*'; any URL that ends with the suffix invokes " ); 
       writer.print( "the specified servlet or servlet chain" );
       writer.print( "<LI>an alias which is not a suffix alias is a <b>prefix alias</b>; any URL that begins with ");
       writer.print( "the prefix invokes the specified servlet or servlet chain" ); 
       writer.print( "<LI>if a URL matches both a prefix and suffix alias, only the servlet or servlet chain specified by the " );
       writer.print( "prefix alias is invoked (prefix aliases are checked before suffix aliases)</UL>" );
       writer.println( "</td></tr></table>" );
       writer.print( "</FORM></DIV></BODY></HTML>" );
    }

    // add servlet alias to ServerHostInfo and config file
    private static void SetAliases( Request req, Response res, JSOutputStream writer, 
                                    String postdata, ServerHostInfo shi ) throws IOException {
        // With no post data, the page is only shown again and the stored aliases are left as they
        // are.
        if( postdata != null ) {
           Decoder d = new Decoder( postdata );
           NVPair nvalias;
           
           // reset old alias maps before parsing new entries... this allows
           // aliases to be deleted by editing them so they are blank! 
           shi.prefixAliases.removeAllElements();
           shi.prefixServlets.removeAllElements();
           shi.suffixAliases.removeAllElements();
           shi.suffixServlets.removeAllElements();

           // Pairs must arrive as servletAlias followed by its servletNames. The first pair with
           // another name, such as Submit, ends the parsing.
           while ( ( nvalias = d.getNVPair()) != null ) {
               if( !nvalias.name.equalsIgnoreCase( "servletAlias" ) ) {
                   break;
               }
               NVPair nvservlet = d.getNVPair();
               // something configured for both alias and servlet name?
               
               if( nvalias.value.length() > 0 && nvservlet.value.length() > 0 ) {
                   StringTokenizer lSt = new StringTokenizer ( nvservlet.value, "," );
                   Vector servlets = new Vector( );
                   while ( lSt.hasMoreTokens() ) {
                       servlets.addElement( lSt.nextToken().trim() );
                   }
                   //////////////////////////////////////////////////////
                   // This portion adds the alias and servlet name(s) to the     
                   // ServerHostInfo vectors (maps) but must be kept in order by length
                   // so that the more specific aliases are followed by the 
                   // more general alias. Suffix aliases are sorted separately.
                   if( nvalias.value.charAt(0) == '*' ) {
                       int len = shi.suffixAliases.size();
                       int i;
                       for ( i=0; i < len; i++ ) {
                           // compare length of the new alias to element #i
                           String sAlias = (String)shi.suffixAliases.elementAt(i);
                           // Insertion keeps the list longest-first. Only a strictly longer alias
                           // goes ahead, so aliases of equal length keep their posted order. For
                           // example, with "*.shtml" (7) and "*.x" (3) stored, a new "*.html" (6)
                           // goes in at index 1.
                           if ( nvalias.value.length() > sAlias.length() ) {
                               shi.suffixAliases.insertElementAt(  nvalias.value, i );
                               shi.suffixServlets.insertElementAt( servlets,      i );
                               break;
                           }
                       }
                       if ( i == len ) {
                           shi.suffixAliases.addElement( nvalias.value );
                           shi.suffixServlets.addElement( servlets );
                       }
                   }                   
                   else {// prefix
                       // A leading '/' is added before the length comparison. So "foo" is stored
                       // as "/foo" and sorted as length 4.
                       if ( nvalias.value.charAt(0) != '/' ) {
                           nvalias.value = new StringBuffer(String.valueOf('/')).append(nvalias.value).toString();
                       }
                       int len = shi.prefixAliases.size();
                       int i;
                       for ( i=0; i < len; i++ ) {
                           String sAlias = (String)shi.prefixAliases.elementAt(i);
                           if ( nvalias.value.length() > sAlias.length() ) {
                               shi.prefixAliases.insertElementAt(  nvalias.value, i );
                               shi.prefixServlets.insertElementAt( servlets,      i );
                               break;
                           }
                       }
                       if ( i == len ) {
                           shi.prefixAliases.addElement( nvalias.value );                                                       shi.prefixServlets.addElement( servlets );
                       } 
                   }
               }
           }
           // The file is rewritten from the rebuilt vectors. Rows left blank are gone from both.
           shi.WriteAliasesPrefs( );
        }        
        ReturnAliases( req, res, writer, shi );
    }

    private static void ReturnFilters( Request request, Response res,
                                       JSOutputStream writer, ServerHostInfo shi )
                                     throws IOException {
        
        String fieldSize = msie ? "40" : "30";
        res.setContentType( "text/html" );
        writer.print( StandardHeader( request.getRequestURI() + "?SetFilters", "Servlet Response Filters",
                                      shi.serverHost, request.getHeader("USER-AGENT"))); 
        writer.print("<P>Enter data into the blank input fields at the top of the form to create a new servlet response filter. " );
        writer.print("To delete a servlet response filter, edit the MIME type and servlet name so that both fields are blank.</P>" );
        writer.print( "<TABLE BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66 WIDTH=\"96%\">" );
        writer.print( "<th>Mime Type</th>" );
        writer.print( "<th>Servlet Name</th>" );
        writer.print( "<tr>" );
        writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + " name=\"mimeType\"></td>" );
        writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + " name=\"servletName\"></td>" );
        writer.print( "</tr>" );

        // Rows appear in whatever order keys() yields, not in the order they were entered.
        Enumeration mimetypes = shi.servletFilters.keys();
        String mimetype, servlet;
        if ( mimetypes != null ) {
            while ( mimetypes.hasMoreElements() ) {
                mimetype = (String)mimetypes.nextElement();
                servlet = (String)shi.servletFilters.get( mimetype );
                writer.print( "<tr>" );
                writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + 
                              " name=\"mimeType\" value=\"" + encodeHtml( mimetype ) + "\"></td>" );
                writer.print( "<td align=center bgcolor=#ffffee class=\"normalText\"><input type=text size=" + fieldSize + 
                              " name=\"servletName\" value=\"" + encodeHtml( servlet ) + "\"></td>" );
                writer.print( "</tr>" );
            }
        }
        writer.print( "</table><p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">" );
        writer.print( "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\"></CENTER>" );
        writer.println( "<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>" );
        writer.println( "<tr><td bgcolor=#eeeeee>" );
        writer.print( "<H3>Quick Help:</H3>" );
        writer.print( "<UL><LI><b>servlet names</b> must be defined on the <A HREF=\"" + encodeHtml( request.getRequestURI() ) + 
                      "?servlets.html\">Configure Servlets</A> page" );
        writer.print( "<LI>a servlet can be mapped to a MIME type (for example: text/html) to allow it to " );
        writer.print( "<b>filter</b> responses before they are sent to the client" );
        writer.print( "<LI>only one servlet can be mapped to a specific MIME type" );
        writer.print( "<LI>servlet chains cannot be mapped to MIME types</UL>" );
        writer.println( "</td></tr></table>" );
        writer.print( "</FORM></DIV></BODY></HTML>" );
    }

    private static void SetFilters( Request req, Response res, 
                                    JSOutputStream writer, 
                                    String postdata, 
                                    ServerHostInfo shi ) throws IOException {
        // With no post data, the page is only shown again and the filter map is not touched.
        if( postdata != null ) {
           Decoder d = new Decoder( postdata );
           NVPair nvmime;
           shi.servletFilters.clear(); // reset old filter map before parsing entries 
           // Pairs must arrive as mimeType followed by its servletName. The first pair with
           // another name ends the parsing.
           while ( ( nvmime = d.getNVPair()) != null ) {
               if( !nvmime.name.equalsIgnoreCase( "mimeType" ) ) {
                   break;
               }
               NVPair nvservlet = d.getNVPair();
               // something configured for both mime type and servlet name?
               if( nvmime.value.length() > 0 && nvservlet.value.length() > 0 ) {
                   // Each MIME type maps to one servlet. If the same type is posted twice, the
                   // later row wins.
                   shi.servletFilters.put(nvmime.value,nvservlet.value);
               }
           }
           shi.WriteFiltersPrefs( );
        }        
        ReturnFilters( req, res, writer, shi );
    }

    /**
     * A null input returns null. Otherwise &, <, >, " and ' are replaced by entities, so a stored
     * value cannot end the double-quoted attribute or the text it is written into. For example,
     * a"b<c becomes a&quot;b&lt;c.
     */
    private static String encodeHtml( String s ) {
        if ( s == null ) return null;
        StringBuffer sb = new StringBuffer( s.length() );
        for ( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            switch ( c ) {
                case '&':  sb.append( "&amp;" );  break;
                case '<':  sb.append( "&lt;" );   break;
                case '>':  sb.append( "&gt;" );   break;
                case '"':  sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" );  break;
                default:   sb.append( c );
            }
        }
        return sb.toString();
    }

    private static void AppendLoggingScript( StringBuffer sb ) {
        sb.append( "<script language=\"JavaScript\">\n" );
        sb.append( "<!-- begin to hide script contents from old browsers\n" );
        // isValidNum must be defined before confirmSubmit uses it, so it is appended first.
        AppendValidNumScript( sb );
        sb.append( "function confirmSubmit( form )\n" );
        sb.append( "{\n" );
        // The field names slogbuf and slogroll must match the inputs of the logging form. The
        // allowed ranges are 10 to 200 and 8 to 5000, and each alert text must state the same
        // limits as its check.
        sb.append( "    if ( isValidNum( form.slogbuf.value, 10, 200 ) == 0 )\n" );
        sb.append( "    {\n" );
        sb.append( "    \talert( 'Servlet Log Buffer Limit must be within the range 10 to 200.' );\n" );
        sb.append( "    \treturn (false);\n" );
        sb.append( "    }\n" );    
        sb.append( "    if ( isValidNum( form.slogroll.value, 8, 5000 ) == 0 )\n" );
        sb.append( "    {\n" );
        sb.append( "    \talert( 'Servlet Log Rollover Limit must be within the range 8 to 5000.' );\n" );
        sb.append( "    \treturn (false);\n" );
        sb.append( "    }\n" );    
        sb.append( "    return (true);\n" );
        sb.append( "}\n" );
        sb.append( "// end hiding script from old browsers -->\n" );        
        sb.append( "</script>\n" );
    }
    
}
