/*
 * Holds a static expiry flag and the pieces used to report expiry. expired() prints a banner to
 * standard output only while the flag is set and returns it. getExpiredDate(int) formats the fixed
 * year, month and day constants with DateFormat in the given style. getExpiredReply builds a
 * complete raw HTTP/1.0 response with an HTML page, as bytes ready to write to a socket.
 */
package seldabex.servletexec;

import java.text.DateFormat;
import java.util.Calendar;

//
//	BETA --- use this as a conditional flag to set the expired flag.
//

public class Beta {
	/**
	 * A compile-time constant, so code that tests it can be removed by the compiler when false.
	 */
	public static final boolean BETA = false;

	private final static int EXPIRY_YEAR = 2000;
	/**
	 * Calendar months count from zero, so this constant is one less than the month's ordinal.
	 */
	private final static int EXPIRY_MONTH = 4;		// May
	private final static int EXPIRY_DAY = 31;

	/**
	 * Mutable but false at start; expired() only reports it.
	 */
	private static boolean EXPIRED = false;
	static private String EXPIRED_DATE;

	public Beta() {}

	public static boolean expired() {
		if (EXPIRED) {
			System.out.println(" ");
			System.out.println("*******************************************************************");
			System.out.println("******                                                       ******");
			System.out.println("******      This ServletExec beta has expired.  Visit        ******");
			System.out.println("******  www.vendor.example to upgrade to the latest version. ******");
			System.out.println("******                                                       ******");
			System.out.println("*******************************************************************");
			System.out.println(" ");
		}
		return EXPIRED;
	}

	/**
	 * Returns the stored string field, unlike the overload, which formats the constants.
	 */
	public static String getExpiredDate() {
		return(EXPIRED_DATE);
	}

	public static String getExpiredDate(int style) {

		// The calendar starts at the current time and only the date fields are set. The time of
		// day is left as is, but a date-only format hides it.
		Calendar calendar = Calendar.getInstance();
		DateFormat formatter = DateFormat.getDateInstance(style);
		
		calendar.set(EXPIRY_YEAR, EXPIRY_MONTH, EXPIRY_DAY);

		return (formatter.format(calendar.getTime()));
	}

	//
	// Return an HTML pagedisplaying the reason for not servicing this request.
	//
	public static byte[] getExpiredReply() {
		StringBuffer msg = new StringBuffer();

		// Headers end in CRLF and a blank CRLF line separates them from the body, as HTTP
		// requires. Status 200 makes clients render the page as a normal response.
		msg.append("HTTP/1.0 200 OK\r\n");
		msg.append("Server: ServletExecAS/3.0\r\n");
		msg.append("MIME-Version: 1.0\r\n");
		msg.append("Content-type: text/html\r\n");
		msg.append("\r\n");
		msg.append("<html><head><title>ServletExec Beta Has Expired</title></head>");
		msg.append("<body bgcolor=#ffffff>");
		msg.append("<center><h2><font color=#FF0000>ServletExec Beta Has Expired");
		msg.append("</font></h2><p>The request could not be processed because");
		msg.append(" the ServletExec beta has expired.<p>Please contact");
		msg.append(" the site administrator.</center></body></html>");

		// getBytes uses the platform's default charset, which is enough for this ASCII-only text.
		return(msg.toString().getBytes());
	}
}
