package seldabex.servletexec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.tools.javac.Main;

/**
 * JIServlet gets a Java page and generates Java code from
 * it, compiles and runs it.
 * <p>
 * JIServlet handles the following initial parameters.
 * <pre>
 * Name			Description
 * ----			-----------
 * compileCommand	specifies the options used by javac
 * defaultPageClassName	specifies the default superclass for all compiled pages
 * pageCheckSeconds	specifies how often in seconds to check the timestamp of page
 * packagePrefix	specifies a prefix for the name of the package where the compiled class is placed
 * verbose		specifies whether or not to report each compile
 * workingDir		specifies the location to place the source and compiled class files
 * </pre>
 *
 * @see seldabex.servletexec.JSServlet
 */

public final class JIServlet extends HttpServlet
{
	/**
	 * this identifies which of the <java> tags we're looking for
	 */
	private static final int lookingForBeginTag = 0;
	private static final int lookingForEndJavaTag = 1;
	private static final int lookingForEndServletTag = 2;
	private static final String HTML = "html";
	private static final String CODE = "code";
	private static final String IMPORT = "import";
	private static final String EXTENDS = "extends";
	private static final String PRINT = "print";
	private static final String IMPLEMENTS = "implements";
	private static final String CLASS = "class";
	private static final String SERVLETTAG = "servlettag";
	private static final String LINK = "link";
	/** the beginning of a Java page tag **/
	private static final String JavaBegin = "<java";
	/** the end of a Java page tag **/
	private static final String JavaEnd = "</java>";
	/** the beginning of a servlet tag **/
	private static final String ServletBegin = "<servlet ";
	/** the end of a servlet tag **/
	private static final String ServletEnd = "</servlet>";
	/** the beginning of a link encoding tag **/
	private static final String LinkBegin = "<a ";
	/** the default working directory for our servlet **/
	private String workingDir;
	/** the encoding we should use in our servlet **/
	private String defaultEncoding;
	/** whether or not to report each compile **/
	private boolean verbose;
	/** how often in seconds should we check a file for modification **/
	private int pageCheckSeconds;
	/** the default superclass for all compiled pages **/
	private String defaultPageClassName;
	/**
	 * a prefix for the name for the package where the compiled class is placed
	 */
	private String packagePrefix;
	private Vector compileOptions;
	/**
	 * a flag that specifies whether or not to recompile every page
	 * after a restart
	 */
	private boolean compileAfterRestart;
	/**
	 * the table containing the information for each page that we've
	 * compiled; keyed by the lowercased real path
	 */
	private Hashtable pageInfo = new Hashtable();
	private Hashtable pageLock = new Hashtable();
	private InfoIntf info;

	public void setServletHostInfo(InfoIntf info)
	{
		this.info = info;
	}
	
	public void init( ServletConfig config ) throws ServletException
	{
		super.init( config );
		workingDir = info.getServletsFolder();
		// set the defaults
		verbose = false;
		pageCheckSeconds = 0;
		defaultPageClassName = "HttpServlet";
		packagePrefix = "pagecompile";
		compileOptions = new Vector();
		compileAfterRestart = true;
		// initialize servlet parameters
		Enumeration params = config.getInitParameterNames();
		String iparam;
		String ivalue;
		if ( params != null )
		{
			while ( params.hasMoreElements() )
			{
				iparam = (String) params.nextElement();
				ivalue = config.getInitParameter( iparam );
				if ( iparam.equalsIgnoreCase( "verbose" ) )
				{
					if ( ivalue.equalsIgnoreCase( "true" ) )
						verbose = true;
				}
				else if ( iparam.equalsIgnoreCase( "defaultPageClassName" ) )
				{
					if ( ivalue.length() > 0 )
						defaultPageClassName = ivalue;
				}
				else if ( iparam.equalsIgnoreCase( "compileCommand" ) )
				{
					if ( ivalue.length() > 0 )
						initCompileOptions( ivalue );
				}
				else if ( iparam.equalsIgnoreCase( "workingDir" ) )
				{
					if ( ivalue.length() > 0 )
						workingDir = ivalue;
				}
				else if ( iparam.equalsIgnoreCase( "packagePrefix" ) )
				{
					if ( ivalue.length() > 0 )
						packagePrefix = ivalue;
					else
						packagePrefix = null;
				}
				else if ( iparam.equalsIgnoreCase( "pageCheckSeconds" ) )
				{
					try {
						pageCheckSeconds = Integer.parseInt( ivalue );
					}
					catch ( NumberFormatException e ) {
					}
				}
				else if ( iparam.equalsIgnoreCase( "compileAfterRestart" ) )
				{
					// the parameter is still accepted, but only reported
					System.out.println( "JIServlet: compileAfterRestart is no longer supported." );
					if ( ivalue.equalsIgnoreCase( "true" ) )
						compileAfterRestart = true;
				}
			}
		}
		// make sure that the working directory has a trailing slash
		if ( !workingDir.endsWith( ServletExec.FS ) )
			workingDir += ServletExec.FS;
		// pass the system classpath to the compiler, except on JDK 1.1 and Mac OS
		if ( !ServletExec.OS.equalsIgnoreCase( "Mac OS" ) )
		{
			boolean addcp = true;
			if ( System.getProperty("java.version").startsWith("1.1") )
				addcp = false;
			else if ( compileOptions.contains( "-classpath" ) ||
				compileOptions.contains( "-cp" ) )
				// user has explicitly set the classpath
				addcp = false;
			if ( addcp )
			{
				compileOptions.addElement( "-classpath" );
				compileOptions.addElement( System.getProperty( "java.class.path" ) );
			}
		}
	}

	/**
	 * Splits the compileCommand value into javac arguments on spaces; an argument that starts with
	 * a double or single quote runs to the next matching quote, so -g "a b" 'c' gives the three
	 * options -g, a b and c.
	 */
	private void initCompileOptions( String compileCommand )
	{
		// break the javac options out into an array
		int opbegin = 0;
		int opend;
		String quotechar;
		while ( opbegin < compileCommand.length() )
		{
			// Reset for each option: an unquoted option ends at the next space.
			quotechar = " ";
			while ( opbegin < compileCommand.length() &&
				compileCommand.charAt( opbegin ) == ' ' )
			{
				opbegin++;
			}
			if ( opbegin < compileCommand.length() )
			{
				// Start one past the opening character, so an unquoted option is always at least
				// one character long.
				opend = opbegin + 1;
				if ( compileCommand.charAt( opbegin ) == '"' )
				{
					// this option starts with a double quote, so find the next double quote
					quotechar = "\"";
					// Skip the opening quote so it is not part of the option text.
					opbegin++;
				}
				else if ( compileCommand.charAt( opbegin ) == '\'' )
				{
					// this option starts with a single quote, so find the next single quote
					quotechar = "'";
					opbegin++;
				}
				while ( opend < compileCommand.length() &&
					compileCommand.charAt( opend ) != quotechar.charAt( 0 ) )
				{
					opend++;
				}
				String option;
				// An option with no closing quote or trailing space runs to the end of the string.
				if ( opend < compileCommand.length() )
					option = compileCommand.substring( opbegin, opend );
				else
					option = compileCommand.substring( opbegin );
				compileOptions.addElement( option );
				// Step past the closing quote or space that ended this option.
				opbegin = opend + 1;
			}
		}
	}

	public void service( HttpServletRequest request, HttpServletResponse response )
			throws ServletException, IOException
	{
		Servlet servlet = getServlet( request, response );
		if ( servlet != null )
			servlet.service( request, response );
	}

	/**
	 * Called by service() to get a reference to the desired servlet.
	 *
	 * @param request  an object that contains the request the client has made of the servlet
	 * @param response an object that contains the response the servlet sends to the client
	 */
	private Servlet getServlet( HttpServletRequest request,
		HttpServletResponse response ) throws IOException
	{
		// Get the virtual and real paths and check for a cached servlet
		String virtualPath = request.getRequestURI();
		String realPath = ((ServletRequest)request).getRealPath( virtualPath );
		Servlet servlet = getCachedServlet( request, realPath );
		if ( servlet != null )
			return servlet;
		// lock based on real path name
		synchronized( pageLock )
		{
			if ( !pageLock.containsKey( realPath ) )
				pageLock.put( realPath, new String( realPath ) );
		}
		// Check the cache, lock, then check again. Two requests for the same page can both miss
		// the cache, and the second check stops the second one from compiling the page again. Each
		// real path stores its own new String as the value, so every page gets its own monitor
		// object, and different pages do not wait on each other.
		synchronized( pageLock.get( realPath ) )
		{
			servlet = getCachedServlet( request, realPath );
			if ( servlet != null )
				return servlet;
			return getNewServlet( request, response, realPath, virtualPath );
		}
	}

	/**
	 * Called by getServlet() to get a reference to the desired servlet, which
	 * doesn't yet exist.
	 *
	 * @param request     an object that contains the request the client has made of the servlet
	 * @param response    an object that contains the response the servlet sends to the client
	 * @param realPath    the servlet's full path on the filesystem
	 * @param virtualPath the request URI of the page
	 */
	private Servlet getNewServlet( HttpServletRequest request,
		HttpServletResponse response, String realPath, String virtualPath )
			throws IOException
	{
		Servlet servlet = null;
		// build locations for generated java and class files, using the full file path;
		// the class name is "_" + page name + "_x" + page extension
		int extindex = realPath.lastIndexOf( '.' );
		int sepindex = realPath.lastIndexOf( ServletExec.FS ) + 1;
		String fileName = JSPServlet.toIdentifier( '_' + realPath.substring( sepindex, extindex ) + "_x" +
			realPath.substring( extindex + 1 ) );
		// replace metachars with underscores and build the package name & path
		int dirindex = virtualPath.lastIndexOf( '/' );
		String requestDir = "";
		if ( dirindex != -1 )
			requestDir = virtualPath.substring( 0, dirindex );
		StringBuffer path = new StringBuffer( requestDir.length() );
		StringBuffer packageName = new StringBuffer( requestDir.length() );
		char ch;
		for ( int i = 0; i < requestDir.length(); i++ )
		{
			// This reads virtualPath, but i stays below requestDir.length() and requestDir is a
			// prefix of virtualPath, so the same characters are read.
			ch = virtualPath.charAt( i );
			// Each '/' starts a new package segment with a leading underscore, so a directory name
			// that begins with a digit still gives a valid Java identifier. For example, /docs
			// gives the path /_docs and the package name ._docs.
			if ( ch == '/' )
			{
				path.append( ServletExec.FS );
				path.append( '_' );
				packageName.append( "._" );
			}
			else if ( ch == '-' || ch == '`' ||
				ch == '~' || ch == '!' || ch == '@' || ch == '#' ||
				ch == '%' || ch == '^' || ch == '&' || ch == '*' ||
				ch == '(' || ch == ')' || ch == '+' || ch == '=' ||
				ch == '{' || ch == '}' || ch == '[' || ch == ']' ||
				ch == '|' || ch == '\\'|| ch == ':' || ch == ';' ||
				ch == '"' || ch == '\''|| ch == '<' || ch == '>' ||
				ch == ',' || ch == '?' )
			{
				// These characters cannot appear in a Java identifier, so each one is replaced
				// with a single underscore in both the path and the package name.
				path.append( '_' );
				packageName.append( '_' );
			}
			else
			{
				path.append( ch );
				packageName.append( ch );
			}
		}
		String full_path = null;
		// With the prefix pagecompile, /docs/a.jhtml is placed in workingDir + pagecompile/_docs.
		// The package name becomes pagecompile._docs, which writePackages builds the same way, so
		// the directory and the package stay in step.
		if ( packagePrefix != null )
			full_path = workingDir + packagePrefix +
				path.toString();
		else
		{
			// Without a prefix, the leading separator is dropped so the path is relative to
			// workingDir. A page at the root then gets no package directory at all.
			if ( path.length() > 1 )
				full_path = workingDir + path.toString().substring( 1 );
			else
				full_path = workingDir;
		}
		String javafile = full_path + ServletExec.FS + fileName + ".java";
		String classfile = full_path + ServletExec.FS + fileName + ".class";
		File srcfile = new File( realPath );
		File codefile = new File( classfile );
		// compileAfterRestart is always true after init, so this branch is never taken and pages
		// are always recompiled on first use.
		if ( !compileAfterRestart &&
			codefile.exists() && srcfile.exists() &&
			codefile.lastModified() > srcfile.lastModified() )
		{
			// The class file exists and it's newer than the source file,
			// so load it without recompiling.
			servlet = loadFile( classfile );
			if ( servlet != null )
				cacheServlet( request, realPath, servlet );
		}
		else
		{
			// readFile returns null when the page is missing or unreadable, and the 500 response
			// below then covers that case.
			String html_page = readFile( realPath );
			if ( html_page != null )
			{
				File dir = new File( full_path );
				dir.mkdirs();
				// The directory is created first, because createFile fails with
				// FileNotFoundException if the package directory does not exist yet.
				if ( createFile( packageName.toString(), fileName, javafile, html_page ) )
				{
					// On a compile failure, compileFile has already written the compiler output as
					// the response. Returning null here skips the generic 500 message below.
					if ( compileFile( request, response, javafile ) )
					{
						servlet = loadFile( classfile );
						if ( servlet != null )
							cacheServlet( request, realPath, servlet );
					}
					else
						return null;
				}
			}
		}
		// This is reached when parsing, writing, compiling or loading failed. The servlet is null,
		// so service() does nothing more.
		if ( servlet == null )
		{
			response.setStatus( 500 );
		    ((ServletResponse)response).getOutputStream().print( "Error.  The server encountered an unexpected condition " +
		        "which prevented it from fulfilling the request. " +
		        "(Check ServletExec.log for error messages)" );
		}
		return servlet;
	}

	/**
	 * Attempt to get a cached servlet.
	 */
	private synchronized Servlet getCachedServlet( HttpServletRequest request, String realPath )
	{
		Servlet servlet = null;
		// get the servlet information since we (may) have compiled it before
		// key the cache on the lowercased real path
		String key = realPath.toLowerCase();
		if ( pageInfo.containsKey( key ) )
		{
			// we've compiled this page before...get the most recent one
			JIPageInfo pinfo = (JIPageInfo) pageInfo.get( key );
			// check the source file modification date
			File file = new File( realPath );
			if ( file.exists() )
			{
				// A page is recompiled only when its timestamp has changed and its pageCheckTime
				// has passed. With pageCheckSeconds at 0, every change is picked up on the next
				// request.
				if ((file.lastModified() != pinfo.lastModified) &&
					(System.currentTimeMillis() >= pinfo.pageCheckTime ))
				{
					// recompile this page by destroying the current servlet
					try {
						// The old servlet is destroyed before its entry is removed. Any Exception
						// or Error from it is only logged, so the page still gets rebuilt.
						pinfo.servlet.destroy();
					}
					catch ( Exception e ) {
						System.out.println( "ServletExec:  JIServlet caught an exception when destroying " + realPath +
							": " + e );
						e.printStackTrace();
					}
					catch ( Error e ) {
						System.out.println( "ServletExec:  JIServlet caught an error when destroying " + realPath +
							": " + e );
						e.printStackTrace();
					}
					// Removing the entry makes the caller fall through to locking and compiling a
					// new servlet.
					pageInfo.remove( key );
				}
				else
				{
					// use the existing, cached servlet
					servlet = pinfo.servlet;
				}
			}
			else
			{
				// an error will be generated later, for now, just return the existing servlet
				servlet = pinfo.servlet;
			}
		}
		return servlet;
	}

	/**
	 * Cache the servlet in memory
	 */
	private void cacheServlet( HttpServletRequest request, String realPath, Servlet servlet )
	{
		// add the servlet to the cache (or replace the existing one)
		File file = new File( realPath );
		// The source file's timestamp is stored with the servlet so getCachedServlet can detect a
		// later change. If the file is gone, nothing is cached.
		if ( file.exists() )
		{
			// add this servlet to our Hashtable
			JIPageInfo pinfo = new JIPageInfo( servlet, file.lastModified(), pageCheckSeconds );
			pageInfo.put( realPath.toLowerCase(), pinfo );
		}
	}

	/**
	 * Called by parseFile() to print a parse error to the console.
	 */
	private void parseError( String source, int index )
	{
		int cr = 0;
		int i = 0;
		// figure out which line the token is on
		for ( i = 0; i < index; i++ )
		{
			if ( source.charAt(i) == '\r' )
			{
				cr++;
				// count a \r\n character sequence as a single line break
				if ( source.charAt( i+1 ) == '\n' )
					i++;
			}
			else if ( source.charAt(i) == '\n' )
			{
				cr++;
			}
		}
		// Line numbers start at 1, so "abc" with index 1 reports line 1.
		cr++;
		// copy the line to the console
		i = index;
		int end;
		// Walk back to the start of the line that contains index.
		while ( i > 0 && source.charAt( i-1 ) != '\r' && source.charAt( i-1 ) != '\n' )
			i--;
		// When index is at or near the last character, the printed line ends just before the final
		// character.
		if ( index >= source.length() - 1 )
			end = source.length() - 1;
		else
		{
			end = index + 1;
			while ( end < source.length() &&
				source.charAt( end ) != '\r' && source.charAt( end ) != '\n' )
			{
				end++;
			}
		}
		System.out.println( "JIServlet:  the problem occurred around line number " + String.valueOf( cr ) + ":" );
		System.out.println( "JIServlet:  [" + source.substring(i,end) + "]" );
	}

	/**
	 * Called by createFile() to parse the html page and populate tagNames and tagValues with
	 * the text and directive information.
	 */
	private boolean parseFile( String source, Vector tagNames, Vector tagValues )
	{
		int i = 0;
		String mode = JIServlet.CODE;
		int state = JIServlet.lookingForBeginTag;
		// oldEnd marks the start of text not yet copied into the vectors, and i is where the
		// search for the next '<' starts.
		int oldEnd = i;
		// main loop to parse file
		while ( oldEnd < source.length() )
		{
			i = source.indexOf( '<', i );
			if ( i != -1)
			{
				if ( source.regionMatches( true, i, JavaBegin, 0, JavaBegin.length() ) )
				{
					// <java> and <servlet> blocks cannot be nested. A new opening tag while a
					// block is still open is an error.
					if ( state != JIServlet.lookingForBeginTag )
					{
						if ( state == JIServlet.lookingForEndJavaTag )
							System.out.println( "JIServlet:  a </java> tag is missing." );
						else if ( state == JIServlet.lookingForEndServletTag )
							System.out.println( "JIServlet:  a </servlet> tag is missing." );
						// tell the user which line has a problem
						parseError( source, i );
						return false;
					}
					// we found a <java tag
					// find the end of this <java tag (which may span line boundaries)
					int j = source.indexOf( '>', i );
					if ( j == -1)
					{
						System.out.println( "JIServlet:  a <java ...> tag is missing a closing '>'." );
						// tell the user which line has a problem
						parseError( source, i );
						return false;
					}
					// figure out which kind of <java> tag this is
					mode = JIServlet.CODE;
					// More than "<java" before the '>' means there may be an attribute. Only the
					// text after the first '=' is read; it is trimmed, lowercased and unquoted, so
					// type="Import" and type=import both select import mode.
					if ( j-i > 5)
					{
						int k = i + 6; // += "<java ".length();
						while ( k < j &&  source.charAt( k ) != '=' )
							k++;
						if ( k != j )
						{
							String value = source.substring( k+1, j );
							value = value.trim();
							value = value.toLowerCase();
							// charAt(0) throws on an empty value such as <java type=>.
							if ( value.charAt(0) == '"' &&
								value.charAt( value.length()-1 ) == '"' )
							{
								value = value.substring( 1, value.length()-1 );
							}
							if ( value.equals( JIServlet.IMPORT ) )
								mode = JIServlet.IMPORT;
							else if ( value.equals( JIServlet.EXTENDS ) )
								mode = JIServlet.EXTENDS;
							else if ( value.equals( JIServlet.PRINT ) )
								mode = JIServlet.PRINT;
							else if ( value.equals( JIServlet.IMPLEMENTS ) )
								mode = JIServlet.IMPLEMENTS;
							else if ( value.equals( JIServlet.CLASS ) )
								mode = JIServlet.CLASS;
						}
					}
					// copy previous text
					if ( oldEnd != i )
					{
						// Text that is only whitespace between tags is dropped, so it adds no
						// empty out.print calls.
						if ( source.substring( oldEnd, i ).trim().length() > 0 )
						{
							tagNames.addElement( JIServlet.HTML );
							tagValues.addElement( source.substring( oldEnd, i ) );
						}
					}
					i = j + 1;
					oldEnd = i;
					state = JIServlet.lookingForEndJavaTag;
				}
				else if ( source.regionMatches( true, i, JavaEnd, 0, JavaEnd.length() ) )
				{
					if ( state != JIServlet.lookingForEndJavaTag )
					{
						System.out.println( "JIServlet:  a <java ...> tag is missing." );
						// tell the user which line has a problem
						parseError( source, i );
						return false;
					}
					// we found a </java> tag
					tagNames.addElement( mode );
					// The block body is kept exactly as written, without trimming. For code mode
					// it is pasted directly into service().
					tagValues.addElement( source.substring( oldEnd, i ) );
					i = i + JavaEnd.length();
					oldEnd = i;
					state = JIServlet.lookingForBeginTag;
				}
				else if ( source.regionMatches( true, i, ServletBegin, 0, ServletBegin.length() ) )
				{
					// we found a <servlet tag
					if ( state != JIServlet.lookingForBeginTag )
					{
						if ( state == JIServlet.lookingForEndJavaTag )
							System.out.println( "JIServlet:  a </java> tag is missing." );
						else if ( state == JIServlet.lookingForEndServletTag )
							System.out.println( "JIServlet:  a </servlet> tag is missing." );
						// tell the user which line has a problem
						parseError( source, i );
						return false;
					}
					// save the complete servlet tag as a single string, i.e. save all parameters and
					//  values which we will parse and use for binding at runtime
					int j = source.indexOf( '>', i );
					if ( j == -1)
					{
						System.out.println( "JIServlet:  a <servlet ...> tag is missing a closing '>'." );
						// tell the user which line has a problem
						parseError( source, i );
						return false;
					}
					// copy previous text
					if ( oldEnd != i )
					{
						if ( source.substring( oldEnd, i ).trim().length() > 0 )
						{
							tagNames.addElement( JIServlet.HTML );
							tagValues.addElement( source.substring( oldEnd, i ) );
						}
					}
					// oldEnd is set to the '<' and not past the '>', so the saved servlettag value
					// includes the whole opening tag, its body and the closing tag.
					oldEnd = i;
					i = j + 1;
					state = JIServlet.lookingForEndServletTag;
				}
				else if ( source.regionMatches( true, i, ServletEnd, 0, ServletEnd.length() ) )
				{
					// we found a </servlet> tag
					if ( state != JIServlet.lookingForEndServletTag )
					{
						System.out.println( "JIServlet:  a <servlet ...> tag is missing." );
						// tell the user which line has a problem
						parseError( source, i );
						return false;
					}
					// save the complete servlet tag
					i = i + ServletEnd.length();
					tagNames.addElement( JIServlet.SERVLETTAG );
					tagValues.addElement( source.substring( oldEnd, i ) );
					oldEnd = i;
					state = JIServlet.lookingForBeginTag;
				}
				else if ( source.regionMatches( true, i, LinkBegin, 0, LinkBegin.length() ) )
				{
					// we found an <a tag
					if ( state != JIServlet.lookingForBeginTag )
					{
						// inside a <java> or <servlet> block links are not encoded
						i = i + 2;	// 	advance past the leading "<a"
						continue;
					}
					// find the end of the <a tag
					int j = source.indexOf( '>', i );
					if ( j == -1 )
					{
						System.out.println( "JIServlet:  a <a ...> tag is missing a closing '>'." );
						// tell the user which line has a problem
						parseError( source, i );
						return false;
					}
					int k = i + 3;
					boolean foundhref = true;
					// The search for href is limited to this tag. If the next four characters
					// would run past the closing '>', the tag has no href, and the tag is left as
					// ordinary text.
					while ( !source.regionMatches( true, k, "href", 0, 4 ) )
					{
						k++;
						if ( k+4 > j )
						{
							foundhref = false;
							break;
						}
					}
					String link;
					if ( foundhref )
					{
						// we found a link
						k += 4;	// += "href".length();
						// Skip from href to the '='; an '=' missing before the '>' is an error.
						while ( source.charAt(k) != '=' )
						{
							if ( k > j )
							{
								System.out.println( "JIServlet:  a <a ...> tag is missing a href value." );
								// tell the user which line has a problem
								parseError( source, k );
								return false;
							}
							k++;
						}
						k++;
						// copy previous text
						if ( oldEnd != k )
						{
							if ( source.substring( oldEnd, k ).trim().length() > 0 )
							{
								tagNames.addElement( JIServlet.HTML );
								tagValues.addElement( source.substring( oldEnd, k ) );
							}
						}
						while ( source.charAt(k) == ' ' )
						{
							if ( k > j )
							{
								System.out.println( "JIServlet:  a <a ...> tag is missing a href value." );
								// tell the user which line has a problem
								parseError( source, k );
								return false;
							}
							k++;
						}
						char quotechar = ' ';
						// The opening quote is consumed here. writeServiceMethod prints its own
						// double quotes around the encoded URL, so a single-quoted href is written
						// back with double quotes.
						if ( source.charAt(k) == '"' )
						{
							quotechar = '"';
							k++;
						}
						else if ( source.charAt(k) == '\'' )
						{
							quotechar = '\'';
							k++;
						}
						int oldk = k;
						// An unquoted value ends at the next space or at the '>' of the tag.
						while ( source.charAt(k) != quotechar &&
							(k != j || quotechar != ' ') )
						{
							if ( k > j )
							{
								System.out.println( "JIServlet:  a <a ...> tag has a bad href value." );
								// tell the user which line has a problem
								parseError( source, j );
								return false;
							}
							k++;
						}
						link = source.substring( oldk, k ).trim();
						// record the link and continue the text just after the closing quote (or at the space)
						tagNames.addElement( JIServlet.LINK );
						tagValues.addElement( link );
						// A quoted value skips its closing quote. An unquoted one leaves the space
						// or '>' in the text that follows.
						if ( quotechar == ' ' )
							oldEnd = k;
						else
							oldEnd = k + 1;
					}
					// Scanning continues after the tag. The rest of the tag is still pending from
					// oldEnd and is output as html later.
					i = j + 1;
					state = JIServlet.lookingForBeginTag;
				}
				else
				{
					if ( state == JIServlet.lookingForBeginTag )
					{
						// look for a print statement
						int j = source.indexOf( '>', i );
						if ( j != -1 )
						{
							// only if no other '<' comes before the '>'
							int k = source.indexOf( '<', i+1 );
							if ( k > j )
							{
								// search for a back-quoted expression
								String pohead = source.substring( i, j );
								int l = pohead.indexOf( '`' );
								if ( l != -1 )
								{
									int m = pohead.indexOf( '`', l+1 );
									if ( m != -1)
									{
										// Use the back quotes as print statement delimiters.
										// Print out all the text found up to the print
										// statement and then add a print statement.
										tagNames.addElement( JIServlet.HTML );
										// The html before the expression runs up to the first back
										// quote, which is at i+l because pohead starts at i.
										tagValues.addElement( source.substring( oldEnd, i+l ) );
										tagNames.addElement( JIServlet.PRINT );
										tagValues.addElement( pohead.substring( l+1, m ) );
										// Text resumes right after the closing back quote, and the
										// rest of the tag is handled as html.
										oldEnd = i + m + 1;
										i = oldEnd;
										continue;
									}
								}
								i = j + 1;
							}
							else
								i++;
						}
						else
							i++;
					}
					else
						i++;
				}
			}
			else
			{
				// At the end of the page, a <java> or <servlet> block that is still open is an
				// error. Otherwise the loop stops and the remaining text is copied below.
				if ( state == JIServlet.lookingForEndJavaTag )
				{
					System.out.println( "JIServlet:  a </java> tag is missing." );
					// tell the user which line has a problem
					parseError( source, source.length()-1 );
					return false;
				}
				else if ( state == JIServlet.lookingForEndServletTag )
				{
					System.out.println( "JIServlet:  a </servlet> tag is missing." );
					// tell the user which line has a problem
					parseError( source, source.length()-1 );
					return false;
				}
				else
					break;
			}
		}
		// grab the end of the page
		if ( oldEnd < source.length() )
		{
			tagNames.addElement( JIServlet.HTML );
			tagValues.addElement( source.substring( oldEnd ) );
		}
		return true; // success
	}

	/**
	 * Writes the package line, the fixed imports and one import per line of each import block. A
	 * line such as java.util.Vector becomes import java.util.Vector;. The package name here must
	 * match the directory chosen in getNewServlet.
	 */
	private void writePackages( String packageName, Vector tagNames, Vector tagValues, PrintStream out )
	{
		String temp;
		// go through all the import statements and add them after any packagename
		if ( packagePrefix != null )
			out.println( "package " + packagePrefix + packageName + ";" );
		else if ( packageName.length() > 1 )
			out.println( "package " + packageName.substring( 1 ) + ";" );
		out.print( ServletExec.NL );
		out.print( "import java.io.*;" + ServletExec.NL );
		out.print( "import java.util.*;" + ServletExec.NL );
		out.print( "import javax.servlet.*;" + ServletExec.NL );
		out.print( "import javax.servlet.http.*;" + ServletExec.NL );
		out.print( "import seldabex.servletexec.HostServletContext;" + ServletExec.NL );
		for ( int i = 0; i < tagNames.size(); i++ )
		{
			if ( ((String) tagNames.elementAt(i)).equals( JIServlet.IMPORT ) )
			{
				// separate each import statement
				StringTokenizer tok = new StringTokenizer( (String) tagValues.elementAt(i), "\r\n" );
				while ( tok.hasMoreTokens() )
				{
					temp = tok.nextToken();
					if ( !temp.startsWith("import ") )
						out.print( "import " );
					out.print( temp );
					if ( !temp.endsWith(";") )
						out.print( ";" );
					out.print( ServletExec.NL );
				}
			}
		}
		out.print( ServletExec.NL );
	}

	/**
	 * Writes service() in the order of the parsed entries. Code is pasted as written, html and
	 * print become out.print calls, links are passed through response.encodeURL, and servlet tags
	 * are handed to the SSIServlet at runtime. Class, import, extends and implements entries are
	 * skipped here.
	 */
	private void writeServiceMethod( Vector tagNames, Vector tagValues, PrintStream out )
	{
		out.print( "\tpublic void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException"
			+ ServletExec.NL );
		out.print( "\t{ " + ServletExec.NL );
		out.print( "\t\tServletOutputStream out = response.getOutputStream();" + ServletExec.NL );
		// add all the code and text
		int i, j, q;
		String value;
		for ( i = 0; i < tagNames.size(); i++ )
		{
			if ( ((String) tagNames.elementAt(i)).equals( JIServlet.CODE ) )
			{
				out.print( ((String) tagValues.elementAt(i) ) );
			}
			else if ( ((String) tagNames.elementAt(i)).equals( JIServlet.HTML ) )
			{
				// Page text is escaped so it stays inside one Java string literal.
				out.print( "\t\tout.print( \"" +
					escapeString( (String) tagValues.elementAt(i) ) + "\" );" + ServletExec.NL );
			}
			else if ( ((String) tagNames.elementAt(i)).equals( JIServlet.PRINT ) )
			{
				out.print( "\t\tout.print( String.valueOf( " +
					(((String) tagValues.elementAt(i) ).trim()) +
					" ) );" + ServletExec.NL );
			}
			else if ( ((String) tagNames.elementAt(i)).equals( JIServlet.LINK ) )
			{
				value = (String) tagValues.elementAt(i);
				if ( (j = value.indexOf('`')) == -1 )
				{
					// A link without a back-quoted part is a fixed string, printed in double
					// quotes after encodeURL. The link text itself is not escaped here.
					out.print( "\t\tout.print( '\"' + response.encodeURL( \"" + value +
						"\" ) + '\"' );" + ServletExec.NL );
				}
				else
				{
					// A single back quote with no closing match is treated as a plain link.
					q = value.indexOf( '`', j+1 );
					if ( q == -1 )
					{
						out.print( "\t\tout.print( '\"' + response.encodeURL( \"" + value +
							"\" ) + '\"' );" + ServletExec.NL );
					}
					else
					{
						// we have a link to encode -- possibly a very dynamic one at that
						//  consisting of Strings, String.valueOf( args ), vars, etc.
						out.print( "\t\t{" + ServletExec.NL );
						out.print( "\t\t\tString selink;" + ServletExec.NL );
						// For a/`id`/b.html the generated code builds "a/" + String.valueOf( id )
						// + "/b.html" at runtime, then encodes the result.
						if ( j > 0 )
						{
							out.print( "\t\t\tselink = \"" + escapeString(value.substring(0,j)) + "\" + " +
								"String.valueOf( " + value.substring(j+1,q) +
								" );" + ServletExec.NL );
						}
						else
						{
							out.print( "\t\t\tselink = String.valueOf( " + value.substring(j+1,q) +
								" );" + ServletExec.NL );
						}
						if ( q + 1 != value.length() )
						{
							// we have some text after the closing quote
							out.print( "\t\t\tselink = selink + \"" + escapeString(value.substring(q+1)) + "\";" + ServletExec.NL );
						}
						out.print( "\t\t\tout.print( '\"' + response.encodeURL( selink ) + '\"' );" + ServletExec.NL );
						out.print( "\t\t}" + ServletExec.NL );
					}
				}
			}
			else if ( ((String) tagNames.elementAt(i)).equals( JIServlet.SERVLETTAG ) )
			{
				// hand the servlet tag to the SSIServlet at runtime
				out.print( "\t\t{" + ServletExec.NL );
				out.print( "\t\t\tServlet s = ((HostServletContext)getServletContext()).getServlet( \"SSIServlet\" );" + ServletExec.NL );
				out.print( "\t\t\tif ( s != null )" + ServletExec.NL );
				out.print( "\t\t\t\t((seldabex.servletexec.SSIServlet)s).parseJHTMLServletTag( request, response, \"" +
					escapeString( (String) tagValues.elementAt(i) ) + "\" );" + ServletExec.NL );
				out.print( "\t\t}" + ServletExec.NL );
			}
		}
		out.print( "\t}" + ServletExec.NL );
	}

	/**
	 * Joins the lines of every implements block with ", ". Returns null when there are none, so
	 * the class declaration then has no implements clause.
	 */
	private String getInterfaces( Vector tagNames, Vector tagValues )
	{
		StringBuffer buf = new StringBuffer();
		StringTokenizer tok;
		for ( int i = 0; i < tagNames.size(); i++ )
		{
			if ( ((String) tagNames.elementAt(i)).equals( JIServlet.IMPLEMENTS ) )
			{
				// add this to our list of interfaces
				tok = new StringTokenizer( (String) tagValues.elementAt(i), "\r\n" );
				while ( tok.hasMoreTokens() )
				{
					if ( buf.length() > 0 )
						buf.append( ", " );
					buf.append( tok.nextToken() );
				}
			}
		}
		if ( buf.length() > 0 )
			return buf.toString();
		else
			return null;
	}

	/**
	 * This method generates a Java source file from the html file.
	 */
	private boolean createFile( String packageName, String fileName, String javafile, String html_page )
	{
		Vector tagNames = new Vector();
		Vector tagValues = new Vector();
		String className = defaultPageClassName;
		if ( !parseFile( html_page, tagNames, tagValues ) )
			return false;
		// generate java source file
		try {
			// Try to create an output stream
			File file = new File( javafile );
			FileOutputStream o = new FileOutputStream( file );
			PrintStream out = new PrintStream( o );
			//
			// first, add all the package information
			//
			writePackages( packageName, tagNames, tagValues, out );
			//
			// next, get any superclass name (the last one wins)
			//
			for ( int i = 0; i < tagNames.size(); i++ )
			{
				if ( ((String) tagNames.elementAt(i)).equals( JIServlet.EXTENDS ) )
				{
					// When several extends blocks are present, the last one sets the superclass.
					className = (((String) tagValues.elementAt(i)).trim());
				}
			}
			//
			// this section adds the interfaces
			//
			String interfaces = getInterfaces( tagNames, tagValues );
			if ( interfaces == null )
				out.print( "public final class " + fileName + " extends " + className + ServletExec.NL );
			else
				out.print( "public final class " + fileName + " extends " + className + " implements " +
					interfaces + ServletExec.NL );
			out.print( "{\t" + ServletExec.NL );
			//
			// this section adds the class declarations found before the first body tag
			//
			int i;
			// Class blocks that come before the first body entry are written ahead of service().
			// The loop leaves i at that entry, so the loop after service() writes only the class
			// blocks that follow it, and no block is written twice.
			for ( i = 0; i < tagNames.size(); i++ )
			{
				if ( ((String) tagNames.elementAt(i)).equals( JIServlet.CODE ) ||
					((String) tagNames.elementAt(i)).equals( JIServlet.HTML ) ||
					((String) tagNames.elementAt(i)).equals( JIServlet.PRINT ) ||
					((String) tagNames.elementAt(i)).equals( JIServlet.LINK ) ||
					((String) tagNames.elementAt(i)).equals( JIServlet.SERVLETTAG ) )
				{
					break;
				}
				if ( ((String) tagNames.elementAt(i)).equals( JIServlet.CLASS ) )
					out.print( (String) tagValues.elementAt(i) );
			}
			//
			// add the service method
			//
			writeServiceMethod( tagNames, tagValues, out );
			//
			// add the remaining class declarations
			//
			for ( ; i < tagNames.size(); i++ )
			{
				if ( ((String) tagNames.elementAt(i)).equals( JIServlet.CLASS ) )
					out.print( (String) tagValues.elementAt(i) );
			}
			out.print( "}" + ServletExec.NL );
			out.close();
			o.close();
		} catch ( FileNotFoundException e ) {
			System.out.println( "ServletExec: JIServlet createFile received FileNotFoundException: " + e.getMessage() );
			e.printStackTrace();
			return false;
		} catch ( IOException e ) {
			System.out.println( "ServletExec: JIServlet createFile received IOException: " + e.getMessage() );
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Escapes CR, LF, double quote and backslash so the text can go inside a double-quoted Java
	 * literal. For example, a"b becomes a\"b.
	 */
	private String escapeString( String str )
	{
		// The buffer is sized for the worst case, where every character becomes two.
		StringBuffer escstr = new StringBuffer( str.length()*2 );
		char ch;
		for ( int i = 0; i < str.length(); i++ )
		{
			ch = str.charAt( i );
			if ( ch == '\r' )
				escstr.append( "\\r" );
			else if ( ch == '\n' )
				escstr.append( "\\n" );
			else if ( ch == '"' )
				escstr.append( "\\\"" );
			else if ( ch == '\\' )
				escstr.append( "\\\\" );
			else
				escstr.append( ch );
		}
		return escstr.toString();
	}

	/**
	 * method to compile a single file
	 * note, when the Java page contains an error the compiler output
	 * is written to the response as an error page
	 */
	private boolean compileFile( HttpServletRequest request, HttpServletResponse response,
		String fileName ) throws IOException
	{
		String [] args = null;
		if ( verbose )
			System.out.println( "ServletExec:  compiling the file " + fileName );
		// add the options
		int i;
		if ( compileOptions.size() > 0 )
		{
			int numcmds = compileOptions.size();
			// The three extra slots hold -d, the output directory and the source file, which
			// always come after the configured options.
			args = new String[numcmds+3];
			for ( i = 0; i < numcmds; i++ )
			{
				args[i] = (String) compileOptions.elementAt( i );
			}
			// now place the working directory and java source file command arguments
			args[numcmds] = "-d";
			// The output directory is the working directory. javac adds the package directories
			// below it, so the class file is written next to the generated .java file.
			args[numcmds+1] = workingDir;
			args[numcmds+2] = fileName;
		}
		// no options
		else
		{
			// add the output directory and the java source file
			args = new String[3];
			args[0] = "-d";
			args[1] = workingDir;
			args[2] = fileName;
		}
 		if ( (new File(fileName)).exists() )
		{
			ByteArrayOutputStream oStr = new ByteArrayOutputStream();
			// Compiler messages are captured in memory, so on failure they can be sent to the
			// browser.
			Main compiler = new Main( oStr, "ServletExec JIServlet Compiler" );
			if ( !compiler.compile( args ) )
			{
				ServletOutputStream ost = ((ServletResponse)response).getOutputStream();
				ost.println( "<html><head><title>Error getting compiled page</title></head>" );
				ost.println( "<body><h1>Error getting compiled page</h1><pre>" );
				ost.println( oStr.toString() );
				ost.println( "</pre></body></html>" );
				return false;
			}
			else
			{
				// Warnings from a compile that succeeds go to the console.
				if ( oStr.size() > 0 )
					System.out.print( oStr.toString() );
			}
			return true;
		} // end if file exists
		else
		{
			System.out.println( "ServletExec: JIServlet failed to find " + fileName );
			return false; // failed
		}
	}

	/**
	* method to load a class file
	*/
	private Servlet loadFile( String classfile )
	{
		Servlet s = null;
		if ( !(new File(classfile)).exists() )
		{
			System.out.println( "ServletExec: JIServlet couldn't find file: " + classfile );
			return null;
		}
		try {
			// load, instantiate and initialize the servlet class
			JIClassLoader classLoader = new JIClassLoader( info );
			s = (Servlet) classLoader.loadClass( classfile, true ).newInstance();
			ServletExec.setServletName( s, classfile );
			s.init( new JSServletConfig(info.getContext(),classfile) );
			return s;
		} catch ( InstantiationException e ) {
			System.out.println( "ServletExec: JIServlet loadFile exception: " + e );
			e.printStackTrace();
		} catch ( IllegalAccessException e ) {
			System.out.println( "ServletExec: JIServlet loadFile exception: " + e );
			e.printStackTrace();
		} catch ( ClassNotFoundException e ) {
			System.out.println( "ServletExec: JIServlet loadFile exception: " + e );
			e.printStackTrace();
		} catch ( ServletException e ) {
			System.out.println( "ServletExec: JIServlet loadFile exception: " + e );
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Method to read an entire file.
	 */
	private static String readFile( String fileName )
	{
		try {
			File f = new File( fileName );
			// Returns the whole file as a string, an empty string for an empty file, or null when
			// the file is missing, unreadable or an I/O error occurs.
			if ( f.exists() && f.canRead() )
			{
				if ( f.length() > 0 )
				{
					InputStream i = null;
					i = new FileInputStream( f );
					int readSum = 0;
					int readLength = (int) f.length();
					byte[] input = new byte[ readLength ];
					while ( true )
					{
						// Reads until the expected length is reached or the stream ends. The
						// remaining length is reduced by each chunk read.
						int length = i.read( input, readSum, readLength );
						readLength -= length;
						readSum += length;
						if ( length == -1 || readLength == 0 )
							break;
					}
					i.close();
					// This String constructor uses the given value as the high byte of every
					// character, so each byte maps to one character.
					return new String( input, 0 );
				}
				else
					return new String( "" );
			}
			else
			{
				if ( f.exists() )
					System.out.println( "ServletExec: JIServlet couldn't read file: " + fileName );
				else
					System.out.println( "ServletExec: JIServlet couldn't find file: " + fileName );
			}
		} catch (FileNotFoundException e) {
			System.out.println( "ServletExec: JIServlet readFile received FileNotFoundException: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println( "ServletExec: JIServlet readFile received IOException: " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This method first calls super.destroy() to destroy our servlet then
	 * iterates through the cache and performs the same function on each
	 * page's servlet.
	 */
	public void destroy()
	{
		super.destroy();
		String key;
		JIPageInfo pinfo;
		// loop through the keys and destroy all cached page servlets
		for ( Enumeration e = pageInfo.keys(); e != null && e.hasMoreElements(); )
		{
			key = (String) e.nextElement();
			if ( key != null )
			{
				pinfo = (JIPageInfo) pageInfo.get( key );
				if ( pinfo != null && pinfo.servlet != null )
				{
					try {
						pinfo.servlet.destroy();
					}
					catch ( Exception ex ) {
						System.out.println( "ServletExec:  Caught an exception when destroying " + key +
							": " + ex );
						ex.printStackTrace();
					}
					catch ( Error err ) {
						System.out.println( "ServletExec:  Caught an error when destroying " + key +
							": " + err );
						err.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns information about the servlet.
	 *
	 * @return	the <tt>String</tt> "JIServlet"
	 */
	public String getServletInfo()
	{
		return "JIServlet";
	}
}
