package seldabex.servletexec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.ServletInputStream;

/**
 * This class is used to process multi-part, form data.  To use this class:
 * <ul>
 * <li>Static method:  readLine(InputStream, byte[], int, int).</li>
 * <li>MultiForm (constructor):</li>
 * <li>getInitPassed()</li>
 * <li>getNextFormData()</li>
 * </ul>
 * <p>MultiForm is used in conjunction with FormData.</p>
 *
 */
class MultiForm
{
  /**
   * Marks the body as multi-part form data; each section is returned as a FormData in turn.
   */
  private final static boolean DEBUG = false;

  /**  Default size of the memory used for buffering streams.  */
  static public final int BUFF_SIZE = 4096;

  private BufferedInputStream inStream;

  /**  Form data delimitor, usually starts with some dashes ('-').  */
  private String delimitor = null;

  /**
   * Internal flag indicating whether or not the data could be
   * successfully maninpulated; initialized to PASSED.
   */
  private boolean initPassed = true;

  /**
   * Indicates whether or not the data could be successfully maninpulated; initialized to PASSED.
   *
   * @return <code>true</code> -- the data was successfully maninpulated.
   */
  public boolean getInitPassed() {
    return initPassed;
  }

  /**
   * Creates a new MultiForm containing the delimitor used
   * by the multi-part form data.
   *
   * @see seldabex.servletexec.FormData
   */
  public MultiForm(ServletInputStream inStream)
  {
    // Lines longer than 512 bytes are read in parts, so a delimiter line longer than that would be
    // cut short.
    byte weirdBuff[] = new byte[512];
    int weirdOff, len;

    this.inStream = new BufferedInputStream(inStream, BUFF_SIZE);

    // Get the demimitor used for all form data in this combined form.
    if (this.inStream == null) {
      System.out.println("MultiForm constructor problem!!!  inStream = null!!!");
      this.inStream = null;
      initPassed = false;
    }
    else {
      try {
        weirdOff = 0;
        // The first line of the body is taken as the delimiter, with its CR,LF removed.
        len = readLine(this.inStream, weirdBuff, weirdOff, weirdBuff.length);
        if (len == -1) {
          System.out.println("MultiForm constructor problem!!!  delimitor = null!!!");
          this.inStream = null;
          initPassed = false;
        }
        else
          delimitor = new String(weirdBuff, weirdOff, stripCRLF(weirdBuff, weirdOff, len));  // strip CR,LF
      }
      catch(IOException exception) {
        System.out.println("MultiForm exception: " + exception);
        exception.printStackTrace();
        this.inStream = null;
        initPassed = false;
      }
    }
  }

  /**
   * Creates and populates a FormData.  If there is data in the input stream,
   * the FormData hash table is populated with the data from the header.
   * Also, the delimitor is passed to the FormData.
   *
   * @return The FormData as read from the input stream.
   *
   * @exception IOException&nbsp;&nbsp;Thrown when the available data of the
   *                                        stream cannot be determined.
   */
  public FormData getNextFormData()
    throws IOException
  {
    byte weirdBuff[] = new byte[512];
    int weirdOff, len;

    // Returns null once the stream has failed or has reached its end.
    if (inStream == null || endOfStream())
      return (null);

    String          line        = null;
    Hashtable       hdrs        = new Hashtable();
    String          key, val;
    int             idx;

    try {
      // read HTTP headers for each piece of form data
      weirdOff = 0;
      len = readLine(inStream, weirdBuff, weirdOff, weirdBuff.length);
      if (len == -1) {
        System.out.println("Error reading Form Data headers(1)");
        return(null);
      }
      line = new String(weirdBuff, weirdOff, stripCRLF(weirdBuff, weirdOff, len));  // strip CR,LF
      // Headers end at the first empty line; lines with no colon are skipped, and names are
      // lower-cased with trimmed values.
      while (line.length() > 0) {
        if ((idx = line.indexOf(':')) != -1) {
          key = (line.substring(0,idx)).toLowerCase();
          val = (line.substring(idx + 1)).trim();
          hdrs.put(key, val);
        }
        len = readLine(inStream, weirdBuff, weirdOff, weirdBuff.length);
        if (len == -1) {
          System.out.println("Error reading Form Data headers(2)");
          break;
        }
        else
          line = new String(weirdBuff, weirdOff, stripCRLF(weirdBuff, weirdOff, len));  // strip CR,LF
      }

      // check for end of data
      if (hdrs.isEmpty() && inStream.available()<=0) {
        return(null);
      }
      else {
        return(new FormData(inStream, delimitor, hdrs));
      }
    }
    catch (Exception exception) {
      System.out.println("getNextFormData() exception: " + exception);
      exception.printStackTrace();
      return(null);
    }
  }

  /*******
   * Reads a single line from the input stream.  Returns the number of bytes
   * read, or -1 if there was nothing to read.
   */
  public static int readLine(InputStream inStream, byte buff[], int off, int len)
    throws IOException
  {
    int i, b;
    boolean seenCR = false;

    if (len <= 0)
      return(0);

    // Stops only after LF that directly follows CR, so a lone LF stays inside the line; the
    // returned count includes the CR,LF. A CR that would end a full chunk is put back (the
    // callers' streams are buffered), so that it is read with its LF.
    for(i=0; i < len; ) {
      if (i == len - 1)
        inStream.mark(1);
      if ((b = inStream.read()) == -1)
        break;
      if (b == '\r' && i == len - 1 && i > 0) {
        inStream.reset();
        break;
      }
      buff[off++] = (byte) b;
      i++;
      if (b == '\r')
        seenCR = true;
      else if (seenCR && b == '\n')
        break;
      else
        seenCR = false;
    }
    return((i > 0) ? i : -1);
  }

  /*******
   * Returns the length of a line read by readLine without its
   * terminating CR,LF, if it has one.
   */
  private static int stripCRLF(byte buff[], int off, int len)
  {
    // Removes the trailing two bytes only when they are exactly CR then LF.
    if (len >= 2 && buff[off + len - 2] == '\r' && buff[off + len - 1] == '\n')
      return(len - 2);
    return((len > 0) ? len : 0);
  }

  /*******
   * Returns true when no more bytes can be read from the stream,
   * waiting for data if needed; the stream position is not changed.
   */
  private boolean endOfStream()
    throws IOException
  {
    inStream.mark(1);
    int b = inStream.read();
    inStream.reset();
    return(b == -1);
  }
}
