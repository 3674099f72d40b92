package com.torrovo.util;

import com.torrovo.license.LicenseException;
import com.torrovo.www.protocol.ewavejar.EWaveJarURLConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class loader that decodes and defines the license module class and
 * keeps tables of class byte code and resources for a JAR file.
 */
 public class EWaveJarClassLoader
     extends ClassLoader {
     
     private static final String DEPLOY_NAME = "META-INF/ejb-jar.xml";      
     
     /**
      * This is shared by all loaders and keyed by jar file name. Access to it is guarded by
      * synchronizing on the table.
      */
     private static Hashtable classLoaderHash = new Hashtable(); 
     private boolean cleanupComplete = false;
     
     private String jarFileName;
     private Hashtable classByteCodeHash = new Hashtable(); // <class name, byte code[]>
     private Hashtable resourceHash = new Hashtable(); // <resource name, byte[]>
     private Hashtable mimeHash = new Hashtable(); // <resource name, mime>

     /**
      * This many leading bytes of the decoded resource are skipped before the class data starts.
      */
     private static final int headerSize = 58;
     private static final char JAR_ENTRY_FILE_SEP_CHAR = '/';
     
     static 
     {
       // The protocol handler is registered when the class loads, before findResource builds any
       // ewavejar URL.
       EWaveJarURLConnection.registerHandler();
     }
    
    
    /**
     * This is checked first by loadClass. It is seeded in the constructor with the class defined
     * from the resource.
     */
    private Hashtable classCache = new Hashtable();
    private Hashtable resolvedCache = new Hashtable();
    

    
    /**
     * Constructor.  Reads the encoded license module resource, decodes it
     * and defines the com.torrovo.util.ThrottleBuffer class from it.
     * @throws LicenseException if the license module can not be found or read
     */
    public EWaveJarClassLoader() {
        super();
        byte[] bytecode = null;
        
        try {
            ByteArrayOutputStream buf = null;
            // The resource is looked up through this class's own loader. If that loader is null,
            // the system loader is used.
            Class clazz = classLoaderClass != null ? classLoaderClass : (classLoaderClass = classForName("com.torrovo.util.EWaveJarClassLoader")); 
            ClassLoader cl = clazz.getClassLoader();
            InputStream is;
            if ( cl == null )
            {
                is = ClassLoader.getSystemResourceAsStream("com/torrovo/tools/images/throttleicon.gif");
            }
            else
            {
                is = cl.getResourceAsStream("com/torrovo/tools/images/throttleicon.gif");
            }
            if ( is == null ) {
                throw new LicenseException("License module could not be found." );
            }
            
            // The whole stream is buffered, because decoding and defineClass need the complete
            // byte array.
            byte[] tmpBuffer = new byte[512];
            int n;
            buf = new ByteArrayOutputStream();
            
            buf.reset();
            while( (n = is.read(tmpBuffer, 0, tmpBuffer.length)) != -1)
                buf.write(tmpBuffer, 0, n);
            
            is.close();
            
            bytecode = buf.toByteArray();
            
            // the resource is XOR-encoded; the class data follows a header of headerSize bytes
            final int lim = bytecode.length;
            // Every byte, header included, is XORed with the same constant before any data is
            // used.
            for (int i=0; i < lim; i++)
            {
              bytecode[i] ^= 0xE5;  
            }

            
            // A null name lets defineClass take the name from the class data. Malformed data
            // throws ClassFormatError, which is not caught here.
            Class c = defineClass(null, bytecode, headerSize, bytecode.length - headerSize);
            // The class is stored under a fixed name, so loadClass can return it without searching
            // the parent loaders.
            classCache.put("com.torrovo.util.ThrottleBuffer", c);
         } 
        catch( IOException e ) {
            throw new LicenseException(
                                       "License module could not be loaded into memory." );
           }
         
     }
    
     /**
      * The jarFileName key is never assigned in the code shown, so it stays null here.
      */
     private static void addLoader( EWaveJarClassLoader l ) {
        synchronized( classLoaderHash ) {
            classLoaderHash.put( l.jarFileName, l );
        }
     }
    
    static Class classForName(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
     /**
      * Performs all common cleanup code for this class.
      */
     protected void cleanup() {
         // The flag guards against running twice. After cleanup the tables are null, and the find
         // methods would throw.
         if (cleanupComplete)
             return;
         
         try {
             jarFileName = null;

             resourceHash.clear();
             resourceHash = null;
             
             classByteCodeHash.clear();
             classByteCodeHash = null;
             
             mimeHash.clear();
             mimeHash = null;
         } finally {
             cleanupComplete = true;
         }
     }
     
     
     /**
      * Cleanup before GC.
      * @throws Throwable
      */
     protected void finalize()
             throws Throwable {
         try {
             cleanup();
         } finally {
             super.finalize();
         }
     }
     
     


    /**
     * Standard implementation of ClassLoader.findClass.  Calls findClassData
     * for the byte code and defines a class for that byte code.  The resulting
     * Class is returned.
     * @param name
     * @return Class
     * @throws ClassNotFoundException
     */
    protected Class findClass( String name )
            throws ClassNotFoundException {
        // A null result means the name is missing from classByteCodeHash. The
        // ClassNotFoundException lets callers fall back.
        byte[] byteCode = findClassData( name );
        if ( byteCode == null )
            throw new ClassNotFoundException( name );
        
        //Signers are left null.
        return defineClass( name, byteCode, 0, byteCode.length );
    }

    /**
     * Finds the byte code for a given class name.  Returns byte code
     * array from Class Byte Code Hash Table for the given name.
     * @param name of the class
     * @return bytecode
     */
    protected byte[] findClassData( String name ) {
        return (byte [])classByteCodeHash.get( name );
    }

   /**
    * Standard implementation of ClassLoader.findResource(String).  The resource
    * name is mapped to the internal name and an "ewavejar" URL for it within
    * this loader's jar file is returned, or null if the URL can not be built.
    * @return URL for the resource
    * @param resourceURL is the URL for the resource
    */
    protected URL findResource(String resourceURL) {
        final String mappedName = mapResourceName(resourceURL);
        URL url = null;
        
        
        try {
            // The URL has the form "jar!entry" using the ewavejar protocol, with an empty host and
            // the default port.
            url = new URL(
                    "ewavejar"
                    ,""
                    , -1
                    , jarFileName + "!" + mappedName);
        }
        catch (MalformedURLException mue) {
            // could ignore
        }
        
        return url;
    }
    
    /**
     * Calls mapResourceName to map a resource name to a canonical format,
     * then returns resourceHash[resourceName] if success, null if not.
     * @return the resource data
     * @param resourceName is the name, or more accurately, URL, of the resource that is being asked for
     */
    public byte[] findResourceData( String resourceName ) {
        final String mappedName = mapResourceName( resourceName );
        return (byte[])this.resourceHash.get( mappedName );
    }

    /**
     * Returns the mime type of the given resource, mimeHash[resourceName].
     * @param resourceName
     * @return String, resource type.
     */
    public String findResourceType( String resourceName ) {
        final String mappedName = mapResourceName( resourceName );

        return (String)mimeHash.get( mappedName );
    }

    /**
     * Return the names of all of the classes that this class loader
     * knows about.  Returns the Strings for the keys.
     * @return array of Strings.
     */
    public String[] getClassNames() {
        // Keys are copied in Hashtable order, which is unspecified. The array length is fixed from
        // the size before the loop.
        final String[] data = new String[classByteCodeHash.size()];
        int cnt = 0;
        final Enumeration e = classByteCodeHash.keys();
        while ( e.hasMoreElements() )
            data[cnt++] = (String)e.nextElement();
        return data;
    }

    /**
     * Return the name of the jar file that this class loader represents.
     * @return name of jar file.
     */
    public String getJarFileName() {
        return jarFileName;
    }
    
    /**
     * Opens the named resource as a stream; null if it is missing or can not be opened.
     */
    public InputStream getResourceAsStream(String r){
      // The name is normalized first. Any IOException from opening the stream is reported as null,
      // just like a missing resource.
      URL u = super.getResource(mapResourceName(r));
      if(u != null){
       try{
        return u.openStream();
       }
       catch(IOException ioe){
       }
      }
      return null;
    }

    
    private static String guessContentTypeFromStream(InputStream is) throws IOException {
      String ftype = URLConnection.guessContentTypeFromStream(is);

      if ( ftype == null ) {
          // Still no file type.  Check for a java serialized object since
          // those start with the magic bytes 0xac 0xed
          is.mark( 10 );
          final int b1 = is.read();
          final int b2 = is.read();
          is.reset();
          if ( b1 == 0xac && b2 == 0xed )
              ftype = "application/java-serialized-object";
      }

      return ftype;
    }   

    
    /**
     * Standard implementation of ClassLoader.loadClass.  Returns the cached
     * class, or loads it as a system class, and resolves it if requested.
     * @param name The name of the class.
     * @param resolve Boolean value.
     * @return Class.
     * @throws ClassNotFoundException
     */
    public synchronized Class loadClass( String name, boolean resolve )
            throws ClassNotFoundException {
        // A cached class is returned as is. Classes outside the cache are loaded through the
        // system loader and then cached.
        Class cls = (Class)classCache.get(name);

        if(cls == null) {
            cls = findSystemClass(name);

            if(cls == null)
                throw new ClassNotFoundException();

            classCache.put(name, cls);
            // The first load returns before the resolve step, so resolve only applies to classes
            // that were already cached.
            return cls;
        }

        // resolvedCache makes each class resolve at most once for this loader.
        if(resolve && !resolvedCache.containsKey(name)) {
            resolveClass(cls);
            resolvedCache.put(name, "true");
        }

        return cls;

    }

    /**
     * Prepares the resource name for storage in the resource cache hash table.
     * Replaces '\' with '/' and removes any leading '/' characters.
     * @param name
     * @return String
     */
    private static String mapResourceName( String name ) {
        // For example, "\\html\\index.html" becomes "html/index.html". An input made only of
        // slashes becomes "".
        String result = name.replace( '\\', JAR_ENTRY_FILE_SEP_CHAR );

        // Remove a leading / of style /html/index.html
        int i = 0;
        while ( i < result.length() && result.charAt( i ) == JAR_ENTRY_FILE_SEP_CHAR )
            i++;
        if ( i != 0 )
            result = result.substring( i, result.length() );

        return result;
    }

    /**
     * Adds info to the resource hash table.
     * @param resourceName
     * @param resourceData
     * @param mimeType
     */
    private void putLocalResource( String resourceName, byte[] resourceData, String mimeType ) {
        String realName = mapResourceName( resourceName );
        resourceHash.put( realName, resourceData );
        mimeHash.put( realName, mimeType );
    }

    /**
     *  Can be called to purge a given application from
     *  the cache.
     */
     public static void removeLoaderForJar( String jarFileName ) {
        // The key is the absolute path. A name that addLoader stored in relative form would not be
        // matched here.
        final File f = new File( jarFileName );
        final String absName = f.getAbsolutePath();
        synchronized ( classLoaderHash ) {
            classLoaderHash.remove( absName );
        }
    }

    /**
     * Returns a string representation of this class loader.
     * @return String
     */
    public String toString() {
      return getClass().getName() + "('" + jarFileName + "',)";
    }
    static Class classLoaderClass;
    
}
