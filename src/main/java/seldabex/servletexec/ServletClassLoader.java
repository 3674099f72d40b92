package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Implements a special class loader for servlets.
 *
 */

final public class ServletClassLoader extends SEClassLoader
{

	// Size to increase buffers in multiples of 
	private static final int FDATASIZE = 32768;

	/**
	 * Set by loadZipFile when an archive is accepted. From then on loadServletsFolderClass reads
	 * every class from this archive and no longer looks in the folder.
	 */
	private AbstractFile zipFile = null;
	/**
	 * Checked first by loadClass, so a name defined by this loader is not defined a second time.
	 */
	private Hashtable  classCache = new Hashtable();
	private Hashtable  resolvedCache = new Hashtable();
 	private String	servletsFolder = "";
	private String host = "";

	/**
	 * Constructor that takes a reference to an InfoIntf object and a servletsFolder
	 * @param	info	Will be used for logging and class lookups
	 * @param	servletsFolder		Where servlets and their PreLoaders go
	 */
	public ServletClassLoader (InfoIntf info, String servletsFolder)
	{
		super (info);
		this.host = info.getServerHost();
		this.servletsFolder = servletsFolder;
	}



	// Loads a class from the previously found zip file.

	private byte[] loadZipFileClass (String className)
	{

		byte[] fdata = new byte[FDATASIZE];

		try
		{
			// Reopens the archive and scans it from the start on each call. It returns null if the
			// class is absent or any exception occurs.
			ZipInputStream zipIn = new ZipInputStream( zipFile.getInputStream());
			ZipEntry ze;
			int bytesRead;
			int n;
			byte[] rc;
			byte[] b;

			for (;;) {
				if ((ze = zipIn.getNextEntry()) == null) break;

				if (  ! ze.isDirectory() &&
						ze.getName().toLowerCase().endsWith(".class")) {

					bytesRead = 0;
					// Reads until end of entry. When the buffer fills, it grows by FDATASIZE: a
					// 40000-byte entry fills 32768, grows to 65536, then reads 7232 more. fdata is
					// reused across entries, and only the first bytesRead bytes count.
					while ((n = zipIn.read(fdata, bytesRead, fdata.length-bytesRead)) != -1) {

						bytesRead += n;
						if (bytesRead == fdata.length) {
							b = new byte[fdata.length + FDATASIZE];
							System.arraycopy(fdata, 0, b, 0, fdata.length);
							fdata = b;

						}

					}



					// Found the correct servlet
					String zipClassName = (ze.getName().replace('/','.'));
					// Entry "a/b/C.class" becomes "a.b.C".
					zipClassName = zipClassName.substring(0,zipClassName.lastIndexOf('.'));
					if (zipClassName.equals(className)) {
						rc = new byte[bytesRead];
						System.arraycopy( fdata, 0, rc, 0, bytesRead );
						zipIn.close();
						return rc;
					}
				}

			}
			zipIn.close();
		}
		catch (Exception e)
		{
			System.out.println( "ServletClassLoader.loadZipFileClass(): "+e);
			e.printStackTrace();
		}

		return null;
	}




	// invoke with className = ""  to load all classes in a zip file
	private byte[] loadZipFile( String className, AbstractFile f) {

		byte[] fdata = new byte[FDATASIZE];
		String classCanonName = null;

		// Check if we can find the servlet class using the canonical file name...
		try {
			classCanonName = f.getCanonicalPath();
			if (classCanonName == null) {
				System.out.println("ServletExec: f.getCanonicalPath() failed for "+f);

				return null;
			}

			// If the className doesn't have a package name then try to check the
			// filename for that name...
			if (className.indexOf('.') != -1 || classCanonName.substring(0,classCanonName.length()-4).endsWith(className) ) {
				// Set before reading, so later lookups use this archive even if the class is not
				// in it.
				this.zipFile = f;
			} else {
				return null;
			}
		} catch (IOException e) {
			System.out.println("ServletExec: f.getCanonicalPath() exception: "+e);
			e.printStackTrace();
			return null;
		}



		try
		{
			ZipInputStream zipIn = new ZipInputStream( f.getInputStream());
			ZipEntry ze;
			int bytesRead;
			int n;
			byte[] rc = null;
			byte[] b;

			for (;;) {
				if ((ze = zipIn.getNextEntry()) == null) break;

				if (  ! ze.isDirectory() &&
						ze.getName().toLowerCase().endsWith(".class")) {

					bytesRead = 0;
					while ((n = zipIn.read(fdata, bytesRead, fdata.length-bytesRead)) != -1) {

						bytesRead += n;
						if (bytesRead == fdata.length) {
							b = new byte[fdata.length + FDATASIZE];
							System.arraycopy(fdata, 0, b, 0, fdata.length);
							fdata = b;

						}

					}



					// Found the correct servlet
					String zipClassName = (ze.getName().replace('/','.'));
					zipClassName = zipClassName.substring(0,zipClassName.lastIndexOf('.'));
					// The requested class's bytes are returned for the caller to define. Other
					// non-system, uncached classes are defined now so later lookups hit the cache.
					if (zipClassName.equals(className)) {
						rc = new byte[bytesRead];
						System.arraycopy( fdata, 0, rc, 0, bytesRead );
					} else if (! zipClassName.startsWith("java.") && ! zipClassName.startsWith("sun.") && ! zipClassName.startsWith("javax.")
							&& classCache.get(zipClassName) == null) {

						// Define the other classes of the archive so they can be found later.
						try {
							Class c = defineClass(fdata, 0, bytesRead);
							classCache.put(zipClassName,c);
						} catch (LinkageError le) {
							System.out.println( "ServletClassLoader.loadZipFile(): "+zipClassName+": "+le);
						}

					}
				}

			}
			zipIn.close();

			return rc;
		}
		catch (Exception e)
		{
			System.out.println( "ServletClassLoader.loadZipFile(): "+e);
			e.printStackTrace();

			return null;
		}

	}




	private byte[] loadClassFile(String name, AbstractFile f) {

		// If the name doesn't have a package name then check the
		// canonical file name for that name...
		if (name.indexOf('.') == -1) {
			try {
				String className = f.getCanonicalPath();
				if (className == null) {
					System.out.println("ServletExec: f.getCanonicalPath() failed for "+f);
					return null;

				}

				// Strips ".class" before the name check, as the 4-character cut does for archives.
				if (! className.substring(0,className.length()-6).endsWith(name) )
				{
					return null;
				}
			} catch (IOException e) {
				System.out.println("ServletExec: f.getCanonicalPath() exception: "+e);
				e.printStackTrace();
				return null;
			}
		}

		// We found it, let's see if it's useful
		byte[] rc = null;

		if (f.canRead()) {
			if (f.length() > 0) {
				try {
					int flength = (int) f.length();
					InputStream in = f.getInputStream();

					int bytesRead = 0;
					int bytesLeft = flength;

					rc = new byte[flength];
					// Stops when the file length is read or at early end of stream.
					while ( bytesLeft > 0 &&   (bytesRead = in.read(rc,flength-bytesLeft,bytesLeft)) != -1) {
						bytesLeft -= bytesRead;
					}

					in.close();
				} catch (IOException e) {
					System.out.println("ServletExec: ServletClassLoader caught IOException: "+e.getMessage());
					e.printStackTrace();
					rc =  null;
				}
			} else {
				System.out.println("ServletExec: ServletClassLoader found empty file: "+name+".class");
			}
		} else {
			System.out.println("ServletExec: ServletClassLoader can't read file: "+name+".class");
		}

		return rc;

	}


	private Class loadServletsFolderClass(String name) {

		byte[] fdata = null;
		// Package dots become path separators: a.b.C maps to a/b/C.class under the servlets
		// folder.
		String servletName = name.replace('.',ServletExec.FS.charAt(0));
		if (zipFile != null) {
			// If the zipFile name is used then just load from it again
			fdata = loadZipFileClass( name );
			// This works if the servlet has references to classes that are
			// compiled into the same zip file
		} else {
			AbstractFile f = ServletExec.getFileSystem().getFileByPath(servletsFolder+servletName+".class", host, servletName+".class");
			if (f.exists()) {
				fdata = loadClassFile(name, f);
			} else {

				// Otherwise check for zip/jar file

				int i = servletName.lastIndexOf( ServletExec.FS );
				// Archives are named after the simple class name: a.b.C is looked up as C.zip,
				// then C.jar.
				String name2 = (i < 0) ? servletName : servletName.substring( i + 1 );

				// Looking for zip
				f = ServletExec.getFileSystem().getFileByPath(servletsFolder+ServletExec.FS+name2+".zip", host, name2+".zip");
				if (f.exists()) {
					fdata = loadZipFile( name, f);
				} else {

					// Looking for jar
					f = ServletExec.getFileSystem().getFileByPath(servletsFolder+ServletExec.FS+name2+".jar", host, name2+".jar");
					if (f.exists()) {
						fdata = loadZipFile( name, f);
					}
				}
			}

		}

		try {
			// Scanning an archive defines its other classes, and this one too when one of them
			// extends it; it is then not defined a second time.
			if ((fdata != null) && (classCache.get(name) != null))
				return (Class) classCache.get(name);
			if (fdata != null) {
				// A ClassFormatError is treated as not found and gives null. Other errors from
				// defineClass propagate.
				Class c = defineClass(fdata, 0, fdata.length);
				classCache.put(name, c);
				return c;
			}
		} catch (ClassFormatError e) {
			System.out.println("ServletExec: ServletClassLoader error: "+e);
			e.printStackTrace();
			// assume NOT FOUND if loading fails... ie corrupt file
		}

		return null;

	}



	/**
	* This method loads a class from either the servlets folder, the system classpath,
	if applicable then from cache
	* @param	name	Class to be loaded
	* @param	resolve	Should we also resolve the class?
	* @return	A reference to the Class object
	*/
	public synchronized Class loadClass(String name, boolean resolve)
	throws ClassNotFoundException
	{
		Class c = (Class) classCache.get(name);
		if (c == null) {
			// Server type 4 tries the system classpath first, then the servlets folder
			if (ServletExec.context.getServerType() == 4) {
				try {
					c = findSystemClass(name);
					if (c == null) {
						throw new ClassNotFoundException();
					}
				} catch (ClassNotFoundException e) {
					c = loadServletsFolderClass(name);
					if (c == null) {
						throw new ClassNotFoundException(name+", Servlets folder="+servletsFolder);

					}
				}
				classCache.put(name,c);
				return c;
			}

			if (!name.startsWith("java.") && !name.startsWith("sun.") && !name.startsWith("javax."))
			{
				// System classes are never redefined;
				// everything else is looked up in the servlets folder first
				c = loadServletsFolderClass(name);
			}

			if (c == null) {
				try {
					// Try other ways to find a class
					c = findSystemClass(name);
					if (c == null) {
						throw new ClassNotFoundException(name+", Servlets folder="+servletsFolder);
					}
					classCache.put(name,c);
				} catch (ClassNotFoundException e) {
					throw new ClassNotFoundException(name+", Servlets folder="+servletsFolder);
				}
				catch (Exception e)
				{
					throw new ClassNotFoundException(name+", "+e.toString()+", Servlets folder="+servletsFolder);
				}
			}
		}
		// resolvedCache makes resolveClass run at most once per name.
		if (resolve && ! resolvedCache.containsKey(name)) {
			resolveClass(c);
			resolvedCache.put(name,"true");
		}

		return c;
	}



	public URL getResource(String name)
	{
		URL url = null;

		File f = new File( servletsFolder + name);
		if (f.exists())
		{
			try
			{
				// On UNIX the path begins with a '/', on Windows it begins
				// with a drive letter.
				if (servletsFolder.charAt(0) == '/')
				{
					url = new URL("file://" + servletsFolder + name);
				}
				else
				{
					url = new URL("file:///" + servletsFolder + name);
				}
				return url;
			}
			catch (MalformedURLException e)
			{
				System.out.println("ServletExec:  ServletClassLoader exception: "+e);
				e.printStackTrace();
				// Just fall through and let getSystemResource() try to locate the
				// resource.
			}
		}
		// If we get this far then locate the resource somewhere in the classpath
		return ClassLoader.getSystemResource( name );
	}



	/**
	 * Falls back to the system class path when the file is missing or cannot be opened.
	 */
	public InputStream getResourceAsStream(String name)
	{
		File f = new File(servletsFolder + name);
		if (f.exists())
		{
			try
			{
				return new FileInputStream( f );
			}
			catch (FileNotFoundException e)
			{
				// Just fall through and let getSystemResourceAsStream() try.
			}
		}
		// If we get this far then locate the resource somewhere in the classpath
		return ClassLoader.getSystemResourceAsStream( name );
	}

}
