package seldabex.servletexec;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.servlet.ServletOutputStream;

/**
 * In streaming mode, output goes out in buff_size blocks, either to the native server or, with a
 * filter or chain, into a pipe. With bufferResponse, everything accumulates for getResponse().
 */
public final class JSOutputStream extends ServletOutputStream
{
  private static final int MIN_BUFF_SIZE = 8192;
  private static final int GROW_SIZE = 16384;

  private int	 cmdPB;
  private Response response;
  private String bufferedHeader;
  private byte []  buffer;
  /**
   * The flush threshold for streaming writes. In buffered mode the buffer grows without it.
   */
  private int buff_size = MIN_BUFF_SIZE;
  private int  buff_len = 0;
  private boolean closed = false;
  private boolean committed = false;
  private boolean resettingBuffer = false;
  



  public int getBuffLen()
  {
    return(buff_len);
  }

  public void resettingBuffer(boolean val) {
    resettingBuffer = val;
  }

  public JSOutputStream(int ecb, Response response)
  {
    this.cmdPB = ecb;
    this.response = response;
    
    // Init the output buffer: GROW_SIZE bytes when buffering the whole
    // response, else MIN_BUFF_SIZE bytes
    if (ServletExec.bufferResponse)
      buffer = new byte[GROW_SIZE];
    else 
      buffer = new byte[MIN_BUFF_SIZE];
  }


  public byte[] getResponse()
  {
    byte[] resp;
    
    if (bufferedHeader == null) {
      resp = new byte[buff_len];
      System.arraycopy(buffer, 0, resp, 0, buff_len);
    }
    else  {
      byte[] hdr = bufferedHeader.getBytes();
      resp = new byte[hdr.length + buff_len];
      System.arraycopy(hdr, 0, resp, 0, hdr.length);
      System.arraycopy(buffer, 0, resp, hdr.length, buff_len);
    }

    return(resp);
  }


  // reset() drops the pipe and reopens the stream
  public void reset() 
  {
    // The next piped write creates a fresh pipe.
    pipedIn = null;
    pipedOut = null;
    closed = false;
  }
    

  private boolean inChain = false;
  
  public void setInChain(boolean isInChain)
  {
    inChain = isInChain;
  }
  
    
  private PipedInputStream pipedIn = null;
  private PipedOutputStream pipedOut = null;
  
  public PipedInputStream getPipedInput()
  {
    return(pipedIn);
  }

  
  private String getHeader()
    throws IOException
  {
    return( response.getResponseHeader() );
  }
  
  
  public void close() throws IOException
  {
    flush();

    if (pipedOut != null)
      pipedOut.close();

    closed = true;
  }

    
  public void flush() throws IOException
  {
    int err;
    String header;

    // Don't flush while the buffer is being reset
    if (resettingBuffer)
      return;
      
    header = getHeader();
    
    // keep the latest header for getResponse()
    if (header != null)
      bufferedHeader = header;

    // no filter or servlet chained: write directly to the server
    if ((response.getFilter() == null) && (! inChain)) {
      // When buffering the whole response, nothing is written here
      if (ServletExec.bufferResponse)
        return;

      if (header != null)
      if ((err = nativeWrite(header.getBytes(), header.getBytes().length, true)) != 0)
        throw new IOException("Error writing Response Header: " + err);
        
      if (buff_len > 0) {
        err = nativeWrite(buffer, buff_len);
        buff_len = 0;
          
        if (err != 0)
          throw new IOException("Error writing Response Body: " + err);
      }
    }
    // else filter is being used - data must be sent through a pipe
    else {
      if (buff_len > 0) {
        writePipedData(buffer, 0, buff_len);
        buff_len = 0;
      }
    }

  }

    
  public void write(int b) throws IOException
  {
    byte[] buf = new byte[1];
    buf[0] = (byte)b;
    write(buf);
  }


  public void write(byte[] buf) throws IOException
  {
    // When buffering the whole response, just grow the buffer
    if (ServletExec.bufferResponse) {
      bufferWrite(buf);
      return;
    }
    
    // if the data doesn't fit, write out a full buffer and back fill the
    // output buffer with the rest
    //
    int space = buff_size - buff_len;

    // An exact fit also flushes. With buff_size 8192, buff_len 8000 and a 20000-byte write: 192
    // bytes complete the block, two 8192-byte blocks follow, and 3424 bytes stay buffered.
    if (buf.length >= space) {
      // Fill out the buffer so we have something to send.
      String header = getHeader();
      int err;
      
      System.arraycopy(buf, 0, buffer, buff_len ,space);
      buff_len += space;

      // The header must go out before the first body block.
      if ((response.getFilter() == null) && (! inChain)) {
        // This must be sent first, before written data
        if (header != null)
        if ((err = nativeWrite(header.getBytes(), header.getBytes().length, true)) != 0)
          throw new IOException("Error writing Response Header: " + err);
      
        if ((err = nativeWrite(buffer, buff_len)) != 0)
          throw new IOException("Error writing Response Body: " + err);
      }
      // else filter is being used - data must be sent through a pipe
      else {
        writePipedData(buffer, 0, buff_len);
      }

      buff_len = 0;
	  
      // Send as many blocks as possible
      int offset = space;
      space = buf.length - space;

      while (space >= buff_size) {
        System.arraycopy(buf, offset, buffer, 0 , buff_size);
        buff_len = buff_size;
        
        if ((response.getFilter() == null) && (! inChain)) {
          if ((err = nativeWrite(buffer, buff_len)) != 0)
            throw new IOException("Error writing OutputStream: " + err);
        }
        else {
          writePipedData(buffer, 0, buff_len);
        }

        space -= buff_size;
        offset += buff_size;
        buff_len = 0;
      }
      if (space > 0) {
        System.arraycopy(buf, offset, buffer, 0 , space);
        buff_len = space;
      }
    }
    else {
      System.arraycopy(buf, 0, buffer, buff_len ,buf.length);
      buff_len += buf.length;
    }
  }


  public void write(byte[] b, int off, int len) throws IOException
  {
    // Copies the slice so that write(byte[]) sees only len bytes.
    byte[] buf = new byte[len];
    System.arraycopy(b, off, buf, 0, len);
    write(buf);
  }
  
  
  private void bufferWrite(byte[] buf)
  {
    byte[] newBuf;

    if (closed)
      return;
    
    // Growth example: a full 16384-byte buffer plus 20000 bytes needs more than GROW_SIZE, so the
    // new buffer is 36384 bytes.
    if ((buffer.length - buff_len) >= buf.length)
      System.arraycopy(buf, 0, buffer, buff_len, buf.length);
    else  {
      // Grow the buffer by GROW_SIZE bytes, or by the data size if that's not enough
      if (buffer.length + GROW_SIZE >= buff_len + buf.length)
        newBuf = new byte[buffer.length + GROW_SIZE];
      else
        newBuf = new byte[buffer.length + buf.length];
      
      System.arraycopy(buffer, 0 , newBuf, 0, buff_len);
      System.arraycopy(buf, 0, newBuf, buff_len, buf.length);
      buffer = newBuf;
    }

    buff_len += buf.length;
  }


  private byte nativeWrite(byte[] buf, int buf_len) 
    throws IOException
  {
    return nativeWrite(buf, buf_len, false);
  }
  
  
  private byte nativeWrite(byte[] buf, int buf_len, boolean isHdr) 
    throws IOException
  {
    byte err = 0;
    
    // After close(), native writes are skipped and report success (0).
    if (closed) 
      return(err);
    
      // Marked committed before the write, whether or not the write succeeds.
      committed = true;	
      
      // Types 0, 2 and 6 use the native libraries. Any other type writes through the WAIRequest.
      switch (ServletExec.context.getServerType()) {
        case 0:
	err = ISAPINativeLib.writeClient(cmdPB, buf, buf_len, isHdr);
	break;
	
        case 2:
	err = NSAPINativeLib.writeClient(cmdPB, buf, buf_len, isHdr);
	break;
	
        case 6:
	err = NSAPINativeLib.writeClient(cmdPB, buf, buf_len, isHdr);	
	break;

        default:
        err = ((WAIRequest)response.getRequest()).writeClient(buf, buf_len);
	break;
      }
    
    return err;
  }
  
  
  private void writePipedData(byte[] buf, int offset, int length)
    throws IOException
  {
    // The pipe is created lazily on the first filtered or chained write. Bytes go in one at a
    // time, through receive(int), where GrowPipedInputStream grows instead of waiting.
    if (pipedOut == null) {
      pipedIn = new GrowPipedInputStream();
      pipedOut = new PipedOutputStream(pipedIn);
    }
    
    for (int i = offset; i < offset + length; i++)
      pipedOut.write(buf[i]);
    committed = true;
  }

  
  public void setBufferSize(int size)
  {
    // Only allowed before any data is buffered or committed. Sizes below 8192 are ignored, and a
    // new buffer is allocated.
    if (committed || buff_len > 0)
      throw new IllegalStateException(
        "setBufferSize() failed - data has already been written to buffer");

    if (size >= MIN_BUFF_SIZE) {
      buff_size = size;
      buffer = new byte[buff_size];
    }
  }


  public int getBufferSize()
  {
    // The buffer grows on demand in this mode, so there is no fixed size to report.
    if (ServletExec.bufferResponse)
      return( Integer.MAX_VALUE );

    return( buff_size );
  }
    
    
  public boolean isCommitted() 
  {
    return committed;
  }
  
  
  public void resetBuffer()
  {
    // Drops unsent bytes only. The committed state and any bytes already sent are unchanged.
    buff_len = 0;
  }
}
