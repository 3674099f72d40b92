/*
 * Parses a custom tag of the form prefix:action from page text, checks it against the action's
 * tag-library definition, and generates Java source that runs the tag handler. parse must run
 * before format: it fills prefix, action, tagAction, the inherited attribute lists, varinfo and,
 * for tags with a body, parsedBody, and format reads all of them. format writes the handler's
 * lifecycle calls, declares and refreshes the scripting variables the tag exposes, and formats the
 * nested body through the tags parsed from it. Errors during parsing are printed and reported as
 * -1.
 */
package seldabex.servletexec;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public final class JSP10TagExtension extends JSP10Tag
{	
	private String prefix;
	private String action;
	private JSP10TagAction tagAction;
	/**
	 * Tags parsed from the text between the open and close tags; stays null when the tag has no
	 * body.
	 */
	private JSP10ParsedPage parsedBody = null;
	
	/**
	 * Scripting variables the tag exposes, taken from its TagExtraInfo class, or an empty array
	 * when none is configured, so the format helpers can always loop over it.
	 */
	private VariableInfo[] varinfo = null;
	
	public JSP10TagExtension()
	{
	}
	
	/**
	 * Returns the index just past the whole tag, including any body and its close tag, or -1 after
	 * printing a message when the tag is malformed or breaks its library definition.
	 */
	public int parse(JSP10ParseInfo info)
	{
		boolean hasBody = false;
		
		filedata = info.filedata;
		
		// Skips the '<' at info.nextpos, so the prefix runs from here up to the first ':'.
		int nextpos = info.nextpos+1;
		int endpos = filedata.indexOf(':',nextpos);
		prefix = filedata.substring(nextpos, endpos);
		Hashtable actions = (Hashtable)info.parsedPage.tagExtensions.get(prefix);
		
		nextpos = endpos+1;
		endpos = nextpos;
		// The action name ends at the first whitespace, '/' or '>'.
		while(
			filedata.charAt(endpos) != ' ' &&
			filedata.charAt(endpos) != '\r' &&
			filedata.charAt(endpos) != '\n' &&
			filedata.charAt(endpos) != '\t' &&
			filedata.charAt(endpos) != '/' &&
			filedata.charAt(endpos) != '>'
		) { ++endpos; }
		action = filedata.substring(nextpos, endpos);
		tagAction = (JSP10TagAction)actions.get(action);
		if ( tagAction == null )
		{
			System.out.println("JSP10Servlet:  action ('"+action+"') isn't defined in TLD for tag library('"+prefix+"')");
			return -1;
		}
		
		bodyBegin = endpos;
		
		StringBuffer sb = new StringBuffer();
		// findClosingTag returns -1 on failure, and sb holds "true" when the tag opens a body
		// rather than closing itself.
		nextpos = findClosingTag(bodyBegin, sb);
		if ( nextpos == -1 )
		{
			System.out.println("JSP10Servlet:  failed to find end of tag extension('>' or '/>')");
			return -1;
		}
		
		if ( sb.toString().equalsIgnoreCase("true") )
			hasBody = true;
		
		if ( hasBody && tagAction.bodycontent.equals("empty") )
		{
			System.out.println("JSP10Servlet:  action ('"+action+"') can't have a body.");
			return -1;
		}
		
		// The text between the action name and the tag end holds the attributes, which
		// extractAttributes stores in attrNames and attrValues.
		if ( nextpos-bodyBegin > 0 && !extractAttributes(filedata.substring(bodyBegin, nextpos)) )
			return -1;
		
		for ( int i = 0; i < attrNames.size(); ++i )
		{
			String name = (String)attrNames.elementAt(i);
			if ( !tagAction.attributes.containsKey(name) )
			{
				System.out.println("JSP10Servlet:  action ('"+action+"') can't have an attribute ('"+name+"').");
				return -1;
			}
			JSP10TagActionAttr tagActionAttr = (JSP10TagActionAttr)tagAction.attributes.get(name);
			
			// A value starting with "<%=" is a request-time expression, which is allowed only for
			// attributes marked rtexprvalue.
			if ( ((String)attrValues.elementAt(i)).startsWith("<%=") && !tagActionAttr.rtexprvalue )
			{
				System.out.println("JSP10Servlet:  attribute ('"+name+"') can't have a request time expression value.");
				return -1;
			}
		}
		
		Enumeration keys = tagAction.attributes.keys();
		while ( keys.hasMoreElements() )
		{
			String key = (String)keys.nextElement();
			JSP10TagActionAttr attr = (JSP10TagActionAttr)tagAction.attributes.get(key);
			
			if ( attr.required && !attrNames.contains(key) )
			{
				System.out.println("JSP10Servlet:  action ('"+action+"') requires the attribute ('"+key+"').");
				return -1;
			}
		}
		
		if ( tagAction.teiclass != null )
		{
			TagExtraInfo tei = null;
			
			try { tei = (TagExtraInfo)tagAction.teiclazz.newInstance(); }
			catch ( Exception ex )
			{
				System.out.println("JSP10Servlet:  failed to create tag extra info class - "+ex);
				return -1;
			}
			
			Hashtable ht = new Hashtable();
			
			for ( int i = 0; i < attrNames.size(); ++i )
			{
				String key = (String)attrNames.elementAt(i);
				String val = (String)attrValues.elementAt(i);
				
				// Expression values are unknown until the page runs, so TagExtraInfo receives
				// REQUEST_TIME_VALUE in their place.
				if ( !val.startsWith("<%=") )
					ht.put(key, val);
				else
					ht.put(key, TagData.REQUEST_TIME_VALUE);
			}
			
			TagData td = new TagData(ht);
			if ( !tei.isValid(td) )
			{
				System.out.println("JSP10Servlet:  TagExtraInfo found invalid attribute for tag "+prefix+":"+action);
				return -1;
			}
			varinfo = tei.getVariableInfo(td);
		}
		else
			varinfo = new VariableInfo[0];
		
		if ( !hasBody )
			return nextpos+1;
		
		// parse the tag body
		
		bodyBegin = nextpos+1;
		// Scans for the matching close tag. cnt rises for each nested open tag of the same name
		// and falls for each close tag, and the first close tag that takes it to -1 is the match.
		// For "<p:a>x<p:a>y</p:a></p:a>" the inner open tag gives 1, the first close 0 and the
		// second -1.
		bodyEnd = bodyBegin;
		int cnt = 0;
		// A nested open tag counts toward nesting only when it has a body; "<p:a/>" and
		// "<p:a .../>" do not.
		String openTag = "<"+prefix+":"+action;
		String closeTag = "</"+prefix+":"+action+">";
		
		while ( bodyEnd < filedata.length() )
		{
			// The character after the open-tag text must be a delimiter, so "<p:ab" is not counted
			// as "<p:a".
			if( filedata.regionMatches(bodyEnd, openTag, 0, openTag.length()) &&
				bodyEnd+openTag.length() < filedata.length() &&
				" \r\n\t/>".indexOf(filedata.charAt(bodyEnd+openTag.length())) >= 0 )
			{
				StringBuffer nestedSb = new StringBuffer();
				if ( findClosingTag(bodyEnd+openTag.length(), nestedSb) != -1 &&
					nestedSb.toString().equalsIgnoreCase("true") )
					++cnt;
			}
			else if ( filedata.regionMatches(bodyEnd, closeTag, 0, closeTag.length()) )
				--cnt;
			
			if ( cnt == -1 )
				break;
			
			++bodyEnd;
		}
		
		// Reaching the end of the text means the matching close tag was never found.
		if ( bodyEnd == filedata.length() )
		{
			System.out.println("JSP10Servlet:  failed to find end of tag extension('</"+prefix+":"+action+">')");
			return -1;
		}
		
		// bodyEnd points at the '<' of the close tag, so stepping back leaves it on the last body
		// character.
		--bodyEnd;
		
		// The body is parsed as a page of its own, built from the enclosing parsed page.
		parsedBody = new JSP10ParsedPage(info.parsedPage);
		if ( !JSP10Servlet.parseFile(info.info, info.req, filedata.substring(bodyBegin, bodyEnd+1).getBytes(), parsedBody) )
			return -1;
		
		// bodyEnd+1 is the '<' of the close tag, and the close tag "</"+prefix+":"+action+">" is
		// 2+prefix+1+action+1 characters long. For prefix "p" and action "a" that adds 6 to skip
		// "</p:a>".
		return bodyEnd+1+2+prefix.length()+1+action.length()+1;
	}
	
	public void format(JSP10FormatInfo info)
	{
		PrintStream out = info.out;
		String indent = info.indent;
		
		// Counts the occurrences of each prefix_action in the page so every handler gets its own
		// variable names: the first is p_a_tag1, the second p_a_tag2.
		Integer ehi = (Integer)info.parsedPage.tagHandlers.get(prefix+"_"+action);
		Integer hci;
		if ( ehi == null )
			hci = new Integer(1);
		else
			hci = new Integer(ehi.intValue()+1);
		info.parsedPage.tagHandlers.put(prefix+"_"+action, hci);
		
		String tagHandler = prefix+"_"+action+"_tag"+hci;
		String tagResult = prefix+"_"+action+"_result"+hci;
		
		// Handler and result are declared outside the generated block, as are AT_BEGIN variables,
		// so they stay visible after it; NESTED variables are declared inside the block.
		out.println(indent+tagAction.tagclass+" "+tagHandler+" = new "+tagAction.tagclass+"();");
		out.println(indent+"int "+tagResult+";");
		formatDeclareVars(out, indent, varinfo, VariableInfo.AT_BEGIN);
		out.println(indent+"{");
		formatDeclareVars(out, indent+"    ", varinfo, VariableInfo.NESTED);
		out.println(indent+"    "+tagHandler+".setPageContext( pageContext );");
		out.println(indent+"    "+tagHandler+".setParent( "+info.parent+" );");
		for ( int i = 0; i < attrNames.size(); ++i )
		{
			String name = (String)attrNames.elementAt(i);
			String value = (String)attrValues.elementAt(i);
			formatSetProperty(out, indent+"    ", tagHandler, tagAction.tagclazz, name, value);
		}
		out.println(indent+"    "+tagResult+" = "+tagHandler+".doStartTag();");
		
		boolean bodyTag = false;
		// Walks the superclass chain and checks the interfaces each class declares directly for
		// BodyTag by name.
		Class c = tagAction.tagclazz;
		do
		{
			Class[] interfaces = c.getInterfaces();
			if ( interfaces != null )
				for ( int i = 0; i < interfaces.length; ++i )
					if ( interfaces[i].getName().equals("javax.servlet.jsp.tagext.BodyTag") )
					{
						bodyTag = true;
						break;
					}
		} while ( !bodyTag && (c = c.getSuperclass()) != null );
		
		if ( bodyTag )
		{
			// For body tags the generated code pushes a BodyContent as out and repeats the body
			// while doAfterBody returns EVAL_BODY_TAG, refreshing the variables on each pass and
			// once more after the loop; the finally block restores out even when the body throws.
			out.println(indent+"    if ( "+tagResult+" == BodyTag.EVAL_BODY_TAG )");
			out.println(indent+"    {");
			out.println(indent+"        out = pageContext.pushBody();");
			out.println(indent+"        try {");
			out.println(indent+"        "+tagHandler+".setBodyContent( (BodyContent)out );");
			out.println(indent+"        "+tagHandler+".doInitBody();");
			out.println(indent+"        do");
			out.println(indent+"        {");
			formatSyncVars(out, indent+"            ", varinfo, VariableInfo.NESTED);
			formatSyncVars(out, indent+"            ", varinfo, VariableInfo.AT_BEGIN);
			if ( parsedBody != null )
			{
				// Nested tags are formatted with this handler's name as their parent and a deeper
				// indent.
				JSP10FormatInfo parsedBodyInfo = new JSP10FormatInfo(
					info.info, out, indent+"            ", info.parsedPage, info.jsp10servlet, tagHandler
				);
				for ( int i = 0; i < parsedBody.getServiceTagSize(); ++i )
					parsedBody.getServiceTag(i).format( parsedBodyInfo );
			}
			out.println(indent+"        } while ( "+tagHandler+".doAfterBody() == BodyTag.EVAL_BODY_TAG );");
			formatSyncVars(out, indent+"        ", varinfo, VariableInfo.NESTED);
			formatSyncVars(out, indent+"        ", varinfo, VariableInfo.AT_BEGIN);
			out.println(indent+"        } finally { out = pageContext.popBody(); }");
			out.println(indent+"    }");
			
			out.println(indent+"    else if ( "+tagResult+" == Tag.EVAL_BODY_INCLUDE )");
			out.println(indent+"    {");
			out.println(indent+"        throw new IllegalStateException( \"A tag which implements BodyTag can't return EVAL_BODY_INCLUDE\" );");
			out.println(indent+"    }");
		}
		else
		{
			// Without BodyTag the body is written at most once, so the variables are refreshed
			// before the body is included.
			formatSyncVars(out, indent+"        ", varinfo, VariableInfo.NESTED);
			formatSyncVars(out, indent+"        ", varinfo, VariableInfo.AT_BEGIN);
			out.println(indent+"    if ( "+tagResult+" == Tag.EVAL_BODY_INCLUDE )");
			out.println(indent+"    {");
			if ( parsedBody != null )
			{
				JSP10FormatInfo parsedBodyInfo = new JSP10FormatInfo(
					info.info, out, indent+"        ", info.parsedPage, info.jsp10servlet, tagHandler
				);
				for ( int i = 0; i < parsedBody.getServiceTagSize(); ++i )
					parsedBody.getServiceTag(i).format( parsedBodyInfo );
			}
			out.println(indent+"    }");
			
			out.println(indent+"    else if ( "+tagResult+" == BodyTag.EVAL_BODY_TAG )");
			out.println(indent+"    {");
			out.println(indent+"        throw new IllegalStateException( \"A tag which doesn't implement BodyTag can't return EVAL_BODY_TAG\" );");
			out.println(indent+"    }");
		}
		// AT_BEGIN variables are refreshed again after doEndTag, and SKIP_PAGE makes the generated
		// method return.
		out.println(indent+"    "+tagResult+" = "+tagHandler+".doEndTag();");
		formatSyncVars(out, indent+"    ", varinfo, VariableInfo.AT_BEGIN);
		out.println(indent+"    "+tagHandler+".release();");
		out.println(indent+"    if ( "+tagResult+" == Tag.SKIP_PAGE )");
		out.println(indent+"        return;");
		out.println(indent+"}");
		// AT_END variables are declared and set after the block closes, so they are visible only
		// to later page code.
		formatDeclareVars(out, indent, varinfo, VariableInfo.AT_END);
		formatSyncVars(out, indent, varinfo, VariableInfo.AT_END);
	}
	
	/**
	 * Writes declarations only for variables of the given scope whose getDeclare is true.
	 */
	private void formatDeclareVars(PrintStream out, String indent, VariableInfo[] varinfo, int scope)
	{
		for ( int i = 0; i < varinfo.length; ++i )
			if ( varinfo[i].getDeclare() && varinfo[i].getScope() == scope )
				out.println(indent+varinfo[i].getClassName()+" "+varinfo[i].getVarName()+";");
	}
	
	/**
	 * Assigns each variable of the given scope from pageContext.findAttribute with a cast, whether
	 * or not it was declared here.
	 */
	private void formatSyncVars(PrintStream out, String indent, VariableInfo[] varinfo, int scope)
	{
		for ( int i = 0; i < varinfo.length; ++i )
			if ( varinfo[i].getScope() == scope )
				out.println(indent+varinfo[i].getVarName()+" = ("+varinfo[i].getClassName()+")pageContext.findAttribute( \""+varinfo[i].getVarName()+"\" );");
	}
	
	/**
	 * Writes a call to the setter of the bean property named by property. It throws
	 * IllegalArgumentException when no property with a one-argument setter matches, and prints a
	 * message and writes nothing when introspection fails.
	 */
	private void formatSetProperty(
		PrintStream out, String indent, String obj, Class objclass, String property, String value
	)
	{
		BeanInfo objbinfo = null;
		
		try { objbinfo = Introspector.getBeanInfo(objclass); }
		catch ( IntrospectionException ex ) { ex.printStackTrace(); }
		if ( objbinfo == null )
		{
			System.out.println("ServletExec: JSP10Servlet failed to get BeanInfo for: "+objclass.getName());
			return;
		}
			
		PropertyDescriptor[] propdesc = objbinfo.getPropertyDescriptors();
		for ( int j = 0; j < propdesc.length; ++j )
			if ( propdesc[j].getName().equals(property) )
			{
				Method writeMethod = propdesc[j].getWriteMethod();
				Class[] args = writeMethod.getParameterTypes();
				if ( args.length == 1 )
				{
					if ( value.startsWith("<%=") )
					{
						// Strips the "<%=" and "%>" delimiters and inserts the expression as
						// written, so "<%= x+1 %>" gives "setX(  x+1  )".
						value = value.substring(3, value.length()-2);
						out.println(indent+obj+"."+writeMethod.getName()+"( "+value+" );");
					}
					else
					{
						// Literal values become a string literal converted by the setter type's
						// valueOf: char takes the first character, and any type not listed gets
						// the string itself.
						String clazz = args[0].getName();
						if ( clazz.equals("java.lang.Boolean") || clazz.equals("boolean") )
							out.println(indent+obj+"."+writeMethod.getName()+"( Boolean.valueOf( \""+escapeAttributeValue(value)+"\" ) );");
						else if ( clazz.equals("java.lang.Byte") || clazz.equals("byte") )
							out.println(indent+obj+"."+writeMethod.getName()+"( Byte.valueOf( \""+escapeAttributeValue(value)+"\" ) );");
						else if ( clazz.equals("java.lang.Character") || clazz.equals("char") )
							out.println(indent+obj+"."+writeMethod.getName()+"( Character.valueOf( \""+escapeAttributeValue(value)+"\".charAt( 0 ) ) );");
						else if ( clazz.equals("java.lang.Double") || clazz.equals("double") )
							out.println(indent+obj+"."+writeMethod.getName()+"( Double.valueOf( \""+escapeAttributeValue(value)+"\" ) );");
						else if ( clazz.equals("java.lang.Integer") || clazz.equals("int") )
							out.println(indent+obj+"."+writeMethod.getName()+"( Integer.valueOf( \""+escapeAttributeValue(value)+"\" ) );");
						else if ( clazz.equals("java.lang.Float") || clazz.equals("float") )
							out.println(indent+obj+"."+writeMethod.getName()+"( Float.valueOf( \""+escapeAttributeValue(value)+"\" ) );");
						else if ( clazz.equals("java.lang.Long") || clazz.equals("long") )
							out.println(indent+obj+"."+writeMethod.getName()+"( Long.valueOf( \""+escapeAttributeValue(value)+"\" ) );");
						else if ( clazz.equals("java.lang.Short") || clazz.equals("short") )
							out.println(indent+obj+"."+writeMethod.getName()+"( Short.valueOf( \""+escapeAttributeValue(value)+"\" ) );");
						else
							out.println(indent+obj+"."+writeMethod.getName()+"( \""+escapeAttributeValue(value)+"\" );");
					}
					return;
				}
			}
		throw new IllegalArgumentException("JSP10Servlet: formatSetProperty(): bean \""+objclass.getName()+"\" doesn't have a \""+property+"\" property");
	}
}
