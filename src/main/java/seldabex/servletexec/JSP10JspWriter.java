/*
 * Buffers JSP output in a char array and passes it to a PrintWriter. Every print and println
 * variant turns its value into characters and goes through write. write fills the buffer, flushes
 * it when space runs short and autoFlush allows, or writes straight through. sentData records that
 * something has reached the client, and clear checks it before discarding buffered output.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.jsp.JspWriter;

public final class JSP10JspWriter extends JspWriter
{
  private PrintWriter out;
  private char[] buffer;
  private int index = 0;
  /**
   * Becomes true on the first write to the underlying PrintWriter and is never reset.
   */
  private boolean sentData = false;

  public JSP10JspWriter( PrintWriter out , int bufferSize , boolean autoFlush )
  {
    // bufferSize is given in kilos.
    super( (bufferSize * 1024) , autoFlush );

    this.out = out;
    // The size is given in kilobytes, so 8 gives an 8192-char buffer. A size of 0 leaves buffer
    // null and makes write send every call straight through.
    if ( bufferSize != 0 )
    {
      buffer = new char[ bufferSize * 1024 ];
    }
    else
    {
      buffer = null;
    }
  }

  public final void newLine() throws IOException
  {
    write( System.getProperty("line.separator").toCharArray() );
  }

  public final void print( boolean p0 ) throws IOException
  {
    write( String.valueOf(p0).toCharArray() );
  }

  public final void print( char p0 ) throws IOException
  {
    write( String.valueOf(p0).toCharArray() );
  }

  public final void print( int p0 ) throws IOException
  {
    write( String.valueOf(p0).toCharArray() );
  }

  public final void print( long p0 ) throws IOException
  {
    write( String.valueOf(p0).toCharArray() );
  }

  public final void print( float p0 ) throws IOException
  {
    write( String.valueOf(p0).toCharArray() );
  }

  public final void print( double p0 ) throws IOException
  {
    write( String.valueOf(p0).toCharArray() );
  }

  public final void print( char[] p0 ) throws IOException
  {
    write( p0 );
  }

  public final void print( java.lang.String p0 ) throws IOException
  {
    // A null string prints the four characters null, matching what print(Object) produces.
    if ( p0 == null )
    {
      write( String.valueOf("null").toCharArray() );
    }
    else
    {
      write( p0.toCharArray() );
    }
  }

  public final void print(java.lang.Object p0) throws IOException
  {
    write( String.valueOf(p0).toCharArray() );
  }

  public final void println() throws IOException
  {
    newLine();
  }

  public final void println( boolean p0 ) throws IOException
  {
    print( p0 );
    newLine();
  }

  public final void println( char p0 ) throws IOException
  {
    print( p0 );
    newLine();
  }

  public final void println( int p0 ) throws IOException
  {
    print( p0 );
    newLine();
  }

  public final void println( long p0 ) throws IOException
  {
    print( p0 );
    newLine();
  }

  public final void println( float p0 ) throws IOException
  {
    print( p0 );
    newLine();
  }

  public final void println( double p0 ) throws IOException
  {
    print( p0 );
    newLine();
  }

  public final void println( char[] p0 ) throws IOException
  {
    print( p0 );
    newLine();
  }

  public final void println( java.lang.String p0 ) throws IOException
  {
    print( p0 );
    newLine();
  }

  public final void println( java.lang.Object p0 ) throws IOException
  {
    print( p0 );
    newLine();
  }

  public final void clear() throws IOException
  {
    if ( sentData )
    {
      throw new IOException( "some data has already been written to the client" );
    }
    else
    {
      index = 0;
    }
  }

  /**
   * Unlike clear, this discards buffered output even after data has been sent.
   */
  public final void clearBuffer() throws IOException
  {
    index = 0;
  }

  public final void flush() throws IOException
  {
    // Writes nothing when the buffer is empty, including in unbuffered mode, where index stays 0.
    if ( index > 0 )
    {
      out.write( buffer, 0, index );
      out.flush();
      index = 0;
      sentData = true;
    }
  }

  public final void close() throws IOException
  {
    flush();
    out.close();
  }

  public final int getRemaining()
  {
    if ( buffer == null )
    {
      return 0;
    }
    else
    {
      return buffer.length - index;
    }
  }

  public void write( char[] buff , int offset , int length ) throws IOException
  {
    if ( super.bufferSize == 0 )
    {
      out.write( buff, offset, length );
      out.flush();
      index = 0;
      sentData = true;
      return;
    }

    // With an 8192-char buffer, index 8000 and a 300-char write, only 192 chars remain, so the
    // buffer is flushed first; without autoFlush this throws instead.
    if ( (buffer.length - index) < length )
    {
      if ( !(super.autoFlush) )
      {
        throw new IOException( "no more room in buffer and autoFlush = false" );
      }
      flush();
    }

    // See if the buff is bigger than the buffer; if not then copy into buffer.
    if ( buffer.length > length )
    {
      // Copies only when the data is strictly smaller than the whole buffer, so exactly 8192 chars
      // into an 8192-char buffer take the direct path below.
      System.arraycopy( buff, offset, buffer, index, length );
      index += length;
    }
    else
    {
      // buff does not fit into the buffer, so write it straight through.
      if ( !(super.autoFlush) )
      {
        throw new IOException( "data is bigger than buffer and autoFlush = false" );
      }

      // By this point the buffer is empty, because any pending chars were flushed above, so output
      // stays in order.
      out.write( buff, offset, length );
      out.flush();
      index = 0;
      sentData = true;
    }
  }
}
