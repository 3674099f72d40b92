package seldabex.servletexec;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.http.HttpServlet;

public final class AdminServlet extends HttpServlet
{
   // Static data
   private static boolean msie = false ;
   private static boolean rootuser = false ;


   private static void SetSession( Request request, Response response, JSOutputStream stream, String query, ServerHostInfo info )
   throws IOException
   {
      // Not authorized for operation
      if( ! AdminServlet.rootuser )
      {
         response.setStatus( 401 ) ;
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"" ) ;
         stream.print( "ServletExec Admin Authorization Failed. (not admin user)" ) ;
         return ;
      }

      NVPair pair ;
      Decoder decoder ;

      // Set all session tracking to default
      if( request.getParameter( "setDefaults" ) != null )
      {
         info.sessionContext.setSessionsEnabled( true ) ;
         info.sessionContext.setUrlrewriting( false ) ;
         info.sessionContext.setProtocolswitchrewriting( false ) ;
         info.sessionContext.setCookiesEnabled( true ) ;
         info.sessionContext.setPersistence( true ) ;
         info.sessionContext.setSwapdirectory( "sessionSwap" ) ;
         info.sessionContext.setSwapinterval( 10*1000 ) ;
         info.sessionContext.setMaxresidents( 1024 ) ;
         info.sessionContext.setMaxsessions( 1024 ) ;
         info.sessionContext.setInavalidationInterval( 10*1000 ) ;
         info.sessionContext.setInvalidationtime( 30*60*1000 ) ;
         info.sessionContext.setCookieName( "sesessionid" ) ;

         info.sessionContext.setCookieComment( "ServletExec Session Tracking Cookie" ) ;
         info.sessionContext.setCookieDomain( null ) ;
         info.sessionContext.setCookieMaxAge( -1 ) ;
         info.sessionContext.setCookiePath( "/" ) ;
         info.sessionContext.setCookieSecure( false ) ;
      }
      // Set individual session tracking items
      else if( query != null )
      {
         decoder = new Decoder( query ) ;

         while( (pair=decoder.getNVPair()) != null )
         {
            if( pair.name.equalsIgnoreCase( "sessiontracking" ) )
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
               {
                  info.sessionContext.setSessionsEnabled( true ) ;
               }
               else
               {
                  info.sessionContext.setSessionsEnabled( false ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "urlrewriting" ) )
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
               {
                  info.sessionContext.setUrlrewriting( true ) ;
               }
               else
               {
                  info.sessionContext.setUrlrewriting( false ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "protswitchrewriting" ) )
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
               {
                  info.sessionContext.setProtocolswitchrewriting( true ) ;
               }
               else
               {
                  info.sessionContext.setProtocolswitchrewriting( false ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "cookies" ) )
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
               {
                  info.sessionContext.setCookiesEnabled( true ) ;
               }
               else
               {
                  info.sessionContext.setCookiesEnabled( false ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "persistence" ) )
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
               {
                  info.sessionContext.setPersistence( true ) ;
               }
               else
               {
                  info.sessionContext.setPersistence( false ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "swapdirectory" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  info.sessionContext.setSwapdirectory( pair.value ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "swapinterval" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  try
                  {
                     int val = Integer.parseInt( pair.value ) ;
                     if( val > 0 )
                     {
                        // Convert from seconds to millisecond
                        info.sessionContext.setSwapinterval(val*1000) ;
                     }
                  }
                  catch( NumberFormatException xcpt )
                  {
                     System.out.println( "ServletExec: error parsing Swap Interval: "+xcpt ) ;
                     xcpt.printStackTrace() ;
                  }
               }
            }
            else if( pair.name.equalsIgnoreCase( "maxresidents" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  try
                  {
                     int val = Integer.parseInt( pair.value ) ;
                     if( val > 0 )
                     {
                        info.sessionContext.setMaxresidents(val) ;
                     }
                  }
                  catch( NumberFormatException xcpt )
                  {
                     System.out.println( "ServletExec: error parsing Max Residents: "+xcpt ) ;
                     xcpt.printStackTrace() ;
                  }
               }
            }
            else if( pair.name.equalsIgnoreCase( "maxsessions" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  try
                  {
                     int val = Integer.parseInt( pair.value ) ;
                     if( val > 0 )
                     {
                        if( val < info.sessionContext.getMaxresidents() )
                        {
                           System.out.println( "ServletExec:  Max Sessions must be > or = Max Residents." ) ;
                           System.out.println( "ServletExec:  Max Sessions has been set to Max Residents." ) ;
                           info.sessionContext.setMaxsessions( info.sessionContext.getMaxresidents() ) ;
                        }
                        else
                        {
                            info.sessionContext.setMaxsessions(val) ;
                        }
                     }
                  }
                  catch( NumberFormatException xcpt )
                  {
                     System.out.println( "ServletExec: error parsing Max Sessions: "+xcpt ) ;
                     xcpt.printStackTrace() ;
                  }
               }
            }
            else if( pair.name.equalsIgnoreCase( "inavalidationinterval" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  try
                  {
                     int val = Integer.parseInt( pair.value ) ;
                     if( val > 0 )
                     {
                        info.sessionContext.setInavalidationInterval(val*1000) ;
                     }
                  }
                  catch( NumberFormatException xcpt )
                  {
                     System.out.println( "ServletExec: error parsing Invalidation Interval: "+xcpt ) ;
                     xcpt.printStackTrace() ;
                  }
               }
            }
            else if( pair.name.equalsIgnoreCase( "invalidationtime" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  try
                  {
                     int val = Integer.parseInt( pair.value ) ;
                     if( val > 0 )
                     {
                        info.sessionContext.setInvalidationtime(val*(60*1000)) ;
                     }
                  }
                  catch( NumberFormatException xcpt )
                  {
                     System.out.println( "ServletExec: error parsing Invalidation Time: "+xcpt ) ;
                     xcpt.printStackTrace() ;
                  }
               }
            }
            else if( pair.name.equalsIgnoreCase( "cookiename" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  info.sessionContext.setCookieName( pair.value ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "cookiecomment" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  info.sessionContext.setCookieComment( pair.value ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "cookiedomain" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  info.sessionContext.setCookieDomain( pair.value ) ;
               }
               else
               {
                  info.sessionContext.setCookieDomain( null ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "cookiemaxage" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  try
                  {
                     int val = Integer.parseInt( pair.value ) ;
                     info.sessionContext.setCookieMaxAge( val ) ;
                  }
                  catch( NumberFormatException xcpt )
                  {
                     System.out.println( "ServletExec: error parsing Cookie Max Age: "+xcpt ) ;
                     xcpt.printStackTrace() ;
                  }
               }
            }
            else if( pair.name.equalsIgnoreCase( "cookiepath" ) )
            {
               if( pair.value != null && pair.value.length()>0 )
               {
                  info.sessionContext.setCookiePath( pair.value ) ;
               }
            }
            else if( pair.name.equalsIgnoreCase( "cookiesecure" ) )
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
               {
                  info.sessionContext.setCookieSecure( true ) ;
               }
               else
               {
                  info.sessionContext.setCookieSecure( false ) ;
               }
            }
         }
      }

      info.sessionContext.WriteSessionPrefs() ;
      ReturnSession( request, response, stream, info ) ;
   }

   private static void ReturnGroups( Request request, Response response, JSOutputStream stream, ServerHostInfo info )
   throws IOException
   {
      response.setContentType( "text/html" ) ;
      stream.print( StandardHeader( request.getRequestURI()+"?SetGroups", "Groups", info.serverHost, request.getHeader( "USER-AGENT" ) ) ) ;

      // Table summarizing already defined groups
      stream.print( "<P>Quick Help, Submit and Reset buttons are at the bottom of the page.</P>" ) ;
      stream.print( "<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>" ) ;
      stream.print( "<th>ServletExec Group</th>" ) ;
      stream.print( "<th>Windows NT Users</th>" ) ;
      String width = "30" ;
      if( AdminServlet.msie == true ) width = "40" ;
      stream.print( "<tr>" ) ;
      stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"group\"></td>" ) ;
      stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"users\"></td>" ) ;
      stream.print( "</tr>" ) ;

      Vector keys = HashKeysToVector( info.groups ) ;

      for( int i=0 ; i < keys.size() ; i++ )
      {
         String group = (String)keys.elementAt( i ) ;
         String users = HashtableToString( (Hashtable)info.groups.get( group ) ) ;
         stream.print( "<tr>" ) ;
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"group\" value=\""+group+"\"></td>" ) ;
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"users\" value=\""+users+"\"></td>" ) ;
         stream.print( "</tr>" ) ;
      }
      stream.print( "</table>" ) ;

      // End form
      stream.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">" ) ;
      stream.print( "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">" ) ;
      stream.println( "<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>" ) ;
      stream.println( "<tr><td bgcolor=#eeeeee>" ) ;
      stream.print( "<H3>Quick Help:</H3>" ) ;
      stream.print( "<UL><LI><b>ServletExec Group</b> the name of the ServletExec group" ) ;
      stream.print( "<LI><b>Windows NT Users</b> list of comma separated Windows NT users" ) ;
      stream.print( "</UL>" ) ;
      stream.println( "</td></tr></table>" ) ;
      stream.print( "</FORM></DIV></BODY></HTML>" ) ;
   }

   private static void SetGroups( Request request, Response response, JSOutputStream stream, String query, ServerHostInfo info )
   throws IOException
   {
      if( query != null )
      {
         Decoder decoder = new Decoder( query ) ;
         NVPair pair ;

         // Clear all current groups
         info.groups.clear() ;

         while( (pair=decoder.getNVPair()) != null && pair.name.equalsIgnoreCase( "group" ) )
         {
            NVPair users = decoder.getNVPair() ;

            if( pair.value.length() > 0 && users.value.length() > 0 )
            {
               StringTokenizer tokenizer = new StringTokenizer( users.value, "," ) ;
               Hashtable hashtable = new Hashtable() ;

               while( tokenizer.hasMoreTokens() )
               {
                  hashtable.put( tokenizer.nextToken().trim(), "" ) ;
               }

               // Now add to groups
               info.groups.put( pair.value, hashtable ) ;
            }
         }

         info.WriteGroupPrefs() ;
      }

      ReturnGroups( request, response, stream, info ) ;
   }

   private static void ReturnResources( Request request, Response response, JSOutputStream stream, ServerHostInfo info )
   throws IOException
   {
      response.setContentType( "text/html" ) ;
      stream.print( StandardHeader( request.getRequestURI()+"?SetResources", "Resources", info.serverHost, request.getHeader( "USER-AGENT" ) ) ) ;

      // Table summarizing already defined resources
      stream.print( "<P>Quick Help, Submit and Reset buttons are at the bottom of the page.</P>" ) ;
      stream.print( "<TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 bgcolor=#ffcc66>" ) ;
      stream.print( "<th>Resource</th>" ) ;
      stream.print( "<th>ServletExec Groups</th>" ) ;
      stream.print( "<th>Windows NT Users</th>" ) ;
      String width = "16" ;
      if( AdminServlet.msie == true ) width = "30" ;
      stream.print( "<tr>" ) ;
      stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"resource\"></td>" ) ;
      stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"groups\"></td>" ) ;
      stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"users\"></td>" ) ;
      stream.print( "</tr>" ) ;

      // URL resources first
      for( int i=0 ; i < info.urlResources.size() ; i++ )
      {
         String resource = (String)info.urlResources.elementAt( i ) ;
         Hashtable groups = (Hashtable)info.urlResourceGroups.elementAt( i ) ;
         Hashtable users = (Hashtable)info.urlResourceUsers.elementAt( i ) ;

         // Convert hashtables to strings
         String strgroups = HashtableToString( groups ) ;
         String strusers = HashtableToString( users ) ;

         stream.print( "<tr>" ) ;
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"resource\" value=\""+resource+"\"></td>" ) ;
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"groups\" value=\""+strgroups+"\"></td>" ) ;
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"users\" value=\""+strusers+"\"></td>" ) ;
         stream.print( "</tr>" ) ;
      }

      // Servlet name resources second
      Vector keys = HashKeysToVector( info.servletResourceGroups ) ;

      for( int i=0 ; i < keys.size() ; i++ )
      {
         String resource = (String)keys.elementAt( i ) ;
         Hashtable groups = (Hashtable)info.servletResourceGroups.get( resource ) ;
         Hashtable users  = (Hashtable)info.servletResourceUsers.get( resource ) ;

         // Convert hashtables to strings
         String strgroups = HashtableToString( groups ) ;
         String strusers = HashtableToString( users ) ;

         stream.print( "<tr>" ) ;
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"resource\" value=\""+resource+"\"></td>" ) ;
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"groups\" value=\""+strgroups+"\"></td>" ) ;
         stream.print( "<td align=center class=\"normalText\" bgcolor=#ffffee><input type=text size="+width+" name=\"users\" value=\""+strusers+"\"></td>" ) ;
         stream.print( "</tr>" ) ;
      }
      stream.print( "</table>" ) ;

      // End form
      stream.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">" ) ;
      stream.print( "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">" ) ;
      stream.println( "<P><TABLE WIDTH=\"96%\" BORDER=0 CELLSPACING=2 CELLPADDING=6 BGCOLOR=#EEEEEE>" ) ;
      stream.println( "<tr><td bgcolor=#eeeeee>" ) ;
      stream.print( "<H3>Quick Help:</H3>" ) ;
      stream.print( "<UL><LI><b>Resource</b> a servlet name or a URL which invokes a servlet<br>" ) ;
      stream.print( "(NOTE:  for URLs, all URLs which begin with a configured URL are protected.)" ) ;
      stream.print( "<LI><b>ServletExec Groups</b> list of comma separated ServletExec groups" ) ;
      stream.print( "<LI><b>Windows NT Users</b> list of comma separated Windows NT users" ) ;
      stream.print( "</UL>" ) ;
      stream.println( "</td></tr></table>" ) ;
      stream.print( "</FORM></DIV></BODY></HTML>" ) ;
   }

   private static void SetResources( Request request, Response response, JSOutputStream stream, String query, ServerHostInfo info )
   throws IOException
   {
      if( query != null )
      {
         Decoder decoder = new Decoder( query ) ;
         NVPair pair ;

         // Clear all current resources
         info.urlResources.removeAllElements() ;
         info.urlResourceUsers.removeAllElements() ;
         info.urlResourceGroups.removeAllElements() ;
         info.servletResourceUsers.clear() ;
         info.servletResourceGroups.clear() ;

         while( (pair=decoder.getNVPair()) != null && pair.name.equalsIgnoreCase( "resource" ) )
         {
            NVPair groups = decoder.getNVPair() ;
            NVPair users = decoder.getNVPair() ;

            if( pair.value.length() > 0 && (groups.value.length() > 0 || users.value.length() > 0) )
            {
               StringTokenizer tokenizer = new StringTokenizer( groups.value, "," ) ;
               Hashtable hashtable = new Hashtable() ;

               while( tokenizer.hasMoreTokens() )
               {
                  hashtable.put( tokenizer.nextToken().trim(), "" ) ;
               }

               tokenizer = new StringTokenizer( users.value, "," ) ;
               Hashtable users_hashtable = new Hashtable() ;

               while( tokenizer.hasMoreTokens() )
               {
                  users_hashtable.put( tokenizer.nextToken().trim(), "" ) ;
               }

               // Resources beginning with '/' are URLs
               if( pair.value.charAt(0) == '/' )
               {
                  int i, max=info.urlResources.size() ;

                  for( i=0 ; i < max ; i++ )
                  {
                     String s = (String)info.urlResources.elementAt( i ) ;
                     if( pair.value.length() > s.length() )
                     {
                        // Keep longer URLs ahead of shorter ones
                        info.urlResources.insertElementAt( pair.value, i ) ;
                        info.urlResourceGroups.insertElementAt( hashtable, i ) ;
                        info.urlResourceUsers.insertElementAt( users_hashtable, i ) ;
                        break ;
                     }
                  }

                  // No shorter URL was found
                  if( i == max )
                  {
                     // Add to end
                     info.urlResources.addElement( pair.value ) ;
                     info.urlResourceGroups.addElement( hashtable ) ;
                     info.urlResourceUsers.addElement( users_hashtable ) ;
                  }
               }
               else
               {
                  // Add to Hashtables
                  info.servletResourceGroups.put( pair.value, hashtable ) ;
                  info.servletResourceUsers.put( pair.value, users_hashtable ) ;
               }
            }
         }

         info.WriteResourcePrefs() ;
      }

      ReturnResources( request, response, stream, info ) ;
   }

   public static String HashtableToString( Hashtable hashtable )
   {
      if( hashtable == null ) return "" ;

      Vector vector = HashKeysToVector( hashtable ) ;
      String retval = "" ;
      boolean first = true ;

      for( int i=0 ; i < vector.size() ; i++ )
      {
         if( first )
         {
            retval = (String)vector.elementAt( i ) ;
            first = false ;
         }
         else
         {
            retval += "," + (String)vector.elementAt( i ) ;
         }
      }

      return retval ;
   }

   public static Vector HashKeysToVector( Hashtable hashtable )
   {
      Vector vector = new Vector() ;

      if( hashtable == null ) return vector ;

      Enumeration keys = hashtable.keys() ;

      while( keys.hasMoreElements() )
      {
         String key = (String)keys.nextElement() ;
         boolean added = false ;

         // Insert into vector in sorted order
         for( int i=0 ; i < vector.size() ; i++ )
         {
            String s = (String)vector.elementAt( i ) ;

            if( key.compareTo( s ) < 0 )
            {
               // Insert before the first greater key
               vector.insertElementAt( key, i ) ;
               added = true ;
               break ;
            }
         }

         // Add to end
         if( added == false )
         {
            vector.addElement( key ) ;
         }
      }

      return vector ;
   }
}
