package seldabex.servletexec;

import java.io.EOFException;
import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * Input stream over the request body, served first from the buffered
 * post args and then from the server.
 */
public class SEInputStream extends ServletInputStream
{
  /**
   * Hands out the body from the request's buffered post args first and then from the server,
   * counting bytes used in argsRead.
   */
  private int cmdPB;

  private Request request;

  private int argsRead = 0;

  public SEInputStream(int cmdPB, Request request)
  {
    super();
    this.cmdPB = cmdPB;
    this.request = request;
  }

  public int readLine(byte[] b, int off, int len) throws IOException
  {
    int i, c;
    i = 0;
    if (len <= 0)
      return 0;
    while(i < len && (c = read()) != -1){
      b[off++] = (byte)c;
      i++;
      if(c == (int)'\n')
        break;
    }

    // Stops after LF; the count includes the LF, and -1 means nothing was read.
    return(i > 0) ? i : -1;
  }

  public int read()
    throws IOException
  {
    byte[] b = new byte[1];
    if (read(b,0,1) == 1)
      return b[0]&0xff;
    else
      return -1;
  }

  public int read(byte[] b)
    throws IOException
  {
    try {
      byte[] buf;

      // On Mac OS without response buffering, this polls every 50 ms until available() reports
      // data.
      if(!ServletExec.bufferResponse
         && ServletExec.OS.equalsIgnoreCase("Mac OS"))
      {
        // for Mac, when not buffering, block until data becomes available
        while(available() == 0)
        {
          try{ Thread.sleep(50L); }catch(InterruptedException ie){}
        }
      }

      // Asks for as many bytes as b can hold; the result may be fewer and is copied to the start
      // of b.
      buf = nativeRead(b.length);
      if (buf != null)
      {
        System.arraycopy(buf, 0, b, 0, buf.length);
        return buf.length;
      }
    }
    catch(EOFException e) {
      throw e;
    }
    catch(IOException e) {
      return -1;
    }
    return -1;
  }

  /** Reads up to 'len' bytes, first from the buffered post args and then
    * from the server, and returns them in a new array.
    */
  private byte[] nativeRead(int len)
    throws IOException
  {
    byte[] buf = null;
    if(request.readPostGet==false
       && request.getContentLength() != -1
       && (request.getContentLength()-argsRead)>0)
    {
      int read = (request.getContentLength()-argsRead);
      // Never reads past the content length, e.g. 100 left with a request for 4096 gives 100
      // bytes.
      if(len > read)
        len = read;
      buf = new byte[len];
      // When the request runs past the buffered post args, the rest of the buffer is filled by
      // repeated reads from the server.
      if(argsRead+len > request.PostArgsBytes().length)
      {
        int toRead, off = 0;
        toRead = len;
        if(argsRead < request.PostArgsBytes().length)
        {
          off = request.PostArgsBytes().length-argsRead;
          System.arraycopy(request.PostArgsBytes(), argsRead, buf, 0, off);
          toRead -= off;
        }
        while(toRead > 0)
        {
          byte[] bytesRead;
          if (ServletExec.context.getServerType()==0)
          {
            bytesRead = ISAPINativeLib.readClient(cmdPB, toRead);
          }
          else if (ServletExec.context.getServerType()==2)
          {
            bytesRead = NSAPINativeLib.readClient(cmdPB, toRead);
          }
          else if (ServletExec.context.getServerType()==6)
          {
            bytesRead = NSAPINativeLib.readClient(cmdPB, toRead);
          }
          else
          {
            bytesRead = ((WAIRequest)request).readClient(toRead);
          }
          if (bytesRead == null || bytesRead.length == 0)
            throw new EOFException("The client sent less than the content length.");
          System.arraycopy(bytesRead, 0, buf, off, bytesRead.length);
          toRead -= bytesRead.length;
          off += bytesRead.length;
        }
      }
      else
        System.arraycopy(request.PostArgsBytes(),argsRead,buf,0,len);

      // Advanced by the full requested length once the buffer is filled.
      argsRead += len;
      request.readPostInput = true;
    }
    else
    {
      // The post args are used up; we have to go back for more.
      if(ServletExec.bufferResponse)
      {
        // we can't handle it (at this time).
        throw new IOException("This server can't read data after the post args.");
      }
      else if(ServletExec.OS.equalsIgnoreCase("Mac OS"))
      {
        buf = WSNativeLib.readHTTPData(cmdPB, len);
      }
      else if (ServletExec.context.getServerType()==0)
      {
        throw new IOException("This server can't read data after the post args.");
      }
      else if (ServletExec.context.getServerType()==2)
      {
        throw new IOException("This server can't read data after the post args.");
      }
      else if (ServletExec.context.getServerType()==6)
      {
        throw new IOException("This server can't read data after the post args.");
      }
      else
      {
        throw new IOException(
          "Unrecognized OS/Server: " + ServletExec.OS + " / " +
          ServletExec.context.getServerInfo() );
      }
    }
    return(buf);
  }

  /** Read up to 'len' bytes from the input stream into the byte array
    * 'ba' starting at element 'olf'.  Returns the number of bytes read
    * and returns -1 when no more data could be read.
    */
  public int read(byte[] ba, int olf, int len)
    throws IOException
  {
    // The buffer is sized to len, so read(byte[]) never asks for more than the caller requested.
    byte[] buf = new byte[len];
    int length;

    length = read(buf);

    if(length > 0 && ba != null)
      System.arraycopy(buf, 0, ba, olf, length);

    return(length);
  }

  /** Returns the amount of data that can be read from the stream
    * without blocking.
    */
  public int available()
    throws IOException
  {
    // Only the part of the content length not yet read counts as available; other cases report 0
    // or throw.
    if (request.readPostGet==false
        && request.getContentLength() != -1
        && (request.getContentLength()-argsRead)>0)
    {
      return(request.getContentLength()-argsRead);
    }
    else
    {
      if(ServletExec.bufferResponse)
      {
        return(0);
      }
      else
      {
        if (ServletExec.context.getServerType()==0)
        {
          return(0);
        }
        else if (ServletExec.context.getServerType()==2
                 || ServletExec.context.getServerType()==6
                 || ServletExec.context.getServerType()==5)
        {
          return(0);
        }
        else
        {
          throw new IOException("Unrecognized OS/Server: " + ServletExec.OS + " / " + ServletExec.context.getServerInfo() );
        }
      }
    }
  }

  /** Does nothing.
    */
  public void close() throws IOException{}
}
