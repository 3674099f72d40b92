package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * JSPClassLoader is used by pre-compiled JSP servlets.
 * It loads class files directly from disk, either by their
 * full file name (ending in .class) or by class name from the
 * folder of the last loaded class file, and falls back to the
 * system class loader. It relies heavily on SEClassLoader's
 * functionality.
 */
public final class JSPClassLoader extends SEClassLoader
{
    /**
     * Folder of the most recently loaded .class file, including the trailing separator. Plain
     * class names are resolved against it, so the results depend on the order of loadClass calls.
     */
    private String jspFolder;

    /**
     * Create a JSPClassLoader.
     *
     * @param com InfoIntf object implementing InfoIntf
     */
    public JSPClassLoader (InfoIntf com)
    {
        super(com);
    }

    
    /**
     * Reads the specified class file.
     *
     * @param name name of the class file
     * @param cFile class file identifier
     * @return byte array representing class file just read
     */
    private byte[] reloadClassFile( String name, File cFile )
    {
        byte[] classData = null;


        if ( cFile.canRead() )
        {
            if ( cFile.length() > 0 )
            {
                try
                {
                   int  cNum;
                   int  bytesRead = 0;
                   // The length is cast to int, so files of 2 GB or more do not fit.
                   int  len = (int)cFile.length();
                   InputStream fStream = new FileInputStream( cFile );
                   classData = new byte[len];


                   // a single read may return fewer bytes than requested,
                   // but a class needs all bytes. So continue reading
                   // until they've *all* been read.
                   cNum = len;
                   while ( cNum > 0 )
                   {
                      // A single read may return fewer bytes than asked for, so reading continues
                      // at offset bytesRead.
                      int rCnt = fStream.read( classData, bytesRead, cNum );
                      if ( rCnt == -1 )
                         break; // stop on EOF

                      cNum -= rCnt;
                      bytesRead += rCnt;
                   }


                   fStream.close();
                   return classData;
                }
                catch ( IOException io )
                {
                   System.out.println("ServletExec: JSPClassLoader caught IOException: " + io.getMessage());
                   io.printStackTrace();
                   classData = null;
                }
            }
            else
               System.out.println("ServletExec: JSPClassLoader found empty file: " + name + ".class");
        }
        else
            System.out.println("ServletExec: JSPClassLoader can't read file: " + name + ".class");

        return classData;
    }


   /**
    * Treats name as a file path. Returns null if the file is missing or unreadable, so the caller
    * can fall back to the system loader.
    */
   private Class loadJSPClass(String name)
   {
      Object classData = null;


      // find the class file
      File classFile = new File(name);
      if (classFile.exists()) // don't waste your time
         classData = reloadClassFile(name, classFile);


      // create the Class
      if (classData != null)
         return defineClass((byte[])classData, 0, ((byte[])classData).length);


      return null;
   }

    /**
     * Loads the class file. First try to use the loadJSPClass
     * method, and if that fails, call findSystemClass.
     *
     * @param name the file or class name
     * @param resolve resolve flag
     * @return Class just loaded
     * @exception ClassNotFoundException thrown when can't load class
     */
    public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        Class c = null;


        if ( name.endsWith( ".class" ) )
        {
           // The name has the whole file name including the directory
           int pos = name.lastIndexOf(ServletExec.FS);
           if (pos != -1) // does the file name contain the full path
              jspFolder = name.substring(0, pos+1);
           else // file name does not contain the full path
              jspFolder = "";
           c = loadJSPClass(name);
        }
        else
        {
           // The name is a class name. Chop off any packages and tack on the .class extension.
           String base;
           // Only the simple name is kept, so classes with the same simple name in different
           // packages map to the same file in jspFolder.
           int pos = name.lastIndexOf('.');
           if (pos == -1) // package isn't specified
              base = name;
           else
              base = name.substring(pos+1);
           c = loadJSPClass(jspFolder + base + ".class");
        }

        // Used when no class file was found on disk; any failure is reported as a
        // ClassNotFoundException that includes the cause.
        if (c == null)
        {
            try
            {
                c = findSystemClass(name);
                if (c == null)
                   throw new ClassNotFoundException(name);
            }
            catch (Exception e)
            {
                throw new ClassNotFoundException(name + ", " + e.toString());
            }
        }


        if (resolve)
            resolveClass (c);
        return c;
    }
}
