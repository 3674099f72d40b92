/*
 * Handles a JSP directive tag ("<%@ ... %>") and applies it to the page being parsed. parse reads
 * the keyword after the opening marker and finds the closing "%>". It passes the text in between
 * to extractAttributes, and the attrNames and attrValues lists are then read in parallel by index.
 * It then hands off to the include, page or taglib handler. An include reads the named file and
 * parses it into the same parsed page, keeping the current include path in a request attribute so
 * that nested relative includes resolve against it. Each handler prints a message and returns
 * false on error, which parse turns into -1.
 */
package seldabex.servletexec;

import com.sun.xml.parser.Parser;
import com.sun.xml.parser.Resolver;
import com.sun.xml.tree.XmlDocumentBuilder;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

final public
class JSP10DirectiveTag extends JSP10Tag {
    /**
     * Codes stored in directive by parse to choose the handler that runs after the attributes are
     * extracted.
     */
    static private final int INCLUDE = 1;

    static private final int PAGE = 2;

    static private final int TAGLIB = 3;

    private int directive;

    /**
     * Needs exactly one attribute, named file. The file is parsed by JSP10Servlet.parseFile into
     * the same parsedPage, so its contents merge into the including page. The request attribute
     * "na.jsp.directive.include.uri" holds this file's path during that parse and is put back to
     * the outer value afterward.
     */
    private boolean
    processIncludeDirective(InfoIntf info, HttpServletRequest realreq, 
			    JSP10ParsedPage parsedPage) {
	if (attrNames.size() == 0) {
	    System.out.println("JSP10Servlet:  "+
			       "include directive must have an attribute.");
	    return false;
	}

	if (attrNames.size() > 1) {
	    System.out.println("JSP10Servlet:  "+
			       "include directive can only have 1 attribute.");
	    return false;
	}
	
	String attr = (String)attrNames.elementAt(0);
	if (attr.equals("file") == false) {
	    System.out.println("JSP10Servlet:  "+
			       "include directive can only have file attribute not "+
			       attr+
			       " attribute.");
	    return false;
	}

	String file = (String)attrValues.elementAt(0);
	String path = null;
	String prevIncludeUri = null;

        if (realreq != null) {
	    path = file;
	    // A relative file is resolved against the outer include's path or the including servlet's
	    // path, or against the caller's servlet path when this request is itself an include.
	    if (path.charAt(0) != '/') {
		String uri = (String)((ServletRequest)realreq)
		    .getAttribute("javax.servlet.include.servlet_path");
		if (uri == null) {
		    uri = (String)((ServletRequest)realreq)
			.getAttribute("na.jsp.directive.include.uri");
		    if (uri == null) {
			uri = realreq.getServletPath();
		    }
		}
		
		String relPath = JSP10Servlet.getAbsoluteUrlPath(uri, path);
		if (relPath == null) {
		    System.out.println("JSP10Servlet:  "+
				       "include directive has illegal file attribute value: "+
		                       path);
		    return false;
		}
		path = relPath;
	    }
		
	    // Save the outer include's path before overwriting it with this file's path, so that
	    // relative includes inside this file resolve against this file and the outer value can be
	    // restored later.
	    prevIncludeUri = (String)((ServletRequest)realreq)
		.getAttribute("na.jsp.directive.include.uri");
	    ((ServletRequest)realreq).setAttribute("na.jsp.directive.include.uri", path);
	}

	String realPath;
	// Without a request there is no include context, so the file attribute is mapped through the
	// servlet context as written.
	if (realreq == null) {
	    path = file;
	    realPath = ((ServletContext)info.getContext()).getRealPath(file);
	}
	else if (file.charAt(0) == '/') {
	    path = file;
	    realPath = ((ServletRequest)realreq).getRealPath(file);
	}
	else {
	    // The request attribute now holds this file's own path, so the saved outer path
	    // (prevIncludeUri) is used as the base instead.
	    String uri = (String)((ServletRequest)realreq)
		.getAttribute("javax.servlet.include.servlet_path");
	    if (uri == null) {
		if (prevIncludeUri != null) {
		    uri = prevIncludeUri;
		}
		else {
		    uri = realreq.getServletPath();
		}
	    }
	
	    path = JSP10Servlet.getAbsoluteUrlPath(uri, file);
	    if (path == null) {
		System.out.println("JSP10Servlet:  "+
				   "include directive has illegal file attribute value: "+
		                   file);
		return false;
	    }
	    realPath = ((ServletRequest)realreq).getRealPath(path);
	}

	// A null result from readFile ends the include with false.
	byte data[] = JSP10Servlet.readFile(realPath, info.getServerHost(), path);
	if (data == null) {
	    return false;
	}

	// This is a reference comparison: any new String assigned to encoding during the nested parse
	// sets encodingChanged, even if its text is unchanged.
	String saveEnc = parsedPage.encoding;
	if (JSP10Servlet.parseFile(info, realreq, data, parsedPage) == false) {
	    return false;
	}
	if (saveEnc != parsedPage.encoding) {
	    parsedPage.encodingChanged = true;
	}

	// Restore the outer include's path, or clear it when this was the outermost include, so that
	// later relative includes in the outer file resolve against the outer file.
	if (realreq != null) {
	    ((ServletRequest)realreq).removeAttribute("na.jsp.directive.include.uri");
	    if (prevIncludeUri != null) {
		((ServletRequest)realreq).setAttribute("na.jsp.directive.include.uri",
						       prevIncludeUri);
	    }
	}

	return true;
    }

    /**
     * Applies each attribute in order. language, extends, info, errorPage and contentType are
     * refused once the field is non-null, which also covers a repeat in a later directive or an
     * included file. import accumulates across directives. session, autoFlush and isThreadSafe
     * change only on the exact text "false", and isErrorPage only on "true". An unknown attribute
     * fails the directive, but attributes applied before it stay set.
     */
    private boolean
    processPageDirective(JSP10ParsedPage parsedPage) {
	if (attrNames.size() == 0) {
	    System.out.println("JSP10Servlet:  "+
			       "page directive must have an attribute.");
	    return false;
	}

	for (int i = 0; i < attrNames.size(); i++) {
	    String attr = (String)attrNames.elementAt(i);
	    String val = (String)attrValues.elementAt(i);
		
	    if (attr.equals("language")) {
		if (parsedPage.lang != null) {
		    System.out.println("JSP10Servlet:  "+
				       "JSP page can only have 1 language attribute.");
		    return false;
		}
		if (val.equals("java") == false) {
		    System.out.println("JSP10Servlet:  "+
				       val+
				       " language isn't supported.");
		    return false;
		}
		parsedPage.lang = val;
	    }
	    else if (attr.equals("extends")) {
		if (parsedPage.extend != null) {
		    System.out.println("JSP10Servlet:  "+
				       "JSP page can only have 1 extends attribute.");
		    return false;
		}
		parsedPage.extend = val;
	    }
	    else if (attr.equals("import")) {
		// Example: "java.util.*, java.io.File" adds "java.util.*" and "java.io.File" after
		// trimming each token.
		StringTokenizer tokenizer = new StringTokenizer(val, ",");
		while (tokenizer.hasMoreTokens()) {
		    parsedPage.imports.addElement(tokenizer.nextToken().trim());
		}
	    }
	    else if (attr.equals("session")) {
		if (val.equals("false")) {
		    parsedPage.session = false;
		}
	    }
	    else if (attr.equals("buffer")) {
		if (val.equals("none")) {
		    parsedPage.buffer = 0;
		}
		else {
		    // The suffix test uses a lowercased copy, but the digits come from the original value.
		    // Example: "16K" becomes tmpVal "16k", which ends in k, so "16" is kept and the buffer
		    // is 16. "8kb" gives 8. "8 kb" leaves "8 ", which parseInt rejects.
		    String tmpVal = val.toLowerCase();

		    if (tmpVal.endsWith("kb")) {
			tmpVal = val.substring(0, val.length()-2);
		    }
		    else if (tmpVal.endsWith("k")) {
			tmpVal = val.substring(0, val.length()-1);
		    }

		    try {
			int intVal = Integer.parseInt(tmpVal);
		        parsedPage.buffer = intVal;
		    }
		    catch (Exception e) {
			System.out.println("JSP10Servlet:  "+
					   "page directive has invalid buffer attribute value: "+
					   val);
			return false;
		    }
		}
	    }
	    else if (attr.equals("autoFlush")) {
		if (val.equals("false")) {
		    parsedPage.autoFlush = false;
		}
	    }
	    else if (attr.equals("isThreadSafe")) {
		if (val.equals("false")) {
		    parsedPage.isThreadSafe = false;
		}
	    }
	    else if (attr.equals("info")) {
		if (parsedPage.info != null) {
		    System.out.println("JSP10Servlet:  "+
				       "JSP page can only have 1 info attribute.");
		    return false;
		}
		parsedPage.info = val;
	    }
	    else if (attr.equals("isErrorPage")) {
		if (val.equals("true")) {
		    parsedPage.isErrorPage = true;
		}
	    }
	    else if (attr.equals("errorPage")) {
		if (parsedPage.errorPage != null) {
		    System.out.println("JSP10Servlet:  "+
				       "JSP page can only have 1 errorPage attribute.");
		    return false;
		}
		parsedPage.errorPage = val;
	    }
	    else if (attr.equals("contentType")) {
		if (parsedPage.contentType != null) {
		    System.out.println("JSP10Servlet:  "+
				       "JSP page can only have 1 contentType attribute.");
		    return false;
		}
		parsedPage.contentType = val;

		// When Response.getCharSet finds a character set in the value, it is converted to an
		// encoding name, stored on the page, and the change is flagged.
		String charSet = Response.getCharSet(val);
		if (charSet != null) {
		    parsedPage.encoding = Response.convertCharSetToCharEncoding(charSet);
		    parsedPage.encodingChanged = true;
		}
	    }
	    else {
		System.out.println("JSP10Servlet:  "+
				   "page directive doesn't recognize "+
				   attr+
				   " attribute.");
		return false;
	    }
	}

	return true;
    }

    /**
     * Needs exactly the attributes uri and prefix. It finds the tag library descriptor, reads it
     * from a jar's META-INF/taglib.tld or directly from the file, and parses it as XML. processTLD
     * then registers its tags under the prefix. Parse errors and other exceptions inside the try
     * are printed and give false.
     */
    private boolean
    processTagLibDirective(InfoIntf info, HttpServletRequest realreq, 
			   JSP10ParsedPage parsedPage) {
	String uri = null, prefix = null, file = null;

	// With exactly two attributes, the duplicate and unknown-name checks below ensure that both
	// uri and prefix are set once the loop ends.
	if (attrNames.size() != 2) {
	    System.out.println("JSP10Servlet:  "+
			       "taglib directive must have a prefix and uri attribute.");
	    return false;
	}

	for (int i = 0; i < attrNames.size(); i++) {
	    String attr = (String)attrNames.elementAt(i);
	    String val = (String)attrValues.elementAt(i);
		
	    if (attr.equals("uri")) {
		if (uri != null) {
		    System.out.println("JSP10Servlet:  "+
				       "JSP page can only have 1 uri attribute.");
		    return false;
		}
		uri = val;
	    }
	    else if (attr.equals("prefix")) {
		if (prefix != null) {
		    System.out.println("JSP10Servlet:  "+
				       "JSP page can only have 1 prefix attribute.");
		    return false;
		}
		prefix = val;
	    }
	    else {
		System.out.println("JSP10Servlet:  "+
				   "page directive doesn't recognize "+
				   attr+
				   " attribute.");
		return false;
	    }
	}

	// tagExtensions is keyed by prefix, so each prefix can be bound to one library per page.
	if (parsedPage.tagExtensions.containsKey(prefix)) {
	    System.out.println("JSP10Servlet:  "+
			       "this page already has a taglib defined for the prefix - "+
			       prefix);
	    return false;
	}

	if (info.isAppServlet()) {
	    // For application servlets the uri is first looked up in the application's tag library
	    // map.
	    file = (String)info.getTagLibs().get(uri);
	    if (file != null) {
		// Example: a mapping "/WEB-INF/t.tld" becomes the location plus "WEB-INF/t.tld", while
		// "t.tld" becomes the location plus "/WEB-INF/t.tld".
		if (file.charAt(0) == '/') {
		    file = info.getLocation() + file.substring(1);
		}
		else {
		    file = info.getLocation()+"/WEB-INF/"+file;
		}
	    }
	    else if (uri.startsWith("http:") || uri.startsWith("ftp:")) {
		// An unmapped absolute http: or ftp: uri has no local file to read, so it is refused.
		// Other unmapped uris fall through to the path mapping below.
		System.out.println("JSP10Servlet:  "+
				   "an absolute taglib uri must have a mapping in web.xml - "+
				   uri);
		return false;
	    }
	}

	if (file == null) {
	    if (realreq == null) {
		file = ((ServletContext)info.getContext()).getRealPath(uri);
	    }
	    else if (uri.charAt(0) == '/') {
		file = ((ServletRequest)realreq).getRealPath(uri);
	    }
	    else {
		// A relative uri resolves against the directory of the requesting servlet's real file. The
		// loop scans back to the last '/' or '\\' and appends the uri. Example: real path
		// C:\web\a\p.jsp and uri tags.tld give C:\web\a\tags.tld.
		String uri1 = ((ServletRequest)realreq).getRealPath(realreq.getServletPath());
		int sepIndex = uri1.length()-1;
		for (; uri1.charAt(sepIndex) != '/' && uri1.charAt(sepIndex) != '\\'; sepIndex--);
		file = uri1.substring(0, sepIndex+1);
		file = file + uri;
	    }
	}

	try {
	    InputSource inputSource = null;
	    // The jar is searched for the first non-directory entry named META-INF/taglib.tld,
	    // compared ignoring case.
	    if (file.endsWith(".jar")) {
		ZipFile zipfile = new ZipFile(file);
		ZipEntry entry;
		Enumeration e = zipfile.entries();
		InputStream in = null;
		while (e.hasMoreElements()) {
		    entry = (ZipEntry)e.nextElement();
		    if (entry != null && entry.isDirectory() == false &&
		        entry.getName().equalsIgnoreCase("META-INF/taglib.tld")) {
		        in = zipfile.getInputStream(entry);
			break;
		    }
		}

		if (in == null) {
		    System.out.println("JSP10Servlet:  "+
				   "failed to find META-INF/taglib.tld in "+
				   file);
		    return false;
		}

		inputSource = new InputSource(in);
	    }
	    else {
	        inputSource = Resolver.createInputSource(new File(file));
	    }

	    Parser parser = new Parser();

	    Resolver resolver = new Resolver();
	    // Maps the public ID of the tag library DTD to the /jsp.dtd resource on the class path, so
	    // the parser reads that DTD locally.
	    resolver.registerCatalogEntry("-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN",
					  this.getClass().getResource("/jsp.dtd").toString());
	    parser.setEntityResolver(resolver);

	    XmlDocumentBuilder builder = new XmlDocumentBuilder();
	    // With namespaces off, node names stay the plain strings that processTLD compares against,
	    // such as "tag" and "name".
	    builder.setDisableNamespaces(true);
	    builder.setParser(parser);

	    // The builder attached to the parser receives the parse events and holds the resulting DOM
	    // document.
	    parser.parse(inputSource);

	    Element tld = builder.getDocument().getDocumentElement();
	    // normalize merges adjacent text nodes, so the getFirstChild().getNodeValue() calls in
	    // processTLD see an element's whole text.
	    tld.normalize();

	    return processTLD(info, tld, prefix, parsedPage);
	}
	catch (SAXParseException e) {
	    // SAXParseException is caught before its superclass SAXException so that the line number
	    // and system ID can be reported.
	    System.out.println("JSP10Servlet:  TLD parsing error, line = "+
			       e.getLineNumber()+", uri = "+e.getSystemId());
	    System.out.println(e);
	}
	catch (SAXException e) {
	    // A SAXException can wrap the underlying exception; when one is present it is printed as
	    // well.
	    Exception eSax = e.getException();
	    if (eSax != null) {
	        System.out.println("JSP10Servlet:  TLD parsing exception: "+eSax);
		eSax.printStackTrace();
	    }
	    else {
	        System.out.println("JSP10Servlet:  TLD parsing exception: "+e);
	    }
	    e.printStackTrace();
	}
	catch (Exception e) {
	    System.out.println("JSP10Servlet:  TLD parsing exception: "+e);
	    e.printStackTrace();
	}

	// Reached only after one of the exceptions above was caught.
	return false;
    }

    /**
     * Builds a table from tag name to JSP10TagAction for every "tag" element at any depth under
     * root, reading only that element's direct children. Tag and TEI classes are loaded through
     * the application class loader for application servlets, and with Class.forName otherwise. The
     * table is stored under the prefix only after every tag succeeds, so a failure leaves
     * tagExtensions unchanged.
     */
    private boolean
    processTLD(InfoIntf info, Element root, String prefix, JSP10ParsedPage parsedPage) {
	JSP10TagAction tagAction;
	String tagName;
	Hashtable actions = new Hashtable();

	NodeList tagNodes = root.getElementsByTagName("tag");
	for (int i = 0; i < tagNodes.getLength(); i++) {
	    tagAction = new JSP10TagAction();
	    tagName = null;

	    NodeList tagNodeChildren = tagNodes.item(i).getChildNodes();
	    for (int j = 0; j < tagNodeChildren.getLength(); j++) {
		// Children with other names, such as whitespace text or comments, match no branch and are
		// skipped.
		Node child = tagNodeChildren.item(j);
		if (child.getNodeName().equals("name")) {
		    if (tagName != null) {
			System.out.println("JSP10Servlet:  TLD tag element can only have 1 name element.");
			return false;
		    }
		    tagName = child.getFirstChild().getNodeValue();
		}
		else if (child.getNodeName().equals("tagclass")) {
		    if (tagAction.tagclass != null) {
			System.out.println("JSP10Servlet:  TLD tag element can only have 1 tagclass element.");
			return false;
		    }
		    tagAction.tagclass = child.getFirstChild().getNodeValue();
		    try {
			if (info.isAppServlet()) {
			    tagAction.tagclazz = ((ApplServletContext)info.getContext()).getApplClassLoader().loadClass(tagAction.tagclass);
			}
			else {
			    tagAction.tagclazz = Class.forName(tagAction.tagclass);
			}
		    }
		    catch (Exception e) {
			// The tag name appears in the message only if the name element came before tagclass
			// and has at most 512 characters.
			if (tagName != null && tagName.length() <= 512) {
			    System.out.println("JSP10Servlet:  class specified by TLD tagclass element for tag " +tagName+" can't be found: "+tagAction.tagclass);
			}
			else {
			    System.out.println("JSP10Servlet:  class specified by TLD tagclass element can't be found: "+tagAction.tagclass);
			}
			System.out.println("JSP10Servlet:  "+e);
			return false;
		    }
		}
		else if (child.getNodeName().equals("teiclass")) {
		    if (tagAction.teiclass != null) {
			System.out.println("JSP10Servlet:  TLD tag element can only have 1 teiclass element.");
			return false;
		    }
		    tagAction.teiclass = child.getFirstChild().getNodeValue();
		    try {
			if (info.isAppServlet()) {
			    tagAction.teiclazz = ((ApplServletContext)info.getContext()).getApplClassLoader().loadClass(tagAction.teiclass);
			}
			else {
			    tagAction.teiclazz = Class.forName(tagAction.teiclass);
			}
		    }
		    catch (Exception e) {
			System.out.println("JSP10Servlet:  class specified by TLD teiclass element can't be found: "+tagAction.teiclass);
			System.out.println("JSP10Servlet:  "+e);
			return false;
		    }
		}
		else if (child.getNodeName().equals("bodycontent")) {
		    if (tagAction.bodycontent != null) {
			System.out.println("JSP10Servlet:  TLD tag element can only have 1 bodycontent element.");
			return false;
		    }
		    tagAction.bodycontent = child.getFirstChild().getNodeValue();
		}
		else if (child.getNodeName().equals("info")) {
		    if (tagAction.info != null) {
			System.out.println("JSP10Servlet:  TLD tag element can only have 1 info element.");
			return false;
		    }
		    tagAction.info = child.getFirstChild().getNodeValue();
		}
		else if (child.getNodeName().equals("attribute")) {
		    if (processTLDAttribute(child, tagAction) == false) {
			return false;
		    }
		}
	    }

	    if (tagName == null) {
		System.out.println("JSP10Servlet:  TLD tag element must have a name element.");
		return false;
	    }
	    if (tagAction.tagclass == null) {
		System.out.println("JSP10Servlet:  TLD tag element must have a tagclass element.");
		return false;
	    }
	    // A tag without a bodycontent element defaults to "JSP".
	    if (tagAction.bodycontent == null) {
		tagAction.bodycontent = "JSP";
	    }

	    // Tag names must be unique within one descriptor.
	    if (actions.containsKey(tagName)) {
		System.out.println("JSP10Servlet:  two TLD tag elements have the same name - "+tagName);
		return false;
	    }
	    else {
	        actions.put(tagName, tagAction);
	    }
	}

	parsedPage.tagExtensions.put(prefix, actions);

	return true;
    }

    /**
     * Adds one attribute entry to tagAction from its name, required and rtexprvalue children.
     * "true" or "yes", ignoring case, sets a flag and any other text clears it. Repeated required
     * or rtexprvalue elements are not refused, so the last one wins. The name is mandatory and
     * must be unique within the tag.
     */
    private boolean
    processTLDAttribute(Node node, JSP10TagAction tagAction) {
	JSP10TagActionAttr attribute = new JSP10TagActionAttr();
	String name = null;

	NodeList attrNodeChildren = node.getChildNodes();
	for (int j = 0; j < attrNodeChildren.getLength(); j++) {
	    Node child = attrNodeChildren.item(j);
	    if (child.getNodeName().equals("name")) {
		if (name != null) {
		    System.out.println("JSP10Servlet:  TLD attribute element can only have 1 name element.");
		    return false;
		}
		name = child.getFirstChild().getNodeValue();
	    }
	    else if (child.getNodeName().equals("required")) {
		String value = child.getFirstChild().getNodeValue();
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
		    attribute.required = true;
		}
		else {
		    attribute.required = false;
		}
	    }
	    else if (child.getNodeName().equals("rtexprvalue")) {
		String value = child.getFirstChild().getNodeValue();
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
		    attribute.rtexprvalue = true;
		}
		else {
		    attribute.rtexprvalue = false;
		}
	    }
	}

	if (name == null) {
	    System.out.println("JSP10Servlet:  TLD attribute element must have a name element.");
	    return false;
	}

	if (tagAction.attributes.containsKey(name)) {
	    System.out.println("JSP10Servlet:  two TLD attribute elements have the same name - "+name);
	    return false;
	}
	else {
	    tagAction.attributes.put(name, attribute);
	}

	return true;
    }

    /**
     * parseInfo.nextpos is the index of "<%@". Returns the index just after the closing "%>", or
     * -1 on failure. Example: "<%@" at 10 and "%>" at 40 give bodyBegin 13, bodyEnd 39 and a
     * return value of 42.
     */
    public int
    parse(JSP10ParseInfo parseInfo) {
	filedata = parseInfo.filedata;
	bodyBegin = parseInfo.nextpos+"<%@".length();

	int nextPos = bodyBegin;
	// Only space characters are skipped, so a tab or newline before the keyword leaves none of the
	// keywords matching.
	for (; filedata.charAt(nextPos) == ' '; nextPos++);

	// The keyword match is case-sensitive and checks only a prefix, so any text right after the
	// keyword goes to attribute extraction.
	if (filedata.regionMatches(false, nextPos, "include", 0, "include".length())) {
	    directive = INCLUDE;
	    nextPos += "include".length();
	}
	else if (filedata.regionMatches(false, nextPos, "page", 0, "page".length())) {
	    directive = PAGE;
	    nextPos += "page".length();
	}
	else if (filedata.regionMatches(false, nextPos, "taglib", 0, "taglib".length())) {
	    directive = TAGLIB;
	    nextPos += "taglib".length();
	}
	else {
	    System.out.println("JSP10Servlet:  unrecognized directive.");
	    return -1;
	}

	// The first "%>" after the keyword ends the directive, even one inside a quoted attribute
	// value.
	int endPos = filedata.indexOf("%>", nextPos);
	if (endPos == -1) {
	    System.out.println("JSP10Servlet:  failed to find end of directive tag");
	    return -1;
	}

	// bodyEnd is inclusive: the last character before "%>".
	bodyEnd = endPos-1;

	// Example: for <%@ page buffer="8kb" %> the text passed is ' buffer="8kb" '.
	if (extractAttributes(filedata.substring(nextPos, endPos)) == false) {
	    return -1;
	}

	if (directive == INCLUDE) {
	    if (processIncludeDirective(parseInfo.info, parseInfo.req, parseInfo.parsedPage) == false) {
		return -1;
	    }
	}
	else if (directive == PAGE) {
	    if (processPageDirective(parseInfo.parsedPage) == false) {
		return -1;
	    }
	}
	else if (directive == TAGLIB) {
	    if (processTagLibDirective(parseInfo.info, parseInfo.req, parseInfo.parsedPage) == false) {
		return -1;
	    }
	}

	nextPos = endPos + "%>".length();

	return nextPos;
    }
}
