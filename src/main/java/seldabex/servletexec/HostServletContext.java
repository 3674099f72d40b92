/*
 * Acts as the servlet context for one server host. It loads servlet classes on demand and keeps
 * their instances in the shared ServerHostInfo tables. It reloads a servlet when the modification
 * time of its backing .class, .zip or .jar file changes. It maps request URIs to servlet names for
 * request dispatchers, and it turns virtual paths into file paths under a document root. Loading
 * and reloading run under a lock object kept per servlet name in info.servletsLock; the table
 * itself is locked only while that object is created. getRealPath, getResource and
 * getResourceAsStream return null until setRootDocDir has been called.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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

public final class HostServletContext implements Context
{
	/**
	 * Host state shared with the rest of the program: servlet instances, lock objects,
	 * preferences, timestamps and alias tables. A null value is tolerated by getServlet,
	 * getServlets, getServletNames and the log methods.
	 */
	private ServerHostInfo info;
	/**
	 * Context attributes belong to this instance only; being a Hashtable, it throws
	 * NullPointerException on a null name or value.
	 */
	private Hashtable conAttributes = new Hashtable();
	/**
	 * Prefixed to paths without adding a separator, so it needs a trailing one: root "/docs/" and
	 * path "/a.html" give "/docs/a.html".
	 */
	private String rootDocDir    = null;

    public String getRootDocDir() {
        return rootDocDir;
    }

    public void setRootDocDir(String rootDocDir) {
        this.rootDocDir = rootDocDir;
    }

	public HostServletContext (ServerHostInfo info)
	{
		this.info = info;
	}
	
    /**
     * Creates the instance with the no-argument constructor, sets its name and host, runs init,
     * then registers it. If init throws ServletException, the exception propagates and nothing is
     * registered. Instantiation or access failures are printed and yield null.
     */
    private Servlet CreateServlet (Class clazz, String servletName,
								  JSServletConfig jsServletConfig, boolean networkClassLoader)
															throws ServletException
    {
		try
		{
			Servlet servlet = (Servlet) clazz.newInstance();
			ServletExec.setServletName(servlet, servletName);
			ServletExec.setServletHostInfo(servlet, this.info);

			ServletExec.CallServletInit(servlet, jsServletConfig);

			// Registration happens only after init has returned, so other threads never see an
			// uninitialised servlet.
			this.info.servlets.put(servletName, servlet);

			// Servlets from a network code base are flagged in a separate table, keyed by name.
			if (networkClassLoader)
			{
				this.info.servletsUntrusted.put(servletName, "true");
			}

			// Records the timestamp of the first file that exists, checking .class, then .zip,
			// then .jar, under the name plus that suffix. If none exists, nothing is recorded and
			// getServlet never reloads this servlet.
			AbstractFile file = ServletExec.filesystem.getFileByPath(this.info.GetClassFileName (servletName), 
				this.info.getServerHost(),
				this.info.GetClassFileNameOnly(servletName));

			if (file.exists())
			{
				this.info.servletsLastMod.put(servletName + ".class",
					new Long(file.lastModified()));
			}
			else
			{
				AbstractFile zipfile = ServletExec.filesystem.getFileByPath(this.info.GetZipJarFileName (servletName, ".zip"), 
					this.info.getServerHost(),
					this.info.GetZipJarFileNameOnly(servletName, ".zip"));
	
				if (zipfile.exists())
				{
					this.info.servletsLastMod.put(servletName + ".zip",
						new Long(zipfile.lastModified()));
				}
				else
				{
					AbstractFile jarfile = ServletExec.filesystem.getFileByPath(this.info.GetZipJarFileName (servletName, ".jar"), 
						this.info.getServerHost(),
						this.info.GetZipJarFileNameOnly(servletName, ".jar"));
	
					if (jarfile.exists())
					{
						this.info.servletsLastMod.put(servletName + ".jar",
							new Long(jarfile.lastModified()));
					}
				}
			}

			return servlet;
		}
		catch (InstantiationException e)
		{
			System.out.println ("ServletExec: CreateServlet exception: " + e);
			e.printStackTrace ();
		}
		catch (IllegalAccessException e)
		{
			System.out.println ("ServletExec: CreateServlet exception: " + e);
			e.printStackTrace ();
		}

		return null;
	}

    /**
     * The name itself is used as the class name, loaded from the host's servlets folder with a
     * config that has no stored preferences. A class that cannot be found gives null.
     */
    public Servlet loadUnconfiguredServlet (String servletName) throws ServletException
    {
		// Two-step locking: the shared table is held only while a lock object is added if absent;
		// the load itself then locks that per-name object, so different servlets can load in
		// parallel.
		synchronized (this.info.servletsLock)
		{
			// new String gives a distinct object, so the lock is not shared with any other holder
			// of an equal string.
			if (!this.info.servletsLock.containsKey(servletName))
				this.info.servletsLock.put(servletName, new String(servletName));
		}

		synchronized (this.info.servletsLock.get(servletName))
		{
			try
			{
				// A new loader is built on every call rather than reused.
				ServletClassLoader classLoader = 
					new ServletClassLoader(this.info, this.info.getServletsFolder());
				Class clazz = classLoader.loadClass(servletName, true);
				JSServletConfig jsServletConfig   = new JSServletConfig(this, servletName);
				return CreateServlet(clazz, servletName,
									 jsServletConfig, false);
			}
			catch (ClassNotFoundException e)
			{
				System.out.println ("ServletExec: loadUnconfiguredServlet exception: " + e);
				return null;
			}
		}
    }

    /**
     * Loads only names that have a JSServletConfig in servletsPrefs and returns null otherwise.
     * The configured class name may differ from the servlet name.
     */
    public Servlet loadConfiguredServlet (String servletName) throws ServletException
    {
		synchronized (this.info.servletsLock)
		{
			if (!this.info.servletsLock.containsKey(servletName))
				this.info.servletsLock.put(servletName, new String(servletName));
		}

		synchronized (this.info.servletsLock.get(servletName))
		{
			JSServletConfig jsServletConfig = 
				(JSServletConfig) this.info.servletsPrefs.get(servletName);

			if (jsServletConfig != null)
			{
				try
				{
					Class clazz;
					boolean networkClassLoader;
					// A non-empty code base selects the network loader, and CreateServlet then
					// marks the servlet as untrusted.
					if (jsServletConfig.cBase.length () > 0)
					{
						NetworkClassLoader classLoader = 
							new NetworkClassLoader(jsServletConfig.cBase);
						clazz = classLoader.loadClass(jsServletConfig.getClassName (), true);
						networkClassLoader = true;
					}
					else
					{
						ServletClassLoader classLoader = 
							new ServletClassLoader(this.info, this.info.getServletsFolder());
						clazz = classLoader.loadClass(jsServletConfig.getClassName (), true);
						networkClassLoader = false;
					}
	
					return CreateServlet(clazz, servletName,
										 jsServletConfig, networkClassLoader);
				}
				catch (ClassNotFoundException e)
				{
					System.out.println ("ServletExec: loadConfiguredServlet exception: " + e);
					return null;
				}
			}
			else
				return null;
		}
    }

	/**
	 * Returns the cached servlet unless its recorded file has a new timestamp. A missing servlet
	 * is loaded only through loadConfiguredServlet, so an unconfigured name that is not cached
	 * yields null.
	 */
	public Servlet getServlet (String servletName) throws ServletException
	{
		boolean loadServlet = false;
                if (this.info == null) return null;;
		Servlet servlet = (Servlet) this.info.servlets.get(servletName);

		if (servlet != null)
		{
			Long Mod = null;
			AbstractFile file = null;

			// Looks up the timestamp keys in the same .class, .zip, .jar order that CreateServlet
			// uses to record them.
			if ((Mod = (Long) this.info.servletsLastMod.get(servletName + ".class")) != null)
			{
				file = ServletExec.filesystem.getFileByPath(this.info.GetClassFileName(servletName), 
					this.info.getServerHost(),
					this.info.GetClassFileNameOnly(servletName));
			}
			else
			if ((Mod = (Long) this.info.servletsLastMod.get(servletName + ".zip")) != null)
			{
				file = ServletExec.filesystem.getFileByPath(this.info.GetZipJarFileName(servletName, ".zip"), 
					this.info.getServerHost(),
					this.info.GetZipJarFileNameOnly(servletName, ".zip"));
			}
			else
			if ((Mod = (Long) this.info.servletsLastMod.get(servletName + ".jar")) != null)
			{
				file = ServletExec.filesystem.getFileByPath(this.info.GetZipJarFileName(servletName, ".jar"), 
					this.info.getServerHost(),
					this.info.GetZipJarFileNameOnly(servletName, ".jar"));
			}

			// A file that has disappeared does not trigger a reload; the cached instance is kept.
			if ((file != null) && file.exists())
			{
				if (file.lastModified() != Mod.longValue())
				{
					loadServlet = true;
				}
			}
		}

		// This first check runs without a lock; the outcome is checked again under the per-name
		// lock below.
		if ((servlet == null) || loadServlet)
		{
			synchronized (this.info.servletsLock)
			{
				if (!this.info.servletsLock.containsKey(servletName))
					this.info.servletsLock.put(servletName, new String(servletName));
			}

			synchronized (this.info.servletsLock.get(servletName))
			{
				// Read again under the lock, because another thread may have loaded or reloaded
				// the servlet in the meantime.
				servlet = (Servlet) this.info.servlets.get(servletName);
				if (servlet == null)
				{
					servlet = loadConfiguredServlet(servletName);
				}
				else
				{
					Long Mod = null;
					AbstractFile file = null;

					if ((Mod = (Long) this.info.servletsLastMod.get(servletName + ".class")) != null)
					{
						file = ServletExec.filesystem.getFileByPath(this.info.GetClassFileName(servletName), 
							this.info.getServerHost(),
							this.info.GetClassFileNameOnly(servletName));
					}
					else
					if ((Mod = (Long) this.info.servletsLastMod.get(servletName + ".zip")) != null)
					{
						file = ServletExec.filesystem.getFileByPath(this.info.GetZipJarFileName(servletName, ".zip"), 
							this.info.getServerHost(),
							this.info.GetZipJarFileNameOnly(servletName, ".zip"));
					}
					else
					if ((Mod = (Long) this.info.servletsLastMod.get(servletName + ".jar")) != null)
					{
						file = ServletExec.filesystem.getFileByPath(this.info.GetZipJarFileName(servletName, ".jar"), 
							this.info.getServerHost(),
							this.info.GetZipJarFileNameOnly(servletName, ".jar"));
					}

					if ((file != null) && file.exists())
					{
						// loadServlet compares the timestamp again, so a reload already done by
						// another thread is not repeated.
						servlet = loadServlet(file, Mod, servlet, servletName);
					}
				}
			}
		}

		return servlet;
	}

    /**
     * Returns the given servlet unchanged when the timestamps match. Otherwise it destroys and
     * unregisters the old instance before loading, first as configured and then as unconfigured.
     * If both fail, null is returned and the old instance is gone.
     */
    private Servlet loadServlet(AbstractFile Modfile, Long Mod, Servlet servlet, String servletName)
															throws ServletException
	{

		if (Modfile.lastModified() != Mod.longValue ())
		{	
			ServletExec.CallServletDestroy(servlet);
			this.info.servlets.remove(servletName);

			servlet = loadConfiguredServlet (servletName);
		
			if (servlet == null)
			{
				servlet = loadUnconfiguredServlet (servletName);
			}
		}

	    return servlet;
	}

	public Enumeration getServlets ()
	{
		if (this.info == null) return null;;
		// The enumeration is backed by the live table, which loads and reloads change.
		return this.info.servlets.elements ();
	}

	public Enumeration getServletNames ()
	{
		if (this.info == null) return null;;
		return this.info.servlets.keys ();
	}

    public void log (Exception e, String message)
    {
		// Logging is skipped when there is no host info, or when the host is named "internal" in
		// any letter case.
		if (this.info != null && !this.info.serverHost.equalsIgnoreCase("internal"))
		{
	    	this.info.logger.ServletLog (message);

		    // The stack trace is written into a string so that it reaches the host logger as one
		    // entry after the message.
		    StringWriter stack = new StringWriter ();
		    e.printStackTrace (new PrintWriter (stack));
	        this.info.logger.ServletLog (stack.toString ());
		}
    }

    public void log (String message)
    {
		if (this.info != null && !this.info.serverHost.equalsIgnoreCase("internal"))
		{
	    	this.info.logger.ServletLog (message);
		}
    }

    public void log (String message, Throwable throwable)
    {
		if (this.info != null && !this.info.serverHost.equalsIgnoreCase("internal"))
		{
	    	this.info.logger.ServletLog (message);

		    StringWriter stack = new StringWriter ();
		    throwable.printStackTrace (new PrintWriter (stack));
	        this.info.logger.ServletLog (stack.toString ());
		}
    }

	/**
	 * Decodes the path except on "Mac OS", rejects ".." segments, and then joins the path to the
	 * document root. With FS "/" and root "/docs/", "/" gives "/docs/", "/a/b.html" gives
	 * "/docs/a/b.html", and "a.html" gives "/docs/a.html".
	 */
	public String getRealPath (String originalpath)
	{
		if(rootDocDir == null) return null;

		String defaultDocDir = rootDocDir;

		String path;
		if (!ServletExec.OS.equalsIgnoreCase("Mac OS"))
			path = Decoder.decode (originalpath, true);
		else
			path = originalpath;

		if (path != null && hasParentSegment(path))
			return null;

		// server type 5 resolves paths through WAIRequest's doc dirs
		if(ServletExec.context.getServerType() == 5)
		{
                        // Per-host roots in WAIRequest.root are looked up by the lower-cased host
                        // name; if none is found, rootDocDir is used.
                        String lcaseservername = this.info.getServerHost().toLowerCase();
			// An additional document directory alias takes precedence over the per-host root.
			String aliasdirpath = getAddlDocDirPath(path);
			if(aliasdirpath != null) return aliasdirpath;

			defaultDocDir = (String) WAIRequest.root.get(lcaseservername);
			if(defaultDocDir == null) defaultDocDir = rootDocDir;
		}

		// Slashes become the platform separator before comparing, so on Windows "/a" is checked as
		// "\a".
		if (path.replace('/', ServletExec.FS.charAt(0)).equals(ServletExec.FS))
		{
			return (defaultDocDir);
		}
		else if (path.replace('/', ServletExec.FS.charAt(0)).startsWith(ServletExec.FS))
		{
			return (defaultDocDir + path.replace('/', ServletExec.FS.charAt(0)).substring(1));
		}
		else
		{
			return (defaultDocDir + path.replace('/', ServletExec.FS.charAt(0)));
		}
	}

	/**
	 * Treats both slash kinds and the platform separator as '/' and wraps the path in slashes, so
	 * ".." is caught at either end. "a/.." becomes "/a/../" and matches; "a..b" does not.
	 */
	static boolean hasParentSegment(String path)
	{
		String p = path.replace('\\', '/');
		if (ServletExec.FS != null && ServletExec.FS.length() > 0)
			p = p.replace(ServletExec.FS.charAt(0), '/');
		return ("/" + p + "/").indexOf("/../") != -1;
	}

	/**
	 * Uses the host's alias table, or the "default" table if the host has none. An exact alias
	 * match returns its directory. A match on the alias plus '/' appends the rest, with slashes
	 * converted. With alias "/img" mapped to "/srv/img/", "/img/a/b.gif" gives "/srv/img/a/b.gif"
	 * and "/img/" gives "/srv/img/".
	 */
	private String getAddlDocDirPath(String path) 
	{
		if (!path.startsWith("/"))
	    	path = new String("/" + path);

                // Unlike the root lookup in getRealPath, this host name is not lower-cased.
                String servername = info.getServerHost();

		// see if there's an addl doc dir for this server
		Hashtable addlDocDirs = (Hashtable) WAIRequest.additionalDocDirs.get(servername);

	        // if not, get the addl doc dirs for the default server
                if(addlDocDirs == null) {
                	addlDocDirs = (Hashtable) WAIRequest.additionalDocDirs.get("default");
		}

		// no addl doc dir at all?  return null
		if(addlDocDirs == null) return null;

		// Hashtable key order is not defined, so when aliases overlap, which one wins is not
		// fixed.
		Enumeration e = addlDocDirs.keys();
		while(e.hasMoreElements()) {
			String alias = (String) e.nextElement();

			if(path.equals(alias)) {
				return (String) addlDocDirs.get(alias);
			} else if (path.startsWith(alias + '/')) {
				String realPath = (String) addlDocDirs.get(alias);
			    if(path.length() > (alias.length() + 1)) {
					realPath += path.substring(alias.length()+1).replace('/', ServletExec.FS.charAt(0));
				}

				return realPath;
			}
		}

		// no matching alias found, return null
		return null;
	}

	public String getMimeType (String file) 
	{
		return ServletExec.context.getMimeType (file);
	}

	public String getServerInfo() 
	{
		return ServletExec.context.getServerInfo();
	}

	public Object getAttribute (String name) 
	{
		return conAttributes.get (name);
	}
	
	public Enumeration getAttributeNames ()
	{
		return conAttributes.keys();
	}

	public void setAttribute (String name, Object object)
	{
		conAttributes.put (name, object);
	}

	public void removeAttribute (String name)
	{
		conAttributes.remove (name);
	}

	public RequestDispatcher getRequestDispatcher (String uripath)
	{
    	return getRequestDispatcher(uripath, (ServletRequest) null);
	}

	/**
	 * Accepts only URIs that start with '/'. A URI that maps to a servlet gets a dispatcher for
	 * it. Otherwise the URI must name an existing, readable, non-empty regular file, and the
	 * dispatcher gets a null name list. The StringBuffers are output slots that getServletNames
	 * fills in.
	 */
	public RequestDispatcher getRequestDispatcher (String uripath, ServletRequest req)
	{
		String realpath = null;
		StringBuffer registeredName = new StringBuffer ();
		StringBuffer pathInfo       = new StringBuffer ();
		StringBuffer trusted        = new StringBuffer ();
		StringBuffer mapLength      = new StringBuffer ();

	    if ((uripath == null) || (uripath.length() <= 0) || (uripath.charAt(0) != '/'))
                 return null;
	    else
                 {
                 Vector servletNames = getServletNames (uripath, registeredName, pathInfo, trusted, mapLength);
                 if (servletNames == null)
                     {
                     // the file is looked up without the query string, and never above the root
                     String path = (uripath.indexOf('?') == -1) ? uripath : uripath.substring(0, uripath.indexOf('?'));
                     // The check runs on the decoded path, so an encoded ".." is rejected too.
                     if (hasParentSegment(Decoder.decode(path, true)))
                        return null;
                     // With a request present, its own getRealPath is used instead of this
                     // context's.
                     if (req == null) 
                        realpath = getRealPath(path);
                     else
                        realpath = req.getRealPath (path);
                     if (realpath == null) 
                        return null;
                     else
                         {
                         File doc = new File(realpath);
                         if (!doc.exists() || !doc.isFile() || !doc.canRead () || doc.length() <= 0)
                            {
                            return null;
                            }
                         }
                     }
                 return new SERequestDispatcher(uripath, registeredName.toString(), pathInfo.toString(),
                                                 this.info, servletNames, trusted.toString(), mapLength.toString());
                 }
	}

	// Maps a URI to the servlet names that handle it and fills in the
	// registered name, path info, trusted flag and mapping length;
	// returns null if no mapping matches.
	private Vector getServletNames (String uripath, StringBuffer registeredName, StringBuffer pathInfo, StringBuffer trusted, StringBuffer mapLength)
	{
		int index;
		int index2;
                // The URI is cut at ";jsessionid=" if present, otherwise at '?', before matching.
                index = uripath.indexOf('?');
                if ((index2 = uripath.indexOf(";jsessionid=")) != -1)
                     index = index2;
                if (index != -1) uripath = uripath.substring(0,index);
		// "/servlet/Foo/x/y" gives name "Foo", registered name "/servlet/Foo" and path info
		// "/x/y"; mapLength "8" is the length of "/servlet".
		if (uripath.startsWith("/servlet/"))
		{
			Vector servletNames = new Vector (1);
			trusted.append ("true");
			mapLength.append ("8");

			int count;
			int start = 9;
			if ((count = uripath.indexOf ('/', start)) != -1)
			{
				servletNames.addElement (uripath.substring (start, count));
				registeredName.append   (uripath.substring (0, count));
				pathInfo.append         (uripath.substring (count));
			}
			else
			{
				servletNames.addElement (uripath.substring (start));
				registeredName.append   (uripath);
				// pathInfo stays empty
			}

			return servletNames;
		}

		// Prefix aliases are tried in order and the first match wins. A match must equal the URI
		// or be followed by '/', so "/app" does not match "/apple".
		for (int i=0,count=this.info.prefixAliases.size(); i<count; i++)
		{
			String prefixAlias = (String) this.info.prefixAliases.elementAt(i);

			if (uripath.startsWith(prefixAlias))
			{
				int start = prefixAlias.length();
				if (uripath.length() == start)
				{
					registeredName.append (uripath);
					mapLength.append (Integer.toString (prefixAlias.length()));
					// The returned Vector is the one held in info, not a copy; callers that change
					// it change the mapping.
					return (Vector) this.info.prefixServlets.elementAt(i);
				}
				else
				if (uripath.charAt(start) == '/')
				{
					Vector servletNames = (Vector) this.info.prefixServlets.elementAt(i);

					// A prefix mapped to "invoker" takes the servlet name from the next segment.
					// With prefix "/run", "/run/Foo/bar" gives "Foo", registered name "/run/Foo",
					// path info "/bar" and mapLength "4".
					if (!((String)servletNames.elementAt(0)).equals("invoker"))
					{
						registeredName.append (uripath.substring (0, start));
						pathInfo.append       (uripath.substring (start));
						mapLength.append (Integer.toString (prefixAlias.length()));

						return servletNames;
					}
					else // invoked servlet
					{
						servletNames = new Vector (1);
						trusted.append ("true");
		
						int end;
						if ((end = uripath.indexOf ('/', start+1)) != -1) // ends with servletname + '/'
						{
							servletNames.addElement (uripath.substring (start+1, end));
							registeredName.append   (uripath.substring (0, end));
							pathInfo.append         (uripath.substring (end));
						}
						else // ends with servletname
						{
							servletNames.addElement (uripath.substring (start+1));
							registeredName.append   (uripath);
						}

						mapLength.append (Integer.toString (prefixAlias.length()));
						return servletNames;
					}
				}
			}
		}

		for (int i=0,count=this.info.suffixAliases.size(); i<count; i++)
		{
			String suffixAlias = (String) this.info.suffixAliases.elementAt(i);

			// The first character of each suffix alias is skipped, so "*.shtml" matches any URI
			// ending in ".shtml". No path info or map length is set in this case.
			if (uripath.endsWith(suffixAlias.substring(1)))
			{
				registeredName.append (uripath);
				return (Vector) this.info.suffixServlets.elementAt(i);
			}
		}

		return null;
	}

	public ServletContext getContext (String uripath) 
	{
        // Only a single context exists
		return this;
	}

	public URL getResource (String path) 
	{
		String realpath = getRealPath (path);
        try
        {
            if (realpath != null)
            {
                File known = new File (realpath);
            
                if (known.exists())
                {
                    if (realpath.charAt(0) == '/')
                    {
                        return new URL ("file://" + realpath);
                    }
                    else
                    {
                        return new URL ("file:///" + realpath);
                    }
                }
                else // doesn't exist
                    return null;
            }
            else // null path
                return null;
        }
        catch (MalformedURLException from_file)
        {
 			System.out.println (
 				"ServletExec: " + " HostServletContext exception: " + from_file);
 			from_file.printStackTrace ();
        }

        return null;
	}

	/**
	 * Returns an open stream that the caller must close, or null if the path does not resolve or
	 * the file is missing or cannot be opened.
	 */
	public InputStream  getResourceAsStream (String path) 
	{
		String realpath = getRealPath (path);

        if (realpath != null)
        {
            File known = new File (realpath);
        
            if (known.exists())
            {
                try
                {
                    return new FileInputStream (known);
                }
                catch (FileNotFoundException e)
                {
                    // unreadable file is treated as missing
                }
            }
        }

        return null;
	}

	public int getMajorVersion () 
	{
		return ServletExec.context.getMajorVersion ();
	}

	public int getMinorVersion () 
	{
		return ServletExec.context.getMinorVersion ();
	}

    // Context init parameters are not supported
    public Enumeration getInitParameterNames ()
    {
        return null;
    }

    // Context init parameters are not supported
    public String getInitParameter (String param)
    {
        return null;
    }

    // Dispatches to a configured servlet by name, as if invoked via /servlet/
    public RequestDispatcher getNamedDispatcher (String name)
    {
		// Only names in servletsPrefs are accepted. The dispatcher is built like the "/servlet/"
		// case in getServletNames: trusted "true", map length "8" and empty path info.
		if (!this.info.servletsPrefs.containsKey(name))
			return null;

        Vector servletNames = new Vector (1);
        servletNames.addElement (name);
        String path = "/servlet/" + name;
        return new SERequestDispatcher(path, "/servlet/" + name, "",
                             this.info, servletNames, "true", "8");
    }
}
