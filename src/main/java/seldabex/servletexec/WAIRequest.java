package seldabex.servletexec;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
* This object contains all the call-specific information for a call which is
* coming in from the Java WAI library.
*/

public final class WAIRequest extends Request
{
	public static Hashtable root = new Hashtable(1);
	public static Hashtable additionalDocDirs = new Hashtable();

	/** The current HttpServerRequest object for this request. **/
	protected HttpServerRequest waiRequest;
	private String serverProtocol;
	private Hashtable cachedHeaders;
	private boolean calledIsSecure = false;

	/**
	* Creates the request over the WAI request object, with a pseudo input
	* stream for the POST data.
	**/
	public WAIRequest(String args, byte[] postInput, Object request)
	{
		this.waiRequest = (HttpServerRequest)request;
		remoteAddr = null;
		remoteHost = null;
		serverName = null;
		serverPort = -1;
		serverProtocol = null;
		cachedHeaders = new Hashtable();

		this.sinput = new SEInputStream(0, this);
		this.postArgs = postInput;

		info = (ServerHostInfo)ServletExec.serverHosts.get(this.getServerHost());

		docDir = null;

		String host = this.getHeader("host");
		if (host != null)
			docDir = (String) WAIRequest.root.get(getServerHost());
		if (docDir == null)
			docDir = (String) WAIRequest.root.get("default");

		firstLine = args;
		ExtractCookies();

		// See whether a session ID came as a jsessionid= parameter.
		// Assume:
		//   1) ";jsessionid=" is at most once in firstLine, and that
		//   2) the SESSIONID value is precisely 20 characters long.
		int urlSessionIdStart;
		if ((urlSessionIdStart = firstLine.indexOf(";jsessionid=")) != -1)
		{
			int urlSessionIdEnd = (urlSessionIdStart + ";jsessionid=".length() + 20);
			urlSessionId = firstLine.substring(urlSessionIdStart + ";jsessionid=".length(), urlSessionIdEnd);
			firstLine = (firstLine.substring(0, urlSessionIdStart)) + (firstLine.substring(urlSessionIdEnd));
		}

		int s = firstLine.indexOf(' ');
		int e = firstLine.indexOf(' ', s + 1);

		this.method = firstLine.substring(0,s);
		this.url = firstLine.substring(s+1, e);
		// Chop-off the protocol and host, part if it exists
		if (this.url.regionMatches(true, 0, "http://", 0, 7))
		{
			int urlSlashIndex = url.indexOf('/', 7);
			if (urlSlashIndex != -1)
				this.url = this.url.substring(urlSlashIndex);
		}
		int qindex = this.url.indexOf('?');
		if (qindex > 0)
		{
			this.uri = this.url.substring(0, qindex);
			this.queryString = this.url.substring(qindex + 1);
		}
		else
		{
			this.uri = this.url;
			this.queryString = null;
		}
		this.protocol = firstLine.substring(e + 1);
		https = waiRequest.isSecure();
		if (isSecure())
		{
			setAttribute("javax.servlet.request.X509Certificate", "");
		}
	}

	public String getRemoteAddr()
	{
		if (remoteAddr == null)
		{
			remoteAddr = waiRequest.getRequestRemoteAddr();
			if (remoteAddr == null)
				remoteAddr = "unknown";
		}
		return remoteAddr;
	}

	public String getRemoteHost()
	{
		if (remoteHost == null)
		{
			remoteHost = waiRequest.getRequestRemoteHost();
			if (remoteHost == null)
				remoteHost = "unknown";
		}
		return remoteHost;
	}

	/* force getRemoteUser() to parse the Authorization header */
	public String getRemoteUser()
	{
		if (remoteUser == null)
		{
			if (getHeader("Authorization") != null)
				return super.getRemoteUser();
			else
				remoteUser = "unknown";
		}
		if (remoteUser.equals("unknown"))
			return null;
		return remoteUser;
	}

	public String getServerName()
	{
		if (serverName == null)
		{
			String host = getHeader("host");
			if (host != null)
			{
				int i = host.indexOf(':');
				if (i != -1)
					serverName = host.substring(0, i);
				else
					serverName = host;
			}
			else
				serverName = waiRequest.getHost();
		}
		return serverName;
	}

	public int getServerPort()
	{
		if (serverPort == -1)
		{
			serverPort = waiRequest.getPort();
		}
		return serverPort;
	}

	public String getProtocol()
	{
		if (serverProtocol == null)
		{
			serverProtocol = waiRequest.getRequestProtocol();
			if (serverProtocol == null)
				serverProtocol = "unknown";
		}
		return serverProtocol;
	}

	public long getDateHeader(String key)
	{
		String date = getHeader(key);
		if (date != null)
		{
			// deal with appended attributes
			if (key.equalsIgnoreCase("If-Modified-Since"))
			{
				int i = date.indexOf(';');
				if (i > 0)
					date = date.substring(0, i);
			}
			try
			{
				return Date.parse(date);
			}
			catch (IllegalArgumentException exception)
			{
				System.out.println("ServletExec error: getDateHeader() " + exception + ", argument = " + date);
			}
		}
		return -1L;
	}

	/**
	* Returns the value for the request header specified.
	* If the header is not present in the request, then null is returned.
	**/
	public String getHeader(String key)
	{
		key = key.toLowerCase();
		String value = (String) cachedHeaders.get(key);
		if (value == null)
		{
			value = waiRequest.getRequestHeader(key);
			if (value != null)
			{
				cachedHeaders.put(key, value);
			}
		}
		return value;
	}

	/**
	* Returns an enumeration of the request header names.
	**/
	public Enumeration getHeaderNames()
	{
		return waiRequest.getRequestHeaderNames();
	}

	public int getIntHeader(String key)
	{
		String integer = getHeader(key);
		if (integer != null)
			return Integer.parseInt(integer);
		else
			return -1;
	}

	/**
	* Retrieve any POST data, reading from the client whatever was not
	* already supplied.
	**/
	public String PostArgs()
	{
		int contentLen = getContentLength();

		if (contentLen > 0)
		{
			if (postArgs != null)
			{
				if (contentLen > postArgs.length)
				{
					// keep the body, so a later call (getParameter after PostArgs) gets it again
					byte[] rest = readClient(contentLen - postArgs.length);
					byte[] all = new byte[postArgs.length + rest.length];
					System.arraycopy(postArgs, 0, all, 0, postArgs.length);
					System.arraycopy(rest, 0, all, postArgs.length, rest.length);
					postArgs = all;
					return new String(postArgs);
				}
				else
					return new String(postArgs);
			}
			else
				return new String(readClient(contentLen));
		}
		return null;
	}

	/**
	* Reads number of bytes specified from Client.
	**/
	public byte[] readClient(int numBytes)
	{
		try
		{
			byte[] responseBytes = new byte[numBytes];
			byte[] newBuffer = new byte[4096];
			int readLen = 0;
			int expectedBytes = numBytes;
			while (expectedBytes > 0)
			{
				if (expectedBytes < 4096)
					newBuffer = new byte[expectedBytes];

				readLen = waiRequest.ReadClient(newBuffer);

				if (readLen == 0)
					expectedBytes = 0;
				else if (readLen > expectedBytes)
					System.arraycopy(newBuffer, 0, responseBytes, (numBytes - expectedBytes), expectedBytes);
				else
					System.arraycopy(newBuffer, 0, responseBytes, (numBytes - expectedBytes), readLen);
				expectedBytes -= readLen;
			}
			return responseBytes;
		}
		catch (Exception e)
		{
			System.out.println("ServletExec: readClient() exception: " + e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	* Writes number of bytes specified to Client.
	**/
	public byte writeClient(byte[] buf, int bytes)
	{
		if (bytes > buf.length)
		{
			System.out.println("ServletExec: writeClient(): the length is more than the data.");
			return -1;
		}
		if (buf.length == bytes)
		{
			int err = waiRequest.WriteClient(buf);
			if (err == -1)
			{
				return -1;
			}
		}
		else
		{
			byte[] temp = new byte[bytes];
			System.arraycopy(buf, 0, temp, 0, bytes);
			int err = waiRequest.WriteClient(temp);
			if (err == -1)
			{
				return -1;
			}
		}
		return 0;
	}
}
