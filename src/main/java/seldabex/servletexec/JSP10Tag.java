package seldabex.servletexec;

import java.net.URLEncoder;
import java.util.Vector;

public class JSP10Tag {
	protected String filedata;
	protected int bodyBegin;
	protected int bodyEnd;

	protected Vector attrNames = new Vector();
	protected Vector attrValues = new Vector();
	protected Vector paramNames = new Vector();
	protected Vector paramValues = new Vector();

	public int parse(JSP10ParseInfo parseinfo) {
		filedata = parseinfo.filedata;
		return -1;
	}

	public boolean parseBodyForParamTags(String body) {
		int offset;
		int begin;
		int end;

		offset = 0;

		while (offset < body.length()) {
			begin = body.indexOf("<jsp:param", offset);

			if (begin == -1)
				break;

			begin += "<jsp:param".length();
			end = body.indexOf("/>", begin);

			if (end == -1) {
				System.out.println("JSP10Servlet:  failed to find end of param tag('/>')");

				return false;
			}

			if (!parseParam(body.substring(begin, end)))
				return false;

			offset = end + 2;
		}

		return true;
	}

	public boolean parseParam(String data) {
		int pos = data.indexOf('=');
		String attr;
		String name;
		String value;
		int end;
		int quote;

		if (pos == -1) {
			System.out.println("JSP10Servlet:  failed to find name attribute in param tag(1) - " + data);

			return false;
		}

		attr = data.substring(0, pos).trim();

		if (!attr.equals("name")) {
			System.out.println("JSP10Servlet:  failed to find name attribute in param tag(2) - " + data);

			return false;
		}

		end = data.indexOf('=', pos + 1);

		if (end == -1) {
			System.out.println("JSP10Servlet:  failed to find value attribute in param tag(1) - " + data);

			return false;
		}

		// text between the two '=' holds the name value followed by the "value" keyword
		value = data.substring(pos + 1, end).trim();
		pos = end;

		if (value.charAt(0) == '"') {
			quote = 1;
			end = value.indexOf('"', quote);
		} else if (value.charAt(0) == '\'') {
			quote = 1;
			end = value.indexOf('\'', quote);
		} else {
			quote = 0;
			end = value.indexOf(' ');
		}

		if (end == -1) {
			System.out.println("JSP10Servlet:  failed to find value for name attribute in param tag - " + data);

			return false;
		}

		name = value.substring(quote, end);

		paramNames.addElement(name);
		attr = value.substring(end + 1).trim();

		if (!attr.equals("value")) {
			System.out.println("JSP10Servlet:  failed to find value attribute in param tag(2) - " + data);

			return false;
		}

		value = data.substring(pos + 1).trim();
		end = value.length() - 1;
		quote = 0;

		if (value.charAt(0) == '"') {
			quote = 1;
			end = value.indexOf('"', quote);
		} else if (value.charAt(0) == '\'') {
			quote = 1;
			end = value.indexOf('\'', quote);
		}

		if (end == -1) {
			System.out.println("JSP10Servlet:  failed to find value for value attribute in param tag - " + data);

			return false;
		}

		if (quote == 0)
			paramValues.addElement(value);
		else
			paramValues.addElement(value.substring(quote, end));

		return true;
	}

	public void format(JSP10FormatInfo formatinfo) {
		System.out.println("JSP10Servlet:  JSP10Tag.format() should never be called.");
	}

	public int findClosingTag(int start) {
		int ptr = start;
		char c;
		int pos = -1;

		while (ptr < filedata.length()) {
			c = filedata.charAt(ptr);

			if (c == '>')
				break;
			else if (c == '"') {
				for (ptr++; ptr < filedata.length(); ptr++)
					if (filedata.charAt(ptr) == '"')
						break;
			} else if (c == '\'') {
				for (ptr++; ptr < filedata.length(); ptr++)
					if (filedata.charAt(ptr) == '\'')
						break;
			}

			ptr++;
		}

		if (ptr < filedata.length())
			pos = ptr;

		return pos;
	}

	public int findClosingTag(int start, StringBuffer emptyBuf) {
		int ptr = start;
		char c;
		int pos = -1;

		while (ptr < filedata.length()) {
			c = filedata.charAt(ptr);

			if (c == '>')
				break;
			else if (c == '"') {
				for (ptr++; ptr < filedata.length(); ptr++)
					if (filedata.charAt(ptr) == '"')
						break;
			} else if (c == '\'') {
				for (ptr++; ptr < filedata.length(); ptr++)
					if (filedata.charAt(ptr) == '\'')
						break;
			}

			ptr++;
		}

		if (ptr < filedata.length()) {
			pos = ptr;
			c = filedata.charAt(pos - 1);

			if (c == '\\' || c == '%')
				pos = findClosingTag(pos + 1, emptyBuf);
			else if (c != '/')
				emptyBuf.append("true");
		}

		return pos;
	}

	// collects quoted name/value pairs into attrNames and attrValues
	protected boolean extractAttributes(String directive) {
		boolean ok = true;
		int begin;
		int end;
		int pos;
		int count;
		String name;
		String value;
		char endChar;
		char c;

		if ((directive == null) || (directive.length() <= 0)) {
			System.out.println("JSP10Servlet:  JSP directive is missing parameters.");
			ok = false;
		} else {
			pos = 0;
			count = 0;

			while (pos < directive.length()) {
				end = directive.indexOf('=', pos);

				if (end == -1)
					break;

				name = directive.substring(pos, end);
				name = name.trim();
				pos = end + 1;

				while (pos < directive.length()) {
					c = directive.charAt(pos);

					if ((c == ' ') || (c == '\t') || (c == '\n') || (c == '\r'))
						pos++;
					else
						break;
				}

				if (pos == directive.length())
					break;

				if (directive.charAt(pos) == '"') {
					begin = pos + 1;
					endChar = '"';
				} else if (directive.charAt(pos) == '\'') {
					begin = pos + 1;
					endChar = '\'';
				} else {
					System.out.println("JSP10Servlet:  JSP directive parameter values must be quoted.");
					ok = false;

					break;
				}

				end = begin - 1;

				do {
					end++;

					if ((end < directive.length()) && (directive.charAt(end) == '\\'))
						end += 2;
				} while ((end < directive.length()) && (directive.charAt(end) != endChar));

				if (end >= directive.length()) {
					value = directive.substring(begin);
					pos = directive.length();
				} else {
					value = directive.substring(begin, end);
					pos = end + 1;
				}

				attrNames.addElement(name);
				attrValues.addElement(escapeAttribute(value));
			}
		}

		return ok;
	}

	// de-escape tag attribute values per C grammar
	private static String escapeAttribute(String value) {
		StringBuffer buf = new StringBuffer(value.length() * 2);
		char c;
		String subStr;

		for (int i = 0; i < value.length(); i++) {
			c = value.charAt(i);

			switch (c) {
			case '&':
				subStr = value.substring(i);

				if (subStr.startsWith("&apos;")) {
					buf.append('\'');
					i += 5;
				} else if (subStr.startsWith("&quot;")) {
					buf.append('"');
					i += 5;
				} else
					buf.append(c);

				break;
			case '\\':
				if (((i + 1) < value.length()) && (value.charAt(i + 1) == '\'')) {
					buf.append('\'');
					i++;
				} else if (((i + 1) < value.length()) && (value.charAt(i + 1) == '"')) {
					buf.append('"');
					i++;
				} else
					buf.append(c);

				break;
			case '<':
				if (((i + 2) < value.length()) && (value.charAt(i + 1) == '\\') && (value.charAt(i + 2) == '%')) {
					buf.append("<%");
					i += 2;
				} else
					buf.append(c);

				break;
			case '%':
				if (((i + 2) < value.length()) && (value.charAt(i + 1) == '\\') && (value.charAt(i + 2) == '>')) {
					buf.append("%>");
					i += 2;
				} else
					buf.append(c);

				break;
			default:
				buf.append(c);
			}
		}

		return buf.toString();
	}

	// escape a fixed template data string per C grammar
	protected static String escapeTemplateData(String value) {
		StringBuffer buf = new StringBuffer(value.length() * 2);
		char c;
		String temp;

		for (int i = 0; i < value.length(); i++) {
			c = value.charAt(i);

			switch (c) {
			case '<':
				if (((i + 2) < value.length()) && (value.charAt(i + 1) == '\\') && (value.charAt(i + 2) == '%')) {
					buf.append("<%");
					i += 2;
				} else
					buf.append(c);

				break;
			case '\n':
				buf.append("\\n");

				break;
			case '\r':
				buf.append("\\r");

				break;
			case '\t':
				buf.append("\\t");

				break;
			case '"':
				buf.append("\\\"");

				break;
			case '\\':
				buf.append("\\\\");

				break;
			default:

				// NOTE:  unicode values are inserted as \u0000.
				if (!(((c > 037) && (c < 0177)) || ((c > 0240) && (c < 0400)))) {
					temp = Integer.toHexString(c);

					if (temp.length() == 1)
						buf.append("\\u000" + temp);
					else if (temp.length() == 2)
						buf.append("\\u00" + temp);
					else if (temp.length() == 3)
						buf.append("\\u0" + temp);
					else
						buf.append("\\u" + temp);
				} else
					buf.append(c);
			}
		}

		return buf.toString();
	}

	// escape a fixed attribute value string per C grammar
	protected static String escapeAttributeValue(String value) {
		StringBuffer buf = new StringBuffer(value.length() * 2);
		char c;
		String temp;

		for (int i = 0; i < value.length(); i++) {
			c = value.charAt(i);

			switch (c) {
			case '\n':
				buf.append("\\n");

				break;
			case '\r':
				buf.append("\\r");

				break;
			case '\t':
				buf.append("\\t");

				break;
			case '"':
				buf.append("\\\"");

				break;
			case '\\':
				buf.append("\\\\");

				break;
			default:

				// NOTE:  unicode values are inserted as \u0000.
				if (!(((c > 037) && (c < 0177)) || ((c > 0240) && (c < 0400)))) {
					temp = Integer.toHexString(c);
					if (temp.length() == 1)
						buf.append("\\u000" + temp);
					else if (temp.length() == 2)
						buf.append("\\u00" + temp);
					else if (temp.length() == 3)
						buf.append("\\u0" + temp);
					else
						buf.append("\\u" + temp);
				} else
					buf.append(c);
			}
		}

		return buf.toString();
	}

	protected String getParamQueryString() {
		StringBuffer buf = new StringBuffer();
		int i;
		String name;
		String temp;
		String value;

		if (paramNames.size() > 0) {
			buf.append("\"?");

			for (i = 0; i < paramNames.size(); i++) {
				name = (String) paramNames.elementAt(i);
				value = (String) paramValues.elementAt(i);

				buf.append(URLEncoder.encode(name));
				buf.append("=");

				if (value.startsWith("<%=")) {
					temp = value.substring(3, value.length() - 2);
					buf.append("\" + java.net.URLEncoder.encode( String.valueOf( " + temp + " ) ) + \"");
				} else
					buf.append(URLEncoder.encode(value));

				if ((i + 1) < paramNames.size())
					buf.append("&");
			}

			buf.append("\"");
		}

		return buf.toString();
	}
}
