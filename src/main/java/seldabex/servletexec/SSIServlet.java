/*
 * Renders server-side-include pages. It loads the requested document as bytes, either from the
 * file system through a cache or from piped input, and scans it for SSI commands opened by <!--#
 * and for <servlet> tags. All other bytes are copied to the response unchanged, and each tag is
 * replaced by its output. Per-request state (hide flag, error text, size and time formats, random
 * number) lives in StringBuffers that service creates and passes down every call chain, so a
 * config or hide command also affects later tags and any SSI file pulled in by include. Servlet
 * tags either look up a registered servlet or load a class, then run it with parameters parsed
 * from nested <param> tags. setServletHostInfo must run before init, which builds the counters and
 * file cache from the host name and, for an application, its name.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One instance serves every request, so its fields hold only data set up in init. The per-page
 * settings (hide flag, config formats, error text, random number) are locals of service and are
 * passed along as arguments.
 */
public class SSIServlet
  extends HttpServlet {
  /**
   * Its length, 8, is the offset used throughout (pos + 8) to step past the tag opener to its
   * attributes.
   */
  private static final String SERVLET_TAG = "<servlet";
  /**
   * Its length, 5, is the offset (pos + 5) where the SSI command name starts.
   */
  private static final String SSI_TAG = "<!--#";
  /**
   * getNextTag tests each opener at every '<' and appends the one that matches to the caller's tag
   * buffer. parseFile then compares that text with SERVLET_TAG to choose a parser.
   */
  private static final String[] tags = new String[] {
      SERVLET_TAG, SSI_TAG};

  /**
   * Copied from info in init; in this class it is used only to build the counter and cache objects
   * there.
   */
  public String serverHost;
  /**
   * Host or application settings. init reads it, so it must be set through setServletHostInfo
   * first. It supplies contexts, servlet tables, suffix aliases and error pages to the request
   * path.
   */
  public InfoIntf info;

  /* pseudo-random number generator */
  private Random randomGenerator;

  /* SSI counters and SSI file cache */
  public SSICounters counters;
  /**
   * Both are created in init; counters is released in destroy. When fileCacheEnabled is set,
   * getFile takes file bytes from the cache, and readFile hands every newly read file to
   * cacheFile.
   */
  public SSIFileCache fileCache;

  /**
   * Value of the errorPage init parameter, matched case-insensitively, or null. service passes it
   * to info.ReturnErrorPage when a document cannot be loaded.
   */
  private String errorPage=null;
  /**
   * Must be called before init, which dereferences info straight away.
   */
  public void setServletHostInfo(InfoIntf servletData) {
    info = servletData;
  }

  /**
   * Picks the SSICounters and SSIFileCache construction from info.isAppServlet: an application
   * passes its name, a host passes null. The random generator is created once here and is later
   * drawn on by getRandomNumber.
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    /* save server host */
    serverHost = info.getServerHost();

    /* create random number generator */
    randomGenerator = new Random();

    /* create links using hash key to counters and cache */
    if (info.isAppServlet()) {
      counters = new SSICounters(serverHost, ( (ApplicationInfo) info).getName());
      fileCache = new SSIFileCache(serverHost, ( (ApplicationInfo) info).getName());
    }
    else {
      counters = new SSICounters(serverHost, null);
      fileCache = new SSIFileCache(serverHost, null);
    }

    /* save params*/
    Enumeration names = config.getInitParameterNames();
    // Only errorPage is kept; every other init parameter is read and ignored. A null enumeration
    // leaves errorPage null.
    if (names != null) {
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        String value = config.getInitParameter(name);
        if (name.equalsIgnoreCase("errorPage"))
          this.errorPage = config.getInitParameter(name);
      }
    }
  }

  /**
   * Per request: the admin page short-circuits, otherwise the document bytes are loaded, and then
   * either the load failure is reported or the bytes go to parseFile. The casts to Request and
   * Response mean req and resp must be this container's own types.
   */
  public void service(HttpServletRequest req, HttpServletResponse resp) throws
      ServletException, IOException {
    String path = null;
    String realPath = null;
    byte[] buffer = null;

    ServletOutputStream out = resp.getOutputStream();
    InputStream in = req.getInputStream();

    try {
      // Any URI containing /ssiadmin. is served by SSIAdmin with filtering switched off, and none
      // of the SSI parsing below runs.
      if (((Request) req).URI().indexOf("/ssiadmin.") != -1) {
        ( (Response) resp).setAllowFilter(false);

        /* handle the admin page */
        SSIAdmin.admin(this, req, resp);
        return;
      }

      /* create variables */
      Object obj = null;
      // Show/hide state shared by every parser for this request. "f" means output is shown; "t"
      // means it is hidden until a later show or hide tag resets it.
      StringBuffer errorCode = new StringBuffer("f");
      // Empty means each error prints its own message. A config errmsg tag fills it to replace
      // them all.
      StringBuffer configErrMsg = new StringBuffer();
      // Empty means fsize prints byte counts. config sizefmt="abbrev" switches to rounded-up
      // kilobytes.
      StringBuffer configSizeFmt = new StringBuffer();
      // Default strftime-style pattern used by date echoes until config timefmt changes it.
      StringBuffer configTimeFmt = new StringBuffer("%Y/%m/%d:%H:%M:%S");
      // Receives an HTTP status appended by getFile, readFile or the piped read below. It stays
      // empty when loading succeeds.
      StringBuffer configStatusCode = new StringBuffer(3);
      // A number from 1 to 100, drawn once per request. echo var=random and show/hide tests on
      // random read it until a random command draws a new one.
      StringBuffer configRandomNumber = new StringBuffer(Integer.toString(
          getRandomNumber()));

      resp.setContentType("text/html");

      // Piped input is the document itself. realPath gets a label that is used only in the error
      // texts below.
      if (in instanceof SEPipedInputStream) {
        realPath = "Piped data";
        try {
          // The buffer is sized from available(), and one read call is made into it.
          buffer = new byte[in.available()];
          in.read(buffer);
        }
        catch (IOException e) {
          System.err.println("SSIServlet: service received IOException: " +
                             e.getMessage());
          e.printStackTrace();
          // On failure the buffer is discarded, so the null branch below reports 500.
          configStatusCode.append(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          buffer = null;
        }
      }
      else {
        /* get the real file path */
        path = (String) req.getAttribute("javax.servlet.include.servlet_path");
        // Under a RequestDispatcher include, this attribute holds the servlet path of the included
        // target. Otherwise the request's own servlet path names the document.
        if (path == null) {
          path = req.getServletPath();
        }
        // Maps the path to a file-system path; getFile then loads it, through the cache when
        // possible.
        realPath = req.getRealPath(path);

        /* get the file */
        buffer = getFile(realPath, configStatusCode, req, resp, out);
      }

      // A null buffer arrives with a status in configStatusCode. That status becomes the response
      // status and picks one of four fixed messages.
      if (buffer == null) {
        resp.setStatus(Integer.parseInt(configStatusCode.toString()));
        // The built-in text below is written only when the configured error page is not used. The
        // file path inside it is HTML-encoded.
        if (!this.info.ReturnErrorPage(this.errorPage, req, resp)) {
          /* display an error message */
          switch (Integer.parseInt(configStatusCode.toString())) {
            case HttpServletResponse.SC_NO_CONTENT:
              out.print("Error.  The file contains no data." + "(file = " +
                        htmlEncode(String.valueOf(realPath)) + ")");
              break;

            case HttpServletResponse.SC_FORBIDDEN:
              out.print("Error.  Permission Denied." + "(file = " +
                        htmlEncode(String.valueOf(realPath)) + ")");
              break;

            case HttpServletResponse.SC_NOT_FOUND:
              out.print("Error.  The file was not found." + "(file = " +
                        htmlEncode(String.valueOf(realPath)) + ")");
              break;

            case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
              out.print(
                  "Error.  The server encountered an unexpected condition which prevented it from fulfilling the request." +
                  "(file = " + htmlEncode(String.valueOf(realPath)) + ")");
              break;
          }
        }
        return;
      }

      /* parse the file */
      parseFile(buffer, req, resp, out, errorCode, configErrMsg, configSizeFmt,
                configTimeFmt, configRandomNumber);
    }
    catch (SecurityException e) {
      // A SecurityException while loading or parsing is logged with a hint about directory
      // permissions. The client gets a 500 with the generic message.
      System.out.println("ServletExec:  SSIServlet exception: " + e);
      System.out.println(
          "ServletExec:  Add document directory to read/write directories and files.");
      ( (Throwable) e).printStackTrace();
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      out.print(
          "Error.  The server encountered an unexpected condition which prevented it from fulfilling the request." +
          "(file = " + htmlEncode(String.valueOf(realPath)) + ")");
    }
  }

  // Handles a servlet tag whose attributes are passed as encoded name/value pairs
  public void ssiTagHandler(HttpServletRequest req,
                            HttpServletResponse res,
                            String taginfo) throws ServletException, IOException {
    // Handles a servlet tag that arrives already encoded, then runs the servlet with
    // processServletRequest. name, code, codebase and textbody are picked out, tagname is skipped,
    // and every other pair becomes an init parameter.
    ServletOutputStream out = res.getOutputStream();

    String name = null;
    String code = null;
    String codebase = null;
    Hashtable initParams = new Hashtable();
    String textBody = null;
    NVPair nvPair;

    // Decoder turns taginfo into name/value pairs, returned one at a time until null.
    Decoder decoder = new Decoder(taginfo);

    /* parse the servlet tag */
    while ( (nvPair = decoder.getNVPair()) != null) {
      if (nvPair.name.equalsIgnoreCase("name")) {
        name = nvPair.value;
      }
      else if (nvPair.name.equalsIgnoreCase("code")) {
        // A trailing .class is cut off so code is a class name; for example, Hello.class becomes
        // Hello.
        if (nvPair.value.endsWith(".class")) {
          code = nvPair.value.substring(0, nvPair.value.length() - 6);
        }
        else {
          code = nvPair.value;
        }
      }
      else if (nvPair.name.equalsIgnoreCase("codebase")) {
        codebase = nvPair.value;
      }
      else if (nvPair.name.equalsIgnoreCase("textbody")) {
        // The body text is later scanned by extractParameters for <param> tags, and the resulting
        // table is handed to SSIRequest.
        textBody = nvPair.value;
      }
      else if (nvPair.name.equalsIgnoreCase("tagname")) {
        // ignore this parameter
        continue;
      }
      else {
        // Any other pair, for example color=red, is passed to the servlet's init as a parameter.
        initParams.put(nvPair.name, nvPair.value);
      }
    }

    /* call servlet */
    processServletRequest(name, code, codebase, initParams, new SSIRequest(req,
        extractParameters(textBody)), res, out);
  }

  // This method is used to support <servlet ...></servlet> tags
  public void parseJHTMLServletTag(HttpServletRequest req,
                                   HttpServletResponse res,
                                   String tagBuffer) throws ServletException,
      IOException {
    /* searches until ending > since might have <servlet attribute>b></b></servlet> */
    int tagpos = 0;
    // Expects tagBuffer to start with <servlet, because the attribute text is taken from offset 8
    // up to the first '>'. A tag with no '>', with neither name nor code, or with no closing
    // </servlet> produces no output at all.
    int tagEndPos = tagBuffer.indexOf( (int) '>', tagpos + 8);
    if (tagEndPos > 0) {
      String codebase = null;
      String code = null;
      String name = null;
      Hashtable initParams = new Hashtable();

      /* parse servlet tag */
      String servletTag = tagBuffer.substring(tagpos + 8, tagEndPos);
      int start = 0;
      int end = 0;
      String value;
      // Each pass reads one attr=value pair. The name runs to '=', blanks after '=' are skipped,
      // and the value either sits in double quotes or ends at the next space. For example, '
      // code=Hi.class name="x"' yields code Hi and name x.
      while (start < servletTag.length()) {
        /* find attribute */
        end = servletTag.indexOf('=', start);
        if (end == -1) {
          break;
        }
        String attribute = servletTag.substring(start, end).trim();

        /* find attr value and terminating character */
        start = end + 1;
        while (start < servletTag.length() && servletTag.charAt(start) == ' ') {
          start++;
        }
        if (start == servletTag.length()) {
          break;
        }
        // Only double quotes delimit a value here; anything else is read up to the next space.
        int terminatingChar = ' ';
        if (servletTag.charAt(start) == '"') {
          start++;
          terminatingChar = '"';
        }

        /* find end of attr value */
        end = servletTag.indexOf(terminatingChar, start);
        // With no terminator, the value runs to the end of the tag text and the loop ends.
        if (end == -1) {
          value = servletTag.substring(start);
          start = servletTag.length();
        }
        else {
          value = servletTag.substring(start, end);
          start = end + 1;
        }

        if (attribute.equalsIgnoreCase("name")) {
          name = value;
        }
        else if (attribute.equalsIgnoreCase("code")) {
          if (value.endsWith(".class")) {
            code = value.substring(0, value.length() - 6);
          }
          else {
            code = value;
          }
        }
        else if (attribute.equalsIgnoreCase("codebase")) {
          codebase = value;
        }
        else {
          initParams.put(attribute, value);
        }
      }

      /* need a servlet name or code */
      if ( (name == null) && (code == null)) {
        // Without a name or code there is nothing to run, so the tag is dropped.
        return; //ignore servlet tag
      }

      /* find the ending </servlet> tag */
      end = 1;
      // Scans each </ after the opening tag until one reads </servlet> in any case. From here on,
      // end holds that index or -1.
      int pos = tagEndPos + 1;
      while (end > 0) {
        end = tagBuffer.indexOf("</", pos);
        // When indexOf returns -1, continue re-tests end > 0, which is false, so the loop ends.
        if (end <= 0) {
          continue;
        }
        if (tagBuffer.regionMatches(true, end, "</servlet>", 0, 10)) {
          break;
        }
        pos = end + 2;
      }

      /* found end tag */
      if (end > 0) {
        ServletOutputStream out = res.getOutputStream();

        /* call servlet */
        processServletRequest(name, code, codebase, initParams,
                              new SSIRequest(req,
                                             extractParameters(tagBuffer.
            substring(tagEndPos + 1, end))), res, out);
      }
    }
    return;
  }

  /**
   * Releases the shared counters after the base class's destroy.
   */
  public void destroy() {
    super.destroy();

    /* destroy counters */
    counters.destroy();
  }

  public String getServletInfo() {
    return "SSIServlet";
  }

  /**
   * nextFloat is in [0,1), so the result is 1 to 100. For example, 0.537 gives 53.7, which
   * truncates to 53, plus 1 is 54.
   */
  private int getRandomNumber() {
    return (new Float(randomGenerator.nextFloat() * 100).intValue() + 1);
  }

  /* get the position of the next tag */
  private int getNextTag(int pos, StringBuffer tag, String buffer) {
    // Walks each '<' from pos and compares the following text case-insensitively with each opener.
    // The first match is appended to tag and its index returned; -1 is returned when none remains.
    // For example, in 'ab<b><!--#echo' the '<' at 2 fails both tests and the one at 5 matches
    // <!--#.
    for (int lastPos = pos; (lastPos = buffer.indexOf( (int) '<', lastPos)) != -1;
         lastPos++) {
      for (int i = 0; i < tags.length; i++) {
        if (buffer.regionMatches(true, lastPos, tags[i], 0, tags[i].length())) {
          tag.append(tags[i]);
          return (lastPos);
        }
      }
    }

    /* did not find a tag */
    return ( -1);
  }

  /* parse file contents */
  private void parseFile(byte[] buffer,
                         HttpServletRequest req,
                         HttpServletResponse resp,
                         ServletOutputStream out,
                         StringBuffer errorCode,
                         StringBuffer configErrMsg,
                         StringBuffer configSizeFmt,
                         StringBuffer configTimeFmt,
                         StringBuffer configRandomNumber) throws IOException {
    // Copies the buffer to out, replacing each tag with the output of its parser; each parser
    // returns the index to resume from. While errorCode is "t", text and tags are skipped, except
    // that a show command is still run so it can end the hiding.
    int pos = 0;
    int tagpos;
    // ISO-8859-1 maps each byte to one char, so indices found in bufferString are valid byte
    // offsets for out.write on buffer.
    String bufferString = new String(buffer, "8859_1");

    /* parse buffer for tags */
    while (pos < buffer.length) {
      StringBuffer tagName = new StringBuffer(8);
      // A fresh tagName is needed on each pass because getNextTag appends to it.
      tagpos = getNextTag(pos, tagName, bufferString);
      if (tagpos >= 0) {
        // In hide mode the parsers are bypassed and pos moves past the tag instead. Only a show
        // command returns to the normal path, with displayThis set to true.
        boolean displayThis = true;

        /* hiding this tag */
        if (errorCode.toString().equals("t")) {
          /* don't output this tag */
          displayThis = false;

          /* go to end of tag and read more tags, looking for show */
          if (tagName.toString().equals(SERVLET_TAG)) {
            // Only the <servlet opener is skipped. Its attributes and body are scanned as plain
            // text and are not written while hiding.
            pos = tagpos + 8;
          }
          else {
            /* skip to end of tag */
            int tagEndPos = bufferString.indexOf("-->", tagpos + 5);
            // The command name runs from after <!--# to the first space, or to --> when no space
            // comes first.
            if (tagEndPos > 0) {

              /* parse SSI command */
              String cmd;
              int temp = bufferString.indexOf( (int) ' ', tagpos + 5);
              if ( (temp != -1) && (temp < tagEndPos)) {
                cmd = bufferString.substring(tagpos + 5, temp).toLowerCase();
              }
              else {
                cmd = bufferString.substring(tagpos + 5, tagEndPos).toLowerCase();
              }

              /* examine command to decide if this tag should be displayed */
              if (cmd.equalsIgnoreCase("show")) {
                // pos is left at the tag, so the write below is empty and parseSSITag runs the
                // show command, which may end hiding.
                pos = tagpos;
                displayThis = true;
              }
              else {
                pos = tagEndPos + 3;
              }
            }
            else {
              // An unclosed SSI tag while hiding discards the rest of the document.
              pos = buffer.length;
            }
          }
        }

        /* should this tag be displayed? */
        if (displayThis) {
          /* display the html that isn't part of a tag */
          out.write(buffer, pos, tagpos - pos);

          /* parse the tag */
          tagpos = tagpos;
          // The text before the tag has just been written. The chosen parser writes the tag's
          // output and returns where scanning resumes.
          if (tagName.toString().equals(SERVLET_TAG)) {
            pos = parseServletTag(tagpos, buffer, bufferString, req, resp, out,
                                  configErrMsg);
          }
          else {
            pos = parseSSITag(tagpos, buffer, bufferString, req, resp, out,
                              errorCode, configErrMsg, configSizeFmt,
                              configTimeFmt, configRandomNumber);
          }
        }
      }
      else {
        /* no tag */
        if (!errorCode.toString().equals("t")) {
          // No tags remain, so the tail is written unless hiding is in force.
          out.write(buffer, pos, buffer.length - pos);
        }
        pos = buffer.length;
      }
    }
  }

  /* parse and call a servlet tag */
  private int parseServletTag(int pos,
                              byte[] buffer,
                              String bufferString,
                              HttpServletRequest req,
                              HttpServletResponse resp,
                              ServletOutputStream out,
                              StringBuffer configErrMsg) throws IOException {
    // Parses the attributes of an inline <servlet ...>, finds the matching </servlet>, and runs
    // the servlet. It uses processAppServletRequest or processServletRequest depending on
    // info.isAppServlet. On success it returns the index just after </servlet>. A tag with no '>'
    // or no end tag is written out as the literal <servlet, and scanning resumes after those 8
    // bytes.
    int tagEndPos = bufferString.indexOf( (int) '>', pos + 8);
    if (tagEndPos > 0) {
      String codebase = null;
      String code = null;
      String name = null;
      Hashtable initParams = new Hashtable();

      /* parse servlet tag */
      String servletTag = bufferString.substring(pos + 8, tagEndPos);
      // Same attribute scan as parseJHTMLServletTag, except that values may also be single-quoted.
      // For example, name='a b' keeps the space because the value ends at the next single quote.
      int start = 0;
      int end = 0;
      String value;
      while (start < servletTag.length()) {
        /* find attribute */
        end = servletTag.indexOf('=', start);
        if (end == -1) {
          break;
        }
        String attribute = servletTag.substring(start, end).trim();

        /* find attr value and terminating character */
        start = end + 1;
        while (start < servletTag.length() && servletTag.charAt(start) == ' ') {
          start++;
        }
        if (start == servletTag.length()) {
          break;
        }
        int terminatingChar = -1;
        if (servletTag.charAt(start) == '"') {
          start++;
          terminatingChar = '"';
        }
        else if (servletTag.charAt(start) == '\'') {
          start++;
          terminatingChar = '\'';
        }
        else {
          terminatingChar = ' ';
        }

        /* find end of attr value */
        end = servletTag.indexOf(terminatingChar, start);
        if (end == -1) {
          value = servletTag.substring(start);
          start = servletTag.length();
        }
        else {
          value = servletTag.substring(start, end);
          start = end + 1;
        }

        if (attribute.equalsIgnoreCase("name")) {
          name = value;
        }
        else if (attribute.equalsIgnoreCase("code")) {
          if (value.endsWith(".class")) {
            code = value.substring(0, value.length() - 6);
          }
          else {
            code = value;
          }
        }
        else if (attribute.equalsIgnoreCase("codebase")) {
          codebase = value;
        }
        else {
          initParams.put(attribute, value);
        }
      }

      /* need a servlet name or code */
      if ( (name == null) && (code == null)) {
        // A tag naming no servlet is echoed through its '>'. Its body is left for the scan to copy
        // as ordinary text.
        out.write(buffer, pos, (tagEndPos - pos) + 1);
        return (tagEndPos + 1); //ignore servlet tag
      }

      /* find the ending </servlet> tag */
      end = 1;
      // From here on, end holds the index of </servlet>, or -1 when none is found.
      int tagpos = tagEndPos + 1;
      while (end > 0) {
        end = bufferString.indexOf("</", tagpos);
        if (end <= 0) {
          continue;
        }
        if (bufferString.regionMatches(true, end, "</servlet>", 0, 10)) {
          break;
        }
        tagpos = end + 2;
      }

      /* found end tag */
      if (end > 0) {
        /* call servlet */
        SSIRequest ssireq = new SSIRequest(req,
                                           extractParameters(bufferString.substring(tagEndPos + 1, end)));
        // An application goes through a RequestDispatcher; a host looks up or loads the servlet
        // itself.
        if (info.isAppServlet())
          processAppServletRequest(name, code, codebase, initParams, ssireq,
                                   resp, out);
        else
          processServletRequest(name, code, codebase, initParams, ssireq, resp, out);
        // 10 is the length of </servlet>, so scanning resumes right after the end tag.
        return (end + 10);
      }
    }

    /* write out tag */
    out.write(buffer, pos, 8);
    // Resumes just after the literal <servlet written above, so its attributes are copied as text.
    return (pos + 8);
  }

  /* parse and execute an SSI or quasi-SSI command (except servlets) */
  private int parseSSITag(int pos,
                          byte[] buffer,
                          String bufferString,
                          HttpServletRequest req,
                          HttpServletResponse resp,
                          ServletOutputStream out,
                          StringBuffer errorCode,
                          StringBuffer configErrMsg,
                          StringBuffer configSizeFmt,
                          StringBuffer configTimeFmt,
                          StringBuffer configRandomNumber) throws IOException {
    // Splits <!--#cmd args--> into a lower-cased command and its argument text, then dispatches on
    // the command; every handled command returns the index after -->. For example, '<!--#echo
    // var="remote_addr" -->' gives cmd echo and args 'var="remote_addr" '. With no --> at all, the
    // 5-byte opener is written literally and scanning continues after it.
    int tagEndPos = bufferString.indexOf("-->", pos + 5);
    if (tagEndPos > 0) {
      /* parse SSI command */
      String cmd;
      String args;
      int temp = bufferString.indexOf( (int) ' ', pos + 5);
      if ( (temp != -1) && (temp < tagEndPos)) {
        cmd = bufferString.substring(pos + 5, temp).toLowerCase();
        // A space directly before --> leaves no argument text, so args becomes empty.
        if (temp + 1 < tagEndPos) {
          args = bufferString.substring(temp + 1, tagEndPos);
        }
        else {
          args = new String();
        }
      }
      else {
        cmd = bufferString.substring(pos + 5, tagEndPos).toLowerCase();
        args = new String();
      }

      /* process echo command */
      if (cmd.equals("echo")) {
        parseEcho(args, req, resp, out, configErrMsg, configSizeFmt,
                  configTimeFmt, configRandomNumber);
      }
      /* process include command */
      else if (cmd.equals("include")) {
        parseInclude(args, req, resp, out, errorCode, configErrMsg, configSizeFmt,
                     configTimeFmt, configRandomNumber);
      }
      /* process fsize command */
      else if (cmd.equals("fsize")) {
        parseFsize(args, req, resp, out, configErrMsg, configSizeFmt,
                   configTimeFmt);
      }
      /* process config command */
      else if (cmd.equals("config")) {
        parseConfig(args, req, resp, out, configErrMsg, configSizeFmt,
                    configTimeFmt);
      }
      /* process show or hide commands */
      else if (cmd.equals("show") || cmd.equals("hide")) {
        parseShowHide(cmd, args, req, resp, out, errorCode, configErrMsg,
                      configSizeFmt,
                      configTimeFmt, configRandomNumber);
      }
      /* process the counter command */
      else if (cmd.equals("counter")) {
        parseCounter(args, req, resp, out, configErrMsg, configSizeFmt,
                     configTimeFmt, configRandomNumber);
      }
      /* process the random command */
      else if (cmd.equals("random")) {
        // Draws a new number, which later echo var=random tags and random tests in this request
        // will see.
        configRandomNumber.setLength(0);
        configRandomNumber.append(Integer.toString(getRandomNumber()));
      }
      /* process the NOSSI command */
      else if (cmd.equals("nossi")) {
        // nossi copies every remaining byte unparsed and ends parsing by returning the buffer
        // length.
        out.write(buffer, tagEndPos + 3, buffer.length - (tagEndPos + 3));
        return (buffer.length);
      }
      /* unknown command, pass it out */
      else {
        // An unrecognised command prints an error, or the configured errmsg, in place of the tag.
        error(configErrMsg,
              new StringBuffer().append("** SSI ERROR - bad command, ").append(
            cmd).append(" **").
              toString(), out);
      }
      // Index just past the three characters of -->.
      return (tagEndPos + 3);
    }

    /* write out tag */
    out.write(buffer, pos, 5);
    return (pos + 5);
  }

  /* parse and handle echo command */
  private void parseEcho(String args,
                         HttpServletRequest req,
                         HttpServletResponse resp,
                         ServletOutputStream out,
                         StringBuffer configErrMsg,
                         StringBuffer configSizeFmt,
                         StringBuffer configTimeFmt,
                         StringBuffer configRandomNumber) throws IOException {
    /* fill the vectors with names and values */
    Vector names = new Vector(1);
    // Each name="value" pair is one echo, and pairs print in order separated by ', '. var prints a
    // server variable (HTML-encoded) or the request's random number. count prints a counter
    // without incrementing it. lastzero prints when a counter was zeroed, formatted with timefmt.
    Vector values = new Vector(1);
    if (!getSSITags(args, names, values, out, configErrMsg)) {
      return;
    }

    /* read and display all echo tags */
    int numOfTags = names.size();
    if (numOfTags == 0) {
      /* syntax error, no echo tag name */
      error(configErrMsg, "** SSI ERROR - no echo tag name **", out);
      return;
    }
    String tagName;
    String tagValue;
    String variable = null;
    for (int i = 0; i < numOfTags; i++) {
      tagName = ( (String) names.elementAt(i)).toLowerCase();
      // Both sides are lower-cased, so variable and counter names match regardless of their case
      // in the page.
      tagValue = ( (String) values.elementAt(i)).toLowerCase();

      /* display echo variable */
      if (tagName.equals("var")) {
        /* display special random number variable? */
        if (tagValue.equals("random")) {
          // The random number is printed as drawn, without going through getVariable.
          out.print(configRandomNumber.toString());
        }
        else {
          /* get server variable */
          variable = getVariable(tagValue, req, resp, out, configErrMsg,
                                 configSizeFmt, configTimeFmt);
          // A null variable prints nothing. For unknown names, getVariable has already written an
          // error.
          if (variable != null) {
            out.print(htmlEncode(variable));
          }
        }
      }
      /* display count variable */
      else if (tagName.equals("count")) {
        // The false flag reads the counter without changing it.
        out.print(counters.getCounterValue(req, tagValue, false));
      }
      /* display lastzero variable */
      else if (tagName.equals("lastzero")) {
        /* print time counter was zeroed */
        variable = outputDate(counters.getCounterZero(req, tagValue),
                              configTimeFmt.toString(), out);
        if (variable != null) {
          out.print(variable);
        }
      }
      /* invalid variable name */
      else {
        error(configErrMsg,
              "** SSI ERROR - valid echo tag names are var, count and lastzero **",
              out);
      }

      /* display "," between tags */
      if (i + 1 < numOfTags) {
        out.print(", ");
      }
    }
  }

  /* parse and handle counter command */
  private void parseCounter(String args,
                            HttpServletRequest req,
                            HttpServletResponse resp,
                            ServletOutputStream out,
                            StringBuffer configErrMsg,
                            StringBuffer configSizeFmt,
                            StringBuffer configTimeFmt,
                            StringBuffer configRandomNumber) throws
      IOException {
    /* fill the vectors with names and values */
    Vector names = new Vector(2);
    Vector values = new Vector(2);
    if (!getSSITags(args, names, values, out, configErrMsg)) {
      return;
    }

    /* read and handle all counter commands */
    int numOfTags = names.size();
    if (numOfTags == 0) {
      /* syntax error, no counter tag name */
      error(configErrMsg, "** SSI ERROR - no counter tag name **", out);
      return;
    }
    String tagName;
    String tagValue;
    for (int i = 0; i < numOfTags; i++) {
      tagName = ( (String) names.elementAt(i)).toLowerCase();
      tagValue = ( (String) values.elementAt(i)).toLowerCase();

      /* incr command */
      if (tagName.equals("incr")) {
        counters.getCounterValue(req, tagValue, true);
      }
      /* echo command */
      else if (tagName.equals("echo")) {
        out.print(counters.getCounterValue(req, tagValue, true));
      }
      /* invalid tag name */
      else {
        error(configErrMsg,
              "** SSI ERROR - valid counter tag names are incr and echo **",
              out);
      }
    }
  }

  /* handle echo commands */
  private String getVariable(String variable,
                             HttpServletRequest req,
                             HttpServletResponse resp,
                             ServletOutputStream out,
                             StringBuffer configErrMsg,
                             StringBuffer configSizeFmt,
                             StringBuffer configTimeFmt) throws IOException {
    int index;

    /* DOCUMENT_NAME */
    if (variable.equals("document_name")) {
      // Returns the part after the last '/'; for example, /docs/page.shtml gives page.shtml.
      String name = ( (Request) req).URI();
      index = name.lastIndexOf((int) '/');
      if (index >= 0) {
        return (name.substring(index + 1));
      }
      return (name);
    }

    /* DOCUMENT_URI */
    if (variable.equals("document_uri")) {
      return ( (Request) req).URI();
    }

    /* QUERY_STRING_UNESCAPED */
    if (variable.equals("query_string_unescaped")) {
      String queryString = req.getQueryString();
      if (queryString != null) {
        // Returns the raw query string passed through Decoder.decode, or null when the request has
        // none.
        return (Decoder.decode(queryString));
      }
      else {
        return null;
      }
    }

    /* QUERY_STRING */
    if (variable.equals("query_string")) {
      return req.getQueryString();
    }

    /* DATE_LOCAL */
    if (variable.equals("date_local")) {
      /* displays date for server's local time */
      return outputDate(new Date(), configTimeFmt.toString(), out);
    }

    /* DATE_GMT */
    if (variable.equals("date_gmt")) {
      /* displays date for Greenwich Mean Time */
      Date date = new Date();
      // The Date is shifted in place by the zone offset before it is formatted.
      convertToGMT(date);
      return outputDate(date, configTimeFmt.toString(), out);
    }

    /* SERVER_SOFTWARE */
    if (variable.equals("server_software")) {
      return ( (GenericServlet) this).getServletContext().getServerInfo();
    }

    /* SERVER_NAME */
    if (variable.equals("server_name")) {
      return ( (ServletRequest) req).getServerName();
    }

    /* SERVER_PROTOCOL */
    if (variable.equals("server_protocol")) {
      return ( (ServletRequest) req).getProtocol();
    }

    /* SERVER_PORT */
    if (variable.equals("server_port")) {
      return String.valueOf( ( (ServletRequest) req).getServerPort());
    }

    /* REQUEST_METHOD */
    if (variable.equals("request_method")) {
      return req.getMethod();
    }

    /* PATH_INFO */
    if (variable.equals("path_info")) {
      return req.getPathInfo();
    }

    /* PATH_TRANSLATED */
    if (variable.equals("path_translated")) {
      return req.getPathTranslated();
    }

    /* REMOTE_HOST */
    if (variable.equals("remote_host")) {
      return ( (ServletRequest) req).getRemoteHost();
    }

    /* REMOTE_ADDR */
    if (variable.equals("remote_addr")) {
      return ( (ServletRequest) req).getRemoteAddr();
    }

    /* AUTH_TYPE */
    if (variable.equals("auth_type")) {
      return req.getAuthType();
    }

    /* REMOTE_USER */
    if (variable.equals("remote_user")) {
      return req.getRemoteUser();
    }

    /* CONTENT_TYPE */
    if (variable.equals("content_type")) {
      return ( (ServletRequest) req).getContentType();
    }

    /* CONTENT_LENGTH */
    if (variable.equals("content_length")) {
      // -1 means the length is unknown and yields null, so echo prints nothing.
      int retval = ( (ServletRequest) req).getContentLength();
      if (retval != -1) {
        return String.valueOf(retval);
      }
      return null;
    }

    /* HTTP_ */
    if (variable.regionMatches(0, "http_", 0, 5)) {
      // Any http_ name is read as a request header with underscores turned into hyphens; for
      // example, http_user_agent looks up user-agent.
      StringBuffer headerName = new StringBuffer(variable.substring(5));
      for (int i = 0; i < headerName.length(); i++) {
        if (headerName.charAt(i) == '_') {
          headerName.setCharAt(i, '-');
        }
      }
      return req.getHeader(headerName.toString());
    }

    /* unknown variable */
    error(configErrMsg,
          new StringBuffer().append("** SSI ERROR - bad value, ").append(variable).
          append(" **").
          toString(), out);
    return null;
  }

  /* parse and handle include command */
  private void parseInclude(String args,
                            HttpServletRequest req,
                            HttpServletResponse resp,
                            ServletOutputStream out,
                            StringBuffer errorCode,
                            StringBuffer configErrMsg,
                            StringBuffer configSizeFmt,
                            StringBuffer configTimeFmt,
                            StringBuffer configRandomNumber) throws IOException {
    /* fill the vectors with names and values */
    Vector names = new Vector(1);
    // For each virtual or file pair, resolves a document path, loads it through getFile and
    // outputs it. SSI pages are parsed recursively with the same state buffers, JSP-mapped paths
    // are included through a RequestDispatcher, and anything else is copied raw. A bad pair prints
    // an error and skips the remaining pairs.
    Vector values = new Vector(1);
    if (!getSSITags(args, names, values, out, configErrMsg)) {
      return;
    }

    /* read and handle all include commands */
    int numOfTags = names.size();
    if (numOfTags == 0) {
      /* syntax error, no include tag name */
      error(configErrMsg, "** SSI ERROR - no include tag name **", out);
      return;
    }
    String tagName;
    String tagValue;
    for (int i = 0; i < numOfTags; i++) {
      tagName = (String) names.elementAt(i);
      tagValue = (String) values.elementAt(i);

      /* get the path for either a virtual or file */
      String path;
      // virtual is a path from the document root. It must start with '/', which is removed before
      // getRealPath.
      if (tagName.equals("virtual")) {
        /* check for valid absolute path starting from the server's document root */
        if (tagValue.charAt(0) != '/') {
          error(configErrMsg,
                "** SSI ERROR - virtual URL path must begin with a '/' **",
                out);
          return;
        }

        /* remove beginning '/' */
        path = tagValue.substring(1);
      }
      else if (tagName.equals("file")) {
        /* check and see if this is a relative or absolute path */
        String tempPath = ( (Request) req).URI();
        // file is resolved against the directory of the current URI. For example,
        // /docs/sub/page.shtml with file="a.html" gives docs/sub/a.html. A URI whose last '/' is
        // at index 0 or 1 uses the value as given.
        int index = tempPath.lastIndexOf( (int) '/');
        if (index > 1) { //more than a '/' or '/whatever'
          path = new String(tempPath.substring(1, index + 1) + tagValue);
        }
        else {
          path = tagValue;
        }
      }
      else {
        error(configErrMsg,
              "** SSI ERROR - valid include tag names are file and virtual **",
              out);
        return;
      }

      byte[] buffer = null;
      // A fresh status buffer is needed for each include, because getFile appends to it.
      StringBuffer configStatusCode = new StringBuffer(3);

      String realPath = req.getRealPath(path);

      /* get the file */
      if ( (buffer = getFile(realPath, configStatusCode, req, resp, out)) ==
          null) {

        /* display an error message */
        switch (Integer.parseInt(configStatusCode.toString())) {
          // The status set by getFile or readFile picks the message; 204 means the file has zero
          // length.
          case HttpServletResponse.SC_NO_CONTENT:
            error(configErrMsg, "** SSI ERROR - file is empty **",
                  out);
            break;

          case HttpServletResponse.SC_FORBIDDEN:
            error(configErrMsg,
                  "** SSI ERROR - permission denied **", out);
            break;

          case HttpServletResponse.SC_NOT_FOUND:
            error(configErrMsg,
                  "** SSI ERROR - file not found **", out);
            break;

          case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
            error(configErrMsg,
                  "** SSI ERROR - internal server error **", out);
            break;
        }
        // Any load failure ends the include command, so later pairs in the same tag are not
        // processed.
        return;
      }

      /* check if it is an SSI page */
      String ssiSuffixAlias = ServletExec.getSSISuffixAlias(info);
      // The alias is compared without its first character. A file whose real path ends with the
      // rest of the alias is parsed as SSI, so it can itself include, echo or hide.
      if ( (ssiSuffixAlias != null) &&
          (realPath.endsWith(ssiSuffixAlias.substring(1)))) {
        // Because errorCode and the config buffers are shared, a hide or config inside the
        // included file stays in effect for the including page.
        parseFile(buffer, req, resp, out, errorCode, configErrMsg, configSizeFmt,
                  configTimeFmt,
                  configRandomNumber);
      }
      else if (jspPage(path)) {
        try {
          // The JSP is dispatched by its path with a leading '/', and closeWriter is called
          // afterwards. A failure prints the exception inside an SSI error.
          getServletContext().getRequestDispatcher("/" + path).include(req, resp);
          ( (Response) resp).closeWriter();
        }
        catch (Exception e) {
          e.printStackTrace();
          error(configErrMsg,
                "** SSI ERROR - JSP exception: " + e + " **", out);
        }
      }
      else {
        // Any other file is sent as its raw bytes.
        out.write(buffer);
      }
    }
  }

  /* is the path mapped by its suffix only to JSPServlet or JSP10Servlet? */
  private boolean jspPage(String path) {
    // True only when the path's extension, written as *.ext, is in the suffix alias list and the
    // servlet at the same index is JSPServlet or JSP10Servlet. A path with no '.' returns false.
    int dotpos = path.lastIndexOf((int) '.');

    if (dotpos == -1)
      return false;

    String filename = path.substring(dotpos);
    // The alias list and the suffix servlet list are read as parallel: the index found in one
    // picks the entry in the other.
    int match = info.getSuffixAliases().indexOf("*" + filename);
    if (match == -1)
      return false;

    /* an application keeps one name per suffix, a host a Vector of them */
    Object invoke = info.getSuffixServlets().elementAt(match);
    // A Vector of exactly one name counts as that name. An empty or longer Vector becomes null and
    // so never matches.
    if (invoke instanceof Vector)
      invoke = (( (Vector) invoke).size() == 1) ? ( (Vector) invoke).elementAt(0) : null;
    return "JSPServlet".equals(invoke) || "JSP10Servlet".equals(invoke);
  }

  /* parse and handle fsize command */
  private void parseFsize(String args,
                          HttpServletRequest req,
                          HttpServletResponse resp,
                          ServletOutputStream out,
                          StringBuffer configErrMsg,
                          StringBuffer configSizeFmt,
                          StringBuffer configTimeFmt) throws IOException {
    /* fill the vectors with names and values */
    Vector names = new Vector(1);
    // Prints the size of each virtual or file path, resolved as in parseInclude. Sizes are in
    // bytes with thousands commas or, after config sizefmt="abbrev", in kilobytes rounded up. A
    // missing file prints an error and moves to the next pair. A zero-length file prints 0 and
    // stops.
    Vector values = new Vector(1);
    if (!getSSITags(args, names, values, out, configErrMsg)) {
      return;
    }

    /* read and display all fsize tags */
    int numOfTags = names.size();
    if (numOfTags == 0) {
      /* syntax error, no fsize tag name */
      error(configErrMsg, "** SSI ERROR - no fsize tag name **", out);
      return;
    }
    String tagName;
    String tagValue;
    for (int i = 0; i < numOfTags; i++) {
      tagName = (String) names.elementAt(i);
      tagValue = (String) values.elementAt(i);

      /* get the path for either a virtual or file */
      String path;
      if (tagName.equals("virtual")) {
        /* check for valid absolute path starting from the server's document root */
        if (tagValue.charAt(0) != '/') {
          error(configErrMsg,
                "** SSI ERROR - virtual URL path must begin with a '/' **",
                out);
          return;
        }

        /* remove beginning '/' */
        path = tagValue.substring(1);
      }
      else if (tagName.equals("file")) {
        /* check and see if this is a relative or absolute path */
        String tempPath = ( (Request) req).URI();
        int index = tempPath.lastIndexOf( (int) '/');
        if (index > 1) { //more than a '/' or '/whatever'
          path = new String(tempPath.substring(1, index + 1) + tagValue);
        }
        else {
          path = tagValue;
        }
      }
      else {
        error(configErrMsg,
              "** SSI ERROR - valid fsize tag names are file and virtual **",
              out);
        return;
      }

      // The resolved path is mapped to the file system and its length is read directly, bypassing
      // the file cache.
      path = req.getRealPath(path);
      /* get the size of the file */
      File file = new File(path);
      if ( (!file.exists()) || (file.length() < 0)) {
        /* error, file not found or unknown size */
        error(configErrMsg,
              "** SSI ERROR - specified fsize file doesn't exist **", out);
      }
      else {
        long fileSize = file.length();

        if (fileSize == 0) {
          out.print(0);
          return;
        }

        /* display in 'abbreviated kilobytes' */
        if (configSizeFmt.toString().equals("abbrev")) {
          // Any remainder rounds up to another kilobyte: 1500 bytes gives 1 + 1 = 2, and 2048
          // gives exactly 2.
          if (fileSize % 1024 > 0) {
            outputSize( (fileSize / 1024) + 1, out);
          }
          else {
            outputSize(fileSize / 1024, out);
          }
        }
        /* display as 'bytes' */
        else {
          outputSize(fileSize, out);
        }
      }

      /* display "," between tags */
      if (i + 1 < numOfTags) {
        out.print(", ");
      }
    }
  }

  /* output a size with commas */
  private void outputSize(long fileSize,
                          ServletOutputStream out) throws IOException {
    // Prints a non-negative count in groups of three: the millions part as is, then the thousands
    // and units groups, zero-padded once a higher group has printed. For example, 1234567 prints
    // 1,234,567, 1005 prints 1,005 and 2000003 prints 2,000,003.
    boolean longNumber = false;
    long remainder = 0;
    long total = 0;

    /* output heading numbers which could be a million */
    total = fileSize / 1000000;
    // Values of a billion or more keep all their leading digits in this first group; for example,
    // 1234567890 prints 1234,567,890.
    remainder = fileSize % 1000000;
    if (total > 0) {
      out.print(new StringBuffer().append(total).append(",").toString());
      longNumber = true;
    }

    /* output middle numbers which could be in the thousands */
    total = remainder / 1000;
    remainder = remainder % 1000;
    // Once a higher group has printed, each lower group must be three digits wide, so 5 becomes
    // 005 and 0 becomes 000.
    if (longNumber) {
      if (total >= 100) {
        out.print(new StringBuffer().append(total).append(",").toString());
      }
      else if (total >= 10) {
        out.print(new StringBuffer().append("0").append(total).append(",").
                  toString());
      }
      else if (total > 0) {
        out.print(new StringBuffer().append("00").append(total).append(",").
                  toString());
      }
      else {
        out.print("000,");
      }
    }
    else if (total > 0) {
      out.print(new StringBuffer().append(total).append(",").toString());
      longNumber = true;
    }

    /* output last numbers */
    total = remainder;
    if (longNumber) {
      if (total >= 100) {
        out.print(total);
      }
      else if (total >= 10) {
        out.print(new StringBuffer().append("0").append(total).toString());
      }
      else if (total > 0) {
        out.print(new StringBuffer().append("00").append(total).toString());
      }
      else {
        out.print("000");
      }
    }
    else {
      out.print(total);
    }
  }

  /* format and output date */
  private String outputDate(Date date,
                            String format,
                            ServletOutputStream out) throws IOException {
    // Builds a string from a strftime-like pattern: literal characters are copied and each %x or
    // %#x code is replaced, with the # form dropping leading zeros. Codes this method does not
    // handle add an SSI error text, and unknown codes add nothing.
    StringBuffer outputStr;
    int dayOfWeek;
    int week;

    outputStr = new StringBuffer(40);
    Object obj = null;
    // Weekday and month names come from the default locale's symbols.
    DateFormatSymbols symbols = new DateFormatSymbols();

    /* parse format date string and print out the date */
    for (int i = 0; i < format.length(); i++) {
      /* parse characters other than % */
      if (format.charAt(i) != '%') {
        outputStr.append(format.charAt(i));
      }
      else {
        String formatCode;
        // A code is two characters long, or three when '#' follows the '%', and i is advanced past
        // it.
        if (format.charAt(i + 1) == '#') { /* special (#) format code */
          formatCode = format.substring(i, i + 3);
          i = i + 2;
        }
        else {
          formatCode = format.substring(i, i + 2);
          i++;
        }

        /* now match the format code to a value */
        if (formatCode.equals("%a") || formatCode.equals("%#a")) {
          // getDay is 0 for Sunday, while the weekday arrays are indexed from 1, hence the + 1.
          outputStr.append(symbols.getShortWeekdays()[date.getDay() + 1]);
        }
        else if (formatCode.equals("%A") || formatCode.equals("%#A")) {
          outputStr.append(symbols.getWeekdays()[date.getDay() + 1]);
        }
        else if (formatCode.equals("%b") || formatCode.equals("%#b")) {
          outputStr.append(symbols.getShortMonths()[date.getMonth()]);
        }
        else if (formatCode.equals("%B") || formatCode.equals("%#B")) {
          outputStr.append(symbols.getMonths()[date.getMonth()]);
        }
        else if (formatCode.equals("%c")) {
          outputStr.append(date.toLocaleString());
        }
        else if (formatCode.equals("%d") || formatCode.equals("%#d")) {
          // Two-digit padding: day 7 prints 07 for %d and 7 for %#d.
          if ( (date.getDate() <= 9) && (!formatCode.equals("%#d"))) {
            outputStr.append(new StringBuffer("0").append(date.getDate()).toString());
          }
          else {
            outputStr.append(date.getDate());
          }
        }
        else if (formatCode.equals("%H") || formatCode.equals("%#H")) {
          if ( (date.getHours() <= 9) && (!formatCode.equals("%#H"))) {
            outputStr.append(new StringBuffer("0").append(date.getHours()).toString());
          }
          else {
            outputStr.append(date.getHours());
          }
        }
        else if (formatCode.equals("%I") || formatCode.equals("%#I")) {
          int hour = date.getHours();
          // 12-hour clock: 15 becomes 3 and prints 03, or 3 with %#I.
          if (hour > 12) {
            hour = hour - 12;
          }
          if ( (hour <= 9) && (!formatCode.equals("%#I"))) {
            outputStr.append(new StringBuffer("0").append(hour).toString());
          }
          else {
            outputStr.append(hour);
          }
        }
        else if (formatCode.equals("%j") || formatCode.equals("%#j")) {
          int dayOfYear = getDayOfYear(date.getYear(), date.getMonth(),
                                       date.getDate());
          // Day of year is padded to three digits; for example, 5 prints 005 and 45 prints 045.
          if ( (dayOfYear <= 99) && (!formatCode.equals("%#j"))) {
            if (dayOfYear > 9) {
              outputStr.append(new StringBuffer("0").append(dayOfYear).toString());
            }
            else {
              outputStr.append(new StringBuffer("00").append(dayOfYear).toString());
            }
          }
          else {
            outputStr.append(dayOfYear);
          }
        }
        else if (formatCode.equals("%m") || formatCode.equals("%#m")) {
          int month = date.getMonth() + 1;
          if ( (month <= 9) && (!formatCode.equals("%#m"))) {
            outputStr.append(new StringBuffer("0").append(month).toString());
          }
          else {
            outputStr.append(month);
          }
        }
        else if (formatCode.equals("%M") || formatCode.equals("%#M")) {
          if ( (date.getMinutes() <= 9) && (!formatCode.equals("%#M"))) {
            outputStr.append(new StringBuffer("0").append(date.getMinutes()).toString());
          }
          else {
            outputStr.append(date.getMinutes());
          }
        }
        else if (formatCode.equals("%p") || formatCode.equals("%#p")) {
          outputStr.append("** SSI ERROR - %p and %#p aren't implemented **");
        }
        else if (formatCode.equals("%S") || formatCode.equals("%#S")) {
          if ( (date.getSeconds() <= 9) && (!formatCode.equals("%#S"))) {
            outputStr.append(new StringBuffer("0").append(date.getSeconds()).toString());
          }
          else {
            outputStr.append(date.getSeconds());
          }
        }
        else if (formatCode.equals("%U") || formatCode.equals("%#U")) {
          // formatCode 0 ... 52, first Sunday becomes week 1
          dayOfWeek = new Date(date.getYear(), date.getMonth(), date.getDate()).
              getDay();
          // %U counts Sunday-based weeks. With a zero-based day of year d, days before index 7 are
          // week 0; otherwise d - (7 - weekday) days remain, which are divided into weeks of 7,
          // plus 1. For example, d = 10 falling on a Wednesday (3) gives 10 - 4 = 6, so the week
          // is 6 / 7 + 1 = 1, printed 01.
          int dayOfYear = getDayOfYear(date.getYear(), date.getMonth(),
                                       date.getDate()) - 1;
          if (dayOfYear < 7) {
            week = 0;
          }
          else {
            // adjust for first week
            dayOfYear = dayOfYear - (7 - dayOfWeek);
            if (dayOfYear == 0) {
              week = 1;
            }
            else {
              week = (dayOfYear / 7) + 1;
            }
          }
          if ( (week <= 9) && (!formatCode.equals("%#U"))) {
            outputStr.append(new StringBuffer("0").append(week).toString());
          }
          else {
            outputStr.append(week);
          }
        }
        else if (formatCode.equals("%w") || formatCode.equals("%#w")) {
          // formatCode 0 ... 6, 0 = Sunday
          outputStr.append(date.getDay());
        }
        else if (formatCode.equals("%W") || formatCode.equals("%#W")) {
          dayOfWeek = new Date(date.getYear(), date.getMonth(), date.getDate()).
              getDay();
          int dayOfYear = getDayOfYear(date.getYear(), date.getMonth(),
                                       date.getDate()) - 1;
          // %W works the same way with Monday as the first day. Day index 0, and any day in the
          // first seven that is not a Sunday, is week 0. Otherwise Sundays subtract one day and
          // other weekdays subtract 8 - weekday before dividing by 7.
          if ( (dayOfYear == 0) || ( (dayOfYear < 7) && (dayOfWeek != 0))) {
            week = 0; //all days before first Monday in the first week
          }
          else {
            // adjust for first week
            if (dayOfWeek == 0) {
              dayOfYear--;
            }
            else {
              dayOfYear = dayOfYear - (8 - dayOfWeek);
            }
            if (dayOfYear == 0) {
              week = 1;
            }
            else {
              week = (dayOfYear / 7) + 1;
            }
          }
          if ( (week <= 9) && (!formatCode.equals("%#W"))) {
            outputStr.append(new StringBuffer("0").append(week).toString());
          }
          else {
            outputStr.append(week);
          }
        }
        else if (formatCode.equals("%x")) {
          outputStr.append("** SSI ERROR - %x aren't implemented **");
        }
        else if (formatCode.equals("%X") || formatCode.equals("%#X")) {
          outputStr.append("** SSI ERROR - %X and %#X aren't implemented **");
        }
        else if (formatCode.equals("%y") || formatCode.equals("%#y")) {
          // getYear counts from 1900, so % 100 leaves the two-digit year.
          int year = date.getYear() % 100;
          if ( (year <= 9) && (!formatCode.equals("%#y"))) {
            outputStr.append(new StringBuffer("0").append(year).toString());
          }
          else {
            outputStr.append(year);
          }
        }
        else if (formatCode.equals("%Y") || formatCode.equals("%#Y")) {
          // A getYear value below 100 prints 19 followed by it. Otherwise the result is 20
          // followed by the last two digits, padded to two.
          if (date.getYear() < 100) {
            outputStr.append(new StringBuffer("19").append(date.getYear()).
                             toString());
          }
          else {
            int year = date.getYear() % 100;
            if (year > 9) {
              outputStr.append(new StringBuffer("20").append(year).toString());
            }
            else {
              outputStr.append(new StringBuffer("200").append(year).toString());
            }
          }
        }
        else if (formatCode.equals("%z") || formatCode.equals("%Z") ||
                 formatCode.equals("%#z") || formatCode.equals("%#Z")) {
          outputStr.append(
              "** SSI ERROR - %z, %Z, %#z and %#Z aren't implemented **");
        }
        else if (formatCode.equals("%%") || formatCode.equals("%#%")) {
          // %% and %#% give a literal percent sign.
          outputStr.append("%");
        }
        else if (formatCode.equals("%#c")) {
          outputStr.append("** SSI ERROR - %#c aren't implemented **");
        }
        else if (formatCode.equals("%#x")) {
          outputStr.append("** SSI ERROR - %#x aren't implemented **");
        }
      }
    }
    return outputStr.toString();
  }

  /* get day (1 to 366) of the year */
  private int getDayOfYear(int year, int month, int dayOfMonth) {
    /* modify the day for leap years after February */
    if ( (year % 4) == 0 && month > Calendar.FEBRUARY) {
      // getYear counts from 1900, which is a multiple of 4, so year % 4 tests the calendar year.
      // In such a year every date after February gains one day.
      dayOfMonth++;
    }

    // month is zero-based, as in Calendar and Date.getMonth. Each case adds the days of the
    // earlier months in a common year; for example, March 1 gives 59 + 1 = 60, or 61 in a leap
    // year.
    switch (month) {
      case Calendar.MARCH:
        return 59 + dayOfMonth;

      case Calendar.APRIL:
        return 90 + dayOfMonth;

      case Calendar.MAY:
        return 120 + dayOfMonth;

      case Calendar.JUNE:
        return 151 + dayOfMonth;

      case Calendar.JULY:
        return 181 + dayOfMonth;

      case Calendar.AUGUST:
        return 212 + dayOfMonth;

      case Calendar.SEPTEMBER:
        return 243 + dayOfMonth;

      case Calendar.OCTOBER:
        return 273 + dayOfMonth;

      case Calendar.NOVEMBER:
        return 304 + dayOfMonth;

      case Calendar.DECEMBER:
        return 334 + dayOfMonth;

      case Calendar.FEBRUARY:
        return 31 + dayOfMonth;

      case Calendar.JANUARY:
        return dayOfMonth;
    }

    return dayOfMonth;
  }

  /* convert the date to Greenwich Mean Time */
  private void convertToGMT(Date date) {
    // Shifts date in place from local time to GMT by the zone's offset. getTimezoneOffset is the
    // number of minutes to add to local time to reach GMT, and timeZone is its negation. Minutes
    // carry or borrow into hours, hours into the day, and the day into the month and year through
    // per-month tables.
    int timeZone = -date.getTimezoneOffset();

    /* adjust date for Greenwich Mean Time */
    boolean amPm = false;
    boolean incrementMonth = false;
    boolean incrementYear = false;
    // West of GMT the offset is added. For example, an offset of 300 minutes turns 21:30 into
    // 02:30, with amPm set to move on one day.
    if (timeZone < 0) {
      timeZone = -timeZone;
      int hour = timeZone / 60;
      int minutes = timeZone % 60;

      /* adjust minutes */
      if ( (minutes + date.getMinutes()) > 59) {
        date.setMinutes( (minutes + date.getMinutes()) - 60);
        hour++;
      }
      else {
        date.setMinutes(minutes + date.getMinutes());
      }

      /* adjust hours */
      if ( (hour + date.getHours()) > 23) {
        date.setHours( (hour + date.getHours()) - 24);
        amPm = true;
      }
      else {
        date.setHours(hour + date.getHours());
      }

      /* adjust day and month */
      if (amPm) {
        // amPm means the hour wrapped past midnight. The date advances one day, and a month's last
        // day resets to 1 and sets incrementMonth.
        switch (date.getMonth()) {
          case Calendar.JANUARY:
            if (date.getDate() == 31) {
              date.setDate(1);
              incrementMonth = true; //adjust to February
            }
            else {
              date.setDate(date.getDate() + 1);
            }
            break;

          case Calendar.FEBRUARY:
            /* leap year */
            boolean leapYear = false;
            // February is treated as a leap month when getYear is 0 or a multiple of 4.
            if (date.getYear() == 0) {
              leapYear = true;
            }
            else if ( (date.getYear() % 4) == 0) {
              leapYear = true;
            }

            /* check date */
            if ( (!leapYear) && (date.getDate() == 28)) {
              date.setDate(1);
              incrementMonth = true; //adjust to March
            }
            else if (leapYear && (date.getDate() == 29)) {
              date.setDate(1);
              incrementMonth = true; //adjust to March
            }
            else {
              date.setDate(date.getDate() + 1);
            }
            break;

          case Calendar.MARCH:
            if (date.getDate() == 31) {
              date.setDate(1);
              incrementMonth = true; //adjust to April
            }
            else {
              date.setDate(date.getDate() + 1);
            }
            break;

          case Calendar.APRIL:
            if (date.getDate() == 30) {
              date.setDate(1);
              incrementMonth = true; //adjust to May
            }
            else {
              date.setDate(date.getDate() + 1);
            }
            break;

          case Calendar.MAY:
            if (date.getDate() == 31) {
              date.setDate(1);
              incrementMonth = true; //adjust to June
            }
            else {
              date.setDate(date.getDate() + 1);
            }
            break;

          case Calendar.JUNE:
            if (date.getDate() == 30) {
              date.setDate(1);
              incrementMonth = true; //adjust to July
            }
            else {
              date.setDate(date.getDate() + 1);
            }
            break;

          case Calendar.JULY:
            if (date.getDate() == 31) {
              date.setDate(1);
              incrementMonth = true; //adjust to August
            }
            else {
              date.setDate(date.getDate() + 1);
            }
            break;

          case Calendar.AUGUST:
            if (date.getDate() == 31) {
              date.setDate(1);
              incrementMonth = true; //adjust to September
            }
            else {
              date.setDate(date.getDate() + 1);
            }
            break;

          case Calendar.SEPTEMBER:
            if (date.getDate() == 30) {
              date.setDate(1);
              incrementMonth = true; //adjust to October
            }
            else {
              date.setDate(date.getDate() + 1);
            }
            break;

          case Calendar.OCTOBER:
            if (date.getDate() == 31) {
              date.setDate(1);
              incrementMonth = true; //adjust to November
            }
            else {
              date.setDate(date.getDate() + 1);
            }
            break;

          case Calendar.NOVEMBER:
            if (date.getDate() == 30) {
              date.setDate(1);
              incrementMonth = true; //adjust to December
            }
            else {
              date.setDate(date.getDate() + 1);
            }
            break;

          case Calendar.DECEMBER:
            if (date.getDate() == 31) {
              date.setDate(1);
              incrementMonth = true; //adjust to January
            }
            else {
              date.setDate(date.getDate() + 1);
            }
            break;
        }
      }

      /* adjust month for number of days in month */
      if (incrementMonth) {
        // December rolls over to January and flags the year change.
        if (date.getMonth() == Calendar.DECEMBER) {
          date.setMonth(Calendar.JANUARY);
          incrementYear = true; //adjust to January
        }
        else {
          date.setMonth(date.getMonth() + 1);
        }
      }

      /* adjust year */
      if (incrementYear) {
        date.setYear(date.getYear() + 1);
      }

    }
    else { //decrement time zone adjustment
      // At or east of GMT the offset is subtracted, and an offset of 0 leaves the date unchanged.
      // For example, timeZone 90 takes 01:15 to 23:45, with amPm set to step back a day.
      int hour = timeZone / 60;
      int minutes = timeZone % 60;

      /* adjust minutes */
      if ( (date.getMinutes() - minutes) < 0) {
        date.setMinutes( (date.getMinutes() + 60) - minutes);
        hour++;
      }
      else {
        date.setMinutes(date.getMinutes() - minutes);
      }

      /* adjust hours */
      if ( (date.getHours() - hour) < 0) {
        date.setHours( (date.getHours() + 24) - hour);
        amPm = true;
      }
      else {
        date.setHours(date.getHours() - hour);
      }

      /* adjust day and month */
      if (amPm) {
        // Stepping back from the 1st sets the day to a fixed value per month and flags the month
        // change.
        switch (date.getMonth()) {
          case Calendar.JANUARY:
            if (date.getDate() == 1) {
              date.setDate(31);
              incrementMonth = true; //adjust to December
            }
            else {
              date.setDate(date.getDate() - 1);
            }
            break;

          case Calendar.FEBRUARY:
            if (date.getDate() == 1) {
              date.setDate(31);
              incrementMonth = true; //adjust to January
            }
            else {
              date.setDate(date.getDate() - 1);
            }
            break;

          case Calendar.MARCH:
            if (date.getDate() == 1) {
              /* leap year */
              boolean leapYear = false;
              if (date.getYear() == 0) {
                leapYear = true;
              }
              else if ( (date.getYear() % 4) == 0) {
                leapYear = true;
              }

              /* check date */
              if ( (!leapYear)) {
                date.setDate(28);
              }
              else {
                date.setDate(29);
              }

              incrementMonth = true; //adjust to February
            }
            else {
              date.setDate(date.getDate() - 1);
            }
            break;

          case Calendar.APRIL:
            if (date.getDate() == 1) {
              date.setDate(31);
              incrementMonth = true; //adjust to March
            }
            else {
              date.setDate(date.getDate() - 1);
            }
            break;

          case Calendar.MAY:
            if (date.getDate() == 1) {
              date.setDate(30);
              incrementMonth = true; //adjust to April
            }
            else {
              date.setDate(date.getDate() - 1);
            }
            break;

          case Calendar.JUNE:
            if (date.getDate() == 1) {
              date.setDate(31);
              incrementMonth = true; //adjust to May
            }
            else {
              date.setDate(date.getDate() - 1);
            }
            break;

          case Calendar.JULY:
            if (date.getDate() == 1) {
              date.setDate(30);
              incrementMonth = true; //adjust to June
            }
            else {
              date.setDate(date.getDate() - 1);
            }
            break;

          case Calendar.AUGUST:
            if (date.getDate() == 1) {
              date.setDate(31);
              incrementMonth = true; //adjust to July
            }
            else {
              date.setDate(date.getDate() - 1);
            }
            break;

          case Calendar.SEPTEMBER:
            if (date.getDate() == 1) {
              date.setDate(31);
              incrementMonth = true; //adjust to August
            }
            else {
              date.setDate(date.getDate() - 1);
            }
            break;

          case Calendar.OCTOBER:
            if (date.getDate() == 1) {
              date.setDate(30);
              incrementMonth = true; //adjust to September
            }
            else {
              date.setDate(date.getDate() - 1);
            }
            break;

          case Calendar.NOVEMBER:
            if (date.getDate() == 1) {
              date.setDate(31);
              incrementMonth = true; //adjust to October
            }
            else {
              date.setDate(date.getDate() - 1);
            }
            break;

          case Calendar.DECEMBER:
            if (date.getDate() == 1) {
              date.setDate(30);
              incrementMonth = true; //adjust to November
            }
            else {
              date.setDate(date.getDate() - 1);
            }
            break;
        }
      }

      /* adjust month for number of days in month */
      if (incrementMonth) {
        // January rolls back to December and flags the year change.
        if (date.getMonth() == Calendar.JANUARY) {
          date.setMonth(Calendar.DECEMBER);
          incrementYear = true; //adjust to December
        }
        else {
          date.setMonth(date.getMonth() - 1);
        }
      }

      /* adjust year */
      if (incrementYear) {
        date.setYear(date.getYear() - 1);
      }

    }
  }

  /* parse and set the config SSI tag */
  private void parseConfig(String args,
                           HttpServletRequest req,
                           HttpServletResponse resp,
                           ServletOutputStream out,
                           StringBuffer configErrMsg,
                           StringBuffer configSizeFmt,
                           StringBuffer configTimeFmt) throws IOException {
    /* fill the vectors with names and values */
    Vector names = new Vector(3);
    // errmsg, sizefmt and timefmt overwrite the shared buffers, so each change holds for the rest
    // of the page and for files it includes. An unknown name prints an error and the pairs after
    // it are ignored.
    Vector values = new Vector(3);
    if (!getSSITags(args, names, values, out, configErrMsg)) {
      return;
    }

    /* read and handle all config commands */
    int numOfTags = names.size();
    if (numOfTags == 0) {
      /* syntax error, no config tag name */
      error(configErrMsg, "** SSI ERROR - no config tag name **", out);
      return;
    }
    String tagName;
    for (int i = 0; i < numOfTags; i++) {
      tagName = (String) names.elementAt(i);

      /* errmsg command */
      if (tagName.equals("errmsg")) {
        /* set new error message */
        configErrMsg.setLength(0);
        // A non-empty errmsg replaces every later error message, including those printed while
        // parsing included files.
        configErrMsg.append( (String) values.elementAt(i));
      }
      /* sizefmt command */
      else if (tagName.equals("sizefmt")) {
        /* set new size format */
        configSizeFmt.setLength(0);
        // Lower-cased so parseFsize can compare it with abbrev exactly.
        configSizeFmt.append( ( (String) values.elementAt(i)).toLowerCase());
      }
      /* timefmt command */
      else if (tagName.equals("timefmt")) {
        /* set new time format */
        configTimeFmt.setLength(0);
        configTimeFmt.append( (String) values.elementAt(i));
      }
      /* invalid tag name */
      else {
        error(configErrMsg,
              "** SSI ERROR - valid config tag names are errmsg, sizefmt and timefmt **",
              out);
        return;
      }
    }
  }

  /* parse and handle show or hide commands */
  private void parseShowHide(String cmd,
                             String args,
                             HttpServletRequest req,
                             HttpServletResponse resp,
                             ServletOutputStream out,
                             StringBuffer errorCode,
                             StringBuffer configErrMsg,
                             StringBuffer configSizeFmt,
                             StringBuffer configTimeFmt,
                             StringBuffer configRandomNumber) throws IOException {
    /* fill the vectors with names and values */
    Vector names = new Vector(3);
    // Runs each name="value" test in order and stops at the first failure. The result sets
    // errorCode: for show, a failed test hides what follows ("t") and passing all tests shows it;
    // hide does the reverse. A tag with no pairs counts as passing.
    Vector values = new Vector(3);
    if (!getSSITags(args, names, values, out, configErrMsg)) {
      return;
    }

    /* read all show and hide commands */
    int numOfTags = names.size();
    boolean state = true; //assume true unless proven otherwise
    for (int i = 0; i < numOfTags; i++) {
      /* test the value and output the results */
      state = testPassed( (String) names.elementAt(i), (String) values.elementAt(i),
                         req, resp, out, configErrMsg,
                         configSizeFmt, configTimeFmt, configRandomNumber);
      // The first failing test decides the state, and later pairs are not evaluated.
      if (!state) {
        errorCode.setLength(0);
        if (cmd.equals("show")) {
          errorCode.append("t");
        }
        else {
          errorCode.append("f");
        }
        return;
      }
    }

    // All tests passed, or there were none.
    errorCode.setLength(0);
    if (cmd.equals("show")) {
      errorCode.append("f");
    }
    else {
      errorCode.append("t");
    }
  }

  /* fill the vectors with the tags */
  private boolean getSSITags(String args,
                             Vector names,
                             Vector values,
                             ServletOutputStream out,
                             StringBuffer configErrMsg) throws IOException {
    // Splits args into name="value" pairs. The name is the text before '=', trimmed and
    // lower-cased; the value lies between the next two double quotes, trimmed. For example, ' var
    // = "A b" x="1"' yields (var, A b) and (x, 1). Parsing stops without error when no '='
    // remains. A missing or unclosed quote prints an error and returns false, leaving any pairs
    // already added.
    int argsPos = 0;
    int argsEndPos;

    /* read all tags */
    while (argsPos < args.length()) {
      /* get the = char which terminates a tag name */
      if ( (argsEndPos = args.indexOf( (int) '=', argsPos)) != -1) {
        /* found a tag name */
        String tagName = args.substring(argsPos, argsEndPos).trim().
            toLowerCase();

        /* now get a tag value */
        int tagValuePos = args.indexOf( (int) '\"', argsEndPos + 1);
        // The value is the first quoted string after '=', wherever it starts.
        if (tagValuePos > 0) {
          int tagEndPos = args.indexOf( (int) '\"', tagValuePos + 1);
          if (tagEndPos > 0) {
            argsPos = tagEndPos + 1;
            String tagValue = args.substring(tagValuePos + 1, tagEndPos).trim();
            names.addElement(tagName);
            values.addElement(tagValue);
          }
          else {
            error(configErrMsg,
                  "** SSI ERROR - no closing quote for a tag value **", out);
            return (false);
          }
        }
        else {
          error(configErrMsg, "** SSI ERROR - no tag value for a tag name **", out);
          return (false);
        }
      }
      else {
        // Trailing text with no '=' is ignored.
        break;
      }
    }
    return (true);
  }

  /* used to test conditions in show and hide tags */
  private boolean testPassed(String tagName,
                             String args,
                             HttpServletRequest req,
                             HttpServletResponse resp,
                             ServletOutputStream out,
                             StringBuffer configErrMsg,
                             StringBuffer configSizeFmt,
                             StringBuffer configTimeFmt,
                             StringBuffer configRandomNumber) throws IOException {
    // Checks one show/hide condition: tagName is random or a variable known to getVariable, and
    // args is the pattern. Both sides are lower-cased, and the pattern's first character chooses
    // the test. A variable with no value fails.
    String var;

    boolean passed = false;

    /* get value of the variable */
    if (tagName.equals("random")) {
      var = configRandomNumber.toString();
    }
    else if ( (var = getVariable(tagName, req, resp, out, configErrMsg,
                                 configSizeFmt, configTimeFmt)) == null) {
      return (false);
    }

    /* compare strings */
    var = var.toLowerCase();
    String value;
    value = args.toLowerCase();
    // The leading character selects the test: * for a suffix or substring; = for equality, => or
    // =<; ! for !=; < and > for ordering. Anything else means equality, or a prefix match when the
    // pattern ends in *.
    switch (value.charAt(0)) {
        /* *x* matches a substring, *x matches a suffix */
      case '*':
        // *abc* tests for the substring abc, and *abc tests for the suffix abc.
        if (value.charAt(value.length() - 1) == '*') {
          if (var.indexOf(value.substring(1, value.length() - 1)) != -1) {
            passed = true;
          }
        }
        else {
          if (var.endsWith(value.substring(1))) {
            passed = true;
          }
        }
        break;

        /* =>, =< or = */
      case '=':
        if (value.charAt(1) == '>') { //>=
          // random, server_port and content_length compare as integers, so random 54 passes =>50.
          // Any other variable compares as strings, where 9 sorts after 10.
          if (tagName.equals("random") || tagName.equals("server_port") ||
              tagName.equals("content_length")) {
            if (Integer.parseInt(var) >= Integer.parseInt(value.substring(2))) {
              passed = true;
            }
          }
          else { //string compare
            if (var.compareTo(value.substring(2)) >= 0) {
              passed = true;
            }
          }
        }
        else if (value.charAt(1) == '<') { //=<
          if (tagName.equals("random") || tagName.equals("server_port") ||
              tagName.equals("content_length")) {
            if (Integer.parseInt(var) <= Integer.parseInt(value.substring(2))) {
              passed = true;
            }
          }
          else { //string compare
            if (var.compareTo(value.substring(2)) <= 0) {
              passed = true;
            }
          }
        }
        else {
          if (var.equals(value.substring(1))) {
            passed = true;
          }
        }
        break;

        /* != */
      case '!':
        if (value.charAt(1) == '=') {
          if (!var.equals(value.substring(2))) {
            passed = true;
          }
        }
        else {
          // A '!' without '=' compares against the whole pattern, '!' included.
          if (var.equals(value)) {
            passed = true;
          }
        }
        break;

        /* <= or < */
      case '<':
        if (value.charAt(1) == '=') {
          if (tagName.equals("random") || tagName.equals("server_port") ||
              tagName.equals("content_length")) {
            if (Integer.parseInt(var) <= Integer.parseInt(value.substring(2))) {
              passed = true;
            }
          }
          else { //string compare
            if (var.compareTo(value.substring(2)) <= 0) {
              passed = true;
            }
          }
        }
        else {
          if (tagName.equals("random") || tagName.equals("server_port") ||
              tagName.equals("content_length")) {
            if (Integer.parseInt(var) < Integer.parseInt(value.substring(1))) {
              passed = true;
            }
          }
          else { //string compare
            if (var.compareTo(value.substring(1)) < 0) {
              passed = true;
            }
          }
        }
        break;

        /* >= or > */
      case '>':
        if (value.charAt(1) == '=') {
          if (tagName.equals("random") || tagName.equals("server_port") ||
              tagName.equals("content_length")) {
            if (Integer.parseInt(var) >= Integer.parseInt(value.substring(2))) {
              passed = true;
            }
          }
          else { //string compare
            if (var.compareTo(value.substring(2)) >= 0) {
              passed = true;
            }
          }
        }
        else {
          if (tagName.equals("random") || tagName.equals("server_port") ||
              tagName.equals("content_length")) {
            if (Integer.parseInt(var) > Integer.parseInt(value.substring(1))) {
              passed = true;
            }
          }
          else { //string compare
            if (var.compareTo(value.substring(1)) > 0) {
              passed = true;
            }
          }
        }
        break;

        /* this is the default case */
      default:
        // abc* tests for the prefix abc; without a trailing * the strings must be equal.
        if (value.charAt(value.length() - 1) == '*') {
          if (var.startsWith(value.substring(0, value.length() - 1))) {
            passed = true;
          }
        }
        else {
          if (var.equals(value)) {
            passed = true;
          }
        }
        break;
    }
    return (passed);
  }

  /* get the specified file... return null if error */
  private byte[] getFile(String path,
                         StringBuffer configStatusCode,
                         HttpServletRequest req,
                         HttpServletResponse resp,
                         ServletOutputStream out) throws IOException {
    /* get location of file from cache */
    SSIFileCacheInfo fileInfo;
    // Returns the bytes of the file at path, preferring the cache when it is enabled and holds the
    // file. Otherwise a missing path or a directory appends 404, and an unreadable file 403, to
    // configStatusCode and returns null. A readable file is loaded by readFile.
    byte[] buffer = null;
    // fileCacheEnabled is tested first, so a disabled cache is never consulted.
    if ( (fileCache.fileCacheEnabled) &&
        (fileInfo = fileCache.cachedFileInfo(path)) != null) {
      buffer = fileInfo.file;
    }
    else {
      /* get a handle to the file */
      File file = new File(path);
      if ( (!file.exists()) || (!file.isFile())) {
        configStatusCode.append(HttpServletResponse.SC_NOT_FOUND);
        return null;
      }

      /* check for read access */
      if (!file.canRead()) {
        configStatusCode.append(HttpServletResponse.SC_FORBIDDEN);
        return null;
      }

      /* read file */
      buffer = readFile(configStatusCode, file, path, req, resp, out);
    }
    return buffer;
  }

  /* read the contents of the specified file */
  private byte[] readFile(StringBuffer configStatusCode,
                          File file,
                          String path,
                          HttpServletRequest req,
                          HttpServletResponse resp,
                          ServletOutputStream out) throws IOException {
    // Loads the whole file into one array sized from its length, then caches it by path. A
    // zero-length file appends 204 and an I/O failure appends 500; both return null without
    // caching.
    Object obj = null;
    byte[] buffer;

    try {
      /* check if the file contains data */
      if (file.length() <= 0) {
        // Empty files are reported as 204, which callers turn into a 'file is empty' message.
        configStatusCode.append(HttpServletResponse.SC_NO_CONTENT);
        return null;
      }

      /* allocate buffer large enough to hold the file */
      int numberOfBytesToRead = (int) file.length();
      FileInputStream fileInputStream = new FileInputStream(file);
      buffer = new byte[numberOfBytesToRead];

      /* read entire file */
      int totalBytesRead = 0;
      // read may return fewer bytes than asked for, so it repeats at the next offset until the
      // array is full or the stream ends.
      while (numberOfBytesToRead > 0) {
        int numberOfBytesRead = fileInputStream.read(buffer,
            buffer.length - numberOfBytesToRead, numberOfBytesToRead);
        if (numberOfBytesRead == -1) {
          break; //nothing left to read
        }
        numberOfBytesToRead = numberOfBytesToRead - numberOfBytesRead;
        totalBytesRead = totalBytesRead + numberOfBytesRead;
      }

      /* close file */
      fileInputStream.close();
      fileInputStream = null;
    }
    catch (FileNotFoundException e) {
      System.err.println("readFile received FileNotFoundException: " +
                         e.getMessage());
      e.printStackTrace();
      configStatusCode.append(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return null;
    }
    catch (IOException e) {
      System.err.println("readFile received IOException: " + e.getMessage());
      e.printStackTrace();
      configStatusCode.append(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return null;
    }

    /* cache file */
    fileCache.cacheFile(path, buffer);

    return buffer;
  }

  /* extract the param name and value pairs from the HTML string */
  private Hashtable extractParameters(String textBody) {
    // Collects <param> tags from a servlet tag body into a table mapping each name to a String[]
    // of its values, in document order. Each tag must carry a name and a value attribute, in
    // either order, quoted with double quotes, single quotes or not at all. Other attribute pairs
    // are logged and skipped. A tag whose parts cannot be found ends the scan.
    Hashtable initParams = new Hashtable();
    int textCurPos = 0;
    int paramStartPos = 0;
    int offset = 0;
    String name = null;
    String value = null;

    /* parse the text body */
    if (textBody != null) { //text body exists
      if (textBody.length() > 0) { //body isn't null
        /* find param name and value pairs */
        while (textCurPos >= 0) {
          /* find next param tag */
          paramStartPos = textBody.indexOf( (int) '<', textCurPos);
          if (paramStartPos < 0) {
            textCurPos = -1;
            continue;
          }
          // Only <param, in any case, starts a tag; other '<' characters are passed over.
          if (!textBody.regionMatches(true, paramStartPos, "<param", 0, 6)) {
            /* not a param tag, keep searching */
            textCurPos = paramStartPos + 1;
            continue;
          }

          /* find the first attribute name */
          offset = textBody.indexOf( (int) '=', paramStartPos + 6);
          // offset is the '=' after the first attribute, and start (below) is the '=' after the
          // second. The text between them holds the first value and the second attribute's name.
          if (offset > 0) {
            String firstAttribute = textBody.substring(paramStartPos + 6,
                offset).trim();

            /* find the first value followed by the second attribute name */
            int start = textBody.indexOf( (int) '=', offset + 1);
            if (start > 0) {
              String firstValue = textBody.substring(offset + 1, start).trim();

              /* find valid ending character of the first value */
              int end = -1;
              // The first value ends at its closing quote, or at the first space when unquoted.
              // For example, '"color" value' ends at index 6, leaving 'value' as the second
              // attribute.
              if (firstValue.charAt(0) == '\"') {
                end = firstValue.indexOf( (int) '\"', 1);
              }
              else if (firstValue.charAt(0) == '\'') {
                end = firstValue.indexOf( (int) '\'', 1);
              }
              else {
                end = firstValue.indexOf( (int) ' ');
              }

              /* get the second attribute name */
              if (end > 0) {
                String secondAttribute = firstValue.substring(end + 1).trim();

                /* find the end of a param tag */
                int tagEndPos = -1;
                boolean inSingleQuote = false;
                boolean inDoubleQuote = false;
                // The tag ends at the first '>' outside quotes, so a '>' inside a quoted value
                // does not cut it short.
                for (tagEndPos = start + 1; tagEndPos < textBody.length();
                             tagEndPos++) {
                  if ( (textBody.charAt(tagEndPos) == '\'') && (!inDoubleQuote)) {
                    if (inSingleQuote) {
                      inSingleQuote = false;
                    }
                    else {
                      inSingleQuote = true;
                    }
                  }
                  else if ( (textBody.charAt(tagEndPos) == '"') &&
                           (!inSingleQuote)) {
                    if (inDoubleQuote) {
                      inDoubleQuote = false;
                    }
                    else {
                      inDoubleQuote = true;
                    }
                  }
                  else if ( (!inSingleQuote) && (!inDoubleQuote) &&
                           (textBody.charAt(tagEndPos) == '>')) {
                    break;
                  }
                }

                /* param tag found */
                if (tagEndPos < textBody.length()) {
                  // Quotes are stripped from the first value. The second value is the text up to
                  // '>', trimmed, and unquoted when it starts and ends with the same quote. For
                  // example, <param name="color" value="red"> gives color -> {red}.
                  if ( (firstValue.charAt(0) == '\"') ||
                      (firstValue.charAt(0) == '\'')) {
                    firstValue = firstValue.substring(1, end);
                  }
                  else {
                    firstValue = firstValue.substring(0, end);
                  }
                  String rest = textBody.substring(start + 1, tagEndPos).trim();
                  if ( (rest.startsWith("\"")) && (rest.endsWith("\""))) {
                    rest = rest.substring(1, rest.length() - 1);
                  }
                  else if ( (rest.startsWith("\'")) && (rest.endsWith("\'"))) {
                    rest = rest.substring(1, rest.length() - 1);
                  }

                  /* associate name and values */
                  if (firstAttribute.equalsIgnoreCase("name") &&
                      secondAttribute.equalsIgnoreCase("value")) {
                    name = firstValue;
                    value = rest;
                  }
                  else if (secondAttribute.equalsIgnoreCase("name") &&
                           firstAttribute.equalsIgnoreCase("value")) {
                    name = rest;
                    value = firstValue;
                  }
                  else {
                    /* error */
                    System.err.println(
                        "ServletExec: SSIServlet received param tag with illegal arguments: '" +
                        firstAttribute + "' and '" + secondAttribute + "'");
                    System.err.println(
                        "ServletExec: The only legal arguments are 'name' and 'value'");
                    textCurPos = tagEndPos + 1;
                    continue;
                  }

                  /* add name and value pair to hashtable */
                  if (initParams.containsKey(name)) {
                    // A repeated name grows its array by one, keeping earlier values first.
                    String[] values = (String[]) initParams.get(name);
                    String[] newValues = new String[values.length + 1];
                    for (int i = 0; i < values.length; i++) {
                      newValues[i] = values[i];
                    }
                    newValues[values.length] = value;
                    initParams.put(name, newValues);
                  }
                  else {
                    String[] values = new String[1];
                    values [0] = value;
                    initParams.put(name, values);
                  }

                  textCurPos = tagEndPos + 1;
                }
                else {
                  textCurPos = -1;
                }
              }
              else {
                textCurPos = -1;
              }
            }
            else {
              textCurPos = -1;
            }
          }
          else {
            textCurPos = -1;
          }
        }
      }
    }
    return (initParams);
  }

  /**
   * Runs a servlet for a tag. A name is first looked up as a registered servlet; failing that,
   * code is loaded as a class, instantiated and initialized with the tag's init parameters. A
   * servlet with a name is stored in info.getServlets under it. A servlet without a name that was
   * created here is destroyed after its single service call. Each caught failure answers 404 with
   * a fixed message.
   */
  private void processServletRequest(String name,
                                     String code,
                                     String codebase,
                                     Hashtable initParams,
                                     HttpServletRequest req,
                                     HttpServletResponse resp,
                                     ServletOutputStream out) throws IOException {
    Servlet servlet = null;
    boolean loadingServlet = false;
    try {
      boolean servletCreatedFlag = false;

      /* should a registered servlet be called? */
      if (name != null) {
        // A name is tried first against the info's context. When that finds nothing and code is
        // set, the class is loaded below.
        servlet = ( (ServletContext) info.getContext()).getServlet(name);
      }
      if ( (servlet == null) && (code != null)) {
        /* create synchronized lock specific to each servlet code name */
        synchronized (info.getServletsLock()) {
          // One lock object per code name is created under the table's own lock. Two requests for
          // the same code are therefore serialized below, while different codes do not wait on
          // each other. new String gives the table a lock object of its own.
          if (info.getServletsLock().containsKey(code) == false) {
            info.getServletsLock().put(code, new String(code));
          }
        }

        synchronized (info.getServletsLock().get(code)) {
          Class servletClass;
          boolean isUntrusted = false;

          /* load servlet from either codebase or servlets folder */
          if ( (codebase != null) && (codebase.length() > 0)) {
            // A codebase loads the class through NetworkClassLoader and marks the servlet
            // untrusted. Otherwise ServletClassLoader reads the class from the servlets folder.
            NetworkClassLoader networkClassLoader = new NetworkClassLoader(
                codebase);
            servletClass = networkClassLoader.loadClass(code, true);
            isUntrusted = true;
          }
          else {
            ServletClassLoader loader = new ServletClassLoader(info,
                info.getServletsFolder());
            servletClass = loader.loadClass(code, true);
          }

          /* create servlet instance */
          servlet = (Servlet) servletClass.newInstance();
          ServletExec.setServletName(servlet, code);

          /* call servlet init method */
          loadingServlet = true;
          // loadingServlet is true only while init runs, so the UnavailableException handler can
          // tell an init failure from a later one.
          servlet.init(new SSIConfig( ( (GenericServlet) this).getServletContext(),
                                     code, initParams));
          loadingServlet = false;
          servletCreatedFlag = true;

          /* save the servlet for future use */
          if (name != null) {
            info.getServlets().put(name, servlet);
            if (isUntrusted) {
              /* mark servlets loaded from a codebase as untrusted */
              info.getServletsUntrusted().put(name, "true");
            }
            /* save the servlet's last modified date */
            File file = new File(info.GetClassFileName(name));
            // Records the last-modified time of the first of name.class, name.zip or name.jar that
            // exists, keyed by the name plus that extension.
            if (file.exists()) {
              info.getServletsLastMod().put(new StringBuffer().append(name).append(".class").toString(),
                                            new Long(file.lastModified()));
            }
            else {
              file = new File(info.GetZipJarFileName(name, ".zip"));
              if (file.exists()) {
                info.getServletsLastMod().put(new StringBuffer().append(name).append(".zip").toString(),
                                              new Long(file.lastModified()));
              }
              else {
                file = new File(info.GetZipJarFileName(name, ".jar"));
                if (file.exists()) {
                  info.getServletsLastMod().put(new StringBuffer().append(name).append(".jar").toString(),
                                                new Long(file.lastModified()));
                }
              }
            }
          }
        }
      }

      /* call servlet */
      if (servlet == null) {
        // Reached when no servlet was found by name and no code was given.
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        out.print("Error.  The file was not found.");
      }
      else {
        servlet.service(req, resp);
        /* one-time servlet */
        if (name == null) {
          // Only servlets created for this tag are destroyed; a registered servlet that was found
          // is left alone.
          if (servletCreatedFlag) {
            servlet.destroy();
          }
        }

        /* close the writer */
        ( (Response) resp).closeWriter();
      }
    }
    catch (UnavailableException e) {
      // An UnavailableException after init destroys the servlet: directly when it has no name, or
      // through info.destroyServlet when it was registered. A failure during init skips this step.
      if (!loadingServlet) {
        if (name == null) {
          servlet.destroy();
        }
        else {
          info.destroyServlet(servlet);
        }
      }
      System.err.println(
          "ServletExec: SSIServlet processServletRequest caught UnavailableException: " +
          e);
      e.printStackTrace();
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      out.print("Error.  The file was not found.");
    }
    catch (ServletException e) {
      System.err.println(
          "ServletExec: SSIServlet processServletRequest caught ServletException: " +
          e);
      e.printStackTrace();
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      out.print("Error.  The file was not found.");
    }
    catch (ClassNotFoundException e) {
      System.err.println(
          "ServletExec: SSIServlet processServletRequest couldn't load Servlet: " +
          e);
      e.printStackTrace();
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      out.print("Error.  The file was not found.");
    }
    catch (InstantiationException e) {
      System.err.println(
          "ServletExec: SSIServlet processServletRequest couldn't create Servlet: " +
          e);
      e.printStackTrace();
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      out.print("Error.  The file was not found.");
    }
    catch (IllegalAccessException e) {
      System.err.println(
          "ServletExec: SSIServlet processServletRequest couldn't access Servlet: " +
          e);
      e.printStackTrace();
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      out.print("Error.  The file was not found.");
    }
  }

  /**
   * Inside an application the servlet is reached with a RequestDispatcher on /servlet/name,
   * falling back to /servlet/code, and its output is included. A codebase or any init parameter
   * ends the request with a 404 and the standard message instead.
   */
  private void processAppServletRequest(String name,
                                        String code,
                                        String codebase,
                                        Hashtable initParams,
                                        HttpServletRequest req,
                                        HttpServletResponse resp,
                                        ServletOutputStream out) throws IOException {
    // a codebase isn't supported in an application
    if (codebase != null) {
      System.err.println(
          "ServletExec: SSIServlet can't use codebase parameter in an application.");
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      out.print("Error.  The file was not found.");
      return;
    }

    // init parameters aren't supported in an application
    if (initParams != null && initParams.size() > 0) {
      System.err.println("ServletExec: SSIServlet can't use init parameters in an application.");
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      out.print("Error.  The file was not found.");
      return;
    }

    RequestDispatcher rd = null;

    // Try to locate the servlet by name if specified
    if (name != null)
      rd = ( (ServletContext) info.getContext()).getRequestDispatcher("/servlet/" +
          name);

    // If the servlet wasn't found by name, then try to locate by code
    if (rd == null)
      rd = ( (ServletContext) info.getContext()).getRequestDispatcher(
          "/servlet/" + code);

    // If the servlet was found, then include its output
    if (rd != null) {
      // After the include, the buffer is flushed and closeWriter is called. A ServletException
      // answers 404.
      try {
        rd.include(req, resp);
        resp.flushBuffer();
        ( (Response) resp).closeWriter();
      }
      catch (ServletException e) {
        System.err.println("ServletExec: SSIServlet processAppServletRequest exception: " + e);
        e.printStackTrace();
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        out.print("Error.  The file was not found.");
      }
    }
    else {
      System.err.println("ServletExec: SSIServlet failed to find servlet: " +
                         "name = " + name + ", code = " + code + ".");
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      out.print("Error.  The file was not found.");
    }
  }

  /* encode a variable value as HTML text */
  private String htmlEncode(String text) {
    // Escapes &, <, >, " and ' as entities, so a value such as a<b prints as a&lt;b. Every other
    // character is copied.
    StringBuffer encoded = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&':
          encoded.append("&amp;");
          break;
        case '<':
          encoded.append("&lt;");
          break;
        case '>':
          encoded.append("&gt;");
          break;
        case '"':
          encoded.append("&quot;");
          break;
        case '\'':
          encoded.append("&#39;");
          break;
        default:
          encoded.append(c);
      }
    }
    return encoded.toString();
  }

  private void error(StringBuffer configErrMsg,
                     String text,
                     ServletOutputStream out) throws IOException {
    // A non-empty configured errmsg replaces the specific message text.
    if (configErrMsg.length() > 0) {
      out.print(configErrMsg.toString());
    }
    else {
      out.print(text);
    }
  }
}
