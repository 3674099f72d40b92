package seldabex.servletexec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The SSI file cache of a host or web application. Instances made for the same host and
 * application share one cache vector; the enabled flag and the maximum size are read by each
 * instance from ssifilecache.properties in the host's (or application's) prefs folder, which
 * SSIAdmin writes through WriteFileCachePrefs. Entries are never invalidated; admins flush them.
 */
public class SSIFileCache {
  private static final String PREFS_FILE = "ssifilecache.properties";

  /* prefs folder of host[/app] -> shared Vector of SSIFileCacheInfo */
  private static Hashtable sharedCaches = new Hashtable();

  /**
   * Per instance, not shared: each instance reads the prefs file itself when it is constructed.
   */
  public boolean fileCacheEnabled = false;
  /* in bytes */
  public int fileCacheMaxSize = 100 * 1024;
  /* bytes held, as of the last cacheFile */
  public int fileCacheSize = 0;
  /* SSIFileCacheInfo entries, most recently used first */
  public Vector fileCache;

  /* prefs folder, ending in FS */
  private String prefsDir;

  public SSIFileCache(String host, String app) {
    prefsDir = ServletExec.prefFolder + host + ServletExec.FS;
    if (app != null) {
      prefsDir = prefsDir + app + ServletExec.FS;
    }

    // Only the vector is shared; the enabled flag and the maximum size belong to each instance.
    synchronized (sharedCaches) {
      fileCache = (Vector) sharedCaches.get(prefsDir);
      if (fileCache == null) {
        fileCache = new Vector();
        sharedCaches.put(prefsDir, fileCache);
      }
    }

    // Read outside the lock; with no file the defaults stay: disabled, 100 K.
    ReadFileCachePrefs();
  }

  /* returns the cached entry for the path, or null; a hit moves it to the front */
  public SSIFileCacheInfo cachedFileInfo(String realPath) {
    // Locked because a hit reorders the vector.
    synchronized (fileCache) {
      for (int i = 0; i < fileCache.size(); i++) {
        SSIFileCacheInfo info = (SSIFileCacheInfo) fileCache.elementAt(i);
        if (info.path.equals(realPath)) {
          // Moving a hit to the front leaves the least recently used entries at the back, where
          // eviction starts.
          if (i > 0) {
            fileCache.removeElementAt(i);
            fileCache.insertElementAt(info, 0);
          }
          return info;
        }
      }
    }
    return null;
  }

  /* caches the file when enabled, evicting the least recently used entries over the maximum */
  public void cacheFile(String realPath, byte[] data) {
    // When disabled nothing is added, but entries already cached stay and cachedFileInfo still
    // returns them.
    if (!fileCacheEnabled || data == null) {
      return;
    }

    synchronized (fileCache) {
      /* drop an older copy of the same file */
      for (int i = fileCache.size() - 1; i >= 0; i--) {
        if ( ( (SSIFileCacheInfo) fileCache.elementAt(i)).path.equals(realPath)) {
          fileCache.removeElementAt(i);
        }
      }

      // A file larger than the whole cache is not stored, but its older copy is still gone.
      if (data.length <= fileCacheMaxSize) {
        fileCache.insertElementAt(new SSIFileCacheInfo(realPath, data), 0);
      }

      /* recount, since the admin may have flushed or trimmed the vector */
      fileCacheSize = 0;
      for (int i = 0; i < fileCache.size(); i++) {
        fileCacheSize += ( (SSIFileCacheInfo) fileCache.elementAt(i)).size;
      }

      // Example: max 102400 with entries of 60000 then 50000 bytes totals 110000; the 50000 at the
      // back is dropped, leaving 60000.
      while (fileCacheSize > fileCacheMaxSize && !fileCache.isEmpty()) {
        SSIFileCacheInfo last = (SSIFileCacheInfo) fileCache.lastElement();
        fileCache.removeElementAt(fileCache.size() - 1);
        fileCacheSize -= last.size;
      }
    }
  }

  private void ReadFileCachePrefs() {
    Properties prefs = new Properties();
    if (!ServletExec.ReadProperties(prefs, prefsDir + PREFS_FILE)) {
      return;
    }

    String v = prefs.getProperty("ssi.filecache.enabled");
    if (v != null) {
      // Any value but true, in any case, disables the cache.
      fileCacheEnabled = v.trim().equalsIgnoreCase("true");
    }

    v = prefs.getProperty("ssi.filecache.maxsize");
    if (v != null) {
      try {
        // The file holds K bytes: 200 gives 204800. A bad value keeps the previous maximum.
        fileCacheMaxSize = Integer.parseInt(v.trim()) * 1024;
      }
      catch (NumberFormatException e) {
        System.out.println("ServletExec: Illegal ssi.filecache.maxsize value in preferences: " +
                           e.getMessage());
      }
    }
  }

  /* create ssifilecache.properties */
  public void WriteFileCachePrefs() {
    try {
      File file = new File(prefsDir + PREFS_FILE);
      // An existing read-only file is left untouched; a missing file is created below.
      if (file.exists() && !file.canWrite()) {
        System.out.println("ServletExec: Couldn't write to existing file: " +
                           prefsDir + PREFS_FILE);
        return;
      }
      new File(prefsDir).mkdirs();

      FileOutputStream os = new FileOutputStream(file);
      PrintStream ps = new PrintStream(os);

      ps.print("# \n\n" +
               "# This file contains the settings for the SSIServlet file cache.\n" +
               "# \n" +
               "# ssi.filecache.enabled - set to true or false to enable/disable the cache\n" +
               "# ssi.filecache.maxsize - size limit specified in 1K bytes\n");

      ps.print("ssi.filecache.enabled=" + fileCacheEnabled + "\n");
      // Written in K, dropping the remainder: 102500 bytes is written as 100.
      ps.print("ssi.filecache.maxsize=" + fileCacheMaxSize / 1024 + "\n");

      // Closing ps also closes os; closing os a second time does nothing.
      ps.close();
      os.close();
      ServletExec.setToWebSTARCreator(file);
    }
    catch (Exception e) {
      System.out.println("ServletExec: WriteFileCachePrefs exception: " + e);
      e.printStackTrace();
    }
  }
}
