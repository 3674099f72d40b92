/*
 * Collects the status, headers, cookies and body settings of one HTTP response and turns them into
 * the status line and header block. Body bytes go to a JSOutputStream, which may be wrapped by a
 * PrintWriter whose encoding comes from the content type, the locale or the request's
 * Accept-Charset header. getResponseHeader builds the header text once; it first gives servlet
 * filters a chance to take over by content type. It adds a session cookie when one is due. It also
 * rewrites URLs with a jsessionid, forwards error statuses to configured error pages, and resets
 * buffered state while nothing is committed.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Response implements the HttpServletResponse interface.
 *
 */
public final class Response
    implements
        HttpServletResponse
    {
    /**
     * Prefixes matched case-insensitively by convertCharSetToCharEncoding to map whole families of
     * charset names.
     */
    private static final String iso8859 = "iso-8859-";
    private static final String windows = "Windows-";
    private static final String mac = "x-mac-";

    /**
     * Buffered body stream that receives every byte of the body; the writer, when created, wraps
     * this same stream.
     */
    private JSOutputStream      output;
    private PrintWriter         outputWriter = null;
    private Request             request;
    /**
     * Set by the first getResponseHeader call that passes the sendHeader check, so the header text
     * is produced at most once per response.
     */
    private boolean             sentHeader = false;
    private boolean             cached = false;
    /**
     * Fixed at construction; when false, getResponseHeader returns no header text at all.
     */
    private boolean             sendHeader;
    /**
     * Stored as text so it can be appended directly; null means no Content-Length line is emitted.
     */
    private String              contentLength = null;
    private String              contentType = null;
    private Locale              locale = null;
    /**
     * Null until a status is set; getResponseHeader then defaults it to 200.
     */
    private String              statusCode = null;
    private String              statusMsg = "";
    /**
     * headerNames, lowerHeaderNames and headerValues are parallel lists: entry i of each describes
     * the same header, so every add and remove touches all three at the same index.
     */
    private Vector              headerNames = new Vector ();

    // Automatically convert all added header names to lower case and
    // keep them here is another Vector.
    private Vector              lowerHeaderNames = new Vector ();
    private Vector              headerValues = new Vector ();
    private Vector              cookies = new Vector();
    private boolean             allowFilter = true;
    private String              filter = null;
    private boolean             inChain = false;
    /**
     * Shared across all responses and filled only by InitStatusMsgs; before that call
     * setStatus(int) finds no text and uses an empty message.
     */
    private static Hashtable statMsgs = new Hashtable();
    private ServerHostInfo info;
    public Request getRequest (){
	return request;
	}

    private ApplicationInfo applInfo = null;

    public void setApplicationInfo (ApplicationInfo applInfo){
	this.applInfo = applInfo;
	}

    /**
     * The response_header text is parsed into the header lists before any servlet code runs, so
     * those headers are sent along with any the servlet adds.
     */
    public Response (int bufferSize, Request request,
	    boolean sendHeader, String response_header,
	    ServerHostInfo info)
	    {
	    this.output = new JSOutputStream(bufferSize, this);
	    this.request = request;
	    this.sendHeader = sendHeader;
	    this.info       = info;
	    ParseResponseHeader(response_header);
	    }


    /**
     * Reads "name:value" lines, each ending in '\n'. The text after the colon is kept as is, so
     * "X-A: 1\n" gives the name "X-A" and the value " 1". The loop stops at the first colon that
     * has no later newline, so a final line without '\n' is dropped.
     */
    private void ParseResponseHeader (String headers)
	{
	int len;
	int colon;
	int nlinx;
	int valIndex;
	int currentIndex;
	
	if (headers == null)
	    return;

	currentIndex = 0;
	nlinx = 0;
	len = headers.length();
	while ((nlinx < len) && ((colon = headers.indexOf(':', currentIndex)) != -1))
	    {
	    String name  = headers.substring(currentIndex, colon);
	    String value = null;
	    valIndex = colon + 1;

	    if ((nlinx = headers.indexOf('\n', valIndex)) != -1)
		{
		    value = headers.substring(valIndex, nlinx);
		    nlinx++;
		}
	    else
		{
		break;
		}
	    // The next search for a colon starts just past the newline, so colons inside earlier
	    // values never start a new name.
	    currentIndex = nlinx;  // set up for next header
	    headerNames.addElement(name);
	    lowerHeaderNames.addElement(name.toLowerCase());
	    headerValues.addElement(value);
	    }
	}

    /**
     * Clears the status, headers, filter and chain flags and resets the stream, so the object can
     * serve again. The writer, locale and cookie list are left as they are.
     */
    public void resetResponseData()
	{
	sentHeader = false;
	cached = false;
	contentLength = null;
	contentType = null;
	statusCode = null;
        statusMsg = new String("");
	headerNames = new Vector();
	lowerHeaderNames = new Vector();
	headerValues = new Vector();
	allowFilter = true;
	filter = null;
	inChain = false;
	output.reset();
	}

    public void flush () throws IOException
	{
	// Writer first, so characters it still holds reach the byte stream before that stream is
	// flushed.
	if (outputWriter != null)
	    outputWriter.flush();
	output.flush();
	}

    public void close() throws IOException
        {
        closeWriter();
        output.close();
        }

    /* flush the writer and let it go; the stream stays open */
    public void closeWriter() throws IOException
	{
	if (outputWriter != null)
	    {
	    outputWriter.flush();
	    outputWriter = null;
	    }
	}

    public void setAllowFilter (boolean allow)
	{
	allowFilter = allow;
	}

    public void setInChain (boolean inChain)
	{
	this.inChain = inChain;
	// The stream keeps its own copy of the chain flag, so both must change together.
	output.setInChain(inChain);
	}

    public String getStatus ()
	{
	return statusCode;
	}

    public String getStatusMsg ()
	{
	return statusMsg;
	}

    public void setCached ()
	{
	cached = true;
	}

    public boolean getCached ()
	{
	return cached;
	}

    public String getFilter ()
	{
	return filter;
	}

    public PipedInputStream getPipedInput ()
	{
	return output.getPipedInput();
	}

    /**
     * Must run once before setStatus(int) can supply standard reason phrases; the table is keyed
     * by Integer code.
     */
    public static void InitStatusMsgs ()
	{
	statMsgs.put(new Integer(100), "Continue");
	statMsgs.put(new Integer(101), "Switching Protocols");
	statMsgs.put(new Integer(200), "OK");
	statMsgs.put(new Integer(201), "Created");
	statMsgs.put(new Integer(202), "Accepted");
	statMsgs.put(new Integer(203), "Non-authoritative Information");
	statMsgs.put(new Integer(204), "No content");
	statMsgs.put(new Integer(205), "Reset content");
	statMsgs.put(new Integer(206), "Partial content");
	statMsgs.put(new Integer(300), "Multiple choices");
	statMsgs.put(new Integer(301), "Moved permanently");
	statMsgs.put(new Integer(302), "Moved temporarily");
	statMsgs.put(new Integer(303), "See other");
	statMsgs.put(new Integer(304), "Not modified");
	statMsgs.put(new Integer(305), "Use proxy");
	statMsgs.put(new Integer(400), "Bad request");
	statMsgs.put(new Integer(401), "Unauthorized");
	statMsgs.put(new Integer(402), "Payment Required");
	statMsgs.put(new Integer(403), "Forbidden");
	statMsgs.put(new Integer(404), "Not found");
	statMsgs.put(new Integer(405), "Method Not Allowed");
	statMsgs.put(new Integer(406), "Not acceptable");
	statMsgs.put(new Integer(407), "Proxy authentication required");
	statMsgs.put(new Integer(408), "Request timeout");
	statMsgs.put(new Integer(409), "Conflict");
	statMsgs.put(new Integer(410), "Gone");
	statMsgs.put(new Integer(411), "Length required");
	statMsgs.put(new Integer(412), "Precondition failed");
	statMsgs.put(new Integer(413), "Request entity too large");
	statMsgs.put(new Integer(414), "Request URI too long");
	statMsgs.put(new Integer(415), "Unsupported media type");
	statMsgs.put(new Integer(500), "Internal server error");
	statMsgs.put(new Integer(501), "Not implemented");
	statMsgs.put(new Integer(502), "Bad gateway");
	statMsgs.put(new Integer(503), "Service unavailable");
	statMsgs.put(new Integer(504), "Gateway timeout");
	statMsgs.put(new Integer(505), "HTTP version not supported");
	}

    /**
     * Returns null in three cases: the header was already produced, headers are disabled, or the
     * response is in a chain. It also returns null when a filter claims the content type; then
     * getFilter reports the filter's name. Only when none of these apply is the full header block
     * returned, ending with the blank line.
     */
    public String getResponseHeader ()
	{
	String extension;
	if ((sentHeader) || (!sendHeader))
	    return null;
        // Marked before the chain and filter checks, so even a call that returns null counts as
        // having sent the header.
        sentHeader = true;
	if (inChain)
	    return null;
	if (contentType == null)
	    contentType = "text/html";
	
	if ((allowFilter) && (info != null))
	    {
	    // Parameters are cut off before the filter lookup, so "text/html; charset=utf-8" is looked
	    // up as "text/html".
	    int semicolon = contentType.indexOf(';');
	    if (semicolon == -1)
		extension = contentType;
	    else
		extension = contentType.substring(0, semicolon);
	    if (info.servletFilters.containsKey(extension))
		{
		filter = (String)(info.servletFilters.get(extension));
		return null;
		}
	    }

        StringBuffer buffer = new StringBuffer(256);

	if (statusCode == null)
	    {
	    buffer.append("HTTP/" + ServletExec.httpVersion + " 200 OK\r\n");
	    statusCode = new String("200");
	    statusMsg  = new String("OK");
	    }
	else
	    {
	    buffer.append("HTTP/" + ServletExec.httpVersion + " " +
	        statusCode + " " + stripLineBreaks(statusMsg) + "\r\n");
	    }
	
	// The checks are case-insensitive because they use the lower-cased name list; a
	// servlet-supplied Date, Server or Content-Type replaces the default.
	if (! lowerHeaderNames.contains("date"))
	    {
	    Calendar cal = Calendar.getInstance(Locale.ENGLISH);
	    // The zone offset of the current instant is subtracted, so the local wall-clock fields now
	    // show UTC. For example, at an offset of +2 hours, 14:00 local becomes 12:00 before being
	    // labelled GMT.
	    long localOffsetFromUTC = cal.getTimeZone().getOffset(cal.getTime().getTime());
	    localOffsetFromUTC = -localOffsetFromUTC;
	    cal.add(cal.MILLISECOND, (int)localOffsetFromUTC);
	    DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
	    buffer.append("Date: " + format.format(cal.getTime()) + "\r\n");
	    }
	
	if (! lowerHeaderNames.contains("server"))
	    {
	    buffer.append("Server: " + ServletExec.context.getServerInfo() + "\r\n");
	    }

	if (! lowerHeaderNames.contains("content-type"))
	    {
	    buffer.append("Content-Type: " + stripLineBreaks(contentType) + "\r\n");
	    }

	if ((contentLength != null) && ! lowerHeaderNames.contains("content-length"))
	    {
	    buffer.append("Content-Length: " + contentLength + "\r\n");
	    }

	// Custom headers are written in insertion order after the defaults; duplicates from addHeader
	// each get their own line.
	for (int ii = 0; ii < headerNames.size(); ii++)
	    {
	    buffer.append(headerNames.elementAt(ii) + ": " +
		headerValues.elementAt(ii) + "\r\n");
	    }
	// add session info to cookie list if necessary
	AddSessionCookie();
	
	// add cookies
	AppendCookies(buffer);

	buffer.append("\r\n");
	
	return buffer.toString();
	}

    //
    // public ServletOutputStream javax.servlet.ServletResponse.getOutputStream()
    //
    public ServletOutputStream getOutputStream () throws IOException
	{
	// The stream and the writer are exclusive: once getWriter has created a writer, the raw stream
	// is refused until closeWriter drops it.
	if (outputWriter == null)
	    return output;
	
	throw new IllegalStateException("getWriter() was already called");
	}

    //
    // public void javax.servlet.ServletResponse.setContentLength(int len)
    //
    public void setContentLength (int len)
	{
	contentLength = String.valueOf(len);
	}

    //
    // public void javax.servlet.ServletResponse.setContentType(String type)
    //
    public void setContentType (String type)
	{
	contentType = type;
	}

    //
    // public boolean containsHeader(String)
    //
    public boolean containsHeader (String name)
	{
	// Case-insensitive match against the lower-cased list.
	return (lowerHeaderNames.contains(name.toLowerCase()));
	}

    //
    // public void setStatus(int, String)
    //
    public void setStatus (int stat, String msg)
	{
	// Look for a JSP or servlet to handle this status code, as
	// specified by an error-page element in the web.xml file.

	// Only call error page or servlet if we haven't been here already...
	if (applInfo != null && request.getAttribute("javax.servlet.error.status_code") == null) 
	    {
	    String page = (String)applInfo.errorPageForCode.get(Integer.toString(stat));
	    if (page != null)
		{
		RequestDispatcher rd = ((ServletContext)applInfo.getContext()).getRequestDispatcher(page);
		if (rd != null)
		    {
		    // Set request attributes for error status code and message
		    request.setAttribute("javax.servlet.error.status_code", (new Integer(stat)));
		    request.setAttribute("javax.servlet.error.message", msg);
		    try 
			{
			rd.forward (request, this);
			// Closing after the forward pushes out whatever the error page wrote. Forward failures
			// are only printed, and the status below is still recorded.
			close ();  // insure that stream and writer data gets output
			}
		    catch (ServletException se)
			{
			System.out.println ("setStatus() exception " + se);
			se.printStackTrace();
			}
		    catch (IOException ie)
			{
			System.out.println ("setStatus() exception " + ie);
			ie.printStackTrace();
			}
		    }
		}
	    }

	statusCode = String.valueOf(stat);
	statusMsg = msg;
	}

    //
    // public void setStatus(int)
    //
    public void setStatus (int stat)
	{
	// Unknown codes get an empty reason phrase rather than failing.
	Object obj = statMsgs.get(new Integer(stat));
	if (obj == null)
	    {
	    setStatus(stat, "");
	    }
        else
	    {
	    setStatus(stat, (String) obj);
	    }
	}

    //
    // public void addHeader(String name, String value)
    //
    public void addHeader (String name, String value)
	{
	// CR and LF are removed from the name and the value, so a single header cannot spill into
	// further header lines.
	name = stripLineBreaks(name);
	headerNames.addElement(name);
	lowerHeaderNames.addElement(name.toLowerCase());
	headerValues.addElement(stripLineBreaks(value));
	}

    /**
     * Returns null for null, so callers can pass null through; every other character is kept in
     * order.
     */
    private static String stripLineBreaks (String s)
	{
	if (s == null)
	    return null;
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++)
	    {
	    char c = s.charAt(i);
	    if (c != '\r' && c != '\n')
		sb.append(c);
	    }
	return sb.toString();
	}

    /**
     * Escapes the five HTML-special characters so that text echoed into the error and redirect
     * bodies is shown literally; for example, a<b becomes a&lt;b.
     */
    static String escapeHtml (String s)
	{
	if (s == null)
	    return null;
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++)
	    {
	    char c = s.charAt(i);
	    switch (c)
		{
		case '<': sb.append("&lt;"); break;
		case '>': sb.append("&gt;"); break;
		case '&': sb.append("&amp;"); break;
		case '"': sb.append("&quot;"); break;
		case '\'': sb.append("&#39;"); break;
		default: sb.append(c);
		}
	    }
	return sb.toString();
	}

    //
    // public void addIntHeader(String name, int value)
    //
    public void addIntHeader (String name, int value)
	{
	headerNames.addElement(name);
	lowerHeaderNames.addElement(name.toLowerCase());
	headerValues.addElement(String.valueOf(value));
	}

    //
    // public void addDateHeader(String name, long date) 
    //
    public void addDateHeader (String name, long date)
	{
	Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTime(new Date(date));

	// Same UTC shift as the default Date header, so the formatted time, labelled GMT, is the UTC
	// time of the given instant.
	long localOffsetFromUTC = cal.getTimeZone().getOffset(cal.getTime().getTime());
	localOffsetFromUTC = -localOffsetFromUTC;

	cal.add(cal.MILLISECOND, (int)localOffsetFromUTC);

	DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
	StringBuffer buffer = new StringBuffer(format.format(cal.getTime()));
	int cal_hour = cal.get(Calendar.HOUR_OF_DAY);
	String hour = String.valueOf(cal_hour);
	if (cal_hour < 10)
	    {
	    // Characters 17 and 18 of "EEE, dd MMM yyyy HH:..." are the hour digits. They are
	    // rewritten from HOUR_OF_DAY and zero-padded below 10, so 7 becomes "07".
	    buffer.setCharAt(17, '0');
	    buffer.setCharAt(18, hour.charAt(0));
	    }
	else
	    {
	    buffer.setCharAt(17, hour.charAt(0));
	    buffer.setCharAt(18, hour.charAt(1));
	    }

	headerNames.addElement(name);
	lowerHeaderNames.addElement(name.toLowerCase());
	headerValues.addElement(buffer.toString());
	}

    //
    // Removes a header by name
    //
    private void removeHeader (String name)
	{
	// Repeats until no match is left, so every header with this name is removed whatever its case.
	while (true)
	    {
	    int found = lowerHeaderNames.indexOf(name.toLowerCase());
	    if (found != -1)
		{
		headerNames.removeElementAt(found);
		lowerHeaderNames.removeElementAt(found);
		headerValues.removeElementAt(found);
		continue;
		}
	    return;
	    }
	}

    //
    // public void setHeader(String name, String value)
    //
    public void setHeader (String name, String value)
	{
	// Remove-then-add is what gives the set* methods replace semantics, while the add* methods
	// allow repeats.
	removeHeader(name);
	addHeader(name, value);
	}

    //
    // public void setIntHeader(String name, int value)
    //
    public void setIntHeader (String name, int value)
	{
	removeHeader(name);
	addIntHeader(name, value);
	}

    //
    // public void setDateHeader(String name, long date)
    //
    public void setDateHeader (String name, long date)
	{
	removeHeader(name);
	addDateHeader(name, date);
	}

    //
    // public void sendError(int, String)
    //
    public void sendError (int stat, String msg) throws IOException 
	{
        // The status is set before the body is written, so an error page configured for this code
        // may already have produced and closed the output; the message is HTML-escaped before it
        // is echoed.
        setStatus(stat, msg);
	((ServletOutputStream) output).print("The following error occurred:  " +
	    statusCode + " - " + escapeHtml(statusMsg));
	close();
	}

    //
    // public void sendError(int)
    //
    public void sendError (int stat) throws IOException 
	{
        setStatus(stat);
	((ServletOutputStream) output).print("The following error occurred:  " +
	    statusCode + " - " + escapeHtml(statusMsg));
	close();
	}

    //
    // public void sendRedirect(String)
    //
    public void sendRedirect (String location) throws IOException 
	{
	// setHeader replaces any earlier Location. The body gives a readable fallback, and close ends
	// the response right away.
	setStatus(SC_MOVED_TEMPORARILY); // Temporary Redirect
	setHeader("Location", location);
	((ServletOutputStream) output).print("The document has been moved to " + 
	    escapeHtml(location));
	close();
	}


    /**
     * Maps a MIME charset name to the encoding name used for the Java writer; names it does not
     * recognise are returned unchanged. For example, "iso-8859-5" becomes "ISO" + "8859_5" =
     * "ISO8859_5", "windows-1252" becomes "Cp" + "1252", and "x-mac-roman" becomes "Mac" + "R" +
     * "oman" = "MacRoman".
     */
    public static String convertCharSetToCharEncoding (String charSet)
	{
	if (charSet == null)
	    {
	    return null;
	    }

	if (charSet.regionMatches(true, 0, iso8859, 0, iso8859.length()))
	    {
	    // Turn "iso-8859-N" into "ISO8859_N" by replacing the '-'
	    // with a '_'.
	    String retval = new StringBuffer("ISO").
		    append(charSet.substring(4).replace('-', '_')).toString();
	    return retval;
	    }

	else if (charSet.equalsIgnoreCase("us-ascii"))
	    {
	    return "ISO8859_1";
	    }

	else if (charSet.equalsIgnoreCase("big5"))
	    {
	    return "Big5";
	    }

	else if (charSet.equalsIgnoreCase("x-euc-tw"))
	    {
	    return "EUC_TW";
	    }

	else if (charSet.regionMatches(true, 0, windows, 0, windows.length()))
	    {
	    String retval = new StringBuffer("Cp").
		    append(charSet.substring(8)).toString();
	    return retval;
	    }

	else if (charSet.equalsIgnoreCase("euc-kr"))
	    {
	    return "EUC_KR";
	    }

	else if (charSet.equalsIgnoreCase("euc-jp"))
	    {
	    return "EUC_JP";
	    }

	else if (charSet.equalsIgnoreCase("gb2312"))
	    {
	    return "EUC_CN";
	    }

	else if (charSet.equalsIgnoreCase("iso-2022-jp"))
	    {
	    return "ISO2022JP";
	    }

	else if (charSet.equalsIgnoreCase("koi8-r"))
	    {
	    return "KOI8_R";
	    }

	else if (charSet.equalsIgnoreCase("iso-2022-kr"))
	    {
	    return "KSC5601";
	    }

	else if (charSet.equalsIgnoreCase("x-mac-ce"))
	    {
	    return "MacCentralEuropean";
	    }

	else if (charSet.regionMatches(true, 0, mac, 0, mac.length()))
	    {
	    String newCharSet = charSet.toLowerCase();
	    String retval = new StringBuffer("Mac").
		    append(newCharSet.substring(6, 7).toUpperCase()).
		    append(newCharSet.substring(7)).toString();
	    return retval;
	    }

	else if ((charSet.equalsIgnoreCase("x-sjis") ||
	    charSet.equalsIgnoreCase("Shift_JIS")))
	    {
	    return "SJIS";
	    }

	else if (charSet.equalsIgnoreCase("utf-8"))
	    {
	    return "UTF8";
	    }

	return charSet;
	}

    /**
     * Gives a default encoding for a few fixed locales only. It compares whole Locale values, so a
     * locale with another country, such as German in Austria, gets null and the caller falls back
     * to the charset.
     */
    private static String convertLocaleToCharEncoding (Locale locale)
	{
        if ((locale.equals(Locale.CANADA)) ||
		(locale.equals(Locale.CANADA_FRENCH)) ||
		(locale.equals(Locale.ENGLISH)) ||
		(locale.equals(Locale.FRANCE)) ||
		(locale.equals(Locale.FRENCH)) ||
		(locale.equals(Locale.GERMAN)) ||
		(locale.equals(Locale.GERMANY)) ||
		(locale.equals(Locale.ITALIAN)) ||
		(locale.equals(Locale.ITALY)) ||
		(locale.equals(Locale.UK)) ||
		(locale.equals(Locale.US)))
	    {
	    return "8859_1";
	    }

	else if ((locale.equals(Locale.TAIWAN)) ||
		(locale.equals(Locale.TRADITIONAL_CHINESE)))
	    {
	    return "Big5";
	    }

	else if ((locale.equals(Locale.CHINA)) ||
		(locale.equals(Locale.CHINESE)) ||
		(locale.equals(Locale.PRC)) ||
		(locale.equals(Locale.SIMPLIFIED_CHINESE)))
	    {
	    return "GB2312";
	    }
	else if ((locale.equals(Locale.KOREA)) ||
	    (locale.equals(Locale.KOREAN)))
	    {
	    return "KSC5601";
	    }
	else if ((locale.equals(Locale.JAPAN)) ||
	    (locale.equals(Locale.JAPANESE)))
	    {
	    return "SJIS";
	    }
	
	return null;
	}

    /**
     * Pulls the charset value out of a content type, or returns null when there is no ';', no
     * "charset" after it, or no '=' after that. For example, "text/html; charset=\"utf-8\"" gives
     * utf-8. The quote sets the end character; an unquoted value runs to the next space or to the
     * end.
     */
    public static String getCharSet (String contentType)
	{
	if (contentType == null)
	    {
	    return null;
	    }
	// Find the first semicolon...
	int i = contentType.indexOf(';');
	if (i == -1)
	    {
	    return null;
	    }
	// After the first semicolon find the String "charset".
	int j = contentType.indexOf("charset", i);
	if (j == -1)
	    {
	    return null;
	    }

	// Search for the next equals sign; if there is none, return null.
	// Spaces after it are skipped, and the value may be quoted.  An
	// unquoted value ends at the next space.
	int quoteChar = ' ';
	int startsAt = contentType.indexOf('=', j);
	if (startsAt != -1) 
	    {
	    startsAt++;
	    while (contentType.charAt(startsAt) == ' ')
		{
		startsAt++;
		}
	    if (contentType.charAt(startsAt) == '"')
		{
		quoteChar = '"';
		startsAt++;
		}
	    else if (contentType.charAt(startsAt) == '\'')
		{
		quoteChar = '\'';
		startsAt++;
		}
	    }
	else
	    {
	    return null;
	    }

	// With quoteChar set to a space, an unquoted value stops at the first space, so "charset=utf-8
	// x" gives "utf-8".
	int endsAt = startsAt;
	while ((endsAt < contentType.length()) && 
	    (contentType.charAt(endsAt) != quoteChar))
	    {
	    endsAt++;
	    }

	if (endsAt < contentType.length())
	    {
	    return contentType.substring(startsAt, endsAt);
	    }
	else
	    {
	    return contentType.substring(startsAt);
	    }
	}

    //
    // public PrintWriter javax.servlet.ServletResponse.getWriter()
    //
    public PrintWriter getWriter () throws IOException 
	{
	// Repeated calls return the same writer, so its encoding is fixed on the first call.
	if (outputWriter != null)
	    {
	    return outputWriter;
	    }

        String charEncoding;
	
	// A locale set with setLocale wins only if the content type names no charset; an explicit
	// charset always decides.
	if ((locale != null) &&
	    (contentType == null || contentType.indexOf("charset") == -1)) 
	    {
	    charEncoding = convertLocaleToCharEncoding(locale);
	    }
	else
	    {
	    charEncoding = 
		convertCharSetToCharEncoding(getCharacterEncoding());
	    }
	// Also covers a locale that convertLocaleToCharEncoding does not know.
	if (charEncoding == null)
	    charEncoding = convertCharSetToCharEncoding(getCharacterEncoding());
	
        OutputStreamWriter writer = new OutputStreamWriter(
	    getOutputStream(), charEncoding);
	
        outputWriter = new PrintWriter(writer);
	return outputWriter;
	}
	
    //
    // public String javax.servlet.ServletResponse.getCharacterEncoding()
    //
    public String getCharacterEncoding ()
	{
	String results = null;
	
	if (contentType != null)
	    {
	    String charSet = getCharSet(contentType);
	    if (charSet != null)
		return charSet;
	    }
	else
	    contentType = "text/html";
	
	String aChSet = request.getHeader("Accept-Charset");
	
	if (aChSet != null)
	    {
	    // Takes the first named entry of Accept-Charset and skips "*". For example, "*,
	    // utf-8;q=0.7" gives "utf-8" and makes the content type "text/html; charset=utf-8"; with
	    // no usable entry it falls back to iso-8859-1.
	    StringTokenizer st = new StringTokenizer(aChSet, ",");
	    
	    while (st.hasMoreTokens())
		{
		String charset = st.nextToken();
		int semi = charset.indexOf(';');
		if (semi != -1)
		    charset = charset.substring(0, semi);
		charset = charset.trim();
		if (charset.equals("*"))
		    continue;
		results = charset;
		break;
		}
	    }

	if (results == null)
	    results = "iso-8859-1";
	contentType += "; charset=" + results;
	return results;
	}

    /**
     * Writes one Set-Cookie line per cookie. Version 0 uses the old expires-date form and version
     * 1 uses quoted attributes; cookies with any other version are only logged and skipped.
     */
    private void AppendCookies (StringBuffer buffer)
	{
	for (int ii = 0; ii < cookies.size(); ii++)
	    {
	    int version;
	    Cookie cookie = (Cookie)cookies.elementAt(ii);
	    version = cookie.getVersion();
	    if (version == 0)
		{
		buffer.append("Set-Cookie: " + cookie.getName() + "=" + cookie.getValue());
	
		// A positive max-age becomes an absolute expiry: now, shifted to UTC, plus maxAge seconds.
		// A negative max-age emits no expiry, so the browser keeps the cookie for the session
		// only.
		if (cookie.getMaxAge() > 0)
		    {
		    Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		    long    localOffsetFromUTC = cal.getTimeZone().getOffset(cal.getTime().getTime());
		
		    localOffsetFromUTC = -localOffsetFromUTC;
		    cal.add(cal.MILLISECOND, (int)localOffsetFromUTC);
		    cal.add(cal.SECOND, cookie.getMaxAge());

		    DateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		    StringBuffer sBuff = new StringBuffer(format.format(cal.getTime()));
		    int cal_hour = cal.get(Calendar.HOUR_OF_DAY);
		    String hour = String.valueOf(cal_hour);
		    if (cal_hour < 10)
			{
			sBuff.setCharAt(17, '0');
			sBuff.setCharAt(18, hour.charAt(0));
			}
		    else
			{
			sBuff.setCharAt(17, hour.charAt(0));
			sBuff.setCharAt(18, hour.charAt(1));
			}
		
		    buffer.append("; expires=" + sBuff);
		    }
			else if (cookie.getMaxAge() == 0)
				{
				Calendar cal = Calendar.getInstance(Locale.ENGLISH);
				// Zero max-age means delete: a fixed past instant is written, with its hour digits
				// forced to "00", so the browser drops the cookie at once.
				cal.set(1970,0,0,24,0,0);
				
				DateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
				StringBuffer sBuff = new StringBuffer(format.format(cal.getTime()));
				
				sBuff.setCharAt(17, '0');
				sBuff.setCharAt(18, '0');
				buffer.append("; expires=" + sBuff);
				}
		
		if (cookie.getPath() != null)
		    {
		    buffer.append("; path=" + cookie.getPath());
		    }
		
		if (cookie.getDomain() != null)
		    {
		    buffer.append("; domain=" + cookie.getDomain());
		    }
		
		if (cookie.getSecure())
		    {
		    buffer.append("; secure");
		    }

		buffer.append("\r\n");
		}
	    else if (version == 1)
		{
		buffer.append("Set-Cookie: " + cookie.getName() + "=\"" + cookie.getValue() + "\"");
		if (cookie.getComment() != null)
		    buffer.append("; Comment=\"" + cookie.getComment() + "\"");
		if (cookie.getDomain() != null)
		    buffer.append("; Domain=\"" + cookie.getDomain() + "\"");
		    // Version 1 sends Max-Age directly, including 0; negative values are left out.
		    if (cookie.getMaxAge() >= 0)
		    buffer.append("; Max-Age=\"" + cookie.getMaxAge() + "\"");
		    if (cookie.getPath() != null)
		    buffer.append("; Path=\"" + cookie.getPath() + "\"");
		    if (cookie.getSecure())
		    buffer.append("; Secure");
		    buffer.append("; Version=\"1\"");
		    buffer.append("\r\n");
		}
	    
	    else
		{
		System.out.println("ServletExec:  bad cookie version: " + version);
		}
	    }
	}

    public void addCookie (Cookie cookie)
	{
	cookies.addElement(cookie);
	}

    /**
     * Adds the session-id cookie only for a session that is new and still valid. It is skipped
     * when the session is known to be using URL rewriting instead of cookies. Each attribute comes
     * from the session context, and the max-age is set only when that context gives something
     * other than -1.
     */
    private void AddSessionCookie ()
	{
	SEHttpSession session = request.getSEHttpSession();

	if ((session != null) &&
	    !session.getInvalidated() &&
	    session.isNew() &&
	    (!session.isCookieSupportDetermined() || session.isUsingCookies()))
	    {
		Cookie sessionCookie = new Cookie(session.getSESessionContext().getCookieName(),
		    request.getRequestedSessionId());
	    sessionCookie.setVersion(request.getCookieVersion());
	    sessionCookie.setComment(session.getSESessionContext().getCookieComment());
	    if (session.getSESessionContext().getCookieDomain() != null)
		sessionCookie.setDomain(session.getSESessionContext().getCookieDomain());
		if (session.getSESessionContext().getCookieMaxAge() != -1)
		    sessionCookie.setMaxAge(session.getSESessionContext().getCookieMaxAge());
		sessionCookie.setPath(session.getSESessionContext().getCookiePath());
		sessionCookie.setSecure(session.getSESessionContext().getCookieSecure());
		addCookie(sessionCookie);
	    }
	}

    public String encodeURL (String url)
	{
	return encodeUrl(url);
	}

    public String encodeUrl (String url)
	{
	// If a ':' exists before the first '/', or with no '/', this is an absolute URL
	//
	//   <protocol>://<host>[:<port>]/<url-path>, mailto:..., javascript:...
	//
	// and is handled by encodeRedirectUrl.
	//
	int sep = url.indexOf (':');
	if ((sep != -1) && ((sep < url.indexOf ('/')) || (url.indexOf ('/') == -1)))
	    {
	    return encodeRedirectUrl (url);
	    }

        SEHttpSession se = (SEHttpSession)request.getSession(false);
        // Rewriting applies only when cookie support is still unknown or the session uses URL
        // rewriting, and the session context allows rewriting.
        if ((se != null) && (!se.isCookieSupportDetermined() || se.isUsingUrlRewriting()) && se.getSESessionContext().getUrlrewriting())
	    {
            if (url.charAt(0) == '#')
                return url;

	    String absPath;
	    if (url.charAt(0) == '/')
		{
		absPath = url;
		}
	    else
		{
		// Relative path.  See if it's relative to the requested path.
		absPath = request.URI ();
	    
		// Resolves a relative URL against the request's directory. For example, with URI
		// "/servlet/a/b" and url "../c", the base is "/servlet/a/", one "../" climbs to
		// "/servlet/", and the result is "/servlet/c".
		int index = absPath.lastIndexOf ('/');
		if (index == -1)
		    return url;
	    
	        if (index != absPath.length() - 1)
		    absPath = absPath.substring(0, index + 1);
        
		int paths = 0;
		int i = 0;
		while (i < url.length() && url.regionMatches(i, "../", 0, 3))
		    {
		    ++paths;
		    i += 3;
		    }

		// Walk up one directory for each leading "../"
		while (paths-- > 0)
		    {
		    // A "../" that would climb above the root leaves the URL unrewritten.
		    if (index == 0)
			return url;
		    index = absPath.lastIndexOf('/', index - 1);
		    if (index == -1)
			return url;
		    absPath = absPath.substring(0,index+1);
		    }
		absPath = absPath + url.substring(i);
		}

	    // Pay attention ONLY to those URLs that need a session ID appended
	    // to them.
        if (!absPath.startsWith("/servlet/") &&
		(!ServletExec.isServletAlias(absPath, request.getHeader("HOST"))))
		return url;

	    url = insertSessionId(url);
	    }

	return url;
	}

    public String encodeRedirectURL(String url)
	{
	return encodeRedirectUrl(url);
	}

    public String encodeRedirectUrl (String url)
	{
        SEHttpSession se = (SEHttpSession)request.getSession(false);
        // Same session conditions as encodeUrl: with no session, or with rewriting not in use or
        // not allowed, the URL comes back unchanged.
        if ((se == null) || !(!se.isCookieSupportDetermined() || se.isUsingUrlRewriting()) || !se.getSESessionContext().getUrlrewriting())
	    return url;

	// Redirect URLs can be absolute URLs or relative.
	int sep = url.indexOf(':');
	// Is there a scheme?
	if (sep == -1)
	    {
	    // No.  Only paths starting with '/' are rewritten.
	    if (url.charAt(0) == '/')
		return encodeUrl (url);
	    return url;
	    }

	String scheme = url.substring(0, sep);
	if (!scheme.equalsIgnoreCase("http") &&
	    !scheme.equalsIgnoreCase("https"))
	    {
	    // unsupported scheme so no rewriting
	    return url;
	    }

	// Unless protocol switch rewriting is enabled, the scheme must
	// match the protocol of the request.
	if (se.getSESessionContext().getProtocolswitchrewriting() ||
	    scheme.equalsIgnoreCase(request.getScheme()))
	    {
	    // With scheme valid, next look for authority. The "://"
	    // must be present.
	    //
	    int authstart = url.indexOf("://");
	    // pathstart is searched from just after "://", so a URL with no path after the authority
	    // is never rewritten.
	    int pathstart = url.indexOf('/', authstart + 3);
	    // No path available.  No rewriting.
	    if (pathstart == -1)
		return url;

	    // Get the authority.
	    String authority = url.substring(authstart + 3, pathstart);
	    // The last ':' is taken as the port separator, so "Example:8080" gives host "example".
	    sep = authority.lastIndexOf(':');
	    String host = null;
	    if (sep != -1)
		{
		host = authority.substring(0, sep).toLowerCase();
		}
	    else
		{
		host = authority.toLowerCase();
		}

            // Is it one of our vhosts?  Unknown hosts map to "default".
	    if (ServletExec.serverHosts.get(host) == null)
		{
		host = "default";
		}
	    // Both sides are compared through the server-host table, so an unlisted host only matches
	    // a request that was itself served as "default".
	    if (!host.equals(request.getServerHost()))
		{
		// This ain't one of ours... no rewriting.
		return url;
		}

	    // The path is the rest of the URL after authority.
	    String path = url.substring(pathstart);
	    // Next condition to be met for rewriting is that it be
	    // a servlet or servlet alias.
            if (path.startsWith("/servlet/") ||
		    (ServletExec.isServletAlias(path, request.getHeader("HOST"))))
		{
		url = insertSessionId(url);
		}
	    }
	return url;
	}

    /**
     * The id goes before the query or the fragment, whichever comes first. For example,
     * "/servlet/x?a=1#f" becomes "/servlet/x;jsessionid=ID?a=1#f", and a URL with neither gets the
     * id appended at the end.
     */
    private String insertSessionId (String url)
	{
	// the id goes before the query or fragment, whichever comes first
	int query = url.indexOf('?');
	int fragment = url.indexOf('#');
	if ((fragment != -1) && ((query == -1) || (fragment < query)))
	    query = fragment;
	String jsessionid;
	if (query == -1)
	    {
	    jsessionid = url + ";jsessionid=" + request.getRequestedSessionId();
	    }
	else
	    {
	    jsessionid = url.substring(0, query) + ";jsessionid=" + request.getRequestedSessionId() + url.substring(query);
	    }
	return jsessionid;
	}

    public void callPage (String uri, HttpServletRequest r)
	throws IOException, ServletException
	{
	// Hands the named page to the JSPServlet registered in this host's context, passing this
	// response so the page writes into the same output.
	JSPServlet js = (JSPServlet)info.context.getServlet("JSPServlet");
	js.serviceCallPage(uri, r, this);
	}

    public void sendStackTrace (Throwable t)
	{
	try
	    {
	    // Once the header has gone out or body bytes are buffered, the error page cannot replace
	    // the response, so what is there is only flushed.
	    if (sentHeader || (output.getBuffLen() > 0))
		{
		flush();
		return;
		}
	    setStatus (500);
	    setContentType ("text/html");
	    getWriter();
	    outputWriter.print ("<html><head><title>Internal Server Error</title></head><body>");
	    outputWriter.print ("<p>");
	    outputWriter.print ("Error.  The server encountered an unexpected condition which prevented it from fulfilling the request.");
	    outputWriter.print ("<p>");
	    outputWriter.print ("<pre>");
	    t.printStackTrace (outputWriter);
	    outputWriter.print ("</pre>");
	    outputWriter.print ("</body></html>");
	    flush();
	    }
	catch (Exception e) {}
	catch (Error e) {}
	}

    public void setLocale(java.util.Locale loc)
        {	
	locale = loc;
	
	// Java locale strings use '_' where Content-Language uses '-', so fr_CA becomes fr-CA.
	setHeader("Content-Language",
	    loc.toString().replace('_', '-'));
	}
    
    public Locale getLocale()
	{
	return locale;
	}

    public void setBufferSize(int size)
	{
	output.setBufferSize(size);
	}
    
    public int getBufferSize()
	{
	return output.getBufferSize();
	}

    public boolean isCommitted()
	{
	return output.isCommitted();
	}

    public void flushBuffer()
        throws IOException
	{
	flush();
	}

    /**
     * Fails once data has reached the client. Otherwise it drops the buffered body, status and
     * headers, while the cookie list, locale and existing writer are kept.
     */
    public void reset()
	{
	if (isCommitted())
	    throw new IllegalStateException(
		"reset() failed - data has already been sent to client");
	
	if (outputWriter != null)
	    {
	    // The resettingBuffer flag is on while the writer flushes its held characters into the
	    // stream; the buffer is then cleared below, so those characters are discarded along with
	    // the rest.
	    output.resettingBuffer(true);
	    outputWriter.flush();
	    output.resettingBuffer(false);
	    }
	
	output.resetBuffer();
	contentLength = null;
	contentType = null;
	statusCode = null;
        statusMsg = new String("");
	
	headerNames = new Vector();
	lowerHeaderNames = new Vector();
	headerValues = new Vector();
	}
    }
