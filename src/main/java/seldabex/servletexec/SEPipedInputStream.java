package seldabex.servletexec;

import java.io.IOException;
import java.io.PipedInputStream;
import javax.servlet.ServletInputStream;

/**
 * The input of a servlet that reads a previous stage's output. All reads go to the wrapped pipe.
 */
public class SEPipedInputStream extends ServletInputStream
{
  /**
   * Owned by this stream: close() closes the pipe as well.
   */
  private PipedInputStream in = null;

  public SEPipedInputStream(PipedInputStream in)
  {
    this.in = in;
  }

  public int available() throws IOException
  {
    return in.available();
  }

  public int read() throws IOException
  {
    return in.read();
  }

  /**
   * Overridden so bulk reads go straight to the pipe instead of calling read() once per byte.
   */
  public int read(byte[] b, int off, int len) throws IOException
  {
    return in.read(b, off, len);
  }

  public void close() throws IOException
  {
    in.close();
  }
}
