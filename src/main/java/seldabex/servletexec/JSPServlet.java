/*
 * Turns page files that mix HTML with <% %> blocks, bean tags, server-side script tags and servlet
 * tags into Java servlet source, compiles that source with sun.tools.javac.Main, loads the class
 * and caches one instance per page file. A request reaches getServlet through service or
 * serviceCallPage. getServlet maps the URI to a real path and checks the cache. On a miss, and
 * under a lock held per page, getNewServlet runs readFile, parseFile, createFile (writePackages,
 * writeMethod, writeBeanTag), compileFile, loadFile and cacheServlet in that order. At run time
 * the generated page calls back into the public helpers getFileData, getIncludeFileData,
 * setProperties, setProperty, beanInit, beanService and toString. setServletHostInfo must run
 * before init, because init reads the servlets folder from info.
 */
package seldabex.servletexec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.tools.javac.Main;

public final class JSPServlet extends HttpServlet
{

   /**
    * Parser states for parseFile, naming the closing tag it is searching for. lookingForBeginTag
    * means the scanner is outside any tag, so the text it passes over is collected as HTML.
    */
   private final static int   lookingForBeginTag = 0;
   private final static int   lookingForEndJSPTag = 1;
   private final static int   lookingForEndBeanTag = 2;
   private final static int   lookingForEndScriptTag = 3;
   private final static int   lookingForEndServletTag = 4;
   /**
    * Tags that parseFile and parseJSPDirective put in the kind vector. The matching value entry is
    * a String, except for HTML, whose value is a JSP10HTMLInfo holding inclusive character
    * offsets. writePackages and writeMethod compare kinds against the literals "import", "method",
    * "content" and "include", so those literals must keep matching these values.
    */
   private final static String LANG = "lang";
   private final static String METHOD = "method";
   private final static String IMPORT = "import";
   private final static String CONTENT = "content";
   private final static String IMPLEMENTS = "implements";
   private final static String EXTENDS = "extends";
   private final static String INCLUDE = "include";
   private final static String   BEAN       = "bean";
   private final static String   EXPR       = "expr";
   private final static String   SCRIPTLET  = "scriptlet";
   private final static String   SCRIPT     = "script";
   private final static String   HTML       = "html";
   private final static String   SERVLETTAG = "servlettag";
   /**
    * Tag delimiters, matched case-insensitively with regionMatches. The opening bean, script and
    * servlet forms end in a space, so a tag such as <beans> or <scripts> is not taken as one of
    * them.
    */
   private final static String   JSPBegin   = "<%";
   private final static String   JSPEnd     = "%>";
   private final static String   BeanBegin  = "<bean ";
   private final static String   BeanEnd    = "</bean>";
   private final static String   ScriptBegin = "<script ";
   private final static String   ScriptEnd  = "</script>";
   private final static String   ServletBegin = "<servlet ";
   private final static String   ServletEnd  = "</servlet>";
   
   private       String        language = "java";
   /**
    * Default name of the generated request method; a method directive in the page overrides it
    * inside writeMethod.
    */
   private       String        method   = "service";
   /**
    * Root folder for the generated .java files and the -d output folder of the compiler; after
    * init it always ends with the file separator.
    */
   private       String        workingDir;
   private       String        defaultEncoding;
   private       boolean       verbose;
   /**
    * Handed to JSPPageInfo together with the page's timestamp; getCachedServlet keeps serving a
    * changed page's old servlet while the current time is below that entry's pageCheckTime.
    */
   private       int           pageCheckSeconds;
   private       String        defaultPageClassName;
   /**
    * First package segment of every generated class; null leaves the class in the package derived
    * from the URI alone, or in the default package for a page in the root folder.
    */
   private       String        packagePrefix;
   /**
    * Extra compiler arguments, placed before -d, workingDir and the source path in compileFile.
    */
   private       Vector        compileOptions;
   private       boolean       compileAfterRestart;
   /**
    * pageInfo maps a lower-cased real path to a JSPPageInfo and holds both compiled pages and raw
    * include data. pageLock maps a real path, not lower-cased, to a private String used only as
    * that page's monitor.
    */
   private       Hashtable     pageInfo = new Hashtable();
   private       Hashtable     pageLock = new Hashtable();
   private       InfoIntf      info;


   /**
    * Must be called before init, because init dereferences info to get the default working folder.
    */
   public void setServletHostInfo( InfoIntf info )
   {
      this.info = info;
   }

   /**
    * Starts from fixed defaults, then applies each init parameter, matching the keys without
    * regard to case. Empty or unparsable values keep the default; for example,
    * pageCheckSeconds=abc leaves 0. A compileCommand value is split into tokens by
    * initCompileOptions.
    */
   public void init( ServletConfig config ) throws ServletException
   {
      super.init( config );

      workingDir = info.getServletsFolder();
      verbose              = false;
      pageCheckSeconds     = 0;
      defaultPageClassName = "HttpServlet";
      packagePrefix        = "pagecompile";
      compileOptions       = new Vector();
      compileAfterRestart  = true;

      Enumeration e = config.getInitParameterNames();
      if (e != null) {
         while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String val = config.getInitParameter(key);

            if (key.equalsIgnoreCase("verbose")==true) {
               if (val.equalsIgnoreCase("true")==true)
                  verbose = true;
            }
            else if (key.equalsIgnoreCase("defaultPageClassName")==true) {
               if (val.length()>0)
                  defaultPageClassName = val;
            }
            else if (key.equalsIgnoreCase("compileCommand")==true) {
               if (val.length()>0)
                  initCompileOptions(val);
            }
            else if (key.equalsIgnoreCase("workingDir")==true) {
               if (val.length()>0)
                  workingDir = val;
            }
            else if (key.equalsIgnoreCase("packagePrefix")==true) {
               // An empty packagePrefix switches the prefix off entirely, unlike the other keys,
               // where an empty value keeps the default.
               if (val.length()>0)
                  packagePrefix = val;
               else
                  packagePrefix = null;
            }
            else if (key.equalsIgnoreCase("pageCheckSeconds")==true) {
               try {
                  pageCheckSeconds = Integer.parseInt(val);
               } catch (NumberFormatException ex) {}
            }
            else if (key.equalsIgnoreCase("compileAfterRestart")==true) {
               // The notice is printed, but a value of true is still stored.
               System.out.println( "JSPServlet: compileAfterRestart is no longer supported." );
               if (val.equalsIgnoreCase("true")==true)
                  compileAfterRestart = true;
            }
         }
      }

      // The trailing separator lets getNewServlet build paths by plain concatenation, such as
      // workingDir + packagePrefix.
      if (workingDir.endsWith(ServletExec.FS)==false)
         workingDir += ServletExec.FS;

      // On runtimes other than 1.1 and not on Mac OS, when no -classpath or -cp option was given,
      // the server's own class path is passed on, so generated sources can resolve javax.servlet
      // and the seldabex classes.
      if (System.getProperty("java.version").startsWith("1.1")==false) {
         if (ServletExec.OS.equalsIgnoreCase("Mac OS") == false) {
            if (compileOptions.contains("-classpath")==false &&
                compileOptions.contains("-cp")==false) {
               compileOptions.addElement("-classpath");
               compileOptions.addElement(System.getProperty("java.class.path"));
            }
         }
      }
   }

   // Splits the compile command into options; a value may be quoted
   // with single or double quotes
   private void initCompileOptions(String val)
   {
      // Worked example: for the input -g "-O x" y, the first token has no quote and ends at the
      // space, giving -g. The quote at index 3 sets startPos to 4, and the scan stops at the
      // closing quote at index 8, giving -O x. The final y runs to the end of the string. The
      // result is three options: -g, -O x, y.
      int i=0, j;
      while (i < val.length()) {
         // Skip spaces
         while (i < val.length()) {
            if (val.charAt(i)!=' ')
               break;
            i++;
         }

         if (i < val.length()) {
            char terminator = ' ';
            int  startPos = i;
            j = i;
            if (val.charAt(j) == '"') {
               terminator = '"';
               j++;
               startPos = j;
            }
            else if (val.charAt(j) == '\'') {
               terminator = '\'';
               j++;
               startPos = j;
            }

            // Find the end of the value;
            i++;
            // The scan starts one character past the token start, so an opening quote is not
            // mistaken for its own terminator; an unquoted token's first character is already
            // known not to be a space.
            while (i < val.length()) {
               if (val.charAt(i)==terminator)
                  break;
               i++;
            }

            if (i < val.length())
               compileOptions.addElement( val.substring( startPos, i ) );
            else
               compileOptions.addElement( val.substring(startPos) );
         }
         // Steps over the terminator, either the closing quote or the space, so the next pass
         // starts after it.
         i++;
      }
   }

   public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
   {
      // getServlet returns null only after it has written an error response, or after compileFile
      // has handled the failure, so a null result needs nothing more here.
      Servlet servlet = getServlet( request, response );
      if (servlet != null)
         servlet.service(request, response);
   }

   /**
    * Runs another page for the same request. It temporarily rewrites the request's URI and URL so
    * getServlet resolves the target page, restores the caller's values, and only then calls
    * service, so the target page sees the caller's URI.
    */
   public void serviceCallPage( String page, HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
   {
      Servlet servlet = null;
      String  oldURI  = null;
      String  oldURL  = null;
      if (request instanceof SSIRequest) {
         oldURI = ((SSIRequest)request).URI();
         oldURL = ((SSIRequest)request).URL();
      }
      else {
         oldURI = ((Request)request).URI();
         oldURL = ((Request)request).URL();
      }

      // A relative page is resolved against the caller's folder. For example, caller /a/b.jsp with
      // page c.jsp gives /a/c.jsp. For caller /b.jsp the slash is at index 0, so the page stays
      // c.jsp.
      if (page.charAt(0) != '/') {
         int i = oldURI.lastIndexOf('/');
         if ( i > 1)
            page = oldURI.substring(0, i + 1) + page;
      }

      if (request instanceof SSIRequest) {
         ((SSIRequest)request).setURI(page);
         ((SSIRequest)request).setURL( page + "?" + request.getQueryString() );
         servlet = getServlet( request, response );
         ((SSIRequest)request).setURI(oldURI);
         ((SSIRequest)request).setURL(oldURL);
      }
      else {
         ((Request)request).setURI(page);
         ((Request)request).setURL( page + "?" + request.getQueryString() );
         servlet = getServlet( request, response );
         ((Request)request).setURI(oldURI);
         ((Request)request).setURL(oldURL);
      }

      if (servlet != null)
         servlet.service(request, response);
   }

   private Servlet getServlet( HttpServletRequest request, HttpServletResponse response ) throws IOException
   {
      Servlet servlet  = null;

      String uri        = request.getRequestURI();
      // The real file path, not the URI, is the key for the cache and for the lock, so two URIs
      // that reach the same file share one compiled servlet.
      String jspFileName = ((ServletRequest)request).getRealPath( uri );

      // Quick check without the page lock; getCachedServlet is synchronized on this servlet, so
      // only the creation of a missing page waits on the per-page monitor.
      servlet = getCachedServlet( request, jspFileName );
      if (servlet != null)
         return servlet;

      // Synchronize all requests on a per page basis, so only one request to a page
      // will be blocked at a time rather than all JSPServlet requests being blocked.
      synchronized (pageLock) {
         if (pageLock.containsKey(jspFileName)==false)
            pageLock.put(jspFileName, new String(jspFileName));
      }

      synchronized (pageLock.get(jspFileName)) {
         // Checked again inside the page lock, because another request may have compiled the page
         // while this one waited; without this check, concurrent first requests would each
         // compile.
         servlet = getCachedServlet( request, jspFileName );
         if (servlet == null)
            servlet = getNewServlet( request, response, jspFileName, uri );
      }

      return servlet;
   }

   private Servlet getNewServlet( HttpServletRequest request, HttpServletResponse response, String jspFileName, String uri ) throws IOException
   {
      Servlet servlet  = null;

      int fileExtBegin = jspFileName.lastIndexOf('.');
      int fileNameBegin = jspFileName.lastIndexOf(ServletExec.FS)+1;
      int fileNameEnd  = fileExtBegin;
      // The class name comes from the file's base name and extension. For example, my-page.jsp
      // becomes _my-page_xjsp, and toIdentifier turns that into _my_page_xjsp. The .java and
      // .class files share this name.
      String filename  = toIdentifier( new StringBuffer().append( "_" ).append( jspFileName.substring(fileNameBegin, fileNameEnd) ).append( "_x" ).append( jspFileName.substring(fileExtBegin+1) ).toString() );

      int lastSlash = uri.lastIndexOf('/');
      String dirName = "";
      if (lastSlash != -1)
         dirName = uri.substring(0, lastSlash);
      StringBuffer dirpath     = new StringBuffer( dirName.length() );
      StringBuffer packageName = new StringBuffer( dirName.length() );
      // Each URI folder segment gets a leading underscore, and listed punctuation becomes an
      // underscore. For example, /shop/cart-items gives dirpath FS_shopFS_cart_items and
      // packageName ._shop._cart_items, and a numeric segment 123 becomes the identifier _123.
      for ( int i=0; i<dirName.length(); i++ ) {
         char c = uri.charAt(i);
         if (c == '/') {
            dirpath.append( ServletExec.FS );
            dirpath.append( '_' );
            packageName.append( "._" );
         }
         else if ((c=='-')||(c=='`')||(c=='~')||(c=='!')||
                  (c=='@')||(c=='#')||(c=='%')||(c=='^')||
                  (c=='&')||(c=='*')||(c=='(')||(c==')')||
                  (c=='+')||(c=='=')||(c=='{')||(c=='}')||
                  (c=='[')||(c==']')||(c=='|')||(c=='\\')||
                  (c==':')||(c==';')||(c=='"')||(c=='\'')||
                  (c=='<')||(c=='>')||(c==',')||(c=='?') )
         {
            dirpath.append( '_' );
            packageName.append( '_' );
         }
         else {
            dirpath.append( c );
            packageName.append( c );
         }
      }

      // dirpath has a leading separator, so substring() drops that
      String packagePath = workingDir;
      // packagePath must equal the folder where the compiler puts the class under -d workingDir,
      // which is set by the package line from writePackages; both use the same prefix rule. With
      // prefix pagecompile the package is pagecompile._shop._cart_items.
      if (packagePrefix != null)
         packagePath = packagePath + packagePrefix + dirpath.toString();
      else if (dirpath.length()  > 1)
         packagePath = packagePath + dirpath.toString().substring(1);

      StringBuffer javaFile = new StringBuffer( packagePath );
      javaFile.append( ServletExec.FS );
      javaFile.append( filename );
      javaFile.append( ".java" );

      StringBuffer classFile = new StringBuffer( packagePath );
      classFile.append( ServletExec.FS );
      classFile.append( filename );
      classFile.append( ".class" );

      File jspFile   = new File(jspFileName);
      File classFile2 = new File(classFile.toString());
      // An existing class file is reused only when compileAfterRestart is false, both files exist
      // and the class is newer than the page; otherwise the page is regenerated and compiled.
      if (compileAfterRestart==false &&
          classFile2.exists()==true &&
          jspFile.exists()==true &&
          classFile2.lastModified()>jspFile.lastModified())
      {
         servlet = loadFile(classFile.toString());
         if (servlet != null)
            cacheServlet( request, jspFileName, servlet, readFile(jspFileName) );
      }
      else {
         // readFile returns null for a missing, unreadable or empty file; that case falls through
         // to the generic error response.
         byte[] filedata = readFile( jspFileName );
         if (filedata != null)
         {
            File checkDir = new File(packagePath);
            // The package folder must exist before createFile opens the .java file in it.
            checkDir.mkdirs();
            // The hibyte constructor maps each byte to exactly one char, so character offsets in
            // the parsed text equal byte offsets in filedata; the generated out.write calls rely
            // on this.
            if (createFile( request, packageName.toString(), jspFileName, filename, javaFile.toString(), new String(filedata,0) )==true)
            {
               // compileFile has already written the compiler's error page, if any, so the generic
               // message below is skipped.
               if (compileFile( request, response, javaFile.toString() )==false)
                  return null;

               servlet = loadFile(classFile.toString());
               if (servlet != null)
                  cacheServlet( request, jspFileName, servlet, filedata );
            }
         }
      }

      if (servlet == null) {
         // Reached when parsing, writing or loading failed; the details go to the console log
         // only.
         response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         response.getOutputStream().print( "Error.  The server encountered an unexpected condition which prevented it from fulfilling the request. (Check ServletExec.log for error messages)" );
      }

      return servlet;
   }

   private synchronized Servlet getCachedServlet( HttpServletRequest request, String jspFilename )
   {
      Servlet servlet  = null;

      // Keys are lower-cased, so paths differing only in letter case share one entry;
      // cacheServlet, getFileData and getIncludeFileData use the same rule.
      String key = jspFilename.toLowerCase();
      JSPPageInfo      pi = (JSPPageInfo)pageInfo.get( key );
      if (pi != null)
      {
         File jspFile = new File(jspFilename);
         // The cached servlet is kept while the file exists and either its timestamp is unchanged
         // or the check window is still open. Otherwise the old instance is destroyed and the
         // entry removed, and null tells the caller to rebuild.
         if ( jspFile.exists()==true &&
              (jspFile.lastModified() == pi.lastModified ||
               System.currentTimeMillis() < pi.pageCheckTime) )
         {
            servlet = pi.servlet;
         }
         else
         {
            // Both Exception and Error are caught, so a page whose destroy fails still gets
            // dropped and rebuilt.
            try {
               pi.servlet.destroy();
            }
            catch ( Exception e ) {
               System.out.println( "ServletExec:  JSPServlet caught an exception when destroying " + jspFilename + ": " + e );
               e.printStackTrace();
            }
            catch ( Error e ) {
               System.out.println( "ServletExec:  JSPServlet caught an error when destroying " + jspFilename + ": " + e );
               e.printStackTrace();
            }

            pageInfo.remove( key );
         }
      }

      return servlet;
   }

   private void cacheServlet( HttpServletRequest request, String jspFilename, Servlet servlet, byte[] filedata )
   {
      File jspFile = new File(jspFilename);
      // The timestamp stored is the one read now; if the file vanished since it was read, nothing
      // is cached and the next request rebuilds the page.
      if (jspFile.exists()==true)
      {
         JSPPageInfo pi = new JSPPageInfo( servlet, jspFile.lastModified(), pageCheckSeconds, filedata );
         pageInfo.put( jspFilename.toLowerCase(), pi );
      }
   }

   /**
    * Parses name=value pairs from the body of <%@ ... %>. For import="java.util.*" method=doGet it
    * adds IMPORT java.util.* and then METHOD doGet. One space after = is skipped, a value ends at
    * its closing quote or at the next space, and unknown names are dropped.
    */
   private void parseJSPDirective( String data, Vector kind, Vector value )
   {
      int j = 0;
      for ( int i=0; i<data.length(); ) {
         j = data.indexOf('=', i );
         if (j==-1) break;
         String paramValue = null;
         String paramName  =  data.substring(i,j).trim();
         i = j+1;
         if (i < data.length()) {
            // Look for leading " ' " and space then read till next " ' or space
            if (data.charAt(i)==' ')
               i++;

            // Stops when = is the last character, so a pair with no value is ignored.
            if (i >= data.length()) break;

            if (data.charAt(i)=='\'') {
               i++;
               j = data.indexOf('\'', i );
            }
            else if (data.charAt(i)=='"') {
               i++;
               j = data.indexOf('"', i );
            }
            else
               j = data.indexOf(' ', i );

            // An unquoted value needs a following space, and a quoted one a closing quote;
            // otherwise parsing of the directive stops here.
            if (j==-1) break;

            paramValue = data.substring(i,j);
            if (paramName.equalsIgnoreCase("language")) {
               kind.addElement(LANG);
               value.addElement(paramValue);
            }
            else if (paramName.equalsIgnoreCase("method")) {
               kind.addElement(METHOD);
               value.addElement(paramValue);
            }
            else if (paramName.equalsIgnoreCase("import")) {
               kind.addElement(IMPORT);
               value.addElement(paramValue);
            }
            else if (paramName.equalsIgnoreCase("content_type")) {
               kind.addElement(CONTENT);
               value.addElement(paramValue);
            }
            else if (paramName.equalsIgnoreCase("implements")) {
               kind.addElement(IMPLEMENTS);
               value.addElement(paramValue);
            }
            else if (paramName.equalsIgnoreCase("extends")) {
               kind.addElement(EXTENDS);
               value.addElement(paramValue);
            }
            else if (paramName.equalsIgnoreCase("include")) {
               kind.addElement(INCLUDE);
               value.addElement(paramValue);
            }
            i = j + 1;
         }
         else
            break;
      }
   }

   /**
    * Prints the line number and text around charPos. A CR LF pair counts as one line break. For
    * data ab CR LF cd with charPos 4, the line number is 2 and the printed text is cd.
    */
   private void parseError( String data, int charPos )
   {
      int lineNum = 1;

      for ( int i=0; i<charPos; i++ ) {
         if (data.charAt(i)=='\r') {
            lineNum++;
            if (data.charAt(i+1)=='\n')
               i++;
         }
         else if (data.charAt(i)=='\n')
            lineNum++;
      }
      int beginLine,endLine;
      beginLine = charPos;
      // Walks back to the start of the current line, stopping after the previous CR or LF.
      while (beginLine > 0 && data.charAt(beginLine-1)!='\r' && data.charAt(beginLine-1)!='\n')
         beginLine--;
      if (charPos >= data.length()-1)
         endLine = data.length()-1;
      else {
         endLine = charPos+1;
         while (endLine < data.length() && data.charAt(endLine)!='\r' && data.charAt(endLine)!='\n')
            endLine++;
      }

      System.out.println( "JSPServlet:  the problem occurred around line number " + lineNum + ":" );
      System.out.println( "JSPServlet:  [" + data.substring(beginLine,endLine) + "]" );
   }

   /**
    * Scans the page once and appends kind/value pairs in document order. Text between tags becomes
    * HTML with inclusive offsets, and htmlbegin marks the start of pending text or of the current
    * tag body. Example: A<%=x%>B gives HTML(0,0), EXPR x, HTML(7,7). Returns false after printing
    * a message when a tag is unbalanced.
    */
   private boolean parseFile( String data, Vector kind, Vector value )
   {
       int state = lookingForBeginTag;
       int htmlbegin = 0;
       int i = 0;

       while (htmlbegin < data.length()) {
         // Inside a <% block only %> can end it, so a < in Java code, such as a comparison, is not
         // treated as a tag.
         if (state != lookingForEndJSPTag)
            i = data.indexOf( '<', i );
         else
            i = data.indexOf( JSPEnd, i );

         // Running out of tags is only an error if a tag is still open; otherwise the trailing
         // text is flushed after the loop.
         if (i==-1) {
            if (state == lookingForEndJSPTag) {
                System.out.println( "JSPServlet:  a " + JSPEnd + " tag is missing." );
                parseError(data, data.length()-1);
                return false;
            }
            else if (state == lookingForEndBeanTag) {
               System.out.println( "JSPServlet:  a " + BeanEnd + " tag is missing." );
               parseError(data, data.length()-1);
               return false;
            }
            else if (state == lookingForEndScriptTag) {
               System.out.println( "JSPServlet:  a " + ScriptEnd + " tag is missing." );
               parseError(data, data.length()-1);
               return false;
            }
            else if (state == lookingForEndServletTag) {
               System.out.println( "JSPServlet:  a " + ServletEnd + " tag is missing." );
               parseError(data, data.length()-1);
               return false;
            }
            break;
         }
         else if (data.regionMatches( true, i, JSPBegin, 0, JSPBegin.length() )) {
            if (state != lookingForBeginTag) {
               if (state == lookingForEndJSPTag)
                  System.out.println( "JSPServlet:  a " + JSPEnd + " tag is missing." );
               else if (state == lookingForEndBeanTag)
                  System.out.println( "JSPServlet:  a " + BeanEnd + " tag is missing." );
               else if (state == lookingForEndScriptTag)
                  System.out.println( "JSPServlet:  a " + ScriptEnd + " tag is missing." );
               else if (state == lookingForEndServletTag)
                  System.out.println( "JSPServlet:  a " + ServletEnd + " tag is missing." );
               parseError(data, i);
               return false;
            }
            // Any text since the last tag is emitted before the new block; an empty stretch
            // produces no entry.
            if (htmlbegin != i) {
               kind.addElement(HTML);
               value.addElement(new JSP10HTMLInfo(htmlbegin, i-1));
            }
            i += JSPBegin.length();
            htmlbegin = i;
            state = lookingForEndJSPTag;
         }
         else if (data.regionMatches( true, i, JSPEnd, 0, JSPEnd.length() )) {
            if (state != lookingForEndJSPTag) {
               System.out.println( "JSPServlet:  a " + JSPBegin + " tag is missing." );
               parseError(data, i);
               return false;
            }
            // The first character after <% picks the kind: @ is a directive, = an expression,
            // anything else a scriptlet, which keeps its full body.
            if (data.charAt(htmlbegin)=='@')
               parseJSPDirective( data.substring(htmlbegin+1,i), kind, value );
            else if (data.charAt(htmlbegin)=='=') {
               kind.addElement(EXPR);
               value.addElement(data.substring(htmlbegin+1,i));
            }
            else {
               kind.addElement(SCRIPTLET);
               value.addElement(data.substring(htmlbegin,i));
            }
            i += JSPEnd.length();
            htmlbegin = i;
            state = lookingForBeginTag;
         }
         else if (data.regionMatches( true, i, BeanBegin, 0, BeanBegin.length() )) {
            if (state != lookingForBeginTag) {
               if (state == lookingForEndJSPTag)
                  System.out.println( "JSPServlet:  a " + JSPEnd + " tag is missing." );
               else if (state == lookingForEndBeanTag)
                  System.out.println( "JSPServlet:  a " + BeanEnd + " tag is missing." );
               else if (state == lookingForEndScriptTag)
                  System.out.println( "JSPServlet:  a " + ScriptEnd + " tag is missing." );
               else if (state == lookingForEndServletTag)
                  System.out.println( "JSPServlet:  a " + ServletEnd + " tag is missing." );
               parseError(data, i);
               return false;
            }
            // The opening bean tag must be closed by >. The whole element, from <bean through
            // </bean>, is later stored as one string. Nested <% or other opening tags inside it
            // are reported as errors, while <param> tags pass as unrecognized text.
            int k = data.indexOf( '>', i);
            if (k == -1) {
               System.out.println( "JSPServlet:  a " + BeanBegin + "...> tag is missing a closing '>'." );
               parseError(data, i);
               return false;
            }
            if (htmlbegin != i) {
               kind.addElement(HTML);
               value.addElement(new JSP10HTMLInfo(htmlbegin, i-1));
            }
            // Hold on to bean tag till we hit the end bean tag
            htmlbegin = i;
            i = k + 1;
            state = lookingForEndBeanTag;
         }
         else if (data.regionMatches( true, i, BeanEnd, 0, BeanEnd.length() )) {
            if (state != lookingForEndBeanTag) {
               System.out.println( "JSPServlet:  a " + BeanBegin + "...> tag is missing." );
               parseError(data, i);
               return false;
            }
            i += BeanEnd.length();
            kind.addElement(BEAN);
            value.addElement(data.substring(htmlbegin,i));
            htmlbegin = i;
            state = lookingForBeginTag;
         }
         else if (data.regionMatches( true, i, ScriptBegin, 0, ScriptBegin.length() )) {
            if (state != lookingForBeginTag) {
               if (state == lookingForEndJSPTag)
                  System.out.println( "JSPServlet:  a " + JSPEnd + " tag is missing." );
               else if (state == lookingForEndBeanTag)
                  System.out.println( "JSPServlet:  a " + BeanEnd + " tag is missing." );
               else if (state == lookingForEndScriptTag)
                  System.out.println( "JSPServlet:  a " + ScriptEnd + " tag is missing." );
               else if (state == lookingForEndServletTag)
                  System.out.println( "JSPServlet:  a " + ServletEnd + " tag is missing." );
               parseError(data, i);
               return false;
            }
            int k = data.indexOf( '>', i);
            if (k == -1) {
               System.out.println( "JSPServlet:  a " + ScriptBegin + "...> tag is missing a closing '>'." );
               parseError(data, i);
               return false;
            }

            // Only the first = inside the tag is examined, so the tag counts as a server script
            // only when that attribute's value is server, quoted or not, as in <script
            // runat=server>. Any other script tag stays in the HTML text.
            int runatIndex = data.indexOf('=', i);
            if (runatIndex != -1 && runatIndex <= k) {
               String attr = data.substring(runatIndex+1, k);
               attr = attr.trim();
               if (attr.equalsIgnoreCase("server") || 
                  attr.equalsIgnoreCase("\"server\"") || 
                  attr.equalsIgnoreCase("'server'")) 
               {
                  // Hold on to script tag till we hit the end script tag
                  if (htmlbegin != i) {
                    kind.addElement(HTML);
                    value.addElement(new JSP10HTMLInfo(htmlbegin, i-1));
                  }
                  i = k + 1;
                  htmlbegin = i;
                  state = lookingForEndScriptTag;
               }
               else
                  i++;
            }
            else
               i++;
         }
         else if (data.regionMatches( true, i, ScriptEnd, 0, ScriptEnd.length() )) {
            // A </script> outside a server script closes a client-side script, so it stays in the
            // HTML text.
            if (state != lookingForEndScriptTag) {
               i++;
            }
            else {
               kind.addElement(SCRIPT);
               // SCRIPT holds only the body between the tags; createFile writes it as class-level
               // code.
               value.addElement(data.substring(htmlbegin,i));
               i += ScriptEnd.length();
               htmlbegin = i;
               state = lookingForBeginTag;
            }  
         }
         else if (data.regionMatches( true, i, ServletBegin, 0, ServletBegin.length() )) {
            if (state != lookingForBeginTag) {
               if (state == lookingForEndJSPTag)
                  System.out.println( "JSPServlet:  a " + JSPEnd + " tag is missing." );
               else if (state == lookingForEndBeanTag)
                  System.out.println( "JSPServlet:  a " + BeanEnd + " tag is missing." );
               else if (state == lookingForEndScriptTag)
                  System.out.println( "JSPServlet:  a " + ScriptEnd + " tag is missing." );
               else if (state == lookingForEndServletTag)
                  System.out.println( "JSPServlet:  a " + ServletEnd + " tag is missing." );
               parseError(data, i);
               return false;
            }
            int k = data.indexOf( '>', i);
            if (k == -1) {
               System.out.println( "JSPServlet:  a " + ServletBegin + "...> tag is missing a closing '>'." );
               parseError(data, i);
               return false;
            }
            if (htmlbegin != i) {
               kind.addElement(HTML);
               value.addElement(new JSP10HTMLInfo(htmlbegin, i-1));
            }
            // Hold on to servlet tag till we hit the end servlet tag
            htmlbegin = i;
            i = k + 1;
            state = lookingForEndServletTag;
         }
         else if (data.regionMatches( true, i, ServletEnd, 0, ServletEnd.length() )) {
            if (state != lookingForEndServletTag) {
               System.out.println( "JSPServlet:  a " + ServletBegin + "...> tag is missing." );
               parseError(data, i);
               return false;
            }
            i += ServletEnd.length();
            kind.addElement(SERVLETTAG);
            // SERVLETTAG keeps both the opening and the closing tag, because SSIServlet receives
            // the whole element at run time.
            value.addElement(data.substring(htmlbegin,i));
            htmlbegin = i;
            state = lookingForBeginTag;
         }
         else {
            // Not a recognized tag, so keep looking
            i++;
         }
       }
       // Flushes text after the last tag as the final HTML entry.
       if (htmlbegin < data.length()) {
           kind.addElement(HTML);
           value.addElement(new JSP10HTMLInfo(htmlbegin, data.length()-1));
       }

       return true;
   }

   private void writePackages(String packageName, Vector kind, Vector value, PrintStream file) {
      // packageName starts with a dot, as in ._shop, so it is appended straight to the prefix
      // (pagecompile._shop) or has its dot dropped when there is no prefix. A root page without a
      // prefix gets no package line.
      if (packagePrefix != null)
         file.println( "package " + packagePrefix + packageName + ";" );
      else if (packageName.length() > 1)
         file.println( "package " + packageName.substring(1) + ";" );
      file.print( ServletExec.NL );

      file.println( "import java.io.*;" );
      file.println( "import java.util.*;" );
      file.println( "import javax.servlet.*;" );
      file.println( "import javax.servlet.http.*;" );
      file.println( "import java.beans.Beans;" );
      file.println( "import seldabex.servletexec.JSPServlet;" );
      file.println( "import seldabex.servletexec.HostServletContext;" );
      file.print( ServletExec.NL );

      // Every import directive is split on commas, so import="java.sql.*, java.net.*" adds two
      // import lines; the blank line is added only if any were written.
      boolean importFound = false;
      for (int i=0; i<kind.size(); i++) {
         if (((String)kind.elementAt(i)).equals("import")) {
            StringTokenizer parser = new StringTokenizer( (String)value.elementAt(i), "," );
            while (parser.hasMoreTokens()) {
               file.println( "import " + parser.nextToken().trim() + ";" );
               importFound = true;
            }
         }
      }

      if (importFound == true)
         file.print( ServletExec.NL );
   }

   private void writeMethod(HttpServletRequest request, String jspFileName, Vector kind, Vector value, PrintStream file) {
      // Host settings for the request's server host decide whether each include target is itself a
      // JSP page or plain data.
      ServerHostInfo initData = (ServerHostInfo)ServletExec.serverHosts.get(((Request)request).getServerHost());
      String   method = this.method;
      int      i;

      // The loop does not break, so the last method directive wins.
      for (i=0; i<kind.size(); i++) {
         if (((String)kind.elementAt(i)).equals("method"))
            method = (String)value.elementAt(i);
      }

      file.println( "    public void " + method + "( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException" );
      file.println( "    { " );
      file.println( "        ServletOutputStream out        = response.getOutputStream();" );
      file.println( "        JSPServlet          jspServlet = (JSPServlet)((HostServletContext)getServletContext()).getServlet( \"JSPServlet\" );" );
      // At run time the page fetches its own bytes from this servlet by real path; escapeString
      // keeps the path a valid Java string literal.
      file.println( "        byte[]              filedata   = jspServlet.getFileData( \"" + escapeString(jspFileName) + "\" );" );

      // num counts every include directive, JSP ones too, so include1, include2 and so on line up
      // with includeNum in the output loop below, which also counts every include.
      int num=1;
      for (i=0; i<kind.size(); i++) {
         if (((String)kind.elementAt(i)).equals("include")) {
            String include = (String)value.elementAt(i);
            if (initData.isJSPPage(include)==false)
            {
               // not a JSP page, so 'include' the file's data
               if (include.charAt(0)=='/')
                  include = include.substring(1);
               else {
                  // convert relative path to absolute path
                  String uri = ((Request)request).URI();
                  int k = uri.lastIndexOf('/');
                  if (k > 1)   // don't prefix if jspFile in root dir
                     include = (new StringBuffer(uri.substring(1,k+1))).append(include).toString();
               }
               String fileName = ((ServletRequest)request).getRealPath(include);
               file.println( "        byte[]              include" + num + "   = jspServlet.getIncludeFileData( \"" +
                             escapeString(fileName) + "\" );" );
            }

            num++;
         }
      }
      file.print( ServletExec.NL );

      for (i=0; i<kind.size(); i++) {
         // Only the first content_type directive is used.
         if (((String)kind.elementAt(i)).equals("content")) {
            file.println( "        response.setContentType( \"" + ((String)value.elementAt(i)).trim() + "\" );" );
            break;
         }
      }

      file.print( ServletExec.NL );

      // firstBean makes only the first bean declare the boolean init variable. needSession is a
      // StringBuffer so writeBeanTag can record across calls that HttpSession session is already
      // declared.
      int  includeNum = 1;
      boolean firstBean = true;
      StringBuffer needSession = new StringBuffer("true");
      String  token;
      for (i=0; i<kind.size(); i++)
      {
         token = (String)kind.elementAt(i);
         if (token.equals(SCRIPTLET)) {
            file.println( (String)value.elementAt(i) );
         }
         else if (token.equals(HTML)) {
            JSP10HTMLInfo html = (JSP10HTMLInfo)value.elementAt(i);
            int offset = html.begin;
            int len    = html.end - html.begin + 1;
            // Each HTML run is written as a slice of the page bytes. For example,
            // JSP10HTMLInfo(7,7) becomes out.write( filedata, 7, 1 ).
            file.println( "        out.write( filedata, " + offset + ", " + len + " );" );
         }
         else if (token.equals(BEAN)) {
            writeBeanTag( (String)value.elementAt(i), file, firstBean, needSession );
            firstBean = false;
         }
         else if (token.equals(EXPR)) {
            // The expression goes through the toString overloads below, so null objects print as
            // empty text and primitives use their own overload.
            file.println( "        out.print( jspServlet.toString( " +
                          ((String)value.elementAt(i)).trim() + " ) );" );
         }
         else if (((String)kind.elementAt(i)).equals(SERVLETTAG)) {
            file.println( "        {" );
            file.println( "            Servlet s = ((HostServletContext)getServletContext()).getServlet( \"SSIServlet\" );" );
            file.println( "            if ( s != null )" );
            // The servlet tag text is embedded as an escaped literal and parsed at run time by the
            // SSIServlet instance, if there is one.
            file.println( "                ((seldabex.servletexec.SSIServlet)s).parseJHTMLServletTag( request, response, \"" +
                          escapeString((String)value.elementAt(i)) + "\" );" );
            file.println( "        }" );
         }
         else if (token.equals(INCLUDE)) {
            String include = (String)value.elementAt(i);
            // Plain includes write the bytes fetched into includeN at method start; JSP includes
            // run the other page through Response.callPage.
            if (initData.isJSPPage(include)==false) {
               file.println( "        if ( include" + includeNum + " != null )" );
               file.println( "            out.write( include" + includeNum + " );" );
               file.println( "        else" );
               file.println( "            System.out.println( \"JSPServlet: couldn't find data for include file.\" );" );
            }
            else {
               file.println( "        ((seldabex.servletexec.Response)response).callPage( \"" +
                             include + "\", request );" );
            }

            includeNum++;
         }
      }
      file.println( "    }" );
   }

   /**
    * Reads the opening tag's attributes into a table with lower-cased keys, then emits code that
    * fetches the bean from session or request attributes under name. Unless create=no, the code
    * creates a missing bean with Beans.instantiate and stores it. It applies <param> values only
    * to a new bean, copies request parameters unless introspect=no, calls beanInit on a new bean
    * and then beanService on every request.
    */
   private void writeBeanTag( String beanTag, PrintStream file, boolean firstBean, StringBuffer needSession )
   {
      int k = beanTag.indexOf('>');
      if (k == -1) {  // This shouldn't happen.  Already verified in parseFile( ).
          System.out.println( "JSPServlet:  bean tag is missing a '>'." );
          return;
      }

      // args is the body between the opening tag's > and </bean>; attrs lies between <bean and
      // that >.
      String args        = beanTag.substring(k+1, beanTag.length() - BeanEnd.length());
      // attributes of the opening bean tag
      String attrs       = beanTag.substring(BeanBegin.length(), k);
      Hashtable info     = new Hashtable(7);
      int i = 0;
      int j;
      // Each value may be quoted or end at a space; a missing closing quote takes the rest of the
      // attributes. For name="cart" type=Cart scope=session, the table gets name cart, type Cart
      // and scope session.
      while (i < attrs.length() && (j = attrs.indexOf('=', i)) != -1) {
         String param = attrs.substring( i, j ).trim().toLowerCase();
         int pos = j + 1;
         while (pos < attrs.length() && attrs.charAt(pos)==' ')
            pos++;
         if (pos == attrs.length()) {
            System.out.println( "JSPServlet:  no value for bean parameter: " + param );
            return;
         }

         char endChar = ' ';
         if (attrs.charAt(pos) == '"') {
            endChar = '"';
            pos++;
         }
         else if (attrs.charAt(pos) == '\'') {
            endChar = '\'';
            pos++;
         }

         i = attrs.indexOf(endChar, pos);
         String value = null;
         if (i==-1) {
            value = attrs.substring( pos );
            i = attrs.length();
         }
         else {
            value = attrs.substring( pos, i );
            i++;
         }
         
         info.put( param, value );
      }

      String name = (String)info.get( "name" );
      if (name == null) {
          System.out.println( "JSPServlet:  bean tag is missing name parameter." );
          return;
      }

      String varname    = (String)info.get( "varname" );
      String type       = (String)info.get( "type" );
      String introspect = (String)info.get( "introspect" );
      String beanname   = (String)info.get( "beanname" );
      String create     = (String)info.get( "create" );
      String scope      = (String)info.get( "scope" );

      // With no type the bean is declared as Object; with no varname the attribute name doubles as
      // the variable name.
      if (type     == null) type    = "Object";
      if (varname  == null) varname = name;

      if (scope != null && scope.equalsIgnoreCase("session")) {
         // The session variable is declared only once per generated method; the buffer then reads
         // false, so later session-scoped beans reuse it.
         if (needSession.toString().equals("true")) {
            file.println( "        HttpSession session = request.getSession( true );" );
            needSession.setLength(0);
            needSession.append("false");
         }

         file.println( "        " + type + " " + varname + " = (" + type + ")session.getAttribute( \"" + name + "\" );" );
      }
      else {
         file.println( "        " + type + " " + varname + " = (" + type + ")(((seldabex.servletexec.Request)request).getAttribute( \"" + name + "\" ));" );
      }

      // The first bean declares init; later beans only reset it, since a second declaration in the
      // same method would not compile.
      if (firstBean)
         file.println( "        boolean init = false;" );
      else
         file.println( "        init = false;" );

      if (create != null && create.equalsIgnoreCase("no")) {
         file.println( "        if ( " + varname + " == null )" );
         file.println( "            throw new ServletException( \"Failed to get BEAN: \" + " + varname + " );" );
      }
      else {
         file.println( "        if ( " + varname + " == null ) {" );
         file.println( "            try {" );
         if (beanname == null) {
            file.println( "                " + varname + " = (" + type + ")Beans.instantiate( null, \"" + type + "\" );" );
         }
         else {
            file.println( "                " + varname + " = (" + type + ")Beans.instantiate( null, \"" + beanname + "\" );" );
         }
         file.println( "                init = true;" );
         file.println( "            } catch ( Exception e ) {" );
         file.println( "                throw new ServletException( \"Failed to create BEAN: \" + e );" );
         file.println( "            }" );
         // A new bean is stored back under the same name and scope it was looked up in, so later
         // requests find it instead of creating another.
         if (scope != null && scope.equalsIgnoreCase("session"))
            file.println( "            session.putValue( \"" + name + "\", " + varname + " );" );
         else
            file.println( "            ((seldabex.servletexec.Request)request).setAttribute( \"" + name + "\", " + varname + " );" );
         file.println( "        }" );
      }

      Vector paramName  = new Vector();
      Vector paramValue = new Vector();
      extractParameters(args, paramName, paramValue);
      // <param> values are applied only when this request created the bean.
      if (paramName.size() > 0) {
         file.println( "        if ( init )" );
         file.println( "        {" );
         for ( int idx=0; idx<paramName.size(); idx++ )
            file.println( "            jspServlet.setProperty( " + varname + ", \"" + paramName.elementAt(idx) + "\", \"" + paramValue.elementAt(idx) + "\" );" );
         file.println( "        }" );
      }

      //
      // Default of introspect is yes.
      //
      if (introspect==null || introspect.equalsIgnoreCase("no")==false)
         file.println( "        jspServlet.setProperties( " + varname + ", request );" );

      // beanInit runs only for a newly created bean; beanService runs on every request.
      file.println( "        if ( init )" );
      file.println( "        {" );
      file.println( "            jspServlet.beanInit( " + varname + " );" );
      file.println( "        }" );
      file.println( "        jspServlet.beanService( " + varname + ", request, response );" );
   }

   /**
    * Collects pairs from tags of the form <param name=X value=Y>. For <param name="color"
    * value='red'>, it adds color and red with the quotes stripped. A param tag in any other shape,
    * such as reversed order or an extra attribute, sets p to -1 and ends the scan, so later params
    * are ignored.
    */
   private void extractParameters( String args, Vector paramName, Vector paramValue )
   {
      int p;
      if (args==null || args.length()==0)
         return;

      p = 0;
      while (p >= 0) {
         p = args.indexOf('<', p);
         if (p > 0) {
            if (args.regionMatches(true, p, "<param", 0, 6)) {
               int pos1 = args.indexOf('=', p+6);
               if (pos1>0) {
                  String param = args.substring(p+6,pos1).trim();
                  if (param.equalsIgnoreCase("name")) {
                     int pos2 = args.indexOf('=', pos1+1);
                     if (pos2>0) {
                        String paramStr = args.substring(pos1+1,pos2).trim();
                        int pos3;
                        // pos3 is the end of the name inside paramStr: the closing quote for a
                        // quoted name, or the first space for an unquoted one, leaving just the
                        // word value after it.
                        if (paramStr.charAt(0)=='"')
                           pos3 = paramStr.indexOf('"', 1);
                        else if (paramStr.charAt(0)=='\'')
                           pos3 = paramStr.indexOf('\'', 1);
                        else
                           pos3 = paramStr.indexOf(' ');

                        if (pos3>0) {
                           String valueStr = paramStr.substring(pos3+1).trim();
                           if (valueStr.equalsIgnoreCase("value")) {
                              //
                              // Found a 'name = "xxx" value = "yyy"' string.  Now skip
                              // the end ">".
                              //
                              boolean inSingle = false;
                              boolean inDouble = false;
                              // Scans from after value= to the first > that is not inside single
                              // or double quotes, so a quoted value may contain >.
                              int pos5 = pos2+1;
                              while (pos5 < args.length()) {
                                 if (args.charAt(pos5)=='\'' && inDouble==false) {
                                    if (inSingle == true) inSingle = false;
                                    else     inSingle = true;
                                 }
                                 else if (args.charAt(pos5)=='"' && inSingle==false) {
                                    if (inDouble == true) inDouble = false;
                                    else     inDouble = true;
                                 }
                                 else if (inSingle==false && inDouble==false &&
                                          args.charAt(pos5)=='>')
                                   break;
                                 pos5++;
                              }

                              // If no closing > is found the scan stops and the incomplete param
                              // is dropped.
                              if (pos5 < args.length()) {
                                 String paramNameStr;
                                 if (paramStr.charAt(0)=='"' || paramStr.charAt(0)=='\'')
                                    paramNameStr = paramStr.substring(1,pos3);
                                 else
                                    paramNameStr = paramStr.substring(0,pos3);

                                 String paramValueStr = args.substring(pos2+1,pos5).trim();
                                 if ((paramValueStr.startsWith("\"") && paramValueStr.endsWith("\"")) ||
                                     (paramValueStr.startsWith("'") && paramValueStr.endsWith("'")))
                                 {
                                    paramValueStr = paramValueStr.substring(1,paramValueStr.length()-1);
                                 }
                                 paramName.addElement(paramNameStr);
                                 paramValue.addElement(paramValueStr);
                                 p = pos5 + 1;
                              }
                              else
                                 break;
                           }
                           else {
                              p = -1;
                           }
                        }
                        else {
                           p = -1;
                        }
                     }
                     else {
                        p = -1;
                     }
                  }
                  else {
                     p = -1;
                  }
               }
               else {
                  p = -1;
               }
            }
            else {
               p++;
            }
         }
         else if (p != -1)
         {
            // p must have been zero, so skip the < in the search
            p++;
         }
      }
   }

   /**
    * Joins every implements directive into one list. For example, implements="A,B" and
    * implements="C" give A, B, C. Returns null when there are none, so createFile omits the
    * implements clause.
    */
   private String getInterfaces(Vector kind, Vector value) {
      StringBuffer buf = new StringBuffer();
      StringTokenizer parser;

      for (int i=0; i<kind.size(); i++) {
         if (((String)kind.elementAt(i)).equals(IMPLEMENTS)) {
            parser = new StringTokenizer((String)value.elementAt(i), ",");
            while (parser.hasMoreTokens()) {
               if (buf.length() > 0) {
                  buf.append(", ");
               }
               buf.append(parser.nextToken().trim());
            }
         }
      }
      if (buf.length() > 0) {
         return buf.toString();
      }
      else {
         return null;
      }
   }

   /**
    * Parses the page, then writes the class. The first extends directive replaces
    * defaultPageClassName. SCRIPT blocks found before the first content entry go before the
    * request method, and the rest go after it. Returns false when parsing fails or the file cannot
    * be written, in which case getNewServlet does not compile.
    */
   private boolean createFile( HttpServletRequest request, String packageName, String jspFileName, String filename, String javaFile, String data )
   {
      Vector kind   = new Vector();
      Vector value  = new Vector();
      int    i;
      String interfaces;
      String pageClassName = defaultPageClassName;

      if (parseFile( data, kind, value )==false)
        return false;

      try {
         File f = new File(javaFile);
         FileOutputStream fout = new FileOutputStream(f);
         PrintStream file = new PrintStream(fout);

         writePackages(packageName, kind, value, file);

         //
         // Look for an EXTENDS token; if we find one then override our
         // default classname.
         //
         for (i=0; i < kind.size(); i++) {
            if (((String)kind.elementAt(i)).equals(EXTENDS)) {
               pageClassName = ((String)value.elementAt(i)).trim();
               break;
            }
         }

         interfaces = getInterfaces(kind, value);
         if (interfaces == null) {
            file.println( "public final class " + filename + " extends " + pageClassName);
         }
         else {
            file.println( "public final class " + filename + " extends " + pageClassName + " implements " + interfaces);
         }
         file.println( "{\t" );

         // Scripts before the first page content go ahead of the method
         for ( i=0; i<kind.size(); i++) {
           // Directive kinds do not end this loop, so scripts that follow only directives still
           // count as leading; i is left at the first content entry.
           if (((String)kind.elementAt(i)).equals(SCRIPTLET) ||
               ((String)kind.elementAt(i)).equals(HTML) ||
               ((String)kind.elementAt(i)).equals(BEAN) ||
               ((String)kind.elementAt(i)).equals(SERVLETTAG) ||
               ((String)kind.elementAt(i)).equals(EXPR))
              break;

           else if (((String)kind.elementAt(i)).equals(SCRIPT)) {
              file.print( (String)value.elementAt(i) );
           }
         }

         writeMethod(request, jspFileName, kind, value, file);

         // Continues from where the leading loop stopped, so each SCRIPT entry is written exactly
         // once.
         while ( i<kind.size() ) {
           if ((kind.elementAt(i)).equals(SCRIPT)) {
              file.print( (String)value.elementAt(i) );
           }
           i++;
         }
         file.println( "}" );
         file.close();
         fout.close();
       }
       catch( FileNotFoundException e ) {
          System.out.println( "ServletExec: "+
             "JSPServlet createFile received FileNotFoundException: " + e.getMessage());
          e.printStackTrace();
          return false;
       }
       catch( IOException e ) {
          System.out.println( "ServletExec: "+
             "JSPServlet createFile received IOException: " + e.getMessage());
          e.printStackTrace();
          return false;
       }

       return true;
   }
   // characters that cannot appear in a Java identifier become underscores
   static String toIdentifier( String name )
   {
      // The length never changes, so _my-page_xjsp becomes _my_page_xjsp.
      StringBuffer buf = new StringBuffer( name );
      for ( int i=0; i<buf.length(); i++ ) {
         if (Character.isJavaIdentifierPart(buf.charAt(i))==false)
            buf.setCharAt(i, '_');
      }
      return buf.toString();
   }

   private String escapeString( String str )
   {
      // Makes text valid inside a Java string literal of the generated source; for example, a
      // Windows path C:\docs\a.jsp becomes C:\\docs\\a.jsp.
      StringBuffer buf = new StringBuffer(str.length() * 2);
      for (int i=0; i<str.length(); i++) {
         char c = str.charAt(i);
         if (c == '\r')
            buf.append("\\r");
         else if (c == '\n')
            buf.append("\\n");
         else if (c == '"')
            buf.append("\\\"");
         else if (c == '\\')
            buf.append("\\\\");
         else
            buf.append(c);
      }

      return buf.toString();
   }

   private boolean compileFile( HttpServletRequest request, HttpServletResponse response, String javaFile ) throws IOException
   {
      String[]            args;

      if (verbose==true)
         System.out.println( "ServletExec:  compiling the file " + javaFile );

      // Arguments are the configured options, then -d workingDir and the source file, such as
      // -classpath X -d workingDir file.java.
      if (compileOptions.size() > 0)
      {
         int size = compileOptions.size();
         args = new String[size+3];
         for (int i=0; i<size; i++)
            args[i] = (String)compileOptions.elementAt(i);

         args[size]   = "-d";
         args[size+1] = workingDir;
         args[size+2] = javaFile;
      }
      else
      {
         args = new String[3];
         args[0] = "-d";
         args[1] = workingDir;
         args[2] = javaFile;
      }

      Main compiler;
      File f = new File(javaFile);
      if (f.exists() == true) {
         // Compiler messages are captured: on success they are echoed to the console, which shows
         // warnings, and on failure they are sent to the client inside an HTML error page.
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try {
            compiler =  new Main( bytes, "ServletExec JSPServlet Compiler" );
         }
         catch ( NoClassDefFoundError e ) {
            System.out.println( "JSPServlet() exception: " + e );
            e.printStackTrace();

            ServletOutputStream sout = response.getOutputStream();
            sout.println( "<html><head><title>Error getting compiled page</title></head>" );
            sout.println( "<body><h1>Error getting compiled page</h1>" );
            sout.println( "<p>The class sun.tools.javac.Main could not be found." );
            sout.println( "<p>Verify you have a JDK installed and if you are using JDK 1.2 then verify " );
            sout.println( "tools.jar has been added to the classpath as described in the User Guide." );
            sout.println( "</body></html>" );
            return false;
         }
         if (compiler.compile(args)) {
            if (bytes.size() > 0)
               System.out.print( bytes.toString() );
            return true;
         }
         else {
             ServletOutputStream sout = response.getOutputStream();
             sout.println( "<html><head><title>Error getting compiled page</title></head>" );
             sout.println( "<body><h1>Error getting compiled page</h1><pre>" );
             sout.println( bytes.toString() );
             sout.println( "</pre></body></html>" );
         }
      }
      else {
         // No response body is written in this case; the caller still returns null.
         System.out.println( "ServletExec: JSPServlet failed to find " + javaFile );
      }
      return false;
  }

  private Servlet loadFile( String classFile )
  {
      Servlet servlet;
      JSPClassLoader nsl;
      File f = new File(classFile);
      if (f.exists() == true) {
          try {
             // A new loader for each load lets a recompiled class with the same name be defined
             // again, since one loader cannot define a class twice. The class file path, not a
             // class name, is passed to loadClass.
             nsl = new JSPClassLoader(info);
             servlet = (Servlet)nsl.loadClass(classFile, true).newInstance();

             ServletExec.setServletName( servlet, classFile );

             //
             // Call init() on the Servlet
             //
             servlet.init( new JSServletConfig( info.getContext(), classFile ) );
             return servlet;
          }
          catch (InstantiationException e) {
             System.out.println("ServletExec: "+
                "JSPServlet loadFile exception: " + e);
             e.printStackTrace();
          }
          catch (IllegalAccessException e) {
             System.out.println("ServletExec: "+
                "JSPServlet loadFile exception: " + e);
             e.printStackTrace();
          }
          catch (ClassNotFoundException e) {
             System.out.println("ServletExec: "+
                "JSPServlet loadFile exception: " + e);
             e.printStackTrace();
          }
          catch (ServletException e) {
             System.out.println("ServletExec: "+
                "JSPServlet loadFile exception: " + e);
             e.printStackTrace();
          }
      }
      else {
         System.out.println( "ServletExec: JSPServlet couldn't find file: " + classFile );
      }
      // Every failure is logged and turned into null, which getNewServlet reports as the generic
      // error.
      return null;
  }

  private static byte[] readFile( String fullFileName )
  {
      byte[] data;

      try {
         File f = new File(fullFileName);
         if (f.exists() == true) {
            if (f.canRead() == true) {
               // An empty file is treated like a missing one, so an empty page yields null and an
               // error response.
               if (f.length()>0) {
                  int len = (int)f.length();
                  FileInputStream fin = new FileInputStream(f);
                  data = new byte[len];
                  int count = len;
                  int i     = 0;
                  // read may return fewer bytes than asked, so the loop continues until all bytes
                  // arrive or end of stream is reached.
                  while (count > 0) {
                     i = fin.read( data, len-count, count );
                     if (i == -1)
                        break;
                     count -= i;
                  }
                  fin.close();
                  return data;
               }
               else
                  System.out.println( "ServletExec: JSPServlet found empty file: " + fullFileName );
            }
            else
               System.out.println( "ServletExec: JSPServlet couldn't read file: " + fullFileName );
         }
         else
            System.out.println( "ServletExec: JSPServlet couldn't find file: " + fullFileName );
      }
      catch( FileNotFoundException e ) {
         System.out.println( "ServletExec: "+
            "JSPServlet readFile received FileNotFoundException: " + e.getMessage());
         e.printStackTrace();
      }
      catch( IOException e ) {
         System.out.println( "ServletExec: "+
            "JSPServlet readFile received IOException: " + e.getMessage());
         e.printStackTrace();
      }
      return null;
  }

   /**
    * For each request parameter, the first public method whose name equals set plus the parameter
    * name, ignoring case, is called with the parameter's String value; for example, color calls
    * setColor. A setter whose argument is not a String fails on invoke; that failure is logged and
    * the next parameter is still tried.
    */
   public void setProperties( Object bean, HttpServletRequest request )
   {
      Method [] methods = bean.getClass().getMethods();
      Enumeration e = ((ServletRequest)request).getParameterNames();

      while (e.hasMoreElements()) {
         String paramName = (String)e.nextElement();
         try {
            for (int i=0; i<methods.length; i++) {
               if (methods[i].getName().equalsIgnoreCase("set" + paramName))
               {
                  //
                  // Found match, so call it
                  //
                  methods[i].invoke(bean, new Object[] { ((ServletRequest)request).getParameter(paramName) } );
                  break;
               }
            }
         }
         catch(InvocationTargetException ex) {
            Throwable thr = ex.getTargetException();
            System.out.println( "JSPServlet: setProperties InvocationTargetException(set" + paramName + "): " + thr );
            thr.printStackTrace();
         }
         catch(Exception ex) {
            System.out.println( "JSPServlet: setProperties exception(set" + paramName + "): " + ex );
            ex.printStackTrace();
         }
      }
   }

   /**
    * Same matching as setProperties, for one name and value taken from a <param> tag.
    */
   public void setProperty( Object bean, String paramName, String paramValue )
   {
      Method [] methods = bean.getClass().getMethods();

      try {
         for (int i=0; i<methods.length; i++) {
            if (methods[i].getName().equalsIgnoreCase("set" + paramName))
            {
               //
               // Found match, so call it
               //
               methods[i].invoke(bean, new Object[] { paramValue } );
               break;
            }
         }
      }
      catch(Exception ex) {
         System.out.println( "JSPServlet: setProperty exception(set" + paramName + "): " + ex );
         ex.printStackTrace();
      }

   }

   /**
    * Calls the first public method named init, in any case, with no arguments; an init that takes
    * arguments fails on invoke and is only logged.
    */
   public void beanInit( Object bean )
   {
      Method [] methods = bean.getClass().getMethods();

      try {
         for (int i=0; i<methods.length; i++) {
            if (methods[i].getName().equalsIgnoreCase("init"))
            {
               //
               // Found match, so call it
               //
               methods[i].invoke(bean, new Object[] {} );
               break;
            }
         }
      }
      catch(Exception e) {
         System.out.println( "JSPServlet: beanInit exception: " + e );
         e.printStackTrace();
      }
   }

   /**
    * Calls the first public method named service, in any case, with the request and response;
    * failures are logged, not rethrown, so the page keeps rendering.
    */
   public void beanService( Object bean, HttpServletRequest request, HttpServletResponse response )
   {
      Method [] methods = bean.getClass().getMethods();

      try {
         for (int i=0; i<methods.length; i++) {
            if (methods[i].getName().equalsIgnoreCase("service"))
            {
               //
               // Found match, so call it
               //
               methods[i].invoke(bean, new Object[] {request,response} );
               break;
            }
         }
      }
      catch(Exception e) {
         System.out.println( "JSPServlet: beanService exception: " + e );
         e.printStackTrace();
      }
   }

   /**
    * Called by generated pages on every request to get their own bytes for the out.write slices.
    * Data is reread when the cached entry has none, and the entry is dropped with an exception if
    * the file is gone.
    */
   public byte[] getFileData( String fullFileName ) throws ServletException
   {
      String key = fullFileName.toLowerCase();
      JSPPageInfo pageInfo = (JSPPageInfo)this.pageInfo.get(key);
      if (pageInfo == null)
         throw new ServletException( "Failed to find cached JSP page: " + fullFileName );

      if (pageInfo.filedata == null) {
         File f = new File(fullFileName);
         if (f.exists() == true) {
            pageInfo.filedata = readFile(fullFileName);
         }
         else {
            this.pageInfo.remove(key);
            throw new ServletException( "Page isn't cached and no longer exists: " + fullFileName );
         }
      }

      return pageInfo.filedata;
   }

   /**
    * Include data shares the pageInfo table under the lower-cased path and is reread when the
    * file's timestamp changes. Returns null when the file does not exist, which the generated code
    * reports on the console.
    */
   public byte[] getIncludeFileData( String fullFileName )
   {
      String key = fullFileName.toLowerCase();
      JSPPageInfo pageInfo = (JSPPageInfo)this.pageInfo.get(key);
      File        f        = new File(fullFileName);

      if (pageInfo != null && f.exists() == true && pageInfo.lastModified == f.lastModified()) {
         return pageInfo.filedata;
      }
      else {
         // File has changed, so remove it from the cache so it can be reloaded
         this.pageInfo.remove(key);

         if (f.exists() == true) {
            byte[] filedata = readFile(fullFileName);
            pageInfo = new JSPPageInfo( f.lastModified(), filedata );
            this.pageInfo.put(key,pageInfo);
            return filedata;
         }
      }

      return null;
   }

   /**
    * Overloads used by generated expressions. The Object and char[] versions turn null into empty
    * text; the primitive versions let the compiler pick the exact type of the expression.
    */
   public static String toString( Object str )
   {
      if (str != null)
         return String.valueOf( str );

      return "";
   }

   public static String toString( char [] str )
   {
      if (str != null)
         return String.valueOf( str );

      return "";
   }

   public static String toString( boolean b )
   {
      return String.valueOf( b );
   }

   public static String toString( char c )
   {
      return String.valueOf( c );
   }

   public static String toString( int i )
   {
      return String.valueOf( i );
   }

   public static String toString( long l )
   {
      return String.valueOf( l );
   }

   public static String toString( float f )
   {
      return String.valueOf( f );
   }

   public static String toString( double d )
   {
      return String.valueOf( d );
   }

   /**
    * Destroys every cached page servlet, catching failures per page so one bad page does not stop
    * the rest.
    */
   public void destroy()
   {
      super.destroy();

      Enumeration e = pageInfo.keys();
      while (e != null && e.hasMoreElements()) {
         String path = (String)e.nextElement();
         if (path != null) {
            JSPPageInfo pi = (JSPPageInfo)pageInfo.get(path);
            if (pi != null && pi.servlet != null) {
               try {
                  pi.servlet.destroy();
               }
               catch ( Exception ex ) {
                  System.out.println( "ServletExec:  Caught an exception when destroying " + path + ": " + ex );
                  ex.printStackTrace();
               }
               catch ( Error err ) {
                  System.out.println( "ServletExec:  Caught an error when destroying " + path + ": " + err );
                  err.printStackTrace();
               }
            }
         }
      }
   }

   public String getServletInfo()
   {
      return "JSPServlet";
   }
}
