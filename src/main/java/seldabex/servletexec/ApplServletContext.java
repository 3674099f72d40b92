/*
 * Acts as one application's servlet context: it wraps an ApplicationInfo, builds its own
 * ApplClassLoader from it, and loads servlets through that loader, caching instances in
 * info.servlets. Virtual paths are mapped to files under the application folder, and any path that
 * canonicalizes outside that folder is refused. Resources and dispatchers to static files both use
 * that mapping. Paths mapped to servlets go through info.getServletName, which fills output
 * buffers that are handed on to SERequestDispatcher. Logging, MIME lookup and server and version
 * info defer to info.logger, info.mimeMapping and the global ServletExec.context.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

public final class ApplServletContext implements Context {
    
    private ApplicationInfo info;						// here are all the per-appication info
    private ApplClassLoader applLoader;				    // here's the class loader, too!
    /**
     * Hashtable rejects null keys and values, so setAttribute with a null object, or a lookup with
     * a null name, throws NullPointerException.
     */
    private Hashtable conAttributes = new Hashtable();
	
	public ApplClassLoader getApplClassLoader() {
		return applLoader;
	}
	
	// Constructor
   public ApplServletContext(ApplicationInfo app) {
   	 info = app;
   	 // One loader per context, so its class cache is shared by every servlet of this application.
   	 applLoader = new ApplClassLoader(info);
   }
    
    /**
     * Name and host info are set before init, so the servlet already has them during init. The
     * instance is registered in info.servlets only after init returns, so an exception from init
     * leaves nothing cached. Instantiation and access failures are printed and give null.
     */
    private Servlet CreateServlet(Class sclass, String name, JSServletConfig cfg) throws ServletException {
        Servlet s;
        
        try {
        	s = (Servlet) sclass.newInstance();
        	ServletExec.setServletName(s, name);
        	ServletExec.setServletHostInfo(s, info);
            ServletExec.CallServletInit(s, cfg);
            info.servlets.put(name, s);
            return s;
        } catch (InstantiationException ie) {
        		System.out.println("ServletExec: CreateServlet exception: " + ie);
        		ie.printStackTrace();
        } catch (IllegalAccessException iae) {
    		System.out.println("ServletExec: CreateServlet exception: " + iae);
    		iae.printStackTrace();
        }
        return null;
    }
    
     //  Load a servlet by class name: don't require config parms. NO parms!
     public Servlet loadUnconfiguredServlet(String classname) throws ServletException {
        Class sclass;
        Servlet s = null;
        
        try {
            sclass=applLoader.loadClass(classname, true);
            // The class name doubles as the servlet name, so the instance is cached in
            // info.servlets under its class name.
            JSServletConfig cfg = new JSServletConfig(this, classname);
            s = CreateServlet(sclass, classname, cfg);
        } catch (ClassNotFoundException cnf) {
            // A missing class is only printed; the caller receives null.
            System.out.println("ServletExec: loadUnconfiguredServlet exception: " + cnf);
        }
        return s;
    }
    
    // Load a servlet configured for this application.
    public Servlet loadConfiguredServlet(String name) throws ServletException {
        Servlet s = null;
		JSServletConfig prefs;

		// Only names with an entry in servletsPrefs can load here; any other name returns null.
		prefs = (JSServletConfig) info.servletsPrefs.get(name);
        if (prefs != null) {
        	try {
						// When both are set, a class name wins over a JSP name.
						if (prefs.getClassName() != null) {
					    Class sclass = applLoader.loadClass(prefs.getClassName(), true);
					    
					    s = CreateServlet(sclass, name, prefs);
						} else if (prefs.getJspName() != null) {
						  // JSP entries are served through the servlet registered as JSP10Servlet,
						  // which getServlet may itself load from prefs; if it is absent the
						  // result stays null.
						  JSP10Servlet jsp = (JSP10Servlet) getServlet("JSP10Servlet");
						  if (jsp != null)
						    s = jsp.getServlet(null, null, prefs.getJspName());
						}
        	} catch (ClassNotFoundException cnf) {
                System.out.println("ServletExec: loadConfiguredServlet exception: " + cnf);
        	} catch (IOException ie) {
                System.out.println("ServletExec: loadConfiguredServlet exception: " + ie);
        	}
        }
        return s;
    }

    public Servlet getServlet(String name) throws ServletException {
        Servlet s;
        
        // Without application info, every lookup yields null.
        if (info == null)
        	return null;
      	// Cache first; on a miss the servlet is built from its configuration.
      	s = (Servlet) info.servlets.get(name);
      	if (s == null)
      		s = loadConfiguredServlet(name);
        return s;
    }
    
    // Returns an empty enumeration.
    public Enumeration getServlets() {
    	Hashtable sTab = new Hashtable();
    	
    	return sTab.keys();
    }
    
    // Returns an empty enumeration.
    public Enumeration getServletNames() {
    	Hashtable sTab = new Hashtable();
    	
    	return sTab.keys();
    }
    
    // Log the exception.
    public void log (Exception e, String message) {
    	if (info != null) {
	        info.logger.ServletLog(message);
			// The message and the stack trace become two separate log entries; the trace is
			// captured as text through a StringWriter.
			StringWriter sw = new StringWriter();
			PrintWriter printWriter = new PrintWriter(sw);
			e.printStackTrace(printWriter);
			info.logger.ServletLog(sw.toString());
    	}
    }
    
    // Log a message.
    public void log (String message) {
       if (info != null)
          info.logger.ServletLog(message);
    }
    
    // Log a message.
    public void log (String message, Throwable throwable) {
    	if (info != null) {
	        info.logger.ServletLog(message);
			StringWriter sw = new StringWriter();
			PrintWriter printWriter = new PrintWriter(sw);
			throwable.printStackTrace(printWriter);
			info.logger.ServletLog(sw.toString());
    	}
    }
    
    // Given a virtual path, get the real path.
    // For Mac, don't perform URL decoding.
    public String getRealPath(String vpath) {
        // On Mac OS the path is used as given, without URL decoding; '+' stays a plus, as in a
        // host's Request.getRealPath.
        if (!ServletExec.OS.equalsIgnoreCase("Mac OS"))
            vpath = Decoder.decode(vpath, true);
            
       // Forward slashes become the platform separator, so a URL-style path works on any host.
       vpath = vpath.replace('/', ServletExec.FS.charAt(0));
    
       String realPath;
       // With location "/apps/a/", vpath "/img/x.gif" gives "/apps/a/img/x.gif". The leading
       // separator is dropped so it is not doubled, and "/" alone maps to the folder itself.
       if (vpath.equals(ServletExec.FS))
            realPath = info.getLocation();
        else if (vpath.startsWith(ServletExec.FS))
            realPath = info.getLocation() + vpath.substring(1);
        else
            realPath = info.getLocation() + vpath;

        // A path such as "/../other" that escapes the folder yields null, which callers treat as
        // not found.
        if (!isUnderFolder(info.getLocation(), realPath))
            return null;
        return realPath;
    }

    // Check that the given path resolves to the base folder or a location beneath it.
    private static boolean isUnderFolder(String base, String path) {
        // Canonical paths resolve "..", so the check uses real locations. Any IOException counts
        // as outside.
        try {
            String basePath = new File(base).getCanonicalPath();
            String fullPath = new File(path).getCanonicalPath();
            if (fullPath.equals(basePath))
                return true;
            // The separator is appended so a sibling like "/apps/ab" does not pass as being under
            // "/apps/a".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return fullPath.startsWith(prefix);
        } catch (IOException ioe) {
            return false;
        }
    }
    
    // For the given extension, return the corresponding MIME type.
    public String getMimeType(String path) {
 		if (path == null)
 		   	return null;
		// The last dot decides, so "a.tar.gz" looks up "gz". The application's own mapping is
		// tried before the server's, and a path with no dot goes straight to the server.
		int idx = path.lastIndexOf('.');
		if (idx >= 0) {
		    String ext = path.substring((int) idx + 1);
		    String type = (String) info.mimeMapping.get(ext);
		    if (type != null)
		        return type;
		}
	    return ServletExec.context.getMimeType(path);
    }
    
    public String getServerInfo() {
       return ServletExec.context.getServerInfo();
    }
    
    public Object getAttribute(String name) {
       return conAttributes.get(name);
    }

    public Enumeration getAttributeNames() {
       return conAttributes.keys();
    }

    public void setAttribute(String name, Object o) {
       conAttributes.put(name, o);
    }

    public void removeAttribute(String name) {
       conAttributes.remove(name);
    }
    
    public RequestDispatcher getRequestDispatcher(String path) {
    	return getRequestDispatcher(path, null);
    }

    public RequestDispatcher getRequestDispatcher(String path, ServletRequest req) {
		RequestDispatcher res = null;
		// Output buffers filled by info.getServletName and passed unchanged to the dispatcher.
		StringBuffer cna = new StringBuffer();
		StringBuffer pia = new StringBuffer();
		StringBuffer pa = new StringBuffer();
		StringBuffer qsa = new StringBuffer();
		Vector sList;
		String sn;		// servlet name
				
    	// The loop runs at most once; each break leaves with res still null unless a dispatcher
    	// was built just before.
    	while(true) {
			if (path == null)
				break;
			if (path.length() == 0)
		   		break;
			// Only paths beginning with '/' get a dispatcher; null, empty or relative paths give
			// null.
			if (path.charAt(0) != '/')
				break;
					
			sList = null;
			// A null name means no servlet mapping matches, so the path is treated as a static
			// file.
			sn = info.getServletName(path, cna, pia, pa, qsa);
			if (sn == null) {
		   		int qm = path.indexOf('?');
		   		// The query string is cut before the file lookup, so "/a/b.html?x=1" checks
		   		// "/a/b.html".
		   		String realPath = getRealPath((qm == -1) ? path : path.substring(0, qm));
		   		if (realPath == null)		// ServletExec internal problem
		      		break;
		   		File targetFile = new File(realPath);
		   		// Only an existing, readable, non-empty regular file gets a dispatcher; a
		   		// directory or an empty file gives null.
		   		if ( targetFile.exists() &&
		   			 targetFile.isFile() &&
		   			 targetFile.canRead() &&
		   			 targetFile.length() > 0 ) {
						res = new SERequestDispatcher(path, cna.toString(), pia.toString(), info, sList, pa.toString(), qsa.toString());
		   			}
		   		break;
			}
			// an invoker name that loads no servlet is not found, as at host level
			try {
				// When pa holds "true", the name must load either as a configured servlet or by
				// class name. If loading throws ServletException, the check is skipped and a
				// dispatcher is still returned.
				if (pa.toString().equals("true") && getServlet(sn) == null && loadUnconfiguredServlet(sn) == null)
					break;
			} catch (ServletException se) {}
			sList = new Vector(1);
			sList.addElement(sn);
			res = new SERequestDispatcher(path, cna.toString(), pia.toString(), info, sList, pa.toString(), qsa.toString());
			break;
		}
		return res;
    }
        
    // Returns this context for any path.
    public ServletContext getContext(String path) {
        // The path is ignored.
        return this;
    }

    /**
     ** Returns URL for serving resource requested.
     */
    public URL getResource(String requestResource) {
    	File inputFile;
    	// getRealPath decodes the path and confines it to the application folder; null means
    	// rejected.
    	String realPath = getRealPath(requestResource);

    	if (realPath == null) {
    		return null;
    	}

    	inputFile = new File(realPath);

    	if (inputFile.exists()) {
    		try {
    			if (realPath.charAt(0) == '/')
    				return new URL("file://" + realPath);
    			else
    				return new URL("file:///" + realPath);
    		} catch (MalformedURLException mue) {
    			System.out.println("ServletExec: " +
    					" ApplServletContext exception: " + mue);
    			mue.printStackTrace();
    		}
    	}
    	// A missing file and a malformed URL both give null.
    	return null;
    }

    /**
     ** Returns InputStream for serving resource requested.
     */
    public InputStream getResourceAsStream(String requestResource) {
    	File inputFile;
    	String realPath = getRealPath(requestResource);

    	if (realPath == null) {
    		return null;
    	}

    	inputFile = new File(realPath);

    	if (inputFile.exists()) {
    		try {
    			// The caller owns the stream and must close it.
    			return new FileInputStream(inputFile);
    		}

    		catch(FileNotFoundException fnfe) {
    		}
    	}
    	return null;
    }

	/**
	 ** Return the major version of the servlet API associated with this
	 **	context.
	 */
	public int getMajorVersion() {
		// Versions come from the global server context, so every application reports the same
		// values.
		return ServletExec.context.getMajorVersion();
	}

	/**
	 ** Return the minor version of the servlet API associated with this
	 **	context.
	 */
	public int getMinorVersion() {
		return ServletExec.context.getMinorVersion();
	}

	/**
	 ** Return an Enumeration of the names of the context's initialization
	 **	parameters.
	 */
	public Enumeration getInitParameterNames() {
		return info.contextParams.keys();
	}
	
	/**
	 ** Returns the value of the specified initialization parameter.
	 */
	public String getInitParameter(String param) {
		// contextParams holds InitParam objects; only the value is returned, and an unknown name
		// gives null.
		InitParam initParam = (InitParam) info.contextParams.get(param);
		if (initParam == null)
			return null;
		return initParam.getValue();
	}

  /**
   ** Returns a named request dispatcher for servlet name.
   */
  public RequestDispatcher getNamedDispatcher(String name) {
    // Only names registered in servletsPrefs get a dispatcher; servlets loaded only by class name
    // do not. The "/servlet/" path serves as both of the first two arguments.
    if (! info.servletsPrefs.containsKey(name))	// Servlet not registered.
      return null;
    Vector sList = new Vector(1);
    sList.addElement(name);

    return new SERequestDispatcher("/servlet/" + name,
                                   "/servlet/" + name,
                                   "", info, sList, "true", "8");
  }
}
