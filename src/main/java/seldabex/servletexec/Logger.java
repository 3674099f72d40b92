package seldabex.servletexec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Vector;

/**
 * Buffers log lines in memory and writes them to the file from its own thread, which wakes only
 * when notified, or at once on FlushBuffer.
 */
public final class Logger extends Thread
{
  // the servlet log flags
  public boolean slogEnabled = true;

  // the maximum number of log entries to buffer before writing to slog
  public int slogBufferLimit = 40;

  // the rollover threshold in bytes
  public int slogRolloverLimit = 102400;

  // name of the servlet log file
  public String slogName;

  /**
   * Extra capacity reserved in the log buffer beyond slogBufferLimit.
   *
   */
  public final static int LOGBUF_BUFFER  = 100;

  // the servlet log output file and stream
  private File slogFile = null;

  private RandomAccessFile slog = null;

  // the servlet log output buffer
  private Vector slogBuffer = null;

  /**
   * Cleared just before the thread waits and set once it wakes, so callers notify only while the
   * thread is idle.
   */
  private boolean running = false;

  public Logger(String slogName)
  {
    this.slogName  = slogName;
  }

  public void Start()
  {
    // The thread is started before the file is opened, so a flush request issued while logging
    // starts has a waiting thread to wake.
    start();
    if (slogEnabled == true)
      StartServletLog(); // start immediately
  }

  // start the servlet logging mechanism
  public void StartServletLog()
  {
    try{
      slogFile   = new File(slogName);
      slog       = new RandomAccessFile(slogFile, "rw");

      // goto file end
      if(slogFile.exists() && slogFile.length() > 0)
        slog.seek(slogFile.length());

      // Capacity is the limit plus LOGBUF_BUFFER, so PrefChanged can spot a changed limit by
      // comparing capacities.
      slogBuffer = new Vector(slogBufferLimit + LOGBUF_BUFFER);
      ServletLog("Logging started");

    }catch(Exception e) {
      System.out.println("ServletExec: StartServletLog exception: " + e);
      e.printStackTrace();
    }
  }

  public void PrefChanged()
  {
    if(slogEnabled == true)
      if (slogFile == null) {
        StartServletLog();
      }
      else {
        // A changed slogBufferLimit shows up only as a capacity mismatch; pending entries are
        // written out before the buffer is replaced.
        if (slogBuffer.capacity() != (slogBufferLimit + LOGBUF_BUFFER)) {
          WriteToLog();
          // create new buffer
          slogBuffer = new Vector(slogBufferLimit +
                                          LOGBUF_BUFFER);
        }
      }
    else
      Shutdown();
  }

  public void ServletLog(String msg)
  {
    if(slogEnabled == true && slogBuffer != null)
    {
      slogBuffer.addElement("["+new Date()+"] "+msg);

      // A flush is signalled only once the buffer holds more than slogBufferLimit entries, e.g. on
      // the 41st entry with the default 40.
      if (running == false && slogBuffer.size() > slogBufferLimit) {
        // logger thread is not running; flush log buffer
        synchronized(this) { notify(); }
      }
    }
  }

  // writes the buffer itself, so every entry logged before the call is in the file on return
  public void FlushBuffer() {
    WriteToLog();
  }

  // move the current servlet log aside to the first free numbered name
  public void RolloverServletLog()
  {
    // Finds the first unused numbered name: with log.1 and log.2 present, the current file becomes
    // log.3.
    try{
      // closing the current private RandomAccessFile
      slog.close();
      slog = null;

      int i=1;
      File file = new File(slogName + ".1");
      while(file.exists()){
        file = new File(slogName + "." + ++i);
      }
      // renaming the current log to the first unused name.x
      slogFile.renameTo(file);

      slogFile = new File(slogName);
      slog = new RandomAccessFile(slogFile, "rw");

      // goto file end
      if(slogFile.exists() && slogFile.length() > 0) {
        // If the reopened file is not empty, the rename did not take effect, so new entries are
        // appended to the old file.
        slog.seek(slogFile.length());
        System.out.println("ServletExec: failed to roll over Servlet.log.");
      }
    }
    catch(IOException e)
    {
      System.out.println("ServletExec: RolloverServletLog caught IOException: "
                         +e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Removes each entry only after it is written, and checks the size after every write so a
   * rollover can happen partway through a batch. Synchronized, so the log thread and a flush never
   * write the same entry twice.
   */
  private synchronized void WriteToLog()
  {
    try
    {
      // write buffered log entries to slog
      while(slogBuffer != null && slogBuffer.size() > 0)
      {
        slog.write(((String)slogBuffer.firstElement()+ServletExec.NL).getBytes());
        slogBuffer.removeElementAt(0);

        if(slogFile.length() > slogRolloverLimit) {
          RolloverServletLog();
        }
      }
    }
    catch(IOException e)
    {
      System.out.println("ServletExec: WriteToLog IOException: " + e);
      e.printStackTrace();
    }
    catch(Exception e)
    {
      System.out.println("ServletExec: WriteToLog Exception: " + e);
      e.printStackTrace();
    }
    catch(Error e)
    {
      System.out.println("ServletExec: WriteToLog Error: " + e);
      e.printStackTrace();
    }
  }

  /**
   * Each notify wakes the thread for one pass that drains the whole buffer; an interrupt also
   * causes a pass.
   */
  public void run()
  {
    while(true) {
      running = false;
      try {
        synchronized(this) {
          wait();
        }
      }
      catch(InterruptedException ie) { ; }
      running = true;
      WriteToLog();
    }
  }

  /**
   * Does nothing if logging was never started; otherwise drains the buffer, writes a stop line and
   * clears all state, so StartServletLog can reopen later.
   */
  public void Shutdown()
  {
    if(slogFile != null)
    {
      WriteToLog();
      try
      {
        slog.write(("[" + new Date() + "] Logging stopped"+ServletExec.NL).getBytes());
        slog.close();
        slogFile = null;
        slog = null;
        slogBuffer = null;
      }
      catch(IOException e)
      {
        System.out.println("ServletExec: Caught IOException: "+e.getMessage());
        e.printStackTrace();
      }
    }
  }

}
