/*
 * Serves one request per connection on its own thread. It checks the peer against the allow table,
 * reads an HTTP header block and then a second block of connection facts from the same stream, and
 * hands itself to the shared service. The service then pulls the body through ReadClient and sends
 * output through WriteClient. Each message written back starts with a one-byte command, and
 * response and post-read messages add a four-byte big-endian length. The socket is closed once the
 * service returns normally.
 */
package seldabex.servletexec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public final class HttpServerRequest extends Thread
{
  /**
   * Status line and headers end in a blank line; run appends a plain-text body and sends the whole
   * reply through WriteClient, so it is framed like any response.
   */
  private static final String ForbiddenHdr =
    "HTTP/1.0 403 Forbidden\r\nServer: ServletExecApache\r\n" + 
    "Content-type: text/html\r\n\r\n";

  /**
   * Once this many body bytes have been handed out, each later ReadClient call first writes a
   * READ_POST_ARGS request.
   */
  private static final int FIRST_POST_ARGS  = 49152;		// 48k

  /**
   * Command bytes that open every message written to the socket.
   */
  private static final byte SEND_RESPONSE = 0;
  private static final byte READ_POST_ARGS = 1;
  private static final byte GET_CERT = 2;

  /**
   * Shared by all request threads; run calls Run on it for each admitted connection, so it has to
   * be set before the first request.
   */
  public static ServletExecService service;
  public static int[] allow;

  private String host;
  private int port;
  private String software;
  private boolean secure;
  private Socket resSocket;
  private BufferedInputStream input;
  private OutputStream output;
  private String method;
  private String url;
  private String uri;
  private String queryString;
  private String protocol;
  /**
   * Parallel lists: entry i of headerNames pairs with entry i of headerValues, in arrival order,
   * with duplicates kept.
   */
  private Vector headerNames = new Vector(7); 
  private Vector headerValues = new Vector(7);
  private String remoteAddr;
  private String remoteHost;
  /**
   * Stays 0 unless a valid non-negative Content-Length arrives, and in that case ReadClient
   * returns 0 at once.
   */
  private int contentLength = 0;
  private int bytesRead = 0;
  final byte [] buffer = new byte[4192];


  public String getHost()
  {
    return(host);
  }


  public int getPort()
  {
    return(port);
  }


  public String getServerSoftware()
  {
    return(software);
  }


  public boolean isSecure()
  {
    return(secure);
  }


  public HttpServerRequest(Socket resSocket)
  {
    this.resSocket = resSocket;
    // The thread starts as soon as the socket is stored, so the caller must not call start again.
    start();
  } 


  public void run()
  {
    try {
      input = new BufferedInputStream(resSocket.getInputStream());
      output = resSocket.getOutputStream();

      if (AdminServlet.allowIP(resSocket, allow)) {
        // The request header must be read before the info block because both arrive on one stream
        // in that order, each ending at a blank line.
        ParseHeader(getHeader(input));
        // Read extra data containing remote addr/host, host, port, software,
        // and secure fields 
        ParseInfo(getHeader(input));  
        service.Run(this);
      }
      else
        WriteClient(
          ( new StringBuffer(ForbiddenHdr)
              .append("Requests from " )
              .append(resSocket.getInetAddress().getHostAddress())
              .append(" are not allowed.") )
            .toString().getBytes() );

      resSocket.close();
    } 
    catch (Exception e) {
      System.out.println(
        (new StringBuffer("HttpServerRequest.run() ")).append(
          "exception: ").append(e).toString());

      e.printStackTrace();
    }
    catch (Error er) 
    {
      System.out.println(
        (new StringBuffer("HttpServerRequest.run() error: ")).append (er).toString());
      er.printStackTrace();
    }
  }


  /**
   * Reads one block byte by byte, up to and including the blank line that ends it. A CR neither
   * counts nor resets the line-feed count, while any other byte resets it. So in "\r\n\r\n" the
   * first LF sets the count to 1 and the second returns, and "\n\n" ends a block too. Returns null
   * if the stream ends first.
   */
  private String getHeader(InputStream input) throws IOException
  {
    int c, newlines = 0;
    StringBuffer sb = new StringBuffer(1024);
    
    while ((c = input.read()) != -1) {
      switch (c) {
        case '\r':
          sb.append((char)c);
          break;
        case '\n':
          if (newlines++ != 0) {
            sb.append((char)c);
            return(sb.toString());
          }
        default: 
          if (c != '\n')
            newlines = 0;
          sb.append((char)c);        
      }
    }
    
    return(null);
  }


  /**
   * Splitting on CR and LF drops empty lines. The first token is the request line, and each later
   * token whose colon is past its first character becomes a header.
   */
  private void ParseHeader(String header)
  {
    int start = 0;
    int firstSpace;
    int lastSpace;
    int queryStart;
    
    StringTokenizer htk = new StringTokenizer(header, "\r\n");
	
    String requestLine = htk.nextToken ();
    String hdrName;
    String hdrValue;
    int semiColon;
				
    while (htk.hasMoreTokens()) {
      header = htk.nextToken();
      semiColon = header.indexOf(':');
      
      if (semiColon > 0) {
        hdrName = header.substring(0, semiColon);
        // The value after the colon, without surrounding spaces: "Content-Length:42" and
        // "Content-Length: 42" both give "42".
        hdrValue = header.substring(semiColon + 1).trim();
        
        this.headerNames.addElement(hdrName);
        this.headerValues.addElement(hdrValue);
					
        if (hdrName.equalsIgnoreCase("content-length")) {
          try { 
            int length = Integer.parseInt(hdrValue.trim());
            if (length >= 0)
              this.contentLength = length;
          } 
          catch (NumberFormatException e) {}
        }
      }
    }

    // Example: "GET /a/b?x=1 HTTP/1.0" has spaces at 3 and 10, giving method GET, url /a/b?x=1,
    // uri /a/b, query x=1 and protocol HTTP/1.0.
    firstSpace = requestLine.indexOf(' ');
	lastSpace = requestLine.indexOf(' ', firstSpace + 1);
            
    this.method = requestLine.substring(start, firstSpace);
    this.url = requestLine.substring(firstSpace + 1, lastSpace);
                
    queryStart = this.url.indexOf ('?');
        
    if (queryStart > 0) {
      this.uri = this.url.substring(0, queryStart);
      this.queryString = this.url.substring(queryStart + 1);
    } 
    else {
      this.uri = this.url;
      this.queryString = null;
    }
	
    this.protocol = requestLine.substring(lastSpace + 1);
  }

  // ParseInfo() parses the data used to emulate port, remote host/addr,
  // software ID, etc.
  private void ParseInfo(String info)
  {
    // Expects six fields in fixed order: remote address, remote host, host, port, software and
    // secure flag. Each missing field gets a default of UNKNOWN, 80 or false and is logged. A
    // non-numeric port also becomes 80, but without the error flag.
    StringTokenizer htk = new StringTokenizer(info, "\r\n");
    int  error = 0;
    String s;
    
    if (htk.hasMoreTokens()) {
      remoteAddr = htk.nextToken();
    } else {
      remoteAddr = "UNKNOWN";
      System.out.println("ERROR - no remoteAddr field in info header.");
      error = 1;
    }

    if (htk.hasMoreTokens()) {
      remoteHost = htk.nextToken();
    } else {
      remoteHost = "UNKNOWN";
      System.out.println("ERROR - no remoteHost field in info header.");
      error = 1;
    }

    if (htk.hasMoreTokens()) {
      host = htk.nextToken();
    } else {
      host = "UNKNOWN";
      System.out.println("ERROR - no host field in info header.");
      error = 1;
    }

    if (htk.hasMoreTokens()) {
      s = htk.nextToken();
      try {
        port = Integer.parseInt(s);
      } catch (Exception e) { port = 80; }
    } else {
      port = 80;
      System.out.println("ERROR - no port field in info header.");
      error = 1;
    }

    if (htk.hasMoreTokens()) {
      software = htk.nextToken();
    } else {
      software = "UNKNOWN";
      System.out.println("ERROR - no software field in info header.");
      error = 1;
    }

    if (htk.hasMoreTokens()) {
      s = htk.nextToken();
      if (s.equalsIgnoreCase("true"))
        secure = true;
      else
        secure = false;
    } else {
      secure = false;
      System.out.println("ERROR - no secure field in info header.");
      error = 1;
    }
    
    if (error == 1) {
      System.out.println("ERROR - bad info header: ["+info+"]");
    }
  }

			
  public String getRequestHeader(String name)
  {
    // The search ignores case and runs in arrival order, so with duplicate headers the first value
    // wins; it returns null when the header is absent.
    for (int i = 0; i < this.headerNames.size(); i++)
      if ( ((String)this.headerNames.elementAt(i)).equalsIgnoreCase(name) ) 
        return( (String)this.headerValues.elementAt(i) );
    
    return(null);
  }
        

  public Enumeration getRequestHeaderNames()
  {
    return( this.headerNames.elements() );
  }
        

  public String getRequestMethod()
  {
    return(method);
  }


  public String getRequestURI()
  {
    return(uri);
  }

    
  public String getRequestQuery()
  {
    return(queryString);
  }


  public String getRequestProtocol()
  {
    return(protocol);
  }

  public String getRequestRemoteAddr()
  {
    return(remoteAddr);
  }

  public String getRequestRemoteHost()
  {
    return(remoteHost);
  }

  /**
   * Never reads past contentLength: with a length of 100, 60 bytes already read and a 64-byte
   * array, len is cut to 40.
   */
  public int ReadClient(byte[] data)
  {
    try{
      int len = data.length;

      if ((bytesRead + len) > contentLength)
        len = contentLength - bytesRead;
      int total = len;

      // This test uses the field, since the loop's local of the same name is not declared yet; the
      // request carries the full array length, not the clipped len.
      if (bytesRead >= FIRST_POST_ARGS) {
        // Past the first 48k, ask the server module for more post data
        byte[] ciBuf = new byte[5];
        ciBuf[0] = READ_POST_ARGS;
        ciBuf[1] = (byte)(data.length >>> 24);
        ciBuf[2] = (byte)(data.length >>> 16);
        ciBuf[3] = (byte)(data.length >>> 8);
        ciBuf[4] = (byte)data.length;

        output.write(ciBuf);
      }
      
      while (len > 0)
      {
        // This local shadows the field. Each read lands at offset total - len, after the bytes
        // already placed, and end of stream stops the loop early.
        int bytesRead = input.read(data, (total - len), len);
        if (bytesRead == -1)
          break;

        len -= bytesRead;
      }

      bytesRead += total - len;
      return(total - len);
    }
    catch (Exception e) { return(0); }
    catch (Error er) { return(0); }
  }


  /**
   * Sends SEND_RESPONSE, then data.length as four big-endian bytes, then the data; 300 bytes gives
   * the prefix 0, 0, 0, 1, 44. Returns 1 on success and -1 if a write throws.
   */
  public int WriteClient(byte[] data)
  {
    try{
      byte[] respBuf = new byte[5];
      respBuf[0] = SEND_RESPONSE;
      respBuf[1] = (byte)(data.length >>> 24);
      respBuf[2] = (byte)(data.length >>> 16);
      respBuf[3] = (byte)(data.length >>> 8);
      respBuf[4] = (byte)data.length;

      output.write(respBuf);
      output.write(data);
    }
    catch (Exception e) { return(-1); }
    catch (Error er) { return(-1); }

    return(1);
  }

  /**
   * Writes the lone GET_CERT byte with no length and makes a single read of the reply. End of
   * stream gives an empty string, and so does an exception, since b is still 0.
   */
  public String getClientCertificate() {
    System.out.println("Retrieving the client certificate data");

    byte[] buf = new byte [1];
    buf[0] = GET_CERT;

    int b = 0;
    try {
	output.write(buf);
        // Reads at most 4192 bytes into the shared buffer; the string covers the b bytes read.
        b = input.read(buffer, 0, 4192);
        if (b == -1)
          return "";
    } catch (Exception e) { e.printStackTrace(); }

    String cert = new String(buffer, 0, b);
    return cert;
  }

}
