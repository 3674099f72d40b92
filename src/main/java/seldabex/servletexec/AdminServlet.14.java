package seldabex.servletexec;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;
import javax.servlet.http.HttpServlet;

public final class AdminServlet extends HttpServlet {

	public static String DecodeDirString(String s) {
		if(ServletExec.OS.equalsIgnoreCase("Mac OS")) {
			StringBuffer sb = new StringBuffer();
			int i=0;

			// A leading '/' marks an absolute path and is dropped. Otherwise ':' is prepended, and
			// every later '/' becomes ':'.
			if(s.charAt(0) == '/') {
				i = 1;
			} else {
				sb.append(':');
			}
			for(; i<s.length(); i++) {
				if(s.charAt(i) == '%') {
					// Each '%' must be followed by two hex digits, or charAt throws. For example,
					// "%2F" gives 2*16+15 = 47, which is '/'. Upper- and lower-case digits are
					// both accepted.
					char c1 = s.charAt(i+1);
					char c2 = s.charAt(i+2);

					char newC = c1 >= 'A' && c1 <= 'F' ? 
								(char)((c1-'A') + 10) :
								(c1 >= 'a' && c1 <= 'f' ? (char)((c1-'a') + 10) :
								(char)(c1-'0'));
					newC = (char)(newC * 16);
					newC = c2 >= 'A' && c2 <= 'F' ? 
							(char)(newC + ((c2-'A') + 10)) :
							(c2 >= 'a' && c2 <= 'f' ? (char)(newC + ((c2-'a') + 10)) :
							(char)(newC + (c2-'0')));
					sb.append(newC);
					i = i+2;
				} else if(s.charAt(i) == '/') {
					sb.append(':');
				} else {
					sb.append(s.charAt(i));
				}
			}
			s = sb.toString();
		}
		return s;
	}

	private static String EncodeDirString(String s, boolean addWD) {
		if(ServletExec.OS.equalsIgnoreCase("Mac OS")) {
			StringBuffer sb = new StringBuffer();
			int i;

			// With addWD, the leading ':' is replaced by ServletExec.WD. Without it, the ':' is
			// kept and turned into '/' like any other.
			if(s.charAt(0) == ':') {
				i = addWD ? 1 : 0;
				if(addWD) {
					sb.append(ServletExec.WD);
				}
			} else {
				sb.append('/');
				i = 0;
			}
			for(; i<s.length(); i++) {
				if(s.charAt(i) == ' ' || s.charAt(i) == '#' || s.charAt(i) == '%' ||
					s.charAt(i) == '/' || (s.charAt(i) >= '<' && s.charAt(i) <= '@') ||
					(s.charAt(i) >= '[' && s.charAt(i) <= '^') || s.charAt(i) == '`' ||
	 				(s.charAt(i) >= '{' && s.charAt(i) <= '~') || s.charAt(i) > 127) {

	 				// Character.forDigit writes lowercase hex, so ' ' (32) becomes "%20".
	 				sb.append('%');
	 				sb.append(Character.forDigit((s.charAt(i) >> 4) & 0x0F, 16));
	 				sb.append(Character.forDigit(s.charAt(i) & 0x0F, 16));
				} else if(s.charAt(i) == ':') {
					sb.append('/');
				} else {
					sb.append(s.charAt(i));
				}
			}
			s = sb.toString();
		}
		return s;
	}

	public static String StandardHeader(String action, String title, String vhost, String userAgent) {
		return StandardHeader(action, title, vhost, false, false, userAgent);
	}

	public static String StandardHeader(String action, String title, String vhost,
		boolean isForm, boolean doScript, String userAgent) {
		boolean isUnix = clientIsUnix(userAgent);
		StringBuffer page = new StringBuffer("<HTML><HEAD><TITLE>" + title + "</TITLE>\n");
		page.append("<STYLE TYPE=\"TEXT/CSS\">\n<!--\n");
		// Unix clients get 12pt/16pt text, and all other clients get 10pt/14pt.
		if(isUnix) {
			page.append("H2, H3, H4  { font-family: Helvetica, Verdana, Arial, sans-serif }\n");
			page.append("TH          { font-family: Helvetica, Verdana, Arial, sans-serif; font-size: 12pt; font-weight: bold }\n");
			page.append(".headerText { font-family: Helvetica, Verdana, Arial, sans-serif; font-size: 12pt; font-weight: bold }\n");
			page.append("P, UL, LI, BLOCKQUOTE { font-family: Helvetica, Verdana, Arial, sans-serif; font-size: 12pt }\n");
			page.append(".normalText { font-family: Helvetica, Verdana, Arial, sans-serif; font-size: 12pt }\n");
			page.append(".alertText  { font-family: Helvetica, Verdana, Arial, sans-serif; font-size: 12pt; font-weight: bold; color: red }\n");
			page.append(".errorText  { font-family: Helvetica, Verdana, Arial, sans-serif; font-size: 16pt; font-weight: bold; color: red }\n");
			page.append(".infoText   { font-family: Helvetica, Verdana, Arial, sans-serif; font-size: 16pt; font-weight: bold; color: green }\n");
		} else {
			page.append("H2, H3, H4  { font-family: Verdana, Helvetica, Arial, sans-serif }\n");
			page.append("TH          { font-family: Verdana, Helvetica, Arial, sans-serif; font-size: 10pt; font-weight: bold }\n");
			page.append(".headerText { font-family: Verdana, Helvetica, Arial, sans-serif; font-size: 10pt; font-weight: bold }\n");
			page.append("P, UL, LI, BLOCKQUOTE { font-family: Verdana, Helvetica, Arial, sans-serif; font-size: 10pt }\n");
			page.append(".normalText { font-family: Verdana, Helvetica, Arial, sans-serif; font-size: 10pt }\n");
			page.append(".alertText  { font-family: Verdana, Helvetica, Arial, sans-serif; font-size: 10pt; font-weight: bold; color: red }\n");
			page.append(".errorText  { font-family: Verdana, Helvetica, Arial, sans-serif; font-size: 14pt; font-weight: bold; color: red }\n");
			page.append(".infoText   { font-family: Verdana, Helvetica, Arial, sans-serif; font-size: 14pt; font-weight: bold; color: green }\n");
		}
		if(isForm) {
			page.append("a:link      { color: black; text-decoration: underline }\n");
			page.append("a:visited   { color: black; text-decoration: underline }\n");
			page.append("a:hover     { color: black; font-weight: bold; text-decoration: underline }\n");
		}
		page.append("-->\n</STYLE>\n");
		if(doScript) {
			AppendLoggingScript(page);
		}
		page.append("</HEAD><BODY BGCOLOR=#FFFFFF");
		if(isForm) {
			page.append(" ALINK=#999999");
		}
		page.append("><DIV STYLE=\"margin: 2%\">\n");
		// The returned markup leaves FORM, DIV, BODY and HTML open, so the caller must close them.
		page.append("<FORM ACTION=\"" + action + "\" METHOD=\"POST\">\n");
		page.append("<H2>" + title);
		if(vhost != null && ServletExec.serverHosts.size() > 2) {
			page.append("<BR>&nbsp;&nbsp;for Virtual Server: " + vhost);
		}
		page.append("</H2>\n");
		return page.toString();
	}

	public static boolean allowIP(Socket client, int[] patterns) {
		return allowIP(client.getInetAddress().getAddress(), patterns);
	}

	public static boolean allowIP(String ip, int[] patterns) {
		StringTokenizer st = new StringTokenizer(ip, ".");
		byte ip_array[] = new byte[4];
		int i;

		// The address needs at least four dot-separated decimal parts. A missing part or a
		// non-numeric part gives false, and any extra parts are ignored.
		try {
			for(i=0; i<4; i++) {
				ip_array[i] = (byte)Integer.parseInt(st.nextToken());
			}
		} catch(Exception e) {
			return(false);
		}
		return(allowIP(ip_array, patterns));
	}

	public static boolean allowIP(byte[] client, int[] patterns) {
		byte[] lookup;
		int i;

		if(patterns != null) {
			// perform IP filtering
			for(i=0; i<patterns.length; i+=4) {
				// Patterns are a flat list of four-octet groups, so the length must be a multiple
				// of 4. A value of -1 matches any octet. The (byte) cast is needed because Java
				// bytes are signed: 192 is stored as -64, and (byte)192 is also -64.
				if((patterns[i] == -1 || client[0] == (byte)patterns[i]) &&
					(patterns[i+1] == -1 || client[1] == (byte)patterns[i+1]) &&
					(patterns[i+2] == -1 || client[2] == (byte)patterns[i+2]) &&
					(patterns[i+3] == -1 || client[3] == (byte)patterns[i+3])) {

					// client matches a pattern, OK
					return(true);
				}
			}
		}

		// check for local IP
		if(client[0] == 127 && client[1] == 0 && client[2] == 0 && client[3] == 1) {
			return(true);
		}
		try {
			lookup = InetAddress.getLocalHost().getAddress();
			if(client[0] == lookup[0] && client[1] == lookup[1] &&
				client[2] == lookup[2] && client[3] == lookup[3]) {

				return(true);
			}
		} catch(Exception e) {
			// couldn't lookup localhost
		}
		return(false);
	}

}
