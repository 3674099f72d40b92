/*
 * Loads compiled JSP classes straight from .class files, and falls back to the application's class
 * loader and then the system loader. A call whose name ends in ".class" is treated as a file path:
 * it records that file's folder in jspFolder and defines the class from its bytes. Later calls
 * with ordinary class names look in that folder for the simple name plus ".class". Because of
 * this, the path-based load must come first, and loadClass is synchronized since both kinds of
 * call share jspFolder.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class JSP10ClassLoader extends SEClassLoader
{
  /**
   * Folder of the last .class path loaded, ending with ServletExec.FS (or empty if the path had no
   * separator); ordinary class names are resolved against it.
   */
  private String jspFolder;

  /**
   * Creates class loader used for JSP classes.
   * @param info class loading info.
   */
  public JSP10ClassLoader(InfoIntf info)
  {
    super(info);
  }



  /**
   * Returns the whole file as bytes, or null if the file cannot be read, is empty, or an
   * IOException occurs.
   */
  private byte[] reloadClassFile(String name, File file) {

    byte[] classdata = null;

    if (file.canRead()) {
      if(file.length() > 0){
        try {
          int classdata_size = (int) file.length();
          InputStream fis = new FileInputStream(file);

          classdata = new byte[classdata_size];
          int total_bytes_read = 0;
          int bytes_read = 0;
          // read may return fewer bytes than asked for, so the loop keeps reading until the array
          // is full or the stream ends.
          while (total_bytes_read < classdata_size) {
            bytes_read = fis.read(classdata, total_bytes_read,
              classdata_size - total_bytes_read);
            if (bytes_read == -1) {
              break;
            }
            total_bytes_read += bytes_read;
          }
          fis.close();
        } catch (IOException e) {
          System.out.println("ServletExec: JSP10ClassLoader caught IOException: " + e.getMessage());
          e.printStackTrace();
          classdata = null;
        }
      }else{
        System.out.println("ServletExec: JSP10ClassLoader found empty file: " + name + ".class");
      }
    } else {
      System.out.println("ServletExec: JSP10ClassLoader can't read file: " + name + ".class");
    }

    return classdata;
  }

  /**
   * Returns null when the file is missing or unreadable, which lets loadClass move on to its
   * fallback loaders.
   */
  private Class loadJSPClass(String classFullName)
  {
    File f = null;
    Class c = null;

    f = new File(classFullName);
    if(f.exists() == true)
    {
      byte[]  classdata = null;
      classdata = reloadClassFile(classFullName, f);

      if (classdata != null) {
        // No name is passed, so the class name comes from the class file's bytes.
        c = this.defineClass(classdata, 0, classdata.length);
      }
    }

    return c;
  }

  /**
   * Loads a JSP class, falling back to the application and system class loaders.
   * @param name class name, or path of a .class file.
   * @param resolve true to resolve the class.
   * @return the loaded class.
   * @exception ClassNotFoundException if the class cannot be found.
   */
  synchronized public Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
  {
    Class classObj = null;

    // For example, if ServletExec.FS is "/", then "/work/Foo.class" sets jspFolder to "/work/"
    // before Foo is defined from that file.
    if(name.endsWith(".class"))
    {
      int idx = name.lastIndexOf(ServletExec.FS);
      if(idx != -1)
      {
        jspFolder = name.substring(0, idx+1);
      } else {
        jspFolder = "";
      }

      classObj = loadJSPClass(name);
    }else
    {
      String classname = name;
      // Drops any package prefix, so "pkg.Bar" becomes "Bar", which is looked up as jspFolder +
      // "Bar.class".
      int idx = name.lastIndexOf('.');
      if(idx != -1)
      {
        classname = name.substring(idx+1);
      }
      classObj = loadJSPClass(jspFolder + classname + ".class");
    }

    // The application's loader is consulted only for application servlets, and only after the JSP
    // folder had no match.
    if(classObj == null)
    {
      if(info.isAppServlet() == true)
      {
        ApplServletContext appl = (ApplServletContext) info.getContext();
        classObj = appl.getApplClassLoader().loadClass(name, resolve);
      }
    }

    if (classObj == null) {
      try {
        classObj = findSystemClass(name);
        if (classObj == null) {
          throw new ClassNotFoundException(name);
        }
      } catch (Exception e) {
        // Any failure in the system lookup is reported as ClassNotFoundException, with the
        // original exception's text added.
        throw new ClassNotFoundException(name + ", " + e.toString());
      }
    }

    if (resolve) {
      resolveClass(classObj);
    }

    return classObj;
  }
}
