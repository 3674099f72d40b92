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
 * Loads an application's classes from WEB-INF/classes, then from .zip and .jar files in
 * WEB-INF/lib, caching each defined class by name.
 */
public final class ApplClassLoader extends ClassLoader {
    
	private ApplicationInfo info;									// Application Info
	private String appFolder;										// path to Application folder
	private String classesFolder;									// path to classes folder
	private String libFolder;										// path to lib folder
	
	// Class cache: this hashtable contains all the classes loaded by this
	//		ApplClassLoader.  Key is the class name (String), data is a Class.
	private Hashtable classCache = new Hashtable();
	
	// Resolved class list: this hashtable contains all the names of the
	//			classes that have been resolved.  Key is the class name
	//			(String), data is "true".
	private Hashtable resolvedCache = new Hashtable();
	
	/**
	 * Chunk size for reading archive entries: the buffer starts at 32768 bytes and grows by 32768
	 * each time it fills.
	 */
	private static final int FDATASIZE = 32 * 1024;
	
	// Constructor.
	public ApplClassLoader(ApplicationInfo inApp) {
		info = inApp;
		
		appFolder = info.getLocation();
		
	    // Construct path to classes folder.
	    classesFolder = appFolder + "WEB-INF" + ServletExec.FS + "classes" + ServletExec.FS;
	    
	    // Construct path to lib folder, .zip and .jar files here get added to load path.
	    libFolder = appFolder + "WEB-INF" + ServletExec.FS + "lib";
	}
	
    // Load the .class file whose name is specified by cname from the given File f.
    private byte[] loadClassFile(String cname, File f) {
        byte[] classData = null;
        
        // If cname does not contain the package name, it is not a servlet.  Check that
        //		the class file name matches.  This is necessary so that the capitalization
        //		matches the basename for class files.
        if (cname.indexOf('.') == -1) {
    		try {
	            // Get the full name of the class file.
	            String fullname = f.getCanonicalPath();
	            if (fullname == null) {
	                System.out.println("ServletExec: f.getCanonicalPath() failed for " + f);
	                return null;
	            }
	            // Parse full name to determine basename.
	            String basename = fullname.substring(0, fullname.length() - 6);
	            if (! basename.endsWith(cname))		// incorrect case
	                return null;
    		} catch (IOException ioe) {
    			System.out.println("ServletExec: f.getCanonicalPath() exception: " + ioe);
                ioe.printStackTrace();
    			return null;
    		}
        }
        if (f.canRead()) {
        	if (f.length() > 0) {
	            try {
	            	// The cast assumes the class file is shorter than 2 GB.
	            	int fLen = (int) f.length();
	                InputStream in = new FileInputStream(f);
	                classData = new byte[fLen];
	                int bytesRead = 0;
	                int bytesToRead = fLen;
	                // Reads until the whole file length is in the buffer or the stream ends early;
	                // a short file leaves the tail of the array as zeros.
	                while (bytesToRead > 0) {
	                    bytesRead = in.read(classData, fLen - bytesToRead, bytesToRead);
	                    if (bytesRead == -1)
	                        break;		// End of file
	                    bytesToRead -= bytesRead;
	                }
	                in.close();
	            } catch (IOException ioe) {
	                System.out.println("" + "ServletExec: " + "ApplClassLoader" + 
	                				   " caught IOException: " + ioe.getMessage());
	                ioe.printStackTrace();	// ignore it
	                classData = null;
	            }
        	} else
        		System.out.println("" + "ServletExec: " + "ApplClassLoader" +
        				" found empty file: " + cname + ".class");
        } else
    		System.out.println("" + "ServletExec: " + "ApplClassLoader" +
    				" can't read file: " + cname + ".class");
        return classData;
    }
    
    private Class loadClassesFolderClass(String cname) {
        // Attempt to read the class file from the classes folder.
        String fullName;
        File  classFile;
        byte classData[] = null;

        // Read class file.
        fullName=cname.replace('.', ServletExec.FS.charAt(0));
        classFile = new File(classesFolder + fullName + ".class");
        if (classFile.exists()) {
            classData = loadClassFile(cname, classFile);
        }

        try {
            if (classData != null) {
                // A ClassFormatError from a corrupt file is logged and reported as not found, so
                // the caller can still try the lib folder.
                Class newClass = defineClass(classData, 0, classData.length);
                classCache.put(cname, newClass);
                return newClass;
            }
        } catch (ClassFormatError cfe) {
            System.out.println("" + "ServletExec: " + "ApplClassLoader" + 
            				   " error: " + cfe);
            cfe.printStackTrace();
            return null;
        }
        return null;
    }
    
    private Class loadLibFolderClass(String cname) {
    	byte[] classData = new byte[FDATASIZE];
    	File libF = new File(libFolder);
    	if (!libF.exists()) {
    		return null;
    	}
    	// Zip entry names always use '/', whatever the platform separator.
    	String tmpName = cname.replace('.','/');	// name of class to load
		String files[] = libF.list();
		String fName;
		// Archives are searched in the order File.list returns them, which is unspecified, so a
		// class present in two archives may come from either.
		for (int i = 0 ; i < files.length ; i++) {
			fName = files[i];
			if (! fName.endsWith(".zip") && 
			    ! fName.endsWith(".jar") ) {
				continue;			// only .zip or .jar files
			}
			try {
				boolean foundit = false;
				int bytesSoFar = 0;
				File f = new File(libFolder + ServletExec.FS + fName);
				ZipEntry ze;
				ZipInputStream zis = new ZipInputStream(new FileInputStream(f));
				do {
					ze = zis.getNextEntry();
					if (ze == null) {
						zis.close();
						break;		// no entries left
					}
					if (ze.isDirectory()) {
						continue;
					}
					if (ze.getName().equals(tmpName + ".class")) {
						foundit = true;
						int bytesRead;
						do {
							bytesRead = zis.read(classData, bytesSoFar, classData.length - bytesSoFar);
							if (bytesRead != -1) {
								bytesSoFar += bytesRead;
								// When the buffer is full it is grown by one chunk before the next
								// read, so the read length passed below is never zero.
								if (bytesSoFar == classData.length) {
									byte[] newData = new byte[classData.length + FDATASIZE];
									System.arraycopy(classData, 0, newData, 0, classData.length);
									classData = newData;
								}
							}
						} while (bytesRead != -1);
						// Stops at the first matching entry; later entries with the same name are
						// ignored.
						break;
					}
				} while (ze != null);
				if (foundit) {
					try {
						Class newClass = defineClass(classData, 0, bytesSoFar);
						classCache.put(cname, newClass);
						zis.close();
						return newClass;
					} catch (ClassFormatError cfe) {
						System.out.println("" + "ServletExec: " + "ApplClassLoader" +
										   ".loadLibFolderClass() error: " + cfe);
						cfe.printStackTrace();
						zis.close();
						return null;
					}
				}
			} catch (Exception e) {
				System.out.println("" + "ApplClassLoader" +
						".loadLibFolderClass(): " + e);
				e.printStackTrace();
				return null;
			}
		}
		return null;
    }
    
    // Load a class.
    public synchronized Class loadClass(String className, boolean resolve)
                                            throws ClassNotFoundException {
        Class cls;					// Class to load

        // See if class is in class cache.  Return it, if it is.
        cls = (Class) classCache.get(className);
        // A cached class is returned without a new lookup; it is resolved at most once, tracked by
        // resolvedCache.
        if (cls != null) {
            if (resolve && ! resolvedCache.containsKey(className)) {
                resolveClass(cls);
                resolvedCache.put(className, new String("true"));
            }
            return cls;
        }

        // For server type 4 the system loader is asked first and the application folders are only
        // a fallback, the reverse of the order used below.
        if (ServletExec.context.getServerType() == 4) {
    		try {
    			cls = findSystemClass(className);
    			if (cls == null) {
    			    throw new ClassNotFoundException();
    			}
    		} catch (ClassNotFoundException e) {
	            // Load the class from the application's folders.
	            cls = loadClassesFolderClass(className);
	            if (cls == null)
	            	cls = loadLibFolderClass(className);
	            if (cls == null)
	        		throw new ClassNotFoundException(className + ", App folder=" + appFolder);
    		}

            classCache.put(className, cls);
            return cls;
        }

        // If className begins with "java." or "sun.", leave it to the system loader.
        if (! className.startsWith("java.") && ! className.startsWith("sun.")) {
	        // Load the class from the application's folders.
	        cls = loadClassesFolderClass(className);
	        if (cls == null)
	        	cls = loadLibFolderClass(className);
        }
        
        // If libs or classes folder didn't have the class, grab from system loader.
        if (cls == null) {
        	try {
        		cls = findSystemClass(className);
            	if (cls == null)
            		throw new ClassNotFoundException(className + ", App folder=" + appFolder);
		        // Put in class cache for future use.
		        classCache.put(className, cls);
        	} catch (ClassNotFoundException cnfE) {
        		// Any lookup failure is rethrown as ClassNotFoundException that includes the
        		// application folder, to help diagnosis.
        		throw new ClassNotFoundException(className + ", App folder=" + appFolder);
        	} catch (Exception e) {
        		throw new ClassNotFoundException(className + ", " + e.toString() + ", App folder=" + appFolder);
        	}
        }
        if (resolve && ! resolvedCache.containsKey(className)) {
            resolveClass(cls);
            resolvedCache.put(className, new String("true"));
        }
        return cls;
    }
    
    public URL getResource(String name) {
    	File inputFile = new File(classesFolder + name);
    	if (inputFile.exists()) {
	    	try {
	    		// An absolute Unix path already starts with '/', so only two slashes are added;
	    		// other paths, such as drive-letter paths, get three.
	    		if (classesFolder.charAt(0) == '/')
	    			return new URL("file://" + classesFolder + name);
	    		else
	    			return new URL("file:///" + classesFolder + name);
	    	} catch (MalformedURLException mue) {
	            System.out.println("ServletExec: " +
	            		" ServletClassLoader exception: " + mue);
	            mue.printStackTrace();
	    	}
    	}
    	// Falls back to the system loader when the file is not under the classes folder.
    	return getSystemResource(name);
    }
    
    public InputStream getResourceAsStream(String name) {
    	File inputFile = new File(classesFolder + name);
    	if (inputFile.exists()) {
    		try {
    			return new FileInputStream(inputFile);
    		} catch (FileNotFoundException fnfe) {
    			// eat it
    		}
    	}
    	return getSystemResourceAsStream(name);
    }
}
