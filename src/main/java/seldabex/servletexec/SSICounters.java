package seldabex.servletexec;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The SSI counters of a host or web application. Instances made for the same host and application
 * share one pair of tables, so every SSIServlet there counts together. The tables are read from
 * ssicounters.properties in the host's (or application's) prefs folder when they are first made,
 * and written back after each increment and on destroy. SSIAdmin zeroes and removes counters in
 * the tables directly, then calls writeCounters.
 */
public class SSICounters {
  private static final String PREFS_FILE = "ssicounters.properties";

  /* prefs folder of host[/app] -> Hashtable[] {cntValues, cntZeros} */
  private static Hashtable sharedTables = new Hashtable();

  /* counter name -> value as a decimal String */
  public Hashtable cntValues;
  /* counter name -> Date the counter was last zeroed */
  public Hashtable cntZeros;

  /* prefs folder, ending in FS */
  private String prefsDir;

  public SSICounters(String host, String app) {
    // prefsDir is the key into sharedTables, so a host and app must be given the same way every
    // time for instances to share tables.
    prefsDir = ServletExec.prefFolder + host + ServletExec.FS;
    if (app != null) {
      prefsDir = prefsDir + app + ServletExec.FS;
    }

    // Checking and inserting under one lock means only the first instance for a folder reads the
    // file.
    synchronized (sharedTables) {
      Hashtable[] tables = (Hashtable[]) sharedTables.get(prefsDir);
      if (tables == null) {
        tables = new Hashtable[] {
            new Hashtable(), new Hashtable()};
        sharedTables.put(prefsDir, tables);
        cntValues = tables[0];
        cntZeros = tables[1];
        // Read while still holding the lock, so no other instance can get these tables before they
        // are filled.
        readCounters();
      }
      else {
        cntValues = tables[0];
        cntZeros = tables[1];
      }
    }
  }

  /* returns the counter's value; incr adds 1 first, creating the counter at 0 if needed */
  public String getCounterValue(HttpServletRequest req, String name,
                                boolean incr) {
    // The lock covers read, increment, put and write, so two requests never count up from the same
    // value.
    synchronized (cntValues) {
      String value = (String) cntValues.get(name);
      // Reading never creates a counter; an unknown one reads "0".
      if (!incr) {
        return (value == null) ? "0" : value;
      }

      long count = 0;
      if (value != null) {
        try {
          count = Long.parseLong(value);
        }
        catch (NumberFormatException e) {
          count = 0;
        }
      }
      // A new counter is zeroed at its first increment.
      if (cntZeros.get(name) == null) {
        cntZeros.put(name, new Date());
      }
      value = Long.toString(count + 1);
      cntValues.put(name, value);

      // The whole file is rewritten on every increment; writeCounters takes the same lock again,
      // which Java monitors allow.
      writeCounters();
      return value;
    }
  }

  /* returns the date the counter was last zeroed; now for an unknown counter */
  public Date getCounterZero(HttpServletRequest req, String name) {
    // Not locked: Hashtable.get is itself synchronized.
    Date zero = (Date) cntZeros.get(name);
    return (zero == null) ? new Date() : zero;
  }

  public void destroy() {
    writeCounters();
  }

  /* ssicounters.properties holds value.<name>=<count> and zero.<name>=<ms since 1970> */
  private void readCounters() {
    Properties prefs = new Properties();
    if (!ServletExec.ReadProperties(prefs, prefsDir + PREFS_FILE)) {
      return;
    }

    Enumeration keys = prefs.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      // Only value.<name> keys create counters; a zero.<name> without a matching value is ignored.
      if (!key.startsWith("value.")) {
        continue;
      }
      // 6 is the length of "value.", so "value.hits" gives "hits".
      String name = key.substring(6);
      String value = prefs.getProperty(key).trim();
      try {
        Long.parseLong(value);
      }
      catch (NumberFormatException e) {
        System.out.println("ServletExec: Illegal SSI counter value in preferences: " +
                           key + "=" + value);
        value = "0";
      }
      Date zero;
      try {
        // A missing zero.<name> gives null, and parseLong(null) throws NumberFormatException, so
        // the zero date becomes now.
        zero = new Date(Long.parseLong(prefs.getProperty("zero." + name)));
      }
      catch (NumberFormatException e) {
        zero = new Date();
      }
      cntValues.put(name, value);
      cntZeros.put(name, zero);
    }
  }

  public void writeCounters() {
    /* holding the lock keeps SSIAdmin's puts and removes out while writing */
    synchronized (cntValues) {
      try {
        File file = new File(prefsDir + PREFS_FILE);
        // An existing read-only file is left untouched; a missing file is created below.
        if (file.exists() && !file.canWrite()) {
          System.out.println("ServletExec: Couldn't write to existing file: " +
                             prefsDir + PREFS_FILE);
          return;
        }
        // Creates the host or application folder on the first write.
        new File(prefsDir).mkdirs();

        Properties prefs = new Properties();
        Enumeration names = cntValues.keys();
        while (names.hasMoreElements()) {
          String name = (String) names.nextElement();
          // A counter without a zero date gets no zero.<name> line, and so reads back zeroed at
          // the time of reading.
          prefs.put("value." + name, cntValues.get(name));
          Date zero = (Date) cntZeros.get(name);
          if (zero != null) {
            prefs.put("zero." + name, Long.toString(zero.getTime()));
          }
        }

        FileOutputStream os = new FileOutputStream(file);
        prefs.store(os, " SSI counters: value.<name> is the count, zero.<name> the time it was last zeroed (ms)");
        os.close();
        ServletExec.setToWebSTARCreator(file);
      }
      catch (Exception e) {
        // A failure is only logged; the counts in memory are kept and go out with the next write.
        System.out.println("ServletExec: SSICounters write exception: " + e);
        e.printStackTrace();
      }
    }
  }
}
