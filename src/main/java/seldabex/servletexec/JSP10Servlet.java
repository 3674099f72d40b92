/*
 * Turns JSP 1.0 pages into Java servlet source, compiles that source with the in-process javac or
 * an external jikes or jvc, and then loads, caches and runs the resulting HttpJspPage instances. A
 * request goes from service to getServlet, which returns a cached page or, under a per-path lock,
 * calls getNewServlet. That method reads the page, parses it into tag objects, writes the source,
 * compiles it, loads the class and caches it by lowercased real path. The tag table is static and
 * shared by every instance, while the page cache and lock table belong to one instance.
 * setServletHostInfo must run before init, because init reads the host info. A group of static
 * methods sets and reads JavaBean properties by reflection.
 */
package seldabex.servletexec;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;
import javax.servlet.jsp.JspFactory;

import sun.tools.javac.Main;

/**
 * Translates JSP 1.0 pages into Java servlet source, compiles the source
 * and caches the loaded page instances, which then service the requests.
 */
public class JSP10Servlet extends HttpServlet {

  /**
   * parseFile compares these prefixes case-sensitively at each '<' in the page, and the first
   * registered prefix that matches decides the tag class; the END constants are not registered in
   * the table.
   */
  public static final String PAGECOMMENT = "<%--";			// tag indentifiers
  public static final String ENDPAGECOMMENT = "--%>";
  public static final String DECLARATION = "<%!";
  public static final String EXPRESSION = "<%=";
  public static final String DIRECTIVE = "<%@";
  public static final String SCRIPTLET = "<%";
  public static final String ENDTAG = "%>";
  public static final String FORWARD = "<jsp:forward";
  public static final String ENDFORWARD = "</jsp:forward>";
  public static final String INCLUDE = "<jsp:include";
  public static final String ENDINCLUDE = "</jsp:include>";
  public static final String USEBEAN = "<jsp:useBean";
  public static final String ENDUSEBEAN = "</jsp:useBean>";
  public static final String SETPROPERTY = "<jsp:setProperty";
  public static final String ENDSETPROPERTY = "</jsp:setProperty>";
  public static final String GETPROPERTY = "<jsp:getProperty";
  public static final String ENDGETPROPERTY = "</jsp:getProperty>";
  public static final String PLUGIN = "<jsp:plugin";
  public static final String ENDPLUGIN = "</jsp:plugin>";
  /**
   * The two anchor prefixes join the tag table only when the urlRewriting init argument is true,
   * and both case forms map to the same tag class.
   */
  public static final String ANCHOR_a = "<a";		// URL Rewriting
  public static final String ANCHOR_A = "<A";
  public static final String PARAMS = "<jsp:params>";
  public static final String PARAM = "<jsp:param";
  public static final String ENDPARAMS = "</jsp:params>";
  public static final String FALLBACK = "<jsp:fallback>";
  public static final String ENDFALLBACK = "</jsp:fallback>";

  /**
   * tags and tagClass are parallel lists, so the prefix at index j is parsed by the class at index
   * j. Both are static, which means an init that appends the anchor entries changes parsing for
   * every instance in the JVM.
   */
  private static Vector  tags        = new Vector();
  private static Vector  tagClass    = new Vector();

  /**
   * Registration order matters because parseFile stops at the first matching prefix. The longer
   * "<%--", "<%!", "<%=" and "<%@" must come before the bare "<%", or every one of them would be
   * taken as a scriptlet. Each Class object is captured by building one throwaway instance and
   * calling getClass.
   */
  static
  {
    tags.addElement( PAGECOMMENT );
    tagClass.addElement( new JSP10PageCommentTag().getClass() );

    tags.addElement( DECLARATION );
    tagClass.addElement( new JSP10DeclarationTag().getClass() );

    tags.addElement( EXPRESSION );
    tagClass.addElement( new JSP10ExpressionTag().getClass() );

    tags.addElement( DIRECTIVE );
    tagClass.addElement( new JSP10DirectiveTag().getClass() );

    tags.addElement( SCRIPTLET );
    tagClass.addElement( new JSP10ScriptletTag().getClass() );

    tags.addElement( FORWARD );
    tagClass.addElement( new JSP10ForwardTag().getClass() );

    tags.addElement( INCLUDE );
    tagClass.addElement( new JSP10IncludeTag().getClass() );

    tags.addElement( USEBEAN );
    tagClass.addElement( new JSP10UseBeanTag().getClass() );

    tags.addElement( SETPROPERTY );
    tagClass.addElement( new JSP10SetPropertyTag().getClass() );

    tags.addElement( GETPROPERTY );
    tagClass.addElement( new JSP10GetPropertyTag().getClass() );

    tags.addElement( PLUGIN );
    tagClass.addElement( new JSP10PluginTag().getClass() );
  }

  /**
   * Base folder for generated sources and the javac -d target; after init it always ends with the
   * file separator, which later path concatenation and the jikes and jvc quoting rely on.
   */
  private String workingDir;
  private String defaultEncoding;
  private boolean verbose;
  /**
   * Passed into every JSP10PageInfo. getCachedServlet keeps serving a cached page without
   * comparing modification times until that entry's pageCheckTime has passed.
   */
  private int pageCheckSeconds;
  private String defaultPageClassName;
  private String packagePrefix;
  /**
   * Number of trailing directory levels of the web root folded into the generated package name; 0
   * or less disables it.
   */
  private int packageLevel;
  /**
   * Compiler arguments in order: tokens from compileCommand followed by any classpath flag and
   * value that init adds or rewrites.
   */
  private Vector compileOptions;
  /**
   * Path or name of an external compiler. Its ending selects jikes or jvc, and the value "none"
   * sets neverCompile instead.
   */
  private String compiler;
  private boolean compileAfterRestart;
  /**
   * When true, getNewServlet only loads an existing class file and never parses or compiles.
   */
  private boolean neverCompile;
  public boolean convertRequestParams;

  /**
   * Handed to info.ReturnErrorPage on every failure; when that call returns false, a built-in
   * plain message or compiler listing is written instead.
   */
  private String errorPage = null;

  private InfoIntf info;			// functions we need from our host

  /**
   * Keys are lowercased, so two real paths that differ only in letter case share one cache entry.
   */
  private Hashtable pageInfo = new Hashtable();	// caches pages - lowercased real path vs. JSP10PageInfo
  /**
   * Maps each real path to a new String copy used only as that path's monitor, so compiles of
   * different pages run in parallel while compiles of the same page wait for each other. Entries
   * are never removed.
   */
  private Hashtable pageLock = new Hashtable();	// synchronizing object - real path vs. real path

  public void setServletHostInfo( InfoIntf info )
  {
    // Must be called before init, which dereferences info right away for the servlets folder and
    // app location.
    this.info = info;
  }

  /**
   * Parse init args.
   *
   * @param ServletConfig config  Servlet's configuration info
   */
  public void init( ServletConfig config )
    throws ServletException
  {
    super.init( config );
    // JspFactory's default is process-wide, so from here on the generated _jspService code gets a
    // JSP10JspFactory from getDefaultFactory.
    JspFactory.setDefaultFactory( new JSP10JspFactory() );

    // Defaults come first and the init parameters below override them; parameters that are missing
    // or unparsable keep these values.
    workingDir         = info.getServletsFolder();// Default working directory.
    verbose            = false;
    pageCheckSeconds   = 0;

    defaultPageClassName = "JSP10HttpJspPage";
    packagePrefix      = "pagecompile";
    packageLevel       = 0;
    compileOptions     = new Vector();
    compiler           = null;
    compileAfterRestart = true;
    neverCompile       = false;
    convertRequestParams = false;

    Enumeration enu = config.getInitParameterNames();
    if ( enu != null )
      while ( enu.hasMoreElements() )
      {
        // Parameter names are matched case-insensitively, and an unknown name is only logged.
        String arg = (String) enu.nextElement();
        String val = config.getInitParameter( arg );

        if ( arg.equalsIgnoreCase( "verbose" ) )
        {
          if ( val.equalsIgnoreCase( "true" ) )
            verbose = true;
        }
        else if ( arg.equalsIgnoreCase( "defaultPageClassName" ) )
        {
          if ( val.length() > 0 )
            defaultPageClassName = val;
        }
        else if ( arg.equalsIgnoreCase( "compileCommand" ) )
        {
          // Splits the compileCommand string into separate tokens, honouring quotes; see
          // initCompileOptions.
          if ( val.length() > 0 )
            initCompileOptions( val );
        }
        else if ( arg.equalsIgnoreCase( "compiler" ) )
        {
          if ( val.length() > 0 )
          {
            compiler = val;
            if ( compiler.equalsIgnoreCase( "none" ) )
              neverCompile = true;
          }
        }
        else if ( arg.equalsIgnoreCase( "workingDir" ) )
        {
          if ( val.length() > 0 )
            workingDir = val;
        }
        else if ( arg.equalsIgnoreCase( "packagePrefix" ) )
        {
          // An empty packagePrefix sets it to null, so the package comes from the page's folder
          // alone, without a fixed first segment.
          if ( val.length() > 0 )
            packagePrefix = val;
          else
            packagePrefix = null;
        }
        else if ( arg.equalsIgnoreCase( "packageLevel" ) )
        {
          try
          {
            // A non-numeric value throws NumberFormatException, which is swallowed, leaving the
            // default 0.
            packageLevel = Integer.parseInt( val );
          }
          catch ( NumberFormatException e ) {}
        }
        else if ( arg.equalsIgnoreCase( "pageCheckSeconds" ) )
        {
          try
          {
            pageCheckSeconds = Integer.parseInt( val );
          }
          catch ( NumberFormatException e ) {}
        }
        else if ( arg.equalsIgnoreCase( "compileAfterRestart" ) )
        {
          System.out.println( "JSP10Servlet: compileAfterRestart is no longer supported." );
          if ( val.equalsIgnoreCase( "true" ) )
            compileAfterRestart = true;
        }
        else if ( arg.equalsIgnoreCase( "errorPage" ) )
        {
          errorPage = config.getInitParameter( arg );
        }
        else if ( arg.equalsIgnoreCase( "urlRewriting" ) )
        {
          if ( val.equalsIgnoreCase( "true" ) )
          {
            // Adds to the static tag table, so anchor rewriting then applies to every page parsed
            // by any instance.
            tags.addElement( ANCHOR_a );
            tagClass.addElement( new JSP10AnchorTag().getClass() );
            tags.addElement( ANCHOR_A );
            tagClass.addElement( new JSP10AnchorTag().getClass() );            
          }
        }	
		else if ( arg.equalsIgnoreCase( "convertRequestParams" ) )
		{
			if ( val.equalsIgnoreCase( "true" ) )
				convertRequestParams = true;
		}
        else
          System.out.println( (new StringBuffer("ServletExec:  JSP10Servlet configured with unrecognized init arg - ")).append( arg ).toString() );
      }    

    // Guarantees a trailing separator; for example "/srv/work" becomes "/srv/work/" on a system
    // whose separator is "/".
    if ( !( workingDir.endsWith( ServletExec.FS ) ) )
      workingDir = (new StringBuffer(String.valueOf(workingDir))).append(ServletExec.FS).toString();

    // Adds the JVM's own class path as an explicit -classpath unless running on Java 1.1 or Mac
    // OS, or unless the options already hold "-classpath", "-cp" or "/cp" as an exact token.
    if ( !( System.getProperty("java.version").startsWith("1.1") ) &&
         !( ServletExec.OS.equalsIgnoreCase("Mac OS") ) &&
         !( compileOptions.contains("-classpath")) &&
         !( compileOptions.contains("-cp")) &&
         !( compileOptions.contains("/cp")) )
    {
      compileOptions.addElement( "-classpath" );
      compileOptions.addElement( System.getProperty("java.class.path") );
    }
    
    // For an application servlet, append the application's WEB-INF/classes
    // directory and WEB-INF/lib archives to the compile classpath.
    
    if (info.isAppServlet())
    {
      // Builds the application's compile class path, starting from the value of an existing
      // classpath flag or, failing that, the JVM class path, each followed by a separator.
      String appClassPath = null;

      int i = 0;
      // When a classpath flag is found, i is moved to the value that follows it and the loop
      // breaks, so i points at that value. When no flag is found, i ends equal to the option
      // count, which the test further down checks.
      for ( ; i < compileOptions.size(); i++ )
        if ( (((String) compileOptions.elementAt(i)).equals("-classpath")) ||
             (((String) compileOptions.elementAt(i)).equals("-cp")) ||
             (((String) compileOptions.elementAt(i)).equals("/cp")) )
        {
          i++;

          // Windows and Mac OS use ';' between class path entries, and other systems use ':'.
          if ( ServletExec.OS.startsWith( "Windows" ) ||
               ServletExec.OS.equalsIgnoreCase("Mac OS") )
              appClassPath = (new StringBuffer(String.valueOf(((String) compileOptions.elementAt(i))))).append(";").toString();
            else
              appClassPath = (new StringBuffer(String.valueOf(((String) compileOptions.elementAt(i))))).append(":").toString();

          break;
        }

      if (appClassPath == null)
      {
        if ( ServletExec.OS.startsWith( "Windows" ) ||
             ServletExec.OS.equalsIgnoreCase("Mac OS") )
          appClassPath = (new StringBuffer(String.valueOf(System.getProperty("java.class.path")))).append(";").toString();
        else
          appClassPath = (new StringBuffer(String.valueOf(System.getProperty("java.class.path")))).append(":").toString();
      }

      // For example, a value of "a.jar" on Unix with location "/apps/x/" becomes
      // "a.jar:/apps/x/WEB-INF/classes".
      appClassPath = (new StringBuffer(String.valueOf(appClassPath))).append(info.getLocation()).append("WEB-INF").append(ServletExec.FS).append("classes").toString(); // location ends with FS

      // Every .zip or .jar in WEB-INF/lib is appended after the classes folder, each preceded by
      // the platform separator. File.list gives no guaranteed order, so the order of the archives
      // can vary.
      File libDir = new File(info.getLocation() + "WEB-INF" + ServletExec.FS + "lib");
      if (libDir.exists())
      {
        // add all lib files

        String [] libNames = libDir.list();
        for (int j = 0; j < libNames.length; j++)
          if ( libNames[j].endsWith(".zip") || libNames[j].endsWith(".jar") )
          {
            if ( ServletExec.OS.startsWith( "Windows" ) ||
                 ServletExec.OS.equalsIgnoreCase("Mac OS") )
              appClassPath = (new StringBuffer(String.valueOf(appClassPath))).append(";").append(info.getLocation()).append("WEB-INF").append(ServletExec.FS).append("lib").append(ServletExec.FS).append(libNames[j]).toString(); // location ends with FS
            else
              appClassPath = (new StringBuffer(String.valueOf(appClassPath))).append(":").append(info.getLocation()).append("WEB-INF").append(ServletExec.FS).append("lib").append(ServletExec.FS).append(libNames[j]).toString(); // location ends with FS
          }
      }

      // With no classpath flag present, the matching flag and value are appended: jvc takes "/cp"
      // and the other compilers "-classpath". Otherwise the existing value at index i is replaced
      // by the combined path.
      if (i == compileOptions.size())  // no -classpath
      {
        if ( ( compiler != null ) && ( compiler.endsWith( "jvc" ) || compiler.endsWith( "jvc.exe" ) ) )
          compileOptions.addElement( "/cp" );
        else
          compileOptions.addElement( "-classpath" );

        compileOptions.addElement( appClassPath );
      }
      else   // -classpath already exists
      {
        compileOptions.setElementAt( appClassPath, i );
      }
    }
  }

  /** 
   * Preprocess the optional init argument compileCommand
   * into a Vector of compileOptions.
   *
   * @param options value of the compileCommand init argument.
   */
  private void initCompileOptions( String options )
  {
    // Splits on runs of spaces. A token that opens with a double or single quote runs to the
    // matching quote, which is dropped, and an unclosed quote takes the rest of the string. For
    // example, -g "C:\My Dir" -O gives the three tokens -g, C:\My Dir and -O.
    int optBegin = 0;
    while ( optBegin < options.length() )
    {
      while ( ( optBegin < options.length() ) &&
              ( options.charAt(optBegin) == ' ' ) )
        optBegin++;

      if ( optBegin < options.length() )
      {
        // optEnd starts one past the opening character. For a quoted token this is the same index
        // as the advanced optBegin, so an immediate closing quote yields an empty token.
        int optEnd = optBegin + 1;
        char matchingEnd = ' ';
        if ( options.charAt(optBegin) == '\"' )
        {
          matchingEnd = '\"';
          optBegin++;
        }
        else if ( options.charAt(optBegin) == '\'' )
        {
          matchingEnd = '\'';
          optBegin++;
        }

        while ( ( optEnd < options.length() ) &&
                ( options.charAt(optEnd) != matchingEnd ) )
          optEnd++;

        String compOpt;
        if ( optEnd < options.length() )
          compOpt = options.substring( optBegin, optEnd );
        else
          compOpt = options.substring( optBegin );

        compileOptions.addElement( compOpt );

        // Skipping optEnd + 1 steps over the closing quote or the separating space.
        optBegin = optEnd + 1;
      }
    }
  }

  /**
   * Service a client's request to generate a webpage from JSP.
   *
   * @param HttpServletRequest req  the incoming request
   * @param HttpServletResponse res the response object
   */
  public void service( HttpServletRequest req, HttpServletResponse res )
    throws ServletException, IOException
  {
    // Precompile this JSP page and sent back a message saying whether it compiled
    // successfully.  If a value is provided for the jsp_precompile parameter it
    // must be "true" (with or without quotes) or "false" (with or without quotes).

    String precompile = req.getParameter( "jsp_precompile" );
    // jsp_precompile may be absent, empty, or true or false with or without quotes. Any other
    // value gets a 500 status before the page is compiled, and the value is escaped because it is
    // echoed into the response.
    if ( precompile != null && precompile.length() > 0 && !precompile.equalsIgnoreCase( "true" ) &&
        !precompile.equalsIgnoreCase( "\"true\"" ) && !precompile.equalsIgnoreCase( "false" ) && !precompile.equalsIgnoreCase( "\"false\"" ) )
    {
      res.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
      res.getWriter().print( "Error.  The server encountered an unexpected condition which prevented "+
          "it from fulfilling the request. (jsp_precompile can't have a value of "+escapeHtml( precompile )+")" );
      return;
    }

    // A null result means getServlet has already set the status and written an error response, so
    // nothing more is sent.
    HttpJspPage servlet = getServlet( req, res );

    if ( servlet != null )
    {
      // An empty or true precompile value only confirms that compilation worked and does not run
      // the page. A false value runs the page as a normal request.
      if ( precompile != null && ( precompile.length() == 0 || precompile.equalsIgnoreCase( "true" ) ||
           precompile.equalsIgnoreCase( "\"true\"" ) ) )
        res.getWriter().print( "The JSP page was successfully precompiled." );
      else
      {
        // Pages generated with isThreadSafe false implement SingleThreadModel, and locking on the
        // instance lets such a page serve only one request at a time.
        if ( servlet instanceof SingleThreadModel )
          synchronized ( servlet ) {
            servlet.service( req, res );
          }
        else
          servlet.service( req, res );
      }
    }
  }

  /**
   * Encode markup characters so that text is shown literally in a response.
   */
  private static String escapeHtml( String s )
  {
    // Replaces the five markup-sensitive characters with entities, so "a<b" becomes "a&lt;b"; a
    // null input returns null.
    if ( s == null )
      return null;
    StringBuffer sb = new StringBuffer( s.length() );
    for ( int i = 0; i < s.length(); i++ )
    {
      char ch = s.charAt( i );
      switch ( ch )
      {
        case '&':  sb.append( "&amp;" );  break;
        case '<':  sb.append( "&lt;" );   break;
        case '>':  sb.append( "&gt;" );   break;
        case '\"': sb.append( "&quot;" ); break;
        case '\'': sb.append( "&#39;" );  break;
        default:   sb.append( ch );
      }
    }
    return sb.toString();
  }

  /**
   * Locate/load/cache the HttpJspPage instance for a URI.
   *
   * @param req (HttpServletRequest)  for getRealPath()
   * @param res (HttpServletResponse) to getErrorPage()
   * @return HttpJspPage the matching servlet for this URI
   */
  private HttpJspPage getServlet(HttpServletRequest req, HttpServletResponse res )
    throws IOException
  {
    // For an included page, use the included page's servlet path.
    String uri = (String) req.getAttribute( "javax.servlet.include.servlet_path" );

    // During an include, the include attribute holds the included page's path, so the included JSP
    // is compiled and cached under its own path and not the path of the page that includes it.
    if ( uri == null )
      uri = req.getServletPath();

    return getServlet( req, res, uri );
  }

  /**
   * Locate/load/cache the HttpJspPage instance for a URI.
   *
   * @param HttpServletRequest
   * @param HttpServletResponse
   * @param uri   (String) key for HttpJspPage lookup
   * @return HttpJspPage the matching servlet for this URI
   */

  public HttpJspPage getServlet( HttpServletRequest req, HttpServletResponse res, String uri )
    throws IOException
  {
    String filePath;
    // Without a request, the real path comes from the host's ServletContext, which lets a page be
    // built outside request handling.
    if (req != null)
      filePath = req.getRealPath( uri );
    else
      filePath = ((ServletContext)info.getContext()).getRealPath(uri);

    // This first lookup takes no per-path lock, so already-cached pages are returned without
    // waiting on a compile.
    HttpJspPage servlet = getCachedServlet( filePath, uri );
    if ( servlet != null )
      return servlet;

    // The per-path lock object is created under the table's lock, so all threads that fetch the
    // same entry from pageLock serialize on it.
    synchronized( pageLock )
    {
      // Creating the lock entry under the table's own monitor ensures every thread asking for the
      // same path gets the same monitor object.
      if ( ! pageLock.containsKey( filePath ) )
        pageLock.put( filePath, new String(filePath)  );
    }

    synchronized( pageLock.get( filePath ) )
    {
      // The cache is checked again under the per-path lock, because another thread may have
      // finished compiling this page while this thread waited. Only the first thread through runs
      // getNewServlet.
      servlet = getCachedServlet( filePath, uri );
      if ( servlet == null )
        servlet = getNewServlet(req, res, filePath, uri);
    }

    return servlet;
  }

  /**
   * Compile and load a servlet for the JSP page.
   *
   * @param req
   * @param res
   * @param filePath Real pathname of JSP file
   * @param uri Servlet's uri
   * @return The HttpJspPage subclass representing this uri
   */
  private HttpJspPage getNewServlet( HttpServletRequest req, HttpServletResponse res, String filePath, String uri )
    throws IOException
  {
    HttpJspPage servlet = null;

    // Builds the class name from the file name. For example, "/web/shop/my-page.jsp" gives
    // "my-page", which becomes "_my_page_xjsp"; the "_x" joins the extension without a dot, and
    // the leading underscore keeps a name that starts with a digit a legal identifier.
    int dotPos = filePath.lastIndexOf( '.' );
    int sepPos = filePath.lastIndexOf( ServletExec.FS ) + 1;
    String className = (new StringBuffer("_")).append(appendServletName((filePath.substring( sepPos, dotPos )))).append("_x").append(filePath.substring( dotPos + 1 )).toString();
    int slashPos = uri.lastIndexOf( '/' );
    String sUriFile = "";

    // Keeps the folder part of the URI, so "/shop/cart/my-page.jsp" gives "/shop/cart", which
    // becomes the package suffix.
    if ( slashPos != -1 )
      sUriFile = uri.substring( 0, slashPos );

    StringBuffer sbPkgDir = new StringBuffer( sUriFile.length() );
    StringBuffer sbPkgName = new StringBuffer( sUriFile.length() );

    // packageLevel folds trailing segments of the web root into the package, which keeps pages
    // from different roots apart. Starting at length minus 2 skips the root's trailing separator,
    // and the walk stops at the packageLevel-th separator or at index 0. For "/usr/se/site1/" with
    // level 1 the result is "/site1", and with level 2 it is "/se/site1".
    if ( (packageLevel > 0) && (req != null) )
    {
      int levelCount = 0;
      String sRootPath = req.getRealPath( "/" );
      int i = sRootPath.length() - 2;
      for ( ; i > 0; i-- )
        if ( ( sRootPath.charAt( i ) == '/' ) ||
             ( sRootPath.charAt( i ) == '\\' ) ||
             ( sRootPath.charAt( i ) == ':' ) )
        {
          levelCount++;
          if ( levelCount == packageLevel )
            break;
        }
      sRootPath = sRootPath.substring( i, sRootPath.length() - 1 );
      appendPkgInfo( sRootPath, sbPkgDir, sbPkgName );
    }

    // With packageLevel off and URI "/shop/cart/x.jsp", sbPkgDir becomes "/_shop/_cart" on Unix
    // and sbPkgName becomes "._shop._cart".
    appendPkgInfo( sUriFile, sbPkgDir, sbPkgName );

    String javaPath;
    // With the default prefix the source goes to workingDir + "pagecompile/_shop/_cart". Without a
    // prefix, substring(1) drops the leading separator, and a page at the root lands directly in
    // workingDir.
    if ( packagePrefix != null )
      javaPath = (new StringBuffer(String.valueOf(workingDir))).append(packagePrefix).append(sbPkgDir.toString()).toString();
    else if ( sbPkgDir.length() > 1 )
    {
      javaPath = (new StringBuffer(String.valueOf(workingDir))).append(sbPkgDir.toString().substring( 1 )).toString();
    }
    else
      javaPath = workingDir;

    // The class file is expected next to the source. This works because writePackages derives the
    // package from the same sbPkgName and the compilers get workingDir as their output root, so
    // the package folders match javaPath.
    String javaName = (new StringBuffer(String.valueOf(javaPath))).append(ServletExec.FS).append(className).append(".java").toString();
    String classPath = (new StringBuffer(String.valueOf(javaPath))).append(ServletExec.FS).append(className).append(".class").toString();

    AbstractFile jspfile = ServletExec.filesystem.getFileByURI(filePath, info.getServerHost(), uri);
    File    classfile  = new File(classPath);

    // A missing page gets a 404 and the error page or an escaped message when there is a request;
    // without one the path is only logged.
    if ( ! jspfile.exists() )
    {
      if (req != null)
      {
        res.setStatus( HttpServletResponse.SC_NOT_FOUND );

        if (!info.ReturnErrorPage(errorPage, req, res))
          res.getWriter().print( (new StringBuffer("Error.  The file was not found. (filename = ")).append(escapeHtml( filePath )).append(")").toString() );
      }
      else
      {
        System.out.println( (new StringBuffer("The JSP page doesn't exist (filename = ")).append( filePath ).append(")").toString() );
      }

      return null;
    }

    // Without compiling, a page loads only if its class file already exists; otherwise servlet
    // stays null and the 500 response below is sent.
    if ( neverCompile )
    {
      if ( classfile.exists() && jspfile.exists() )
      {
        servlet = loadFile( classPath );
        if ( servlet != null )
        {
          cacheServlet( filePath, servlet );
        }
      }
    }
    else if ( compileAfterRestart || ! classfile.exists() ||
              ! jspfile.exists() ||
              ( classfile.lastModified() <= jspfile.lastModified() ) )
    {
      // compileAfterRestart is private and init only ever sets it to true, so every page not yet
      // cached is read, parsed and recompiled unless neverCompile is set.
      byte[] jspCode = readFile( filePath, info.getServerHost(), uri );
      if ( jspCode != null )
      {
        // The package folders have to exist before FileOutputStream can create the source file in
        // them.
        File dirSrc = new File( javaPath );
        dirSrc.mkdirs();

        if ( createFile(req, sbPkgName.toString(), filePath, className, javaName, jspCode ) )
        {
          if ( compileFile( req, res, javaName ) )
          {
            servlet = loadFile( classPath );
            if ( servlet != null )
            {
              cacheServlet( filePath, servlet );
            }
          }
          else
          {
            // A failed compile has already written its own response, either through the error page
            // or as a compiler listing, so this returns at once and skips the generic 500 message
            // below.
            return null;
          }
        }
      }
    }
    else
    {
      servlet = loadFile( classPath );
      if ( servlet != null )
        cacheServlet( filePath, servlet );
    }

    // A null result from loading, parsing or reading ends in a 500 response when there is a
    // request to answer.
    if ( servlet == null && (req != null))
    {
      res.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
      if (!info.ReturnErrorPage(errorPage, req, res))
        res.getWriter().print( "Error.  The server encountered an unexpected condition which prevented "+
          "it from fulfilling the request. (Check ServletExec.log for error messages)");
    }
    return servlet;
  }

  /**
   * Append a package path/name 
   * mapping illegal values to '_'.
   *
   * @param sPath  - path to append
   * @param sbPkgDir
   * @param sbPkgName
   */
  private void appendPkgInfo( String sPath, StringBuffer sbPkgDir, StringBuffer sbPkgName )
  {
    // Each '/', '\' or ':' starts a new package segment prefixed with '_', which keeps segments
    // that start with a digit or match a keyword legal, and listed punctuation becomes '_'. For
    // example "/my-app" gives the folder "/_my_app" and the package part "._my_app".
    for ( int i = 0; i < sPath.length(); i++ )
    {
      char ch = sPath.charAt( i );
      if ( ( ch == '/' ) || ( ch == '\\' ) || ( ch == ':' ) )
      {
        sbPkgDir.append( ServletExec.FS );
        sbPkgDir.append( '_' );
        sbPkgName.append( "._" );
      }
      else if ( ( ch == '-' ) || ( ch == '`' ) || ( ch == '~' ) || ( ch == '!' ) || ( ch == '@' ) ||
                ( ch == '#' ) || ( ch == '%' ) || ( ch == '^' ) || ( ch == '&' ) || ( ch == '*' ) ||
                ( ch == '(' ) || ( ch == ')' ) || ( ch == '+' ) || ( ch == '=' ) || ( ch == '{' ) ||
                ( ch == '}' ) || ( ch == '[' ) || ( ch == ']' ) || ( ch == '|' ) || ( ch == ';' ) ||
                ( ch == '\"' ) || ( ch == '\'' ) || ( ch == '<' ) || ( ch == '>' ) || ( ch == ',' ) ||
                ( ch == '?' ) || ( ch == '.' ) )
      {
        sbPkgDir.append( '_' );
        sbPkgName.append( '_' );
      }
      else
      {
        sbPkgDir.append( ch );
        sbPkgName.append( ch );
      }
    }
  }

  /**
   * Substitute illegal characters with '_'.
   *
   * @param sServletName
   * @return The filtered name
   */
  private String appendServletName( String sServletName )
  {
    // Uses the same punctuation set as appendPkgInfo and also maps path separators and ':' to '_',
    // because the result must be a single identifier rather than a package path.
    StringBuffer sbName = new StringBuffer( sServletName.length() );

    for ( int i = 0; i < sServletName.length(); i++ )
    {
      char ch = sServletName.charAt( i );
      if ( ( ch == '-' ) || ( ch == '`' ) || ( ch == '~' ) || ( ch == '!' ) || ( ch == '@' ) ||
           ( ch == '#' ) || ( ch == '%' ) || ( ch == '^' ) || ( ch == '&' ) || ( ch == '*' ) ||
           ( ch == '(' ) || ( ch == ')' ) || ( ch == '+' ) || ( ch == '=' ) || ( ch == '{' ) ||
           ( ch == '}' ) || ( ch == '[' ) || ( ch == ']' ) || ( ch == '|' ) || ( ch == ';' ) ||
           ( ch == '\"' ) || ( ch == '\'' ) || ( ch == '<' ) || ( ch == '>' ) || ( ch == ',' ) ||
           ( ch == '?' ) || ( ch == '.' ) || ( ch == '/' ) || ( ch == '\\' ) || ( ch == ':' ) )
      {
        sbName.append( '_' );
      }
      else
      {
        sbName.append( ch );
      }
    }

    return sbName.toString();
  }

  /**
   * @return The servlet identified by the real filepath
   *
   * @param filePath For example, /usr/servletexec/webpages/myservlet.jsp
   */
  private synchronized HttpJspPage getCachedServlet( String filePath, String uri )
  {
    HttpJspPage servlet = null;

    // The key is lowercased the same way as in cacheServlet; otherwise lookups would miss entries
    // stored for the same path.
    String key = filePath.toLowerCase();

    if ( pageInfo.containsKey( key ) )
    {
      JSP10PageInfo pi = (JSP10PageInfo) pageInfo.get( key );

      AbstractFile jspfile = ServletExec.filesystem.getFileByURI(filePath, this.info.getServerHost(), uri);
      // A cached page is reused when its file still exists and either its modification time is
      // unchanged or pageCheckTime has not yet passed. Within that window an edited page keeps its
      // old instance.
      if ( jspfile.exists() &&
           ( ( jspfile.lastModified() == pi.lastModified ) ||
             ( System.currentTimeMillis() < pi.pageCheckTime ) ) )
        servlet = pi.servlet;
      else
      {
        // A stale instance is destroyed and removed, and null is returned so the caller rebuilds
        // the page. Exceptions and Errors from destroy are logged and swallowed so that the
        // removal still happens.
        try
        {
          ((Servlet)pi.servlet).destroy();
        } catch ( Exception e ) {
          System.out.println( (new StringBuffer("ServletExec:  JSP10Servlet caught an exception when destroying ")).append(filePath).append(": ").append(e).toString() );
          e.printStackTrace();
        } catch ( Error e ) {
          System.out.println( (new StringBuffer("ServletExec:  JSP10Servlet caught an error when destroying ")).append(filePath).append(": ").append(e).toString() );
          e.printStackTrace();
        }
        pageInfo.remove( key );
      }
    }

    return servlet;
  }

  /**
   * Put a pageInfo into the cache.
   *
   * Retrieving it from the Hashtable is done by getCachedServlet().
   */
  private void cacheServlet( String filePath, HttpJspPage servlet )
  {
    // The timestamp comes from java.io.File on the real path, while getCachedServlet compares it
    // with the AbstractFile's lastModified, so both must report the same time for the entry to be
    // reused. When the real path is not a File on disk, nothing is cached and the page is rebuilt
    // on each request.
    File fFilePath = new File( filePath );
    if ( fFilePath.exists() )
    {
      JSP10PageInfo pi = new JSP10PageInfo( servlet, fFilePath.lastModified(), pageCheckSeconds );
      filePath = filePath.toLowerCase();
      pageInfo.put( filePath, pi );
    }
  }

  private static void parseError( String jspCode, int pos )
  {
    // Counts line breaks before pos, treating CR LF as one break and a lone CR or LF as one. For
    // example, in "a\r\nb" with pos 3 the line is 2.
    int line = 1;
    for ( int i = 0; i < pos; i++ )
    {
      if ( jspCode.charAt(i) == '\r' )
      {
        line++;
        if ( jspCode.charAt(i + 1) == '\n' )
          i++;
      }
      else if ( jspCode.charAt(i) == '\n' )
        line++;
    }

    // Walks back to the start of the line that holds pos, and then forward to its end, so the
    // whole source line is printed between brackets.
    int begin = pos;
    while ( ( begin > 0 ) &&
            !( ( jspCode.charAt(begin - 1) == '\r' ) ||
               ( jspCode.charAt(begin - 1) == '\n' ) ) )
      begin--;

    int end;
    if ( pos >= jspCode.length() - 1 )
      end = jspCode.length() - 1;
    else
    {
      end = pos + 1;

      while ( ( end < jspCode.length() ) &&
               !( ( jspCode.charAt(end) == '\r' ) ||
                  ( jspCode.charAt(end) == '\n' ) ) )
         end++;
    }

    System.out.println( (new StringBuffer("JSP10Servlet:  the problem occurred around line number ")).append(line).append(":").toString() );
    System.out.println( (new StringBuffer("JSP10Servlet:  [")).append(jspCode.substring( begin, end )).append("]").toString() );
  }


  /*******************
   * parseFile()
   *
   * Convert a JSP page into a series of Tag/TagParse objects.
   ******************/


  /** 
   * Parse a JSP file into JSP10Tag objects as found in the jspCode.
   *
   * The tag objects are added, in order, as they occur in the 
   * jspCode file into either:
   * " the Class					tag for class level items
   * " the Method    (Smethod == true)      tag for service method items
   *
   * @param req - The servlet request
   * @param jspCode - The JSP page source file
   * @param page - The JSP10ParsedPage object to fill in
   * @return boolean true if successful.
   */
  static public boolean parseFile( InfoIntf info, HttpServletRequest req,
                                   byte[] jspCode, JSP10ParsedPage page )
  {
    int i = 0;
    int parsePos = 0;
    String jspCodeString;

    // With no page encoding, the deprecated String(byte[], int) constructor widens each byte
    // straight into a char, which maps bytes one-to-one to ISO-8859-1 characters.
    if (page.encoding==null)
      jspCodeString = new String(jspCode, 0);
    else
    {
      try
      {
        jspCodeString = new String(jspCode, page.encoding);
      }
      catch (UnsupportedEncodingException e)
      {
        System.out.println("JSP10Servlet:  this encoding isn't supported by the JVM: "+page.encoding);
        jspCodeString = new String(jspCode, 0);
      }
    }

    // i is the scan position and parsePos marks the end of the last consumed tag; text between
    // parsePos and the next matched tag becomes template data.
    while ( parsePos < jspCodeString.length() )
    {
      // When no '<' remains, the loop ends and the tail after parsePos is added below as one last
      // template block.
      i = jspCodeString.indexOf( '<', i );

      if ( i == -1 )
        break;

      boolean matched = false;

      for ( int j = 0; j < tags.size(); j++ )
      {
        // Registered prefixes are tried in table order with an exact-case match, so the first hit
        // wins, as set up in the static initializer.
        if ( jspCodeString.regionMatches( false, i, (String) tags.elementAt( j ), 0, ((String) tags.elementAt( j )).length() ) )
        {
          if ( i > 0 )
            page.addServiceTag( new JSP10TemplateDataTag( jspCodeString, parsePos, i - 1 ) );
          try {
            // A fresh tag object is created for each occurrence. Its parse returns the position
            // just past the tag, or -1 on a syntax error, which is reported below.
            JSP10Tag tempTag = (JSP10Tag)((Class) tagClass.elementAt( j )).newInstance();
            parsePos = tempTag.parse( new JSP10ParseInfo( info, req, page, jspCodeString, i ) );

            // Declarations are emitted at class level. Comments and directives are parsed but not
            // stored, since directives take effect by changing page fields during parse. Every
            // other tag runs inside _jspService.
            if ( ((String) tags.elementAt( j ) ).equals( DECLARATION ) )
              page.addClassTag( tempTag );
			else if( ((String) tags.elementAt( j )).equals( PAGECOMMENT ) )
			{
				// comments produce no output
			}
	  	  	else if( ((String) tags.elementAt( j )).equals( DIRECTIVE ) ) 
			{
				// directives only set page attributes
			}
            else // it's a ServiceTag
            {
              page.addServiceTag( tempTag );
            }
            // hack to parse using a new encoding
            if (page.encodingChanged)
            {
              page.encodingChanged = false;
              try
              {
                // A directive that changes the encoding sets encodingChanged, and the whole page
                // is then decoded again with the new charset while scanning goes on from parsePos.
                // An unsupported charset falls back to the byte-to-char widening.
                jspCodeString = new String(jspCode, page.encoding);
              }
              catch (UnsupportedEncodingException e)
              {
                System.out.println("JSP10Servlet:  this encoding isn't supported by the JVM: "+page.encoding);
                jspCodeString = new String(jspCode, 0);
              }
            }
          } catch ( Exception e ) {
            System.out.println( (new StringBuffer("JSP10Servlet:  exception ")).append(e).toString() );
            e.printStackTrace();
            parsePos = -1;
          }
          // Any exception during tag parsing is turned into -1, so a broken tag prints the
          // offending source line and fails the whole page.
          if ( parsePos == -1 )
          {
            parseError( jspCodeString, i );
            return false;
          }

          matched = true;
          i = parsePos;
          break;
        }
        else if ( jspCodeString.regionMatches( true, i, (String) tags.elementAt( j ), 0, ((String) tags.elementAt( j )).length() ) && !( ( (String) tags.elementAt( j )).equals( ANCHOR_a) ) )
        {
          // A prefix that matches only when case is ignored, such as "<JSP:include", is rejected
          // with a hint. "<a" is exempt so that "<A" can go on to match the uppercase anchor entry
          // later in the table.
          System.out.println( (new StringBuffer("JSP10Servlet:  JSP tags are case-sensitive.  Change this tag to \"")).append((String) tags.elementAt( j )).append("\"").toString() );
          parseError( jspCodeString, i );
          return false;
        }
      }

      // Tag-library prefixes recorded on the page match as "<prefix:" with case ignored. This
      // check runs at the current i, which after a built-in match is the position just past that
      // tag.
      Enumeration tagExtEnum = page.tagExtensions.keys();
      while ( tagExtEnum.hasMoreElements() )
      {
        String tag = (String) tagExtEnum.nextElement();
        if ( jspCodeString.regionMatches( true, i, (new StringBuffer("<")).append(tag).append(":").toString(), 0, tag.length() + 2 ) )
        {
          if ( i > 0 )
            page.addServiceTag( new JSP10TemplateDataTag( jspCodeString, parsePos, i - 1 ) );
          try {
            JSP10TagExtension tempTag = new JSP10TagExtension();
            parsePos = tempTag.parse( new JSP10ParseInfo( info, req, page, jspCodeString, i ) );
            page.addServiceTag( tempTag );
          } catch ( Exception e ) {
            System.out.println( (new StringBuffer("JSP10Servlet:  tag extension exception ")).append(e).toString() );
            e.printStackTrace();
            parsePos = -1;
          }
          if ( parsePos == -1 )
          {
            parseError( jspCodeString, i );
            return false;
          }

          matched = true;
          i = parsePos;
          break;
        }
      }

      // Only an unmatched '<' advances by one character; a match has already moved i to parsePos.
      if ( !matched )
        i++;
    }

    // Text after the last tag becomes a final template data tag, passed -1 as its end.
    if ( parsePos < jspCodeString.length() )
      page.addServiceTag( new JSP10TemplateDataTag( jspCodeString, parsePos, -1 ) );

    return true;		// all ok
  }

  /**
   * Write Java file packages, imports, etc.
   *
   * @param sUri          - package name suffix
   * @param page          - JSP10ParsedPage
   * @param writerOut     - PrintStream of compilable code
   */
  private void writePackages( String sUri, JSP10ParsedPage page, PrintStream writerOut )
  {
    // Produces, for example, "package pagecompile._shop._cart;". Without a prefix the leading dot
    // is dropped, and a page at the root gets no package line.
    if ( packagePrefix != null )
      writerOut.println( (new StringBuffer("package ")).append(packagePrefix).append(sUri).append(";").toString() );
    else if ( sUri.length() > 1 )
      writerOut.println( (new StringBuffer("package ")).append(sUri.substring(1)).append(";").toString() );
    writerOut.print( ServletExec.NL );

    // These imports are always written, so generated code can name servlet, JSP and tag types and
    // call JSP10Servlet's static helpers unqualified.
    writerOut.println( "import javax.servlet.*;" );
    writerOut.println( "import javax.servlet.jsp.*;" );
    writerOut.println( "import javax.servlet.http.*;" );
    writerOut.println( "import javax.servlet.jsp.tagext.*;" );

    writerOut.println( "import seldabex.servletexec.JSP10HttpJspPage;" );
    writerOut.println( "import seldabex.servletexec.JSP10Servlet;" );
    writerOut.print( ServletExec.NL );

    // Imports collected from page directives come next, followed by a blank line only when there
    // was at least one.
    boolean foundEntryPageImport = false;
    for ( int i = 0; i < page.imports.size(); i++ )
    {
      writerOut.println( (new StringBuffer("import ")).append((String)(page.imports.elementAt( i ))).append(";").toString() );
      foundEntryPageImport = true;
    }
    if ( foundEntryPageImport )
      writerOut.print( ServletExec.NL );
  }


  /**
   * Write Java file service method 
   *
   * @param sUri          - not used
   * @param page          - JSP10ParsedPage
   * @param writerOut     - PrintStream of compilable code
   */
  private void writeMethod( String sUri, JSP10ParsedPage page, PrintStream writerOut )
  {
    // Writes the generated _jspService. It sets the content type, which defaults to ISO-8859-1
    // HTML, then declares the implicit objects, formats every service tag inside a try block, and
    // in finally flushes out and releases the page context.
    writerOut.println("    public void _jspService( HttpServletRequest request, HttpServletResponse response ) throws ServletException, java.io.IOException");
    writerOut.println("    { ");

    if ( page.contentType != null )
      writerOut.println( (new StringBuffer("        response.setContentType( \"")).append(page.contentType).append("\" );").toString() );
    else
      writerOut.println("        response.setContentType( \"text/html; charset=iso-8859-1\" );");

    writerOut.print( ServletExec.NL );

    writerOut.println("        JspFactory          na_jsp_factory = JspFactory.getDefaultFactory();");
    // The errorPage, session, buffer and autoFlush page attributes are written straight into the
    // Java source, so their values must already be valid Java literals once inside or next to the
    // quotes.
    writerOut.println( (new StringBuffer("        PageContext         pageContext    = na_jsp_factory.getPageContext( this, request, response, \"")).append(page.errorPage).append("\", ").append(page.session).append(", ").append(page.buffer).append(", ").append(page.autoFlush).append(" );").toString() );
    writerOut.println("        ServletConfig       config         = pageContext.getServletConfig();");
    writerOut.println("        ServletContext      application    = pageContext.getServletContext();");
    writerOut.println("        Object              page           = this;");
    writerOut.println("        JspWriter           out            = pageContext.getOut();");
    // The session variable is declared only for session pages, and exception only for error pages,
    // so page code that uses them elsewhere will not compile.
    if ( page.session )
      writerOut.println("        HttpSession         session        = pageContext.getSession();");
    if ( page.isErrorPage )
      writerOut.println("        Throwable           exception      = (Throwable)request.getAttribute( \"javax.servlet.jsp.jspException\" );");
    writerOut.print( ServletExec.NL );

    writerOut.println("        try {");
    writerOut.print( ServletExec.NL );


    // The eight-space indent puts tag output inside the try block, matching the "        " prefix
    // of the surrounding generated lines.
    JSP10FormatInfo fi = new JSP10FormatInfo( this.info, writerOut, "        ", page, this );
    for ( int i = 0; i < page.getServiceTagSize(); i++ )
      ((JSP10Tag)page.getServiceTag( i )).format( fi );
    writerOut.print( ServletExec.NL );

    // Exceptions from page code go to pageContext.handlePageException; the finally block then
    // flushes the output and releases the page context.
    writerOut.println("        } catch ( Exception e ) {");
    writerOut.println("            pageContext.handlePageException( e );");
    writerOut.println("        } finally {");
    writerOut.println("            out.flush();");
    writerOut.println("            na_jsp_factory.releasePageContext( pageContext );");
    writerOut.println("        }");
    writerOut.print( ServletExec.NL );
    writerOut.println("    }");
  }

  /**
   * Generate a Java source file.
   */
  private boolean createFile( HttpServletRequest req, String sUri, String sUriFile, String className, String javaFilePath, byte[] jspCode )
  {
    JSP10ParsedPage page = new JSP10ParsedPage();
    // Parsing runs before any file is opened, so a parse error leaves no new source behind and
    // getNewServlet falls through to its 500 response.
    if ( !parseFile( info, req, jspCode, page ) )
      return false;

    if ( page.extend == null )
      page.extend = defaultPageClassName;

    try
    {
      File               file       = new File( javaFilePath );

      FileOutputStream   fs         = new FileOutputStream( file );
      PrintStream        writerOut  = new PrintStream( fs );

      writePackages( sUri, page, writerOut );

      // A page not marked thread-safe implements SingleThreadModel, which service() checks to
      // serialize requests on the instance.
      if ( page.isThreadSafe )
        writerOut.println( (new StringBuffer("public final class ")).append(className).append(" extends ").append(page.extend).toString() );
      else
        writerOut.println( (new StringBuffer("public final class ")).append(className).append(" extends ").append(page.extend).append(" implements SingleThreadModel").toString() );
      writerOut.println("{\t");

      // Declaration tags are formatted first at a four-space indent, so fields and methods appear
      // in the class body ahead of _jspService.
      JSP10FormatInfo fi = new JSP10FormatInfo( this.info, writerOut, "    ", page, this );
      for ( int i = 0; i < page.getClassTagSize(); i++ )
        ((JSP10Tag)page.getClassTag( i )).format( fi );

      writeMethod( sUri, page, writerOut );

      // A getServletInfo override is written only when the page set an info value, and that value
      // is placed unescaped inside a Java string literal.
      if ( page.info != null )
      {
        writerOut.print( ServletExec.NL );
        writerOut.println("    public String getServletInfo()");
        writerOut.println("    { ");
        writerOut.println( (new StringBuffer("        return \"")).append(page.info).append("\";").toString() );
        writerOut.println("    } ");
      }

      writerOut.println("}");

      writerOut.close();
      fs.close();
    }
    catch (FileNotFoundException ee)
    {
      System.out.println( (new StringBuffer("ServletExec: JSP10Servlet createFile received FileNotFoundException: ")).append(ee.getMessage()).toString() );
      ee.printStackTrace();

      return false;
    }
    catch (IOException ioe)
    {
      System.out.println( (new StringBuffer("ServletExec: JSP10Servlet createFile received IOException: ")).append(ioe.getMessage()).toString() );
      ioe.printStackTrace();

      return false;
    }

    return true;
  }

  /**
   * Compile the Java source file into a servlet.
   */
  private boolean compileFile( HttpServletRequest request, HttpServletResponse response, String javaName )
    throws IOException
  {
    if ( verbose )
      System.out.println( (new StringBuffer("ServletExec:  compiling the file ")).append(javaName).toString() );

    // A missing source file returns false at once without writing any response.
    File f_javaName = new File(javaName);
    if (!f_javaName.exists())
    {
      System.out.println("ServletExec: JSP10Servlet failed to find "+javaName);
      return false;
    }

    // Only a compiler value ending in jikes or jvc chooses an external process; any other value
    // still uses the in-process javac.
    if ( compiler != null )
    {
      if ( compiler.endsWith( "jikes" ) || compiler.endsWith( "jikes.exe" ) )
        return compileFileWithJikes( request, response, javaName );
      
      if ( compiler.endsWith( "jvc" ) || compiler.endsWith( "jvc.exe" ) )
        return compileFileWithJvc( request, response, javaName );
    }

    return compileFileWithJavac( request, response, javaName );
  }

  private boolean compileFileWithJavac( HttpServletRequest request, HttpServletResponse response, String javaName )
    throws IOException
  {
    String[] options;
    // The user's options come first, then "-d workingDir" and the source path, so the class lands
    // under workingDir in its package folders.
    if ( compileOptions.size() > 0 )
    {
      int oSize = compileOptions.size();
      options = new String[ oSize + 3 ];
      for ( int i = 0; i < oSize; i++ )
        options[i] = (String) compileOptions.elementAt( i );
      options[oSize] = "-d";
      options[oSize + 1] = workingDir;
      options[oSize + 2] = javaName;
    }
    else
    {
      options = new String[3];
      options[0] = "-d";
      options[1] = workingDir;
      options[2] = javaName;
    }

    // sun.tools.javac.Main writes diagnostics into this buffer, so they can be returned in the
    // response and printed to the console.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Main compiler = null;
    try
    {
      // NoClassDefFoundError means the JDK compiler classes are not on the class path. That case
      // gets its own HTML explanation and a 500 status.
      compiler = new Main( baos, "ServletExec JSP10Servlet Compiler" );
    } catch ( NoClassDefFoundError e ) {
      System.out.println( (new StringBuffer("JSP10Servlet() exception: ")).append(e).toString() );
      e.printStackTrace();
      PrintWriter pwOut = response.getWriter();
      response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
      pwOut.println( "<html><head><title>Error getting compiled page</title></head>" );
      pwOut.println( "<body><h1>Error getting compiled page</h1>" );
      pwOut.println( "<p>The class sun.tools.javac.Main could not be found." );
      pwOut.println( "<p>Verify you have a JDK installed and if you are using JDK 1.2 then verify " );
      pwOut.println( "tools.jar has been added to the classpath as described in the User Guide." );
      pwOut.println( "</body></html>" );
      return false;
    }

    // On failure the captured compiler output is sent inside <pre> unless the error page handled
    // the response. Without a request it is only printed.
    if ( !compiler.compile( options ) )
    {
      if (request != null && !info.ReturnErrorPage(errorPage, request, response))
      {
        PrintWriter pwOut = response.getWriter();
        response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
        pwOut.println( "<html><head><title>Error getting compiled page</title></head>" );
        pwOut.println( "<body><h1>Error getting compiled page</h1><pre>" );
        pwOut.println( baos.toString() );
        pwOut.println( "</pre></body></html>" );
      }
      System.out.print( baos.toString() );
      return false;
    }
    else
    {
      // A successful compile may still produce warnings, which are printed when the buffer is not
      // empty.
      if ( baos.size() > 0 )
        System.out.print( baos.toString() );
      return true;
    }
  }

  private boolean compileFileWithJikes( HttpServletRequest request, HttpServletResponse response, String javaName )
    throws IOException
  {
    // The argument array holds the compiler, "-d", the output folder, the user options and the
    // source file. For two options that is 2 + 4 = 6 elements.
    int oSize = compileOptions.size();
    String[] options = new String[ oSize + 4 ];

    options[0] = compiler;
    options[1] = "-d";
    // The trailing separator is removed and the folder is wrapped in quotes, so "/srv/work/" is
    // passed as "\"/srv/work\"".
    options[2] = (new StringBuffer("\"")).append(workingDir.substring( 0, workingDir.length() - 1)).append("\"").toString();

    for ( int i = 0; i < oSize; i++ )
    {
      String str = (String) compileOptions.elementAt( i );
      // Options that contain a space are wrapped in quotes, and those without one are passed as
      // they are.
      if ( str.indexOf( ' ' ) == -1 )
        options[i + 3] = str;
      else
        options[i + 3] = (new StringBuffer("\"")).append(str).append("\"").toString();
    }

    options[oSize + 3] = (new StringBuffer("\"")).append(javaName).append("\"").toString();

    return compileFileOOP( request, response, options );
  }

  private boolean compileFileWithJvc( HttpServletRequest request, HttpServletResponse response, String javaName )
    throws IOException
  {
    int oSize = compileOptions.size();
    // jvc takes one extra slot for /nologo, so the user options begin at index 4 rather than 3,
    // and the output flag is "/d".
    String[] options = new String[ oSize + 5 ];

    options[0] = compiler;
    options[1] = "/nologo";
    options[2] = "/d";
    options[3] = (new StringBuffer("\"")).append(workingDir.substring( 0, workingDir.length() - 1)).append("\"").toString();

    for ( int i = 0; i < oSize; i++ )
    {
      String str = (String) compileOptions.elementAt( i );
      if ( str.indexOf( ' ' ) == -1 )
        options[i + 4] = str;
      else
        options[i + 4] = (new StringBuffer("\"")).append(str).append("\"").toString();
    }

    options[oSize + 4] = (new StringBuffer("\"")).append(javaName).append("\"").toString();

    return compileFileOOP( request, response, options );
  }


  private boolean compileFileOOP( HttpServletRequest request, HttpServletResponse response, String[] compileCommand )
    throws IOException
  {
    // Runtime.exec with an array passes each element as its own argument, so no further splitting
    // happens here.
    Process p = Runtime.getRuntime().exec( compileCommand );
    InputStream compShowIn = p.getInputStream();
    InputStream compileErrOut = p.getErrorStream();
    int status;

    try
    {
      // An interrupted wait sets the status to -1, which counts as a failed compile.
      status = p.waitFor();
    }
    catch(java.lang.InterruptedException e)
    {
      status = -1;
    }

    // Standard output is read to its end first, and then standard error; the two are joined into
    // one buffer for the response and the console.
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;

    while( ( count = compShowIn.read( buffer ) ) != -1 )
    {
      baos.write( buffer, 0, count );
    }

    while( ( count = compileErrOut.read( buffer ) ) != -1 )
    {
      baos.write( buffer, 0, count );
    }

    // A non-zero exit status sends the compiler output to the client unless the error page handled
    // the response, and returns false.
    if ( status != 0 )
    {
      if (request != null && !info.ReturnErrorPage(errorPage, request, response))
      {
        PrintWriter pwOut = response.getWriter();
        response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
        pwOut.println( "<html><head><title>Error getting compiled page</title></head>" );
        pwOut.println( "<body><h1>Error getting compiled page</h1><pre>" );
        pwOut.println( baos.toString() );
        pwOut.println( "</pre></body></html>" );
      }
      System.out.print( baos.toString() );
      return false;
    }
    else
    {
      if ( baos.size() > 0 )
        System.out.print( baos.toString() );
      return true;
    }
  }

  private boolean compileFileOOP( HttpServletRequest request, HttpServletResponse response, String compileCommand )
    throws IOException
  {
    // Runtime.exec with a single string splits the command at whitespace, so an argument that
    // contains spaces ends up split in two.
    Process p = Runtime.getRuntime().exec( compileCommand );
    InputStream compShowIn = p.getInputStream();
    InputStream compileErrOut = p.getErrorStream();
    int status;

    try
    {
      status = p.waitFor();
    }
    catch(java.lang.InterruptedException e)
    {
      status = -1;
    }

    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;

    while( ( count = compShowIn.read( buffer ) ) != -1 )
    {
      baos.write( buffer, 0, count );
    }

    while( ( count = compileErrOut.read( buffer ) ) != -1 )
    {
      baos.write( buffer, 0, count );
    }

    if ( status != 0 )
    {
      if (request != null && !info.ReturnErrorPage(errorPage, request, response))
      {
        PrintWriter pwOut = response.getWriter();
        response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
        pwOut.println( "<html><head><title>Error getting compiled page</title></head>" );
        pwOut.println( "<body><h1>Error getting compiled page</h1><pre>" );
        pwOut.println( baos.toString() );
        pwOut.println( "</pre></body></html>" );
      }
      System.out.print( baos.toString() );
      return false;
    }
    else
    {
      if ( baos.size() > 0 )
        System.out.print( baos.toString() );
      return true;
    }
  }

  private HttpJspPage loadFile( String classPath )
  {
    // A missing class file is logged and returns null, which getNewServlet turns into a 500
    // response.
    if (!new File(classPath).exists())
    {
      System.out.println("ServletExec: JSP10Servlet couldn't find file: "+classPath);
      return null;
    }

    try
    {
      // A new JSP10ClassLoader is created for every load, and the page instance is initialized
      // with a config built from the host context and the class file path before it is returned.
      Class tempClass = new JSP10ClassLoader( info ).loadClass( classPath, true );
      HttpJspPage servlet = (HttpJspPage) tempClass.newInstance();

      ((Servlet)servlet).init(new JSServletConfig(info.getContext(), classPath));
      return servlet;
    }
    catch ( InstantiationException e )
    {
      // Each load failure is logged and the method returns null instead of throwing, so callers
      // only need to check for null.
      System.out.println( (new StringBuffer("ServletExec: JSP10Servlet ")).append("loadFile exception: ").append(e).toString() );
      e.printStackTrace();
    }
    catch ( IllegalAccessException e )
    {
      System.out.println( (new StringBuffer("ServletExec: JSP10Servlet ")).append("loadFile exception: ").append(e).toString() );
      e.printStackTrace();
    }
    catch ( ClassNotFoundException e )
    {
      System.out.println( (new StringBuffer("ServletExec: JSP10Servlet ")).append("loadFile exception: ").append(e).toString() );
      e.printStackTrace();
    }
    catch ( ServletException e )
    {
      System.out.println( (new StringBuffer("ServletExec: JSP10Servlet ")).append("loadFile exception: ").append(e).toString() );
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Read file and return bytes read
   */
  static public byte[] readFile( String filename, String serverHost, String recFile)
  {
    try
    {
      // Returns the whole file as bytes, or null when the file is missing, unreadable, empty or
      // fails with an I/O error, and logs the reason in each case.
      AbstractFile inputFile = ServletExec.filesystem.getFileByURI(filename, serverHost, recFile);

      if (inputFile.exists())
      {
        if (inputFile.canRead())
        {
          if (inputFile.length() > 0)
          {
            // The buffer size comes from the reported length, truncated to int.
            int filesize = (int)inputFile.length();
            InputStream fis = inputFile.getInputStream();

            byte [] readbuffer = new byte[ filesize ];
            int count = 0;
            int offset = 0;
            int todo = filesize;
            // read may return fewer bytes than asked for, so the loop keeps reading until the
            // buffer is full or the stream ends.
            while( todo > 0)
            {
              count = fis.read(readbuffer, offset, todo);
              if ( count == -1) break;   // on EOF
              todo  -= count;
              offset += count;
            }
            fis.close();
            return readbuffer;
          }
          else
          {
            System.out.println( "ServletExec: JSP10Servlet found empty file: "+filename );
          }
        }
        else
        {
          System.out.println( "ServletExec: JSP10Servlet couldn't read file: "+filename );
        }
      }
      else
      {
        System.out.println( "ServletExec: JSP10Servlet couldn't find file: "+filename );
      }
    }
    catch (FileNotFoundException ee)
    {
      System.out.println( (new StringBuffer("ServletExec: JSP10Servlet readFile received FileNotFoundException: ")).append(ee.getMessage()).toString() );
      ee.printStackTrace();
    }
    catch (IOException ioe)
    {
      System.out.println( (new StringBuffer("ServletExec: JSP10Servlet readFile received IOException: ")).append(ioe.getMessage()).toString() );
      ioe.printStackTrace();
    }

    return null;
  }


  /**
   ****************** JavaBean Methods
   ******************/

  /**
   * setProperties is called for a <jsp:setProperty> tag that uses
   * property="*".  The syntax is
   *
   *	<jsp:setProperty name="beanone" property="*" />
   *
   *	Each request parameter with non-empty values is assigned to the bean
   *      property of the same name.  Depending on the property type:
   *          type String[] -> populate an array
   *          type Boolean[] or boolean[] -> populate an array
   *          type Character[] or char[] -> populate an array
   *          type Byte[] or byte[] -> populate an array
   *          type Double[] or double[] -> populate an array
   *          type Integer[] or int[] -> populate an array
   *          type Float[] or float[] -> populate an array
   *          type Long[] or long[] -> populate an array
   *          type Short[] or short[] -> populate an array
   *          type Boolean or boolean -> one element
   *          type Character or char -> return the first character
   *          type Byte or byte -> one element
   *          type Double or double -> one element
   *          type Integer or int -> one element
   *          type Float or float -> one element
   *          type Long or long -> one element
   *          type Short or short -> one element
   *
   * @param bean the JavaBean
   * @param req  the servlet request object
   * @param charEnc  encoding to convert the parameter values to, or null
   * @see setProperty(bean, name, value)
   */
  static public void setProperties( Object bean, HttpServletRequest req, String charEnc )
    throws InvocationTargetException, IllegalAccessException, IntrospectionException
  {
    // Introspection happens once per call; every request parameter is then matched to a property
    // by exact name.
    BeanInfo bi = Introspector.getBeanInfo( bean.getClass() );
    if ( bi == null )
    {
      System.out.println("ServletExec: JSP10Servlet failed to get BeanInfo for: "+bean.getClass().getName());
      return;
    }

    PropertyDescriptor pd[] = bi.getPropertyDescriptors();
    Enumeration parmsEnum = req.getParameterNames();
    while ( parmsEnum.hasMoreElements() )
    {
      String propSpecName = (String) parmsEnum.nextElement();
      String[] propSpecValues = req.getParameterValues( propSpecName );

      // Empty values are dropped. A parameter whose every value is empty is skipped, so the bean
      // keeps its current value.
      int numSpecialProps = 0;

      for ( int i = 0; i < propSpecValues.length; i++ )
        if ( propSpecValues[i].length() > 0 )
          numSpecialProps++;

      if ( numSpecialProps == 0 )
        continue;

      String[] propSpecialValues = new String[numSpecialProps];

      int k = 0;
      for ( int i = 0; i < propSpecValues.length; i++ )
        if ( propSpecValues[i].length() > 0 )
        {
          // Containers decode parameters as ISO-8859-1, so turning them back into bytes and
          // decoding those with charEnc recovers the text. For example, UTF-8 "é" arrives as "Ã©",
          // gives the bytes C3 A9 again, and then becomes "é".
          if ((charEnc==null) || (charEnc.equals("8859_1")))
            propSpecialValues[k] = propSpecValues[i];
          else
          {
            try
            {
              byte [] convBytes = propSpecValues[i].getBytes("8859_1");
              propSpecialValues[k] = new String(convBytes, charEnc);
            }
            catch (UnsupportedEncodingException e)
            {
              System.out.println("JSP10Servlet:  this encoding isn't supported by the JVM: "+charEnc);
              propSpecialValues[k] = propSpecValues[i];
            }
          }
          k++;
        }

      // Only the first descriptor with the parameter's name is used; a parameter with no matching
      // property is ignored without error.
      for ( int i = 0; i < pd.length; i++ ) //user can assign = property only once...
      {
        if ( pd[i].getName().equals( propSpecName ) )
        {
          // A read-only property, such as "class", has no write method and is skipped.
          Method m = pd[i].getWriteMethod();
          if ( m == null )
            break;
          // JVM array class names begin with "[", so array properties get every kept value and
          // scalar properties get only the first.
          String type = m.getParameterTypes()[0].getName();

          if ( type.startsWith( "[" ) ) // if it's an array
            setArrayProperty( bean, m, type, propSpecialValues );
          else
            setSingleProperty( bean, m, type, propSpecialValues[0] );
          break;
        }
      }
    }
  }

  /**
   * Picks the conversion from the setter's parameter type name, covering both primitive and
   * wrapper forms. Number parsing throws NumberFormatException on bad text, and Boolean.valueOf
   * gives true only for "true" in any case, so "yes" becomes false. char takes the first
   * character. Any other type receives the raw String, and reflection rejects it with
   * IllegalArgumentException if the parameter is not a String-compatible type.
   */
  private static void setSingleProperty( Object bean, Method m, String type, String value )
    throws InvocationTargetException, IllegalAccessException
  {
    //boolean
    if ( (type.equals("java.lang.Boolean")) ||
         (type.equals("boolean")) )
      m.invoke( bean, Boolean.valueOf(value) );
    // byte
    else if ( (type.equals("java.lang.Byte")) ||
              (type.equals("byte")) )
      m.invoke( bean, Byte.valueOf(value) );
    // char
    else if ( (type.equals("java.lang.Character")) ||
              (type.equals("char")) )
      m.invoke( bean, new Character(value.charAt(0)) );
    // double
    else if ( (type.equals("java.lang.Double")) ||
              (type.equals("double")) )
      m.invoke( bean, Double.valueOf(value) );
    // int
    else if ( (type.equals("java.lang.Integer")) ||
              (type.equals("int")) )
      m.invoke( bean, Integer.valueOf(value) );
    // float
    else if ( (type.equals("java.lang.Float")) ||
              (type.equals("float")) )
      m.invoke( bean, Float.valueOf(value) );
    // long
    else if ( (type.equals("java.lang.Long")) ||
              (type.equals("long")) )
      m.invoke( bean, Long.valueOf(value) );
    // short
    else if ( (type.equals("java.lang.Short")) ||
              (type.equals("short")) )
      m.invoke( bean, Short.valueOf(value) );
    // otherwise assume it's a String
    else
      m.invoke( bean, value );
  }

  /**
   * type holds JVM array names, such as "[I" for int[] and "[Ljava.lang.Integer;" for Integer[].
   * Each value is converted with the same rules as setSingleProperty.
   */
  private static void setArrayProperty( Object bean, Method m, String type, String[] value )
    throws InvocationTargetException, IllegalAccessException
  {
    if ( type.equals("[Ljava.lang.Boolean;") )
    {
      Boolean[] objArray = new Boolean[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = Boolean.valueOf( value[j] );
      // The array is wrapped in an Object[] so invoke receives it as the single argument and does
      // not spread it across parameters. This matters most for the String[] fallback, which would
      // otherwise be taken as the whole argument list.
      m.invoke( bean, new Object[] { objArray } );
    }
    else if ( type.equals("[Z") )
    {
      boolean[] objArray = new boolean[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = ((Boolean.valueOf( value[j] ))).booleanValue();
      m.invoke( bean, new Object[] { objArray } );
    }
    else if ( type.equals("[Ljava.lang.Byte;") )
    {
      Byte[] objArray = new Byte[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = Byte.valueOf( value[j] );
      m.invoke( bean, new Object[] { objArray } );
    }
    else if ( type.equals("[B") )
    {
      byte[] objArray = new byte[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = (Byte.parseByte( value[j] ));
      m.invoke( bean, new Object[] { objArray } );
    }
    else if ( type.equals("[Ljava.lang.Character;") )
    {
      Character[] objArray = new Character[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = new Character( value[j].charAt(0) );
      m.invoke( bean, new Object[] { objArray } );
    }
    else if ( type.equals("[C") )
    {
      char[] objArray = new char[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = value[j].charAt(0);
      m.invoke( bean, new Object[] { objArray } );
    }
    else if ( type.equals("[Ljava.lang.Double;") )
    {
      Double[] objArray = new Double[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = Double.valueOf( value[j] );
      m.invoke( bean, new Object[] { objArray } );
    }
    else if ( type.equals("[D") )
    {
      double[] objArray = new double[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = (Double.valueOf( value[j] )).doubleValue();
      m.invoke( bean, new Object[] { objArray } );
    }
    else if ( type.equals("[Ljava.lang.Integer;") )
    {
      Integer[] objArray = new Integer[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = Integer.valueOf( value[j] );
      m.invoke( bean, new Object[] { objArray } );
    }
    else if ( type.equals("[I") )
    {
      int[] objArray = new int[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = (Integer.parseInt( value[j] ));
      m.invoke( bean, new Object[] { objArray } );
    }
    else if ( type.equals("[Ljava.lang.Float;") )
    {
      Float[] objArray = new Float[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = ((new Float( value[j] )));
      m.invoke( bean, new Object[] { objArray } );
    }
    else if ( type.equals("[F") )
    {
      float[] objArray = new float[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = (Float.valueOf( value[j] )).floatValue();
      m.invoke( bean, new Object[] { objArray } );
    }
    else if ( type.equals("[Ljava.lang.Long;") )
    {
      Long[] objArray = new Long[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = Long.valueOf( value[j] );
      m.invoke( bean, new Object[] { objArray } );
    }
    else if ( type.equals("[J") )
    {
      long[] objArray = new long[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = (Long.parseLong( value[j] ));
      m.invoke( bean, new Object[] { objArray } );
    }
    else if ( type.equals("[Ljava.lang.Short;") )
    {
      Short[] objArray = new Short[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = ((new Short( value[j] )));
      m.invoke( bean, new Object[] { objArray } );
    }
    else if ( type.equals("[S") )
    {
      short[] objArray = new short[value.length];
      for ( int j = 0; j < value.length; j++ )
        objArray[j] = (Short.parseShort( value[j] ));
      m.invoke( bean, new Object[] { objArray } );
    }
    // Ok, not a primitive or wrapped array, assume it's a String array
    else
      m.invoke( bean, new Object[] { value } );
  }

  /**
   * setProperty is called when a <jsp:setProperty> tag does not include (name
   * property) pairs in its body.  The syntax is
   *
   *     <jsp:setProperty name="beanone" property="propertyname" value="newvalue" />
   *
   *     <jsp:setProperty name="beanone" property="propertyname" param="parametername" />
   *
   * @param bean the JavaBean
   * @param propName the property name
   * @param value the new property value
   * @param charEnc encoding to convert the values to, or null
   */
  static public void setProperty( Object bean, String propName, String[] value, String charEnc )
    throws InvocationTargetException, IllegalAccessException,	IntrospectionException
  {
    // Counts the non-empty values; a null array counts as zero.
    int maxLength = 0;
    for ( int j = 0; (value!=null) && (j < value.length); j++ )
    {
      if ( value[j].length() > 0 )
        maxLength++;
    }

    // finalValue stays null when every value is empty, and then the setter is not called, though a
    // missing property still throws below.
    String[] finalValue = null;
    if (maxLength > 0)
    {
      finalValue = new String[maxLength];
      int k = 0;
      for ( int j = 0; j < value.length; j++ )
      {
        if ( value[j].length() > 0 )
        {
          if ((charEnc==null) || (charEnc.equals("8859_1")))
            finalValue[k] = value[j];
          else
          {
            try
            {
              byte [] convBytes = value[j].getBytes("8859_1");
              finalValue[k] = new String(convBytes, charEnc);
            }
            catch (UnsupportedEncodingException e)
            {
              System.out.println("JSP10Servlet:  this encoding isn't supported by the JVM: "+charEnc);
              finalValue[k] = value[j];
            }
          }
          k++;
        }
      }
    }

    // Throwing when the property is missing or read-only stops a page from silently naming a
    // property the bean lacks.
    Method m = getWriteMethod( bean, propName );
    if ( m != null )
    {
      if (finalValue != null)
      {
        String type = m.getParameterTypes()[0].getName();

        if ( type.startsWith( "[" ) ) // if it's an array
          setArrayProperty( bean, m, type, finalValue );
        else
          setSingleProperty( bean, m, type, finalValue[0] );
      }
    }
    else
      throw new IllegalArgumentException( (new StringBuffer("JSP10Servlet: setProperty(): bean ")).append(bean.getClass().getName()).append(" doesn't have a ").append(propName).append(" property").toString() );
  }

  // type == String
  static public void setProperty( Object bean, String propName, String value )
    throws InvocationTargetException, IllegalAccessException,	IntrospectionException
  {
    Method m = getWriteMethod( bean, propName );
    if ( m != null )
    {
      String type = m.getParameterTypes()[0].getName();

      // A null or empty value is passed on as "" to the setter; for a numeric type that string
      // fails to parse and throws.
      if (value == null || value.length() == 0)
        setSingleProperty( bean, m, type, "" );
      else
        setSingleProperty( bean, m, type, value );
    }
    else
      throw new IllegalArgumentException( (new StringBuffer("JSP10Servlet: setProperty(): bean ")).append(bean.getClass().getName()).append(" doesn't have a ").append(propName).append(" property").toString() );
  }

  // type == Object
  static public void setPropertyRT( Object bean, String propName, Object value )
    throws InvocationTargetException, IllegalAccessException,	IntrospectionException
  {
    // The value is passed as it is, so invoke succeeds only when its runtime type fits the
    // setter's parameter.
    Method m = getWriteMethod( bean, propName );
    if ( m != null )
      m.invoke( bean, value );
    else
      throw new IllegalArgumentException( (new StringBuffer("JSP10Servlet: setPropertyRT(): bean ")).append(bean.getClass().getName()).append(" doesn't have a ").append(propName).append(" property").toString() );
  }

  // type == int
  static public void setPropertyRT( Object bean, String propName, int value )
    throws InvocationTargetException, IllegalAccessException,	IntrospectionException
  {
    // The int is boxed, and invoke unboxes it and may widen it, so a setter that takes long
    // accepts 5; a setter that takes short does not, because narrowing is not allowed. The other
    // primitive overloads box their values the same way.
    Method m = getWriteMethod( bean, propName );
    if ( m != null )
      m.invoke( bean, new Integer( value ) );
    else
      throw new IllegalArgumentException( (new StringBuffer("JSP10Servlet: setPropertyRT(): bean ")).append(bean.getClass().getName()).append(" doesn't have a ").append(propName).append(" property").toString() );
  }

  // type == short
  static public void setPropertyRT( Object bean, String propName, short value )
    throws InvocationTargetException, IllegalAccessException,	IntrospectionException
  {
    Method m = getWriteMethod( bean, propName );
    if ( m != null )
      m.invoke( bean, new Short( value ) );
    else
      throw new IllegalArgumentException( (new StringBuffer("JSP10Servlet: setPropertyRT(): bean ")).append(bean.getClass().getName()).append(" doesn't have a ").append(propName).append(" property").toString() );
  }

  // type == long
  static public void setPropertyRT( Object bean, String propName, long value )
    throws InvocationTargetException, IllegalAccessException,	IntrospectionException
  {
    Method m = getWriteMethod( bean, propName );
    if ( m != null )
      m.invoke( bean, new Long( value ) );
    else
      throw new IllegalArgumentException( (new StringBuffer("JSP10Servlet: setPropertyRT(): bean ")).append(bean.getClass().getName()).append(" doesn't have a ").append(propName).append(" property").toString() );
  }

  // type == double
  static public void setPropertyRT( Object bean, String propName, double value )
    throws InvocationTargetException, IllegalAccessException,	IntrospectionException
  {
    Method m = getWriteMethod( bean, propName );
    if ( m != null )
      m.invoke( bean, new Double( value ) );
    else
      throw new IllegalArgumentException( (new StringBuffer("JSP10Servlet: setPropertyRT(): bean ")).append(bean.getClass().getName()).append(" doesn't have a ").append(propName).append(" property").toString() );
  }

  // type == float
  static public void setPropertyRT( Object bean, String propName, float value )
    throws InvocationTargetException, IllegalAccessException,	IntrospectionException
  {
    Method m = getWriteMethod( bean, propName );
    if ( m != null )
      m.invoke( bean, new Float( value ) );
    else
      throw new IllegalArgumentException( (new StringBuffer("JSP10Servlet: setPropertyRT(): bean ")).append(bean.getClass().getName()).append(" doesn't have a ").append(propName).append(" property").toString() );
  }

  // type == char
  static public void setPropertyRT( Object bean, String propName, char value )
    throws InvocationTargetException, IllegalAccessException,	IntrospectionException
  {
    Method m = getWriteMethod( bean, propName );
    if ( m != null )
      m.invoke( bean, new Character( value ) );
    else
      throw new IllegalArgumentException( (new StringBuffer("JSP10Servlet: setPropertyRT(): bean ")).append(bean.getClass().getName()).append(" doesn't have a ").append(propName).append(" property").toString() );
  }

  // type == byte
  static public void setPropertyRT( Object bean, String propName, byte value )
    throws InvocationTargetException, IllegalAccessException,	IntrospectionException
  {
    Method m = getWriteMethod( bean, propName );
    if ( m != null )
      m.invoke( bean, new Byte( value ) );
    else
      throw new IllegalArgumentException( (new StringBuffer("JSP10Servlet: setPropertyRT(): bean ")).append(bean.getClass().getName()).append(" doesn't have a ").append(propName).append(" property").toString() );
  }

  // type == boolean
  static public void setPropertyRT( Object bean, String propName, boolean value )
    throws InvocationTargetException, IllegalAccessException,	IntrospectionException
  {
    Method m = getWriteMethod( bean, propName );
    if ( m != null )
      m.invoke( bean, new Boolean( value ) );
    else
      throw new IllegalArgumentException( (new StringBuffer("JSP10Servlet: setPropertyRT(): bean ")).append(bean.getClass().getName()).append(" doesn't have a ").append(propName).append(" property").toString() );
  }

  /**
   * getProperty returns the property value as a string. It is called when a
   * <jsp:getProperty> tag is encountered in a JSP page.
   *
   * @param bean the JavaBean
   * @param property the property name
   * @return Returns a string representation of the property value.
   */
  static public String getProperty( Object bean, String property )
    throws IllegalAccessException, InvocationTargetException, IntrospectionException
  {
    // A property whose getter returns an array is rejected just like a missing one, since only a
    // single value is turned into text. A null result is returned as null and not as the string
    // "null".
    Method m = getReadMethod( bean, property );
    if ( ( m != null ) && ( !m.getReturnType().getName().startsWith("[") ) )
    {
      Object obj = m.invoke( bean );
      if ( obj == null )
        return null;
      else
        return obj.toString();
    }
    else
      throw new IllegalArgumentException( (new StringBuffer("JSP10Servlet: getProperty(): bean ")).append(bean.getClass().getName()).append(" doesn't have a ").append(property).append(" property").toString() );
  }

  /**
   * Returns the write method of the first property with exactly this name, or null when there is
   * no such property or it has no setter.
   */
  static private Method getWriteMethod( Object bean, String property )
    throws IntrospectionException
  {
    BeanInfo bi = Introspector.getBeanInfo( bean.getClass() );
    if ( bi != null )
    {
      PropertyDescriptor pd[] = bi.getPropertyDescriptors();
      if ( pd != null )
        for ( int i = 0; i < pd.length; i++ )
          if ( ( pd[i].getName().equals( property ) ) )
            return pd[i].getWriteMethod();
    }
    return null;
  }

  /**
   * The read-side twin of getWriteMethod; it returns null for a missing or write-only property.
   */
  static private Method getReadMethod( Object bean, String property )
    throws IntrospectionException
  {
    BeanInfo bi = Introspector.getBeanInfo( bean.getClass() );
    if ( bi != null )
    {
      PropertyDescriptor pd[] = bi.getPropertyDescriptors();
      if ( pd != null )
        for ( int i = 0; i < pd.length; i++ )
          if ( ( pd[i].getName().equals( property ) ) )
            return pd[i].getReadMethod();
    }
    return null;
  }

  /**
   * @see Servlet.destroy()
   */
  public void destroy()
  {
    super.destroy();

    // Loop thru the pages and destroy() them.
    Enumeration keys = pageInfo.keys();
    // Every cached page instance is destroyed. A failure in one is logged and swallowed so the
    // others still get their destroy call.
    while ( ( keys != null ) && ( keys.hasMoreElements() ) )
    {
      String key = (String) keys.nextElement();
      if ( key != null )
      {
        JSP10PageInfo pi = (JSP10PageInfo)pageInfo.get( key );

        if ( ( pi != null ) && ( pi.servlet != null ) )
        {
          try
          {
            ((Servlet)pi.servlet).destroy();
          } catch ( Exception e ) {
            System.out.println( (new StringBuffer("ServletExec:  Caught an exception when destroying ")).append(key).append(": ").append(e).toString() );
            e.printStackTrace();
          } catch ( Error e ) {
            System.out.println( (new StringBuffer("ServletExec:  Caught an error when destroying ")).append(key).append(": ").append(e).toString() );
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Returns a text description of the servlet.
   *
   * @return  a text description of the servlet.
   */
  public String getServletInfo()
  {
    return "JSP10Servlet";
  }

  /**
   * Returns an absolute URL path, for forward/include use.
   * The relative URL is resolved against the directory of serviceTagUrl;
   * each leading "../" moves up one directory.
   *
   * @param serviceTagUrl
   * @param relativeUrl
   * @return the resolved path, or null if it can't be resolved
   */

  public static String getAbsoluteUrlPath( String serviceTagUrl, String relativeUrl )
  {
    // Resolves against the folder of serviceTagUrl; a base with no '/' cannot be resolved and
    // returns null.
    int index = serviceTagUrl.lastIndexOf('/');
    if (index==-1)
      return null;

    // Each leading "../" moves index back to the previous '/'. Going above the root returns null.
    while (relativeUrl.startsWith("../"))
    {
      if (index==0)
        return null;

      index = serviceTagUrl.lastIndexOf('/', index-1);
      if (index==-1)
        return null;

      relativeUrl = relativeUrl.substring(3);
    }

    // For example, "/a/b/page.jsp" with "../x.jsp" moves from the '/' before page.jsp to the one
    // before b and returns "/a/x.jsp".
    return (new StringBuffer(String.valueOf(serviceTagUrl.substring(0,index+1)))).append(relativeUrl).toString();
  }
}
