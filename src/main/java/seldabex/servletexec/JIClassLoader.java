/*
 * Loads page classes straight from .class files on disk and falls back to the system class loader.
 * A request for a .class path records that file's folder in shared state. Later plain class names
 * are looked up as files in that folder, so the order of loads decides which folder is searched.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class JIClassLoader extends SEClassLoader
{

  private String jhtmlFolder;


  public JIClassLoader(InfoIntf sei)
  {
    super(sei);
  }
  
    
  /**
   * Reads the whole file, looping because one read may return fewer bytes. Returns null when the
   * file is unreadable, empty or fails mid-read, and each case is logged.
   */
  private byte[] reloadClassFile(String servletName, File classFile)
  {
    InputStream is;
    byte[] classBytes = null;

    // If the file exists but cannot be read, print an err msg
    if (classFile.canRead()) {
	// Skip empty class files
	if (classFile.length() > 0) {
	  try {
	    is = new FileInputStream(classFile);
	    int fileLen = (int)classFile.length();
		
	    classBytes = new byte[fileLen];
	    int bytesRead, remainingBytes = fileLen;
	    while (remainingBytes > 0) {
	      bytesRead = is.read(classBytes, fileLen - remainingBytes, remainingBytes);
	      if (bytesRead == -1)
			break;
	      remainingBytes -= bytesRead;
	    }
		
	    is.close();
	  } 
	  catch (IOException e) {
          // ERROR: can't read file
          System.out.println(
            (new StringBuffer("ServletExec: JIClassLoader ")).append(
              "caught IOException: ").append(e.getMessage()).toString());

          e.printStackTrace();
          classBytes = null;
	  }
      }
      else {
        // Empty class file
        System.out.println(
          (new StringBuffer("ServletExec: JIClassLoader ")).append(
             "found empty file: ").append(servletName).append(".class").toString());
      }
    }
    else {
      // ERROR: can't read file
      System.out.println(
        (new StringBuffer("ServletExec: JIClassLoader can't ")).append(
          "read file: ").append(servletName).append(".class").toString());
    }

    return(classBytes);
  }


  private Class loadJIClass(String className)
  {
    Class jsp_class = null;
    File classFile;
    byte[] classBytes;

    classFile = new File(className);

    if (classFile.exists()) {
      if ((classBytes = reloadClassFile(className, classFile)) != null) {
        // The class name comes from the bytes themselves, since none is passed to defineClass.
        jsp_class = defineClass(classBytes, 0, classBytes.length);
      }
    }

    return(jsp_class);
  }
  
  
  /**
   * Synchronized because jhtmlFolder is shared across calls. Example with FS "/": loading
   * "/pages/Foo.class" sets the folder to "/pages/", and a later "a.b.Bar" is then sought as
   * "/pages/Bar.class".
   */
  public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException 
  {
    int lastDot;
    String jspFile;
    Class new_class;
    
    if (name.endsWith(".class")) {
      lastDot = name.lastIndexOf(ServletExec.FS);
      if (lastDot != -1)
        jhtmlFolder = name.substring(0, lastDot + 1);
      else 
        jhtmlFolder = "";	
      new_class = loadJIClass(name);
    } 
    else {
      lastDot = name.lastIndexOf('.');
      if (lastDot == -1)
        jspFile = name;
      else
        jspFile = name.substring(lastDot + 1);
      
      new_class =
        loadJIClass((new StringBuffer(String.valueOf(jhtmlFolder))).append(jspFile).append(".class").toString());
    }
    
    // No class file was found, so the system loader is tried; any failure there is rethrown as
    // ClassNotFoundException carrying the name.
    if (new_class == null) {
      try {
        if ((new_class = findSystemClass(name)) == null)
          throw new ClassNotFoundException(name);
      } catch (Exception e) {
          throw new ClassNotFoundException(name + ", " + e.toString());
      }
    }

    if (resolve)
      resolveClass(new_class);
    
    return(new_class);
  }

}
