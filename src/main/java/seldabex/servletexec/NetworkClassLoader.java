package seldabex.servletexec;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads servlets from a codebase URL, which names a directory (http://host/servlets/) or a .zip
 * or .jar file. The classes it defines are untrusted; SESecurityManager checks them apart from
 * the SEClassLoaders. java.*, javax.* and the engine's own seldabex.* classes always come from
 * the engine's loader, so a loaded servlet casts to the engine's Servlet. Other classes are
 * looked for in the codebase first, then in the engine's loader.
 */
public class NetworkClassLoader extends ClassLoader {
  private String codebase;
  private boolean isArchive;

  public NetworkClassLoader(String codebase) {
    // The engine's loader is the parent, so every super.loadClass call delegates to it.
    super(NetworkClassLoader.class.getClassLoader());

    this.codebase = codebase.trim();
    String lower = this.codebase.toLowerCase();
    // The suffix check ignores case; any other codebase counts as a directory and gets a trailing
    // slash so class paths can be appended.
    isArchive = lower.endsWith(".zip") || lower.endsWith(".jar");
    if (!isArchive && !this.codebase.endsWith("/")) {
      this.codebase = this.codebase + "/";
    }
  }

  /**
   * Synchronized so two threads cannot both define one class; a second defineClass of the same
   * name throws LinkageError.
   */
  public synchronized Class loadClass(String name, boolean resolve) throws
      ClassNotFoundException {
    /* a class defined here already */
    Class c = findLoadedClass(name);

    if (c == null) {
      if (name.startsWith("java.") || name.startsWith("javax.") ||
          name.startsWith("seldabex.")) {
        c = super.loadClass(name, false);
      }
      else {
        byte[] data = loadClassData(name);
        if (data != null) {
          // Defined by this loader, so the class is untrusted and the classes it references are
          // also resolved through this loader first.
          c = defineClass(name, data, 0, data.length);
        }
        else {
          // Not found or not readable in the codebase: the parent tries next and throws
          // ClassNotFoundException if it has no such class either.
          c = super.loadClass(name, false);
        }
      }
    }

    if (resolve) {
      resolveClass(c);
    }
    return c;
  }

  /* reads the class file from the codebase; null if it isn't there */
  private byte[] loadClassData(String name) throws ClassNotFoundException {
    String entryName = name.replace('.', '/') + ".class";
    InputStream in = null;

    try {
      if (isArchive) {
        /* scan the archive from the start for the entry */
        ZipInputStream zipIn = new ZipInputStream(new URL(codebase).openStream());
        in = zipIn;
        ZipEntry ze;
        while ( (ze = zipIn.getNextEntry()) != null) {
          if (!ze.isDirectory() && ze.getName().equals(entryName)) {
            // Reads only the current entry; the finally closes the whole archive stream.
            return readAll(zipIn);
          }
        }
        // Every lookup reopens the archive and scans it from the start; nothing is kept between
        // classes.
        return null;
      }
      else {
        in = new URL(codebase + entryName).openStream();
        return readAll(in);
      }
    }
    catch (MalformedURLException e) {
      // A bad codebase fails the load at once, with no fallback to the parent.
      throw new ClassNotFoundException(name + ", bad codebase " + codebase +
                                       ": " + e.getMessage());
    }
    catch (FileNotFoundException e) {
      /* not in the codebase */
      return null;
    }
    catch (IOException e) {
      // Other read errors are logged and treated as a missing class, so the parent still gets a
      // chance.
      System.out.println("ServletExec: NetworkClassLoader couldn't read " + name +
                         " from " + codebase + ": " + e);
      return null;
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException e) {
        }
      }
    }
  }

  /**
   * Reads to end of stream, which for a ZipInputStream is the end of the current entry.
   */
  private byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ( (n = in.read(buffer)) != -1) {
      bytes.write(buffer, 0, n);
    }
    return bytes.toByteArray();
  }
}
