/*
 * Parses a "<%!" declaration up to the next "%>" and copies the text between them, unchanged, into
 * the generated class at the current indent, followed by ServletExec.NL.
 */
package seldabex.servletexec;

import java.io.PrintStream;

final public class JSP10DeclarationTag extends JSP10Tag {


  public int parse(JSP10ParseInfo parseInfo)
  {
    filedata = parseInfo.filedata;
    bodyBegin = parseInfo.nextpos + "<%!".length();
    int endpos = filedata.indexOf("%>", bodyBegin);
    if (endpos == -1) {
      System.out.println("JSP10Servlet:  failed to find end of declaration tag");
      return -1;
    }

    // bodyEnd is inclusive, and the returned position is just past "%>", where parsing resumes.
    bodyEnd = endpos - 1;
    return endpos + "%>".length();
  }

  public void format(JSP10FormatInfo formatInfo)
  {
    PrintStream out = formatInfo.out;
    // Emit the declaration body unchanged; bodyEnd is the last character before "%>".
    String c = filedata.substring(bodyBegin, bodyEnd + 1);
    out.println(formatInfo.indent + c);
    out.print (ServletExec.NL);
  }
}
