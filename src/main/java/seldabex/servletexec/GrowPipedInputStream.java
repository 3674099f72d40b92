package seldabex.servletexec;

import java.io.IOException;
import java.io.PipedInputStream;

/**
 * A pipe whose buffer grows when it is full instead of making the writer wait, so a stage can
 * write all of its output on the thread that reads it later. Only bytes that arrive through
 * receive(int) grow the buffer.
 */
public class GrowPipedInputStream extends PipedInputStream
{
  public GrowPipedInputStream()
  {
    super();
  }

  /**
   * Synchronized like the inherited pipe methods, so a reader never sees the buffer halfway
   * through the swap.
   */
  protected synchronized void receive(int b) throws IOException
  {
    // in == out means full; the unread bytes run from out round to in. They are copied in order
    // to the start of a buffer twice the size, and the byte is then stored as usual.
    if (in == out) {
      // Example: with a 4-byte buffer and in == out == 1, bytes 1..3 then 0 go to grown[0..3], out
      // becomes 0 and in becomes 4 of 8.
      byte[] grown = new byte[buffer.length * 2];
      int tail = buffer.length - out;
      System.arraycopy(buffer, out, grown, 0, tail);
      System.arraycopy(buffer, 0, grown, tail, in);
      out = 0;
      in = buffer.length;
      buffer = grown;
    }
    super.receive(b);
  }
}
