package seldabex.servletexec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This is the the request object that is passed to the servlet.
 */

public class Request implements HttpServletRequest
{
  /** input stream for request data */
  protected ServletInputStream sinput;

  /** servlet writer for form parameter character encoding purposes */
  private BufferedReader reader = null;

  /** request socket */
  private Socket resSocket;
  
  /** input stream for request data */
  private InputStream input;
  
  /** request first line (i.e. "GET /file HTTP 1.1") */
  protected String firstLine;
  
  /** post arguments */
  protected byte[] postArgs;
  
  /** form parameters */
  public Hashtable parameters = null;
  
  /** request headers */
  private Vector headerNames = new Vector(7);
  /**
   * Parallel to headerNames: the value for a name sits at the same index, duplicates included.
   */
  private Vector headerValues = new Vector(7);
  
  /** remote user */
  protected String remoteUser = null;
  
  /** remote address */
  protected String remoteAddr = null;
  
  /** remote host */
  protected String remoteHost = null;
  
  /** server name */
  protected String serverName = null;
  
  /** server port */
  protected int serverPort = -1;

  /** doc dir */
  protected String docDir;
  
  /** servlet path and pathinfo */
  private int servletPathLen = 0;
  
  /** servlet context path */
  private String contextPath = "";
  
  /** servlet invoked with path */
  private boolean invoker = false;
  
  /** has this this request had the post/gets read? */
  public boolean readPostGet = false;
  /**
   * When set, getParameters does not read the body as form data.
   */
  public boolean readPostInput = false;
	
  /** ServerHostInfo used with this request */
  protected ServerHostInfo info;
  
  /** ApplicationInfo used by parent Response */
  protected ApplicationInfo applInfo = null;
  
  /** cookies, new and existing */
  private Cookie[] cookies = null;
  
  /** cookie version - assumes all cookies are identical */
  private int cookieVersion = 0;
	
  /** SEHttpSession object if any */
  private SEHttpSession session = null;

  /** SEHttpSessionContext object when session created */
  private SEHttpSessionContext sessionContext;

  /** session id */
  private String sessionId = null;
  protected String urlSessionId = null;

  /** from cookie? */
  private boolean idFromCookie = false;

  /** from URL? */
  private boolean idFromURL = false;

  /** for ISAPI and NSAPI */
  protected int cmdPB;
  
  /** server host name */
  private String serverHost = null;

  /** servlet to execute */
  protected String uri;

  /** full URL */
  protected String url;

  /** HTTP method */
  protected String method;

  /** query string */
  protected String queryString;

  /** HTTP protocol */
  protected String protocol;
  
  /** HTTPS */
  protected boolean https = false;
  
  /** content length */
  private int contentLength = -2;  // -2 = not checked yet!
  
  /** request attributes */
  private Hashtable reqAttributes = new Hashtable();
  
  /** used by SetSessionInfo() */
  private boolean setSessionInfo = false;

  private ClientCert cert = null;

//----------------------------------------------------------------------------------------------------

  public SEHttpSession getSEHttpSession()
  {
    // Null until getSession has attached a session.
    return session;
  }

  public int getCookieVersion()
  {
    // Version of the session cookie only; 0 when no cookie supplied the id.
    if (!setSessionInfo)
      SetSessionInfo();

    return cookieVersion;
  }


	public Request()
	{	
	}
	
	public Request (int cmdPB, String header, byte[] post, String remoteAddr, String remoteHost, String serverName, int serverPort, String docDir, boolean https, String remoteUser) 
 	{
		int ind, ind2;
		sinput = new SEInputStream(cmdPB, this);
		this.cmdPB = cmdPB;
		postArgs = post;
		this.remoteAddr = remoteAddr;
		this.remoteHost = remoteHost;
		this.remoteUser = remoteUser;
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.docDir = docDir;
		this.https = https;
		// ParseHeader must run first, since getServerHost and ExtractCookies both read the parsed
		// headers. getServerHost returns "default" for unknown hosts, so info is null only if
		// serverHosts has no "default" entry.
		ParseHeader(header);
		info = (ServerHostInfo)ServletExec.serverHosts.get(getServerHost());
		ExtractCookies();

    // This header carries the path to use in place of the one on the request line; it is removed
    // so it never shows up through getHeader.
    String originalURLIfSet = getHeader("X-ServletExec-Request");
    if (originalURLIfSet != null) {
      removeHeader("X-ServletExec-Request");

	  // locate the path part of the first line (between the two spaces)
	  ind = firstLine.indexOf(' ');
	  ind2 = firstLine.indexOf(' ', ind+1);

      // now we need to change the firstLine to reflect the new path being requested
	  // but also handle the case where there is a sessionid on the new string... .
      // remove the jsessionid from the originalURL if it was there...
	  int sessInd = originalURLIfSet.indexOf(";jsessionid=");
	  if (sessInd != -1)
        {
			int ind3;
			// check for ? as it follows the ;session part, but always starts at 12 from sessInd
			ind3 = originalURLIfSet.indexOf('?', sessInd+12);
			if (ind3 == -1){
				urlSessionId = originalURLIfSet.substring(sessInd+12);	// this is the entire rest of the string
				originalURLIfSet = originalURLIfSet.substring(0, sessInd);
			}
			else
			{
				urlSessionId = originalURLIfSet.substring(sessInd+12, ind3);
				originalURLIfSet = originalURLIfSet.substring(0, sessInd) + originalURLIfSet.substring(ind3);
			}
        }
      firstLine = firstLine.substring(0, ind + 1) + originalURLIfSet + firstLine.substring(ind2);
    }
    else {
	  // check if the ;jsessionid part is in the firstLine
	  ind2 = firstLine.indexOf(";jsessionid=");
	  if (ind2 != -1)
	  {
	      // remove the jsessionid from the firstLine if it was there...
		  int ind3;
		  // The id ends at the next '?' or space, so the query string and the " HTTP/1.1" part
		  // stay in firstLine after the cut.
		  ind3 = ind2+12;  // the session ID runs to the next '?' or space
		  while (ind3 < firstLine.length() && "? ".indexOf(firstLine.charAt(ind3)) == -1)
			  ind3++;

		  urlSessionId = firstLine.substring(ind2+12, ind3);
		  firstLine = firstLine.substring(0, ind2) + firstLine.substring(ind3);
	  }
    }

    // The request line must hold two spaces (method, target, protocol), otherwise the substring
    // calls below throw.
    ind = firstLine.indexOf(' ');
    ind2 = firstLine.indexOf(' ', ind + 1);
    method = firstLine.substring(0, ind);
	url = firstLine.substring(ind+1, ind2);
	
	// the request line may include the full URL,
	// so here we remove the "http://hostname:port/" if present
	if (url.regionMatches(true, 0, "http://", 0, 7)) {
		int ind0 = url.indexOf('/', 7);
		if (ind0 != -1)
			url = url.substring(ind0);
	}
	
	ind = url.indexOf('?');
	// A '?' at index 0 is not taken as the query separator. A trailing '?' leaves an empty, not
	// null, query string.
	if (ind > 0)
	{
		uri = url.substring(0, ind);
		queryString = url.substring(ind + 1);
    }
 	else
    {
		uri = url;
		queryString = null;
    }

	protocol = firstLine.substring(ind2 + 1);
	// The stored value is never returned, because getAttribute intercepts this name and builds a
	// ClientCert; storing it only makes the name appear in getAttributeNames.
	if (isSecure())
      setAttribute("javax.servlet.request.X509Certificate", "");
 	}
	
	public void setInputStream (PipedInputStream is)
	{
	    sinput = new SEPipedInputStream(is);
	    // The old reader wraps the previous stream; it is closed and dropped so getInputStream
	    // stops throwing and getReader builds a new reader over the piped stream.
	    if (reader != null)
	    {
	        try
	        {
	            reader.close();
	        }
	        catch (IOException e)
	        {
	            System.out.println ("ServletExec:  Request.setInputStream: " + e);
	            e.printStackTrace();
	        }
	        reader = null;
	    }
	}
	
	/**
	 * Set the context path for this request.
	 */
	
	public void setContextPath (String path)
	{
		contextPath = path;
		// The position found in applPath is used as the index into applications, so the two must
		// stay aligned. If the path is not found, applInfo keeps its earlier value. Call this
		// before the first session call, since SetSessionInfo reads applInfo only once.
		int ind = info.applPath.indexOf(path+"/");
		if (ind >= 0) {
		    applInfo = (ApplicationInfo) info.applications.elementAt(ind);
		}
	}

	/**
	 * Set path information for this request servlet
	 */
	public void setServletPathLen (int len)
	{
		servletPathLen = len;
	}
	
	/**
	 * Get servlet path/pathinfo length
	 */
	public int getServletPathLen() {
		return servletPathLen;
	}
	
	/**
	 * If invoker servlet was invoked
	 */
	public void setInvoker (boolean v)
	{
		invoker = v;
	}
	
	public boolean getInvoker()
	{
		return invoker;
	}
	
	/**
	 * The HTTP header has been input, parse it and store the values
	 */
	
	private void ParseHeader(String header)
	{
		// The first line ends before the CR of its CRLF; each value starts two characters after
		// the colon, past ": ", and ends at the next CR. Parsing stops at the blank line that ends
		// the header.
		if (ServletExec.OS.equalsIgnoreCase("Mac OS")) {
			int sol = 0;
			int eol = header.indexOf('\n');
			String headerLeft = header.substring(eol+1);
			firstLine = header.substring(0, eol-1);
			while (true) {
				eol = headerLeft.indexOf(':', sol);
				if (eol <= 0)
					break;
				headerNames.addElement(headerLeft.substring(sol, eol));
				int eov = headerLeft.indexOf('\r', eol);
				headerValues.addElement(headerLeft.substring(eol+2, eov));
				sol = eov + 2;
				if ( headerLeft.substring(sol, sol+2).equals("\r\n"))
					return;
			}
		} else {
			// CR and LF are both delimiters, so blank lines vanish. Lines without a colon after
			// position 0 are skipped; values are trimmed and repeated names are all kept.
			StringTokenizer tk = new StringTokenizer(header, "\r\n");
			int ind;
			firstLine = tk.nextToken();
			while (tk.hasMoreTokens()) {
				String line = tk.nextToken();
				if ((ind = line.indexOf(':')) > 0) {
					headerNames.addElement(line.substring(0, ind));
					headerValues.addElement(line.substring(ind+1).trim());
				}
			}
		}
	}

   public Socket getSocket ()
    {
	return resSocket;
    }

   public String getFirstLine()
   {
    return firstLine;
   }
  
   public String URL()
   {
    return url;
   }

  public void setURL (String s)
  {
    url = s;
  }

  public String URI()
  {
    return uri;
  }

  public void setURI (String s)
  {
    uri = s;
  }

	public byte[] PostArgsBytes()
    {
	return postArgs;
    }

  public String PostArgs()
  {
    /* for ISAPI we have to do a read of the remaining data */
    if (ServletExec.context.getServerType() == 0) {
      // On server types 0, 2 and 6 postArgs may hold only part of the body, and the rest is read
      // from the client. Example: a length of 100 with 40 bytes buffered reads 60 more. A length
      // of zero or below returns null even if postArgs holds bytes.
      int clen = this.getContentLength();
      if (clen > 0) {
	if (postArgs != null) {
	  if (clen > postArgs.length) {
	    return (new String(postArgs) + new
	      String(ISAPINativeLib.readClient (cmdPB, clen - postArgs.length)));
	  } else
	    return new String(postArgs);
	} else {
	  return new String(ISAPINativeLib.readClient(cmdPB, clen));
	}
      }
    } else if (ServletExec.context.getServerType() == 2) {
      /* for NSAPI we have to do a read of the remaining data */
      int clen = this.getContentLength();
      if (clen > 0) {
        if (postArgs != null) {
	  if (clen > postArgs.length) {
	    return (new String(postArgs) + new
	      String(NSAPINativeLib.readClient(cmdPB, clen - postArgs.length)));
	  } else
	    return new String(postArgs);
	} else
          return new String(NSAPINativeLib.readClient(cmdPB, clen));
      }
    } else if (ServletExec.context.getServerType() == 6) {
	
      /* for IWS/CERF NSAPI we have to do a read of the remaining data */
      int clen = this.getContentLength();
      if (clen > 0) {
        if (postArgs != null) {
          if (clen > postArgs.length) {
            return (new String(postArgs) + new
	      String(NSAPINativeLib.readClient (cmdPB, clen - postArgs.length)));
          } else
            return new String(postArgs);
        } else {
	  return new String(NSAPINativeLib.readClient (cmdPB, clen));
	}
      }
    } else if (postArgs != null) {
      // Other server types use only the buffered bytes.
      return new String(postArgs);
    }
    return null;
  }

	/**
	 * Extract form parameters
	 */
	
	private void getParameters ()
	{
		String s;
		
		parameters = new Hashtable();
		
		// Query-string values go in first, so getParameter returns a query value ahead of a
		// form-body value with the same name.
		if ((s = getQueryString()) != null)
			addParametersToBottom(new Decoder(s));
	
		// form-encoded post data is read once, and marked as read
		String t = getContentType();
		// The body is decoded as form data only for form-urlencoded content and only while
		// readPostInput is unset; readPostGet records that it was consumed.
		if (t != null &&
			t.startsWith("application/x-www-form-urlencoded") && !readPostInput) {
			if ((s = PostArgs()) != null)
				addParametersToBottom(new Decoder(s));
			readPostGet = true;
		}
	}
	
	/**
	 * Add parameters to the end of the parameters list
	 */
	
	private void addParametersToBottom (Decoder dec)
	{
		NVPair nvp;

		while ((nvp = dec.getNVPair()) != null) {
			// if server context has set a request parameters character encoding...
			// convert it from 8859_1 to the new encoding (i.e. convert the current byte array to the new encoding)
			if ((ServletExec.reqParamsCharSet != null) && (!ServletExec.reqParamsCharSet.equals("8859_1"))){
				byte[] temp = null;
				try {
					// get the current bytes (in case the previous encoding isn't the same as the default os encoding)
					temp = nvp.name.getBytes("8859_1");
					// now put in the bytes into the new encoding
					nvp.name = new String(temp, ServletExec.reqParamsCharSet);		
					temp = null;
					temp = nvp.value.getBytes("8859_1");
					nvp.value = new String(temp, ServletExec.reqParamsCharSet);		
				} catch (UnsupportedEncodingException uee) {
					System.out.println("ERROR:  this encoding isn't supported by the JVM: " + ServletExec.reqParamsCharSet);
					// continue without converting the encoding...
				}
			}

	        /* if there is already a representation for the key, is is
	           an array, if so, append the new values to the bottom
	           of the array */
	        if (parameters.containsKey(nvp.name)) {
	            // Each name maps to a String[] in arrival order; a repeated name copies the array
	            // one element longer.
	            String[] a = (String[]) parameters.get(nvp.name);
	            String[] sa = new String[a.length + 1];
	            int i;
				
	            for (i = 0; i < a.length; i++) {
					sa[i] = a[i];
				}
	            sa[a.length] = nvp.value;
	            parameters.put(nvp.name, sa);
	        } else {
	            String[] sa = new String[1];
	            sa[0] = nvp.value;
	            parameters.put(nvp.name, sa);
	        }
		}
	}
	
	/**
	 * Add parameters to the top of the parameters list
	 * If the parameter name already exists, the new parameter is added
	 * at the top.
	 */
	
	private void addParametersToTop (Decoder dec)
	{
		NVPair nvp;

		while ((nvp = dec.getNVPair()) != null) {
	        /* if there is already a representation for the key, is is
	           an array, if so, put the new value at the top
	           of the array */
	        if (parameters.containsKey(nvp.name)) {
		    String  a[] = (String[]) parameters.get(nvp.name);
		    String sa[] = new String[a.length + 1];
		    int i;
				
	            // The new value goes first so getParameter returns it ahead of the existing ones.
	            sa[0] = nvp.value;
	            for (i = 0; i < a.length; i++) {
		        sa[i + 1] = a[i];
		    }
	            parameters.put(nvp.name, sa);
	        } else {
	            String[] sa = new String[1];
	            sa[0] = nvp.value;
	            parameters.put(nvp.name, sa);
	        }
		}
	}
	
	/**
	 * Remove parameters from the top of the parameters list
	 * If the parameter name already exists, the first instance of the
	 * the parameter(s) is/are removed.
	 */
	
	private void removeParametersFromTop (Decoder dec)
	{
		NVPair nvp;
		
		while ((nvp = dec.getNVPair()) != null) {
	        /* if there is already a representation for the key, is is
	           an array, if so, remove the first entry in the string */
	        if (parameters.containsKey(nvp.name)) {
				// Removes one leading value per occurrence in the given string, and the whole name
				// once its last value goes; names not present are ignored.
				String  sa[] = (String[]) parameters.get(nvp.name);
					
				if (sa.length > 1) {
			    	String a[] = new String[sa.length - 1];
			    	int i;
					
			    	for (i = 0; i < a.length; i++) {
						a[i] = sa[i + 1];
			   	 	}
			    	parameters.put(nvp.name, a);
				} else {
			    	parameters.remove(nvp.name);
				}
				
			}
		}
	}
	
        /**
	 * Returns the date specified in the If-Modified-Since header.
	 * @return Date the date specified in the If-Modified-Since header,
	 * or null if the header isn't known.
         */
	public Date IfModifiedSince()
	{
		String s = getHeader("if-modified-since");
		if (s != null) {
			
			int i=0;
			// Anything after the last ';' is dropped, such as a trailing "; length=1024".
			if ((i = s.lastIndexOf(';')) == -1) {
				return new Date(s);		
			} else {
				return new Date(s.substring(0, i));
			}
		}
		return null;
	}
	
	/**
	 * Determine whether the "authorization" header is present and if so,
	 * decode the username and password.  In addition, set the remoteUser
	 * value to the username if it is currently "null"
	 * @param username The username specified in the authorization header.
	 * @param password The password specified in the authorization header.
	 * @return boolean true for a valid header, false otherwise.
	 */

	public boolean UsernamePassword (StringBuffer username, StringBuffer password) 
	{
		String base64;
		String decoded;
		int ind;
		
		if ((base64 = getHeader("authorization")) == null) {
			return false;
		} else {
			// Only the scheme word before the first space is dropped; the scheme itself is not
			// checked.
			if ((ind = base64.indexOf(' ')) == -1) {
				return false;
			}
			base64 = base64.substring(ind+1);
		}
		
		StringBuffer sb = new StringBuffer(base64);
		StringBuffer dsb = new StringBuffer();
		int i, j;
		
		/* base64 convert */
		
		for (i = 0; i < sb.length(); i++) {
			if ((sb.charAt(i) >= 'A') && (sb.charAt(i) <= 'Z')) {
		   		sb.setCharAt(i, (char) (sb.charAt(i) - 'A'));
		    } else if ((sb.charAt(i) >= 'a') && (sb.charAt(i) <= 'z')) {
		   		sb.setCharAt(i, (char) (sb.charAt(i) - 'G'));
		    } else if ((sb.charAt(i) >= '0') && (sb.charAt(i) <= '9')) {
		   		sb.setCharAt(i, (char) (sb.charAt(i) + 4));
		    } else if (sb.charAt(i) == '+') {
		   		sb.setCharAt(i,(char) ('>'));
		    } else if (sb.charAt(i) == '/') {
		   		sb.setCharAt(i,(char) ('?'));
			}
		}
		
	
		// Each group of four 6-bit values yields up to three bytes; in the last group a '=' in the
		// third or fourth position drops the second or third byte. The input length must be a
		// multiple of four, or charAt runs past the end. Example: "dXNlcjpwYXNz" decodes to
		// "user:pass".
		for (i = 0; i < sb.length(); i += 4) {
		    for (j = 0; j < 3; j++) {
	            if (j==0) {
			        dsb.append((char) ((char) (sb.charAt(i) << 2 & 0xff) +
					        	(char) (sb.charAt(i + 1) >>> 4)));
		        } else if (j==1 && (i < sb.length() - 4 ||
	                			base64.charAt(i+2) != '=')) {
			        dsb.append((char) ((char) (sb.charAt(i + 1) << 4 & 0xff) +
					        	(char) (sb.charAt(i + 2) >>> 2)));
	            } else if (j==2 && (i < sb.length() - 4 ||
				        	base64.charAt(i+3) != '=')) {
			        dsb.append((char) ((char) (sb.charAt(i + 2) << 6 & 0xff) +
					        	sb.charAt(i + 3)));
				}
	        }
		}
		
		decoded = new String(dsb);
		// Splits at the first colon, so the password may itself contain colons; an empty username
		// is rejected and nothing is appended to the caller's buffers.
		if ((ind = decoded.indexOf(':')) > 0) {
	    	username.append(decoded.substring(0, ind));
	    	password.append(decoded.substring(ind+1));
		} else {
	    	return false;
		}
		
	   	 if (remoteUser == null) {
  			remoteUser = username.toString();
	    }
	
   	 	return true;
	}
	
	/**
	 * Get the server name from the HOST header
	 */
	
	public String getServerHost()
	{
		// Computed once and cached. The name is lower-cased and anything after the last ':'
		// removed, so "Host:8080" becomes "host"; a missing or unconfigured host becomes
		// "default".
		if (serverHost == null) {
			String h = getHeader("HOST");
			
			if (h == null) {
				serverHost = "default";
			} else {
				serverHost = h.toLowerCase();
				int n = serverHost.lastIndexOf(':');
				if (n != -1)
					serverHost = serverHost.substring(0, n);
			}
			// if the server host given in the request is not valid use the default.
			if (!ServletExec.serverHosts.containsKey (serverHost)){
				serverHost = "default";
			}
		}
		return serverHost;
	}
	
	/**
	 * Return the servlet name of the current servlet.
	 * If the URI has nothing after the servlet path, null 
	 * is returned.
	 */
	
	public String getServletName()
	{
		String s;
		int ind;
		
		s = URI();
		// Skips the context path, the servlet path and the slash after it. Example: context
		// "/app", servlet path length 8, URI "/app/servlet/Foo.class/x" gives "Foo".
		ind = contextPath.length() + servletPathLen + 1;
		
		if (ind >= s.length())
			return null;
			
		s = s.substring(ind);
		
		ind = s.indexOf('/');
		if (ind != -1)
			s = s.substring(0, ind);

		if (s.endsWith(".class"))
			return s.substring(0, s.length()-6);
		
		return s;
	}
	
	/**
	 * Build the server specific version of the header name
	 */
	
	private String serverHeaderName (String s)
	{
		// Server type 0 reports headers under CGI-style names, so "content-length" is looked up as
		// "HTTP_CONTENT_LENGTH". The loop starts at 5 to leave the prefix alone.
		if (ServletExec.context.getServerType() == 0) {
			s = new StringBuffer("HTTP_" + s).toString();
			for (int i = 5; i < s.length(); i++) {
				if (s.charAt(i) == '-')
					s = s.substring(0, i) + "_" + s.substring(i+1);
			}
			return s.toUpperCase();
		} else {
			return s;
		}
	}

	public Object getAttribute(String name)
	{
	  if (name.equals("javax.servlet.request.X509Certificate")) {
	    if (this.isSecure()) {
              // A new ClientCert is built on each call for types 0, 2, 6 and 5, and type 5
              // requires this object to be a WAIRequest. Other types return whatever cert already
              // holds.
              if ((ServletExec.context.getServerType() == 2) || 
		  (ServletExec.context.getServerType() == 6) ||
                  (ServletExec.context.getServerType() == 0)) {
	        cert = new ClientCert(cmdPB, this);
              }
	      else if (ServletExec.context.getServerType() == 5) {
	        cert = new ClientCert(0, (WAIRequest) this);
	      }
	      return cert;
            } else {
                return null;
            }
	  } else {
	    return reqAttributes.get(name);
	  }
	}

	public Enumeration getAttributeNames()
	{
	  return reqAttributes.keys();
	}

	public void setAttribute(String name, Object obj)
	{
	  reqAttributes.put(name, obj);
	}

	public void removeAttribute(String name)
	{
	  reqAttributes.remove(name);
	}

	public int getContentLength()
	{
	  // -2 marks the value as not yet computed. A missing, zero, negative or non-numeric length is
	  // cached as -1.
	  if (contentLength == -2) {	
	    int len;
	    try {
	      len = getIntHeader("content-length");
	    } catch (NumberFormatException e) {
	      len = -1;
	    }
	
	    if (len > 0) {
	      contentLength = len;
	    } else {
	      contentLength = -1;
	    }
	  }

	  return contentLength;
	}

	public String getContentType()
	{
	  return getHeader("content-type");
	}

	public ServletInputStream getInputStream()
	{
	  if (reader == null)
	    return sinput;

	// Once getReader has run, getInputStream throws; setInputStream clears this.
	throw new IllegalStateException ("getReader() was already called");
	}

	public String getParameter(String name)
	{
		String sa[];
		
		if (parameters == null)
			getParameters();
			
		if (parameters != null) {
			sa = (String[]) parameters.get(name);
			if (sa == null)
				return null;
			else
				return sa[0];
		}
		
		return null;
	}

	public Enumeration getParameterNames()
	{
		if (parameters == null)
			getParameters();
			
		if (parameters != null)
			return parameters.keys();
		else
			return (new Vector()).elements();
	}

	public String[] getParameterValues(String name)
	{
		if (parameters == null)
			getParameters();
			
		// The stored array itself is returned, not a copy.
		if (parameters != null)
			return (String[]) parameters.get(name);
		else
			return null;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getRealPath(String s)
	{
		// requests within an application resolve paths through its context
		if (applInfo != null) {
			// This happens before URL decoding, so the context receives the path undecoded.
			return((ServletContext)applInfo.getContext()).getRealPath(s);
		}

		if (!(ServletExec.OS.equalsIgnoreCase("Mac OS")))
			s = Decoder.decode(s, true); // URL decode

	// Type 0 returns the native result directly, even null; types 2, 6 and 5 fall through to the
	// document directory when no path is found.
	if (ServletExec.context.getServerType() == 0) {
	  if (s.startsWith("/"))
                return ISAPINativeLib.getRealPath(cmdPB, s);
	  else
                return ISAPINativeLib.getRealPath(cmdPB, "/" + s);
	}
        else if (ServletExec.context.getServerType() == 2) {
                if (!s.startsWith("/")) {
                    s = new String("/" + s);
		}
                String Path = NSAPINativeLib.getRealPath(cmdPB, s);
                if (Path != null) {
                        return Path.replace('/', ServletExec.FS.charAt(0));
		}
	}
        else if (ServletExec.context.getServerType() == 6) {
                if (!s.startsWith("/")) {
                    s = new String("/" + s);
		}
                String Path = NSAPINativeLib.getRealPath(cmdPB, s);
                if (Path != null) {
                        return Path.replace('/', ServletExec.FS.charAt(0));
		}
        }
	else if (ServletExec.context.getServerType() == 5) {
		String Path = getAddlDocDirPath(s);
		if (Path != null) {
			return Path;
		}
	}
	
	// docDir is expected to end in a separator. Example: docDir "C:\web\" and "/a/b.html" give
	// "C:\web\a\b.html"; "/" alone gives docDir.
	s = s.replace('/', ServletExec.FS.charAt(0));
	if (s.equals(ServletExec.FS))
		return docDir;
	else if (s.startsWith(ServletExec.FS))
		return docDir + s.substring(1);
	else
		return docDir + s;
	}

   private String getAddlDocDirPath(String srcPath) {
   String addlPath = null;

	if (!srcPath.startsWith("/")) {
 	    srcPath = new String("/" + srcPath);
	}
	String serverHost;
	// The host is recomputed here without the serverHosts check that getServerHost applies; an
	// unconfigured host falls back to the "default" table below.
	String h = getHeader("HOST");
	if (h == null) {
	    serverHost = "default";
	} else {
	    serverHost = h.toLowerCase();
	    int n = serverHost.lastIndexOf(':');
	    if (n != -1)
	        serverHost = serverHost.substring(0, n);
	}

	// Check whether this host has any docDirs configured -
	Hashtable addlDocDirs = (Hashtable)WAIRequest.additionalDocDirs.get(serverHost);
	if (addlDocDirs == null) {
	    addlDocDirs = (Hashtable)WAIRequest.additionalDocDirs.get("default");
	}
	if (addlDocDirs == null) {
	    return null;
	}

	// If it has docDirs configured, look to see if this path matches
	// one of the srcPaths -
	Enumeration ep = addlDocDirs.keys();
	// Hashtable order is unspecified, so when prefixes overlap any match may win. Example: "/docs"
	// mapped to "D:\d\" turns "/docs/a/b" into "D:\d\a\b"; an exact "/docs" gives the mapped value
	// unchanged.
	while (ep.hasMoreElements()) {
		String wlsPath = (String)ep.nextElement();
		if (srcPath.equals(wlsPath)) {
			addlPath = (String)addlDocDirs.get(wlsPath);
			break;
		} else if (srcPath.startsWith(wlsPath + '/')) {
			addlPath = (String)addlDocDirs.get(wlsPath);
			if (srcPath.length() > (wlsPath.length() + 1)) {
				addlPath += srcPath.substring(wlsPath.length() + 1).replace('/', ServletExec.FS.charAt(0));
			}
			break;
		}
	}
	return addlPath;
    }

    public String getRemoteAddr()
    {
	return remoteAddr;
    }

   public String getRemoteHost()
   {
      // Return the remote host name, not the IP address...
      String remoteHostName;
      try {
        // Reverse lookup on every call; on failure the stored host value is returned.
        remoteHostName = InetAddress.getByName(remoteHost).getHostName();
      }
      catch (Exception e) {
       	 System.out.println("ServletExec: req.getRemoteHost() failed to get host name for " + remoteHost);
        remoteHostName = remoteHost;
      }
      return remoteHostName;
   }

    public String getScheme()
    {
	if (https)
	    return "https";
	return "http";
    }

	public String getServerName()
	{
		return serverName;
	}

   public int getServerPort()
   {
	return serverPort;
   }

   public String getAuthType()
	{
		String s;
		int ind;
		
		if ((s = getHeader("authorization")) != null)
			if ((ind = s.indexOf(' ')) != -1)
				return s.substring(0,ind);
		return null;
	}

	public long getDateHeader(String name)
	{
		String hname;
		String val;
		
		hname = serverHeaderName(name);
		
		for (int i=0; i < headerNames.size(); i++)
			if (((String)headerNames.elementAt(i)).equalsIgnoreCase(hname)) {
				val = (String)headerValues.elementAt(i);
				
				/* drop anything after a ';' in If-Modified-Since */

				if (name.equalsIgnoreCase("If-Modified-Since")) {
					// Here the value is cut at the first ';', and only if something comes before
					// it.
					int ind = val.indexOf(';');
					if (ind > 0)
						val = val.substring(0, ind);
				}

				try {
					// Returns milliseconds since the epoch; a value Date cannot parse is logged
					// and gives -1, as does a missing header.
					return Date.parse(val);
				} catch (IllegalArgumentException e) {
					System.out.println ("ServletExec error: getDateHeader() " + e + 
						", argument = " + val);
					e.printStackTrace();
					return -1;
				}
			}
			
		return -1;
	}
	
	/**
	 * Remove the specified header from the headers structure.
	 * @param name The name of the header to be modified.
	 */
	
	private void removeHeader(String name)
	{
		String hname;
		
		hname = serverHeaderName(name);
		
		for (int i=0; i < headerNames.size(); i++) {
			// Only the first match is removed, from both vectors together to keep them aligned.
			if (((String)headerNames.elementAt(i)).equalsIgnoreCase(hname)) {
				headerNames.removeElementAt(i);
				headerValues.removeElementAt(i);
				return;
			}
		}	
	}
	
	public String getHeader(String name)
	{
		String hname;
		
		hname = serverHeaderName(name);
		
		// Case-insensitive; only the first of several headers with the same name is returned.
		for (int i=0; i < headerNames.size(); i++)
			if (((String)headerNames.elementAt(i)).equalsIgnoreCase(hname))
				return (String)headerValues.elementAt(i);
		return null;
	}

	public Enumeration getHeaders(String name)
	{
		Vector vector = new Vector();
		String hname;
		
		hname = serverHeaderName(name);
		
		for (int i=0; i < headerNames.size(); i++)
			if (((String)headerNames.elementAt(i)).equalsIgnoreCase(hname))
				vector.addElement((String)headerValues.elementAt(i));
		return vector.elements();
	}

	public Enumeration getHeaderNames()
	{
		Vector temp;
		
		if (ServletExec.context.getServerType() != 0)
			return headerNames.elements();
			
		// Reverses serverHeaderName: drops the first five characters and turns '_' into '-', so
		// "HTTP_USER_AGENT" is listed as "USER-AGENT", still upper case. Every stored name must be
		// at least five characters long.
		temp = new Vector(headerNames.size());
	
		for (Enumeration e = headerNames.elements(); e.hasMoreElements(); ) {
			StringBuffer s = new StringBuffer(((String)e.nextElement()).substring(5));
			for (int i=0; i < s.length(); i++)
				if (s.charAt(i) == '_')
					s.setCharAt(i, '-');
			temp.addElement(s.toString());
		}
		return temp.elements();
	}

	public int getIntHeader(String name)
	{
		String hname;
		
		hname = serverHeaderName(name);
		
		for (int i=0; i < headerNames.size(); i++)
			if (((String)headerNames.elementAt(i)).equalsIgnoreCase(hname))
				return Integer.parseInt((String)headerValues.elementAt(i));
		return -1;
	}

   public String getMethod()
   {
      return method;
   }

	public String getPathInfo()
	{
		String s, x;
		int pil;	/* path/pathinfo len */
		int ind;
		
		s = URI();
		pil = contextPath.length() + servletPathLen;
		
		if (invoker) {
			// In invoker mode the class name segment belongs to the servlet path, so path info
			// starts at the next '/'. Example: "/app/servlet/Foo/x/y" with context "/app" and
			// length 8 gives "/x/y".
			if ((ind = s.indexOf('/', pil+1)) != -1) {
				if (ServletExec.OS.equals("Mac OS"))
					return s.substring(ind);
				else
					return Decoder.decode(s.substring(ind), true); // URL decode
			} else {
				return null;
			}
		}
		
		if (servletPathLen <= 0 || pil >= s.length())
			return null;

		if (ServletExec.OS.equals("Mac OS"))
			x = s.substring(pil);
		else
			x = Decoder.decode(s.substring(pil), true); // URL decode
		
		return x;
	}

	public String getPathTranslated()
	{
		String s;
		
		if ((s = getPathInfo()) != null)
			return getRealPath(s);
		else
			return null;
	}
	
	/**
	 * Takes a query string and adds it to the top of the parameters list.
	 */
	
	public void addQueryParameters (String s)
	{
		if (s != null) {
			if (parameters == null)
				getParameters();
			// The table is built first so the request's own parameters end up behind the added
			// ones.
			addParametersToTop(new Decoder(s));
		}
	}
	
	/**
	 * Takes a query string and removes it from the list.
	 */
	
	public void removeQueryParameters (String s)
	{
		if (s != null) {
			// Expects the parameter table to exist already, as after addQueryParameters with the
			// same string, which this call undoes.
			removeParametersFromTop(new Decoder(s));
		}
	}
	
	/**
	 * Sets the query string that a forward shows; its parameters are added and removed by the forward.
	 */
	public void setQueryString (String qs)
	{
		queryString = qs;
	}
	
	public String getQueryString()
	{
		return queryString;
	}

	public String getRemoteUser()
	{
		if (remoteUser == null) {
			StringBuffer u, p;
			u = new StringBuffer();
			p = new StringBuffer();
			// Fills remoteUser from the authorization header as a side effect; it stays null if
			// that header is missing or malformed.
			UsernamePassword(u, p);
		}
		return remoteUser;
	}

	public String getRequestURI()
	{
		return URI();
	}

	public String getServletPath()
	{
		String s;
		String sp;
		int aprl;	/* contextPath len */
		int ind, pil;
		
		s = URI();
		aprl = contextPath.length();
		pil = aprl + servletPathLen;

		if (servletPathLen > 0) {
			// For the invoker the servlet path includes the class name segment, so the example
			// above yields "/servlet/Foo". With no servlet path length, everything after the
			// context path counts.
			if (invoker) {
				if ((ind = s.indexOf('/', pil+1)) != -1) {
					sp = s.substring(aprl, ind); 
				} else {
					sp = s.substring(aprl);
				}
			} else {
				sp = s.substring(aprl, pil);
			}
		} else {
			sp = s.substring(aprl);
		}
		
		if (ServletExec.OS.equals("Mac OS"))
			return sp;
		else
			return Decoder.decode(sp, true);

	}

   /**
    * Gets the character encoding of the request.
    */
   public String getCharacterEncoding()
   {
      return Response.convertCharSetToCharEncoding(Response.getCharSet(getHeader("content-type")));
   }

   /**
    * Gets the reader of the request.
    */
   public BufferedReader getReader() throws IOException
   {
      if (reader == null)
      {
         String encoding = getCharacterEncoding();
         InputStreamReader inputStreamReader;
         // getInputStream is called before reader is assigned, so its check still passes here.
         if (encoding != null)
            inputStreamReader = new InputStreamReader(getInputStream(), encoding);
         else
            inputStreamReader = new InputStreamReader(getInputStream());  // use default encoding

         reader = new BufferedReader(inputStreamReader);
      }
      return reader;
   }


  //************************************************************
  //
  // Cookie support
  //	

	protected void ExtractCookies()
	{
		String cValue;
		Vector tempCookies = new Vector();

		cValue = getHeader("Cookie");
		if (cValue == null) {
			return;
		}

		// Parsing starts at index 0; the version-0 loop does not skip a leading $Version pair, so
		// that pair is read like any other.
		int sCtr = 0;
		int eCtr=0;
		int cVers = 0;
		int i;

		// get the cookie Version and skip to after it if present
		if (cValue.startsWith("$Version")) {
			// The version value ends at the first ';' or ',', whichever comes first. Surrounding
			// quotes are stripped, so $Version="1" gives 1; a value that will not parse is logged
			// and version 0 is used.
			int t = cValue.indexOf('=');
			eCtr = cValue.indexOf(';');
			int t2 = cValue.indexOf(',');  // find 1st comma

			// take the smaller effective index if both ; and , are present.
			if (eCtr == -1) {
				eCtr = t2;
				}
			else
			// if semicolon was *after* comma use comma
			if (t2 != -1 && t2 < eCtr) {
				eCtr = t2;
				}

			String s = cValue.substring(t+1,eCtr).trim();
			if (s.charAt(0) == '"' &&
				s.charAt(s.length()-1) == '"') {
				s = s.substring(1, s.length() - 1);
			}
			try {
				cVers = Integer.parseInt(s);
			}
			catch (NumberFormatException e) {
				System.out.println("ServletExec: bad cookie version exception: " + e);
				e.printStackTrace();
			}
			}

		// VERSION 0 support
		if (cVers == 0) {
			// name=value pairs separated by ';', parsed from the start of the header
		  while ((eCtr = cValue.indexOf('=', sCtr)) != -1)
		  {
			// do the name of the cookie first
			String cNameToAdd = cValue.substring(sCtr,eCtr).trim();  // name
			// then the value of the cookie
			sCtr = eCtr+1;
			// Each value runs to the next ';' and is trimmed; the last pair needs no trailing ';'.
			eCtr =  cValue.indexOf(';', sCtr);
			if (eCtr != -1) {
				String cookieVal = cValue.substring(sCtr, eCtr).trim();
				try {
					Cookie c = new Cookie(cNameToAdd, cookieVal);
					tempCookies.addElement(c);
				}
				catch (IllegalArgumentException e1)
				{
					// A name the Cookie class rejects is logged and skipped, and parsing goes on
					// with the next pair.
					System.out.println("WARNING: received an illegal cookie name: " + cNameToAdd);
				}

				sCtr = eCtr + 1;
				continue;	// check for more semicolon separated tokens and bale if none
			} else {
				// No more ;'s, this is the last value of the cookie received
				String cookieVal = cValue.substring(sCtr).trim();
				try {
					Cookie c = new Cookie(cNameToAdd, cookieVal);
					tempCookies.addElement(c);
				}
				catch (IllegalArgumentException e2)
				{
					System.out.println("WARNING: received an illegal cookie name: " + cNameToAdd);
				}
				break;
			}
	      } // while
	  } // version 0

	  // VERSION 1 support
	  else if (cVers == 1) {
	  // name="value" pairs, each optionally followed by $Path and $Domain attributes

	  Cookie c=null;
	  // Parsing resumes after the separator that ended the $Version pair.
	  i = eCtr + 1;  // start with the next char after the $Version token
      while (i < cValue.length()) {
	 for (; i < cValue.length() && cValue.charAt(i)==' '; i++) {}
	 if (i == cValue.length()) {
		System.out.println("ServletExec: bad cookie header (no name): " + cValue);
		break;
	 }
	 eCtr = i;
	 for (; eCtr < cValue.length() && cValue.charAt(eCtr)!='='; eCtr++) {}
	 if (eCtr == cValue.length()) {
		System.out.println("ServletExec: bad cookie header (no equal): " + cValue);
		break;
	 }
	 String cNameToAdd = cValue.substring(i,eCtr).trim();
	 sCtr = eCtr+1;

	 for (; sCtr < cValue.length() && cValue.charAt(sCtr)==' '; sCtr++) {}
	 if (sCtr == cValue.length()) {
		System.out.println("ServletExec: bad cookie header (no value): " + cValue);
		break;
	 }

	 String cookieVal;
	 // value may be quoted - get value
	 if (cValue.charAt(sCtr) == '"') {
		eCtr = sCtr+1;
		for (; eCtr < cValue.length() && cValue.charAt(eCtr) != '"'; eCtr++) { }
		 if (eCtr == cValue.length()) {
			 System.out.println("ServletExec: bad cookie header (missing quote): " + cValue);
			 break;
		 }
		cookieVal = cValue.substring(sCtr+1, eCtr);
		for (i=eCtr+1; i<cValue.length() && cValue.charAt(i) != ';' && cValue.charAt(i)!=','; i++) { }
		i++;
	 } else {
		for (eCtr=sCtr; eCtr<cValue.length() && cValue.charAt(eCtr) != ';' && cValue.charAt(eCtr)!=','; eCtr++) { }
		if (eCtr < cValue.length()) {
		  cookieVal = cValue.substring(sCtr, eCtr).trim();
		} else {
		  cookieVal = cValue.substring(sCtr).trim();
		}
		i = eCtr + 1;
	 }
	 // $Path and $Domain attach to the cookie just before them and are ignored when none is
	 // pending. A cookie is only added once the next plain name or the end of the header is
	 // reached.
	 if (cNameToAdd.startsWith("$Path")) {
	 	if (c != null) {
	 		c.setPath(cookieVal);
		}
	 } else if (cNameToAdd.startsWith("$Domain")) {
	 	if (c != null) {
	    	c.setDomain(cookieVal);
		}
	 } else {
	 	if (c != null) {
			tempCookies.addElement(c);
			c = null;
		}
	    // there may be '=' in the value so don't have colon restriction
		try {
		    c = new Cookie(cNameToAdd, cookieVal);
	            c.setVersion(1);
		}
		catch (IllegalArgumentException e) {
		    c = null;
		    System.out.println("WARNING: received an illegal cookie name: " + cNameToAdd);
		}
	 }
	}

	// Also reached after a malformed-header break, so cookies completed before the error are kept.
	if (c != null) {
		tempCookies.addElement(c);
		  }
	  }	// VERSION = 1 support
	  else {
		  System.out.println("ServletExec: bad cookie version: " + cVers);
	  }

	// With no cookies the field stays null; getCookies turns that into an empty array.
	if (tempCookies.size() > 0){
		//creates a Cookie array based on the vector
		cookies = new Cookie[tempCookies.size()];
	
		for (i = 0; i < tempCookies.size(); i++)
		{
		  cookies[i] = (Cookie)tempCookies.elementAt(i);
		}
	}
	else{
		return;
	}
	}
	
//----------------------------------------------------------------------------------------------------

  public Cookie[] getCookies()
  {
    if (cookies == null) {
      return new Cookie[0];
    }
    return  cookies;
  }

  public HttpSession getSession()
  {
    return  getSession(true);
  }

  public HttpSession getSession (boolean create)
  {
	  if (!setSessionInfo) {
	  	SetSessionInfo();
	  }

    // if the callee hosts has disabled sessions then return null
	  if (!sessionContext.getSessionsEnabled()) {
      return null;
    }

    if (session != null) {
		// There is a current session attached to the request
		// make sure it hasn't been invalidated before returning it
		if (!session.getInvalidated()) {
	  		return  session;
		} 
		else if (create) {

			// Essentially create the new SEHttpSession....
			StringBuffer sessionIdBuffer = new StringBuffer(20);
			session = (SEHttpSession) sessionContext.createSession(sessionIdBuffer);
			sessionId = sessionIdBuffer.toString();	// this will be used for the cookie later on
			urlSessionId = null;	// this will be used for the URL later on
			idFromCookie = false;	// the new session can't be set from the cookie
			idFromURL = false;

			return session;
		}
		else {
	  		return null;
		}
    }

    // if there is no SEHttpSession attached to this request but there is a sessionId annotated
    // then the appropriate registered session must get looked for.

    if (sessionId != null) {
      // A requested id that matches no registered session leaves session null; with create set, a
      // new id then replaces the requested one.
      session = (SEHttpSession) sessionContext.getTheSession(sessionId);
      if (session != null) {
      	UpdateSessionInfo(session);
      }

    }

    // if session is null that means there was either no id or nothing was found using the id
    // and we need to automatically create a session. Also if 'create' set to true
    // so that a new id string will be generated also.
    if (session == null && create) {
      StringBuffer sessionIdBuffer = new StringBuffer(20);
      session = (SEHttpSession) sessionContext.createSession(sessionIdBuffer);
      sessionId = sessionIdBuffer.toString();	// this will be used for the cookie later on
    }

    return  session;
  }

  protected void SetSessionInfo() {

	// Set first so the early return for disabled sessions is not repeated on every call. The
	// session context chosen here stays fixed; a later setContextPath does not change it.
	setSessionInfo = true;

    // if there is an appl context for this request then get sessionContext from there
    // otherwise use the serverhost context.
    if (applInfo != null) {
    	sessionContext = applInfo.sessionContext;
    }
    else {
    	sessionContext = info.sessionContext;
    }

    // if the callee hosts has disabled sessions then there is nothing to look up
    if (!sessionContext.getSessionsEnabled()) {
      return;
    }

	// need to check the cookies to determine if the cookie was set, and version...
    if (cookies != null && sessionContext.getCookiesEnabled()){
		// ok the cookies were enabled and they were present, look for the session name...
		for (int i = 0; i < cookies.length; i++){
		  if (cookies[i].getName().equals(sessionContext.getCookieName())) {
	    		sessionId = cookies[i].getValue();
                cookieVersion = cookies[i].getVersion();
	    		idFromCookie = true;
	    		break;
		  }
		}
    }

    // if there was no cookie, or cookies are disabled then check the URL if urlrewriting is enabled
    if (sessionId == null && sessionContext.getUrlrewriting() && urlSessionId != null) {
      sessionId = urlSessionId;
      idFromURL = true;
    }

  }

  private void UpdateSessionInfo(SEHttpSession session) {

	// this method will update the new SEHttpSession (if it is new) with information about
	// this request
	session.setLastAccessedTime(System.currentTimeMillis());	//set the last accessed time to this request's time

	// Only on the first request that finds a new session: the new flag is cleared and the way the
	// id arrived is recorded.
	if (session.isNew()) {
		//session was just created, on creation the newession attribute is  still set
		//to true, set it to false now
		session.setNewSession(false);
		//in our implementation if sessions are enabled, we always interrogate the URL or Cookies
		//for the session ID so it has been detemined
		session.setCookieSupportDetermined(true);

		//now establish the mechnisms by which the request got to this Session
		if (idFromCookie){
			session.setUsingCookies(true);
			session.setUsingURL(false);
		}
		else if (idFromURL) {
			session.setUsingCookies(false);
			session.setUsingURL(true);
		}
		else {
			session.setUsingCookies(false);
			session.setUsingURL(false);
		}

	}

  }



  public String getRequestedSessionId()
  {
	//
	// need to check the cookies to determine if the cookie was set, and version...
	//

	if (!setSessionInfo) {
		SetSessionInfo();
	}

      return sessionId;
  }

  public boolean isRequestedSessionIdValid()
  {
	  // Attaches a looked-up session as a side effect, updating its last-accessed time; also true
	  // for a session created earlier in this request.
	  if (getSession(false) == null) {
		  return false;
	  }
      return true;
  }

  public boolean isRequestedSessionIdFromCookie()
  {
	    if (!setSessionInfo) {
		SetSessionInfo();
	    }
	return  idFromCookie;
  }

  /** @deprecated */
  public boolean isRequestedSessionIdFromUrl()
  {
	    if (!setSessionInfo) {
		SetSessionInfo();
	    }
	return  idFromURL;
  }

  public boolean isRequestedSessionIdFromURL()
  {
	    if (!setSessionInfo) {
		SetSessionInfo();
	    }
	return  idFromURL;
  }


  public RequestDispatcher getRequestDispatcher(String path) {
      if (!path.startsWith("/")) {
          // relative to the request's path inside its context
          String base = uri.substring(contextPath.length());
          int ind = base.lastIndexOf('/');
          path = new StringBuffer(base.substring(0, ind+1) + path).toString();
      }

    if (applInfo == null)
      return  info.getContext().getRequestDispatcher (path, this);
    else
      return  applInfo.getContext().getRequestDispatcher (path, this);
  }

  public String getContextPath()
  {
    return  contextPath;
  }

  public Principal getUserPrincipal()
  {
    return  null;
  }

  public boolean isSecure()
  {
    return  https;
  }

  public boolean isUserInRole(String role)
  {
    return  false;
  }

  public Enumeration getLocales()
  {
               
       String alAsString = "";
       alAsString = getHeader("Accept-Language");
       if (alAsString == null)
	{
		Vector locales = new Vector(1);
		locales.addElement(Locale.getDefault());
		return locales.elements();
	}
       StringTokenizer st = new StringTokenizer (alAsString, ",");
       Vector locales = new Vector();
       Vector qList = new Vector();

            // a wildcard entry names no locale and is skipped
       String langTag = "";
       String  lang   = "";
       String  reg    = "";
       Float   qVal;
       int     q2;
       int     r2;

       while (st.hasMoreTokens()) {
           langTag = st.nextToken().trim();
           if (!langTag.equals("*")) {
               reg   = "";
               qVal  = new Float(1.0F);
               r2 = langTag.indexOf("-");
               q2 = langTag.indexOf(";");

               if (r2 == -1) {
                   if (q2 == -1)
                       lang = langTag;
                   else
                       lang = langTag.substring(0,q2).trim();
               }
               else {
						lang=langTag.substring(0, r2).trim();
                   if (q2 == -1)  {
                       reg=langTag.substring(r2 + 1);
                   }
                   else {
                   	reg=langTag.substring(r2 + 1, q2).trim();
                   }
               }
               // A q value that will not parse leaves the default 1.0.
               if (q2 != -1) {
                   q2 = langTag.indexOf("=", q2);
                   if (q2 != -1) {
                       try {
			   qVal = new Float(langTag.substring(q2 + 1).trim());
                       } catch (NumberFormatException notNicelyFormatted) {
                           ; // Sometimes strangely formatted
                       }
                   }
               }

               // keep the locales sorted by descending quality value
               int size = qList.size();
               int   j = 0;

               // Inserting only before a strictly smaller q keeps equal values in header order.
               // Example: "fr;q=0.5, en-US" yields en_US, then fr.
               while (j < size) {
                   Float  curFloat = (Float)qList.elementAt(j);
                   if (qVal > curFloat) {
                       locales.insertElementAt(new Locale(lang,reg),j);
                       qList.insertElementAt(qVal,j);
                       break;
                   }
                   j++;
               }
               if (j == size) {
                   locales.addElement(new Locale(lang,reg));
                   qList.addElement(qVal);
               }
           }
       }
       return locales.elements();
  }

  public Locale getLocale()
  {
    Enumeration locales = getLocales();
    // Empty when the header held only "*".
    if (!locales.hasMoreElements())
      return Locale.getDefault();
    return  (Locale)locales.nextElement();
  }
  	
}
