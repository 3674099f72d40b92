import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import seldabex.servletexec.HttpServerRequest;
import seldabex.servletexec.ServletExecService;
import seldabex.servletexec.WAIRequest;

/**
 *  The ServletExec server.
 **/
public final class ServletExec extends Thread {

  /** The default port */
  public static final int DEFAULT_PORT = 8888;

  /** The default back log */
  public static final int DEFAULT_BACKLOG = 50;

  /** The current directory */
  public static String CD;

  /** The operating system */
  public static String OS;

  /** The file separator */
  public static String FS;

  /** The group name */
  private static String name = null;

  /** The ServletExec home directory */
  public static String home;

  /** The mimetypes argument */
  private static String mimetypes;

  /** The log directory */
  public static String logDir;

  /** The port */
  private static int port = DEFAULT_PORT;

  /** The back log */
  private static int backlog = DEFAULT_BACKLOG;

  /** Log file properties settings */
  private static boolean overrideLogProps = false;

  /** The listen socket */
  private static ServerSocket listenSocket;

  /**
   *  Constructs the ServletExec server and starts the thread.
   **/
  public ServletExec () {

    // The request service is created before the socket is bound, so it already exists when the
    // first connection is handed to HttpServerRequest.
    try {

      // create the service used by ServletExec to receive incoming requests

      HttpServerRequest.service = new ServletExecService("ServletExecAS");

      // listen for incoming requests on the specified port, with the specified backlog

      listenSocket = new ServerSocket(port, backlog);

      // start the ServletExec server

      start();
    }

    // something happened during start up that was not expected

    catch (Exception initException) {

      System.out.println("Received an exception when starting server: " + initException);
      // Exits with status 0 even on failure, such as when the port is already in use.
      System.exit(0);
    }
  }

  /**
   *  Starts the thread. Listens for incoming requests and services them.
   **/
  public void run() {

    System.out.println("ServletExec is ready to process requests");

    while (true) {

      try {

        // wait for a server request to come in and then accept it

        Socket socket = listenSocket.accept();

        // the HttpServerRequest class takes care of servicing the request

        new HttpServerRequest (socket);
      }

      catch (Exception e) {
        // A failure while accepting or handing off one connection is printed and the loop keeps
        // serving; nothing ends this loop.
        System.out.println("ServletExec.run() exception: " + e);
      }

      catch (Error e) {
        System.out.println("ServletExec.run() error: " + e);
      }
    }
  }

  /**
   *  The starting point of execution for ServletExec. It sets up the
   *  environment by reading arguments and calling initialization steps.
   *  @param aArgs Array of arguments
   **/
  public static void main(String[] aArgs) {

    try {
      // These system properties are read before the arguments, because readArguments uses FS and
      // defaults home to CD.
      CD = System.getProperty("user.dir");
      OS = System.getProperty("os.name");
      FS = System.getProperty ("file.separator");

      /* if no home field can be found in the command line, assume the current directory */

      home = CD;
      logDir = null;
      mimetypes = null;

      /* read arguments */

      if (!readArguments(aArgs)) {
        // Returns when usage was shown; nothing has been initialised or bound at that point.
        return;
      }

      /* display settings */

      displayInitMessage1();

      /* initialize ServletExec */

      if (!initServletExec()) {
        return;
      }

      /* display additional settings */

      displayInitMessage2();

      /* start the ServletExec server */

      new ServletExec();
    }

    catch (Exception e) {
      System.out.println("Exception occurred: " + e);
      e.printStackTrace();
    }

    catch (Error e) {
      System.out.println("Error occurred: " + e);
      e.printStackTrace();
    }
  }

  /**
   *  Read and process arguments passed to ServletExec at start up.
   *  @param aArgs Array of arguments
   *  @return     Boolean value that indicates whether ServletExec will initialize
   **/
  private static boolean readArguments(String[] aArgs) {

    for (int i = 0; i < aArgs.length; i++) {

      // name

      if (aArgs[i].equalsIgnoreCase("-name")) {
        // Every option takes its value from the next argument. The pre-increment consumes that
        // argument, and an option left last without a value is silently ignored.
        if (++i < aArgs.length) {
          name = aArgs[i];
        }
      }

      // home

      else if (aArgs[i].equalsIgnoreCase("-home")) {
        if (++i < aArgs.length) {
          home = aArgs[i];
        }
      }

      // log

      else if (aArgs[i].equalsIgnoreCase("-log")) {
        if (++i < aArgs.length) {
          logDir = aArgs[i];
          overrideLogProps = true;    // the -log directory overrides the log file properties
        }
      }

      // mimetypes

      else if (aArgs[i].equalsIgnoreCase("-mimetypes")) {
        if (++i < aArgs.length) {
          mimetypes = aArgs[i];
        }
      }

      // port

      else if (aArgs[i].equalsIgnoreCase("-port")) {
        if (++i < aArgs.length) {
          // A non-numeric port or backlog throws NumberFormatException out of readArguments; main
          // catches it, prints it and returns without starting.
          port = Integer.parseInt(aArgs[i]);
        }
      }

      // back log

      else if (aArgs[i].equalsIgnoreCase("-backlog")) {
        if (++i < aArgs.length) {
          backlog = Integer.parseInt(aArgs[i]);
        }
      }

      // root

      else if (aArgs[i].equalsIgnoreCase("-root")) {
        if (++i < aArgs.length) {

          String s = aArgs[i];
          // With no "=", the value is the default server's root. Otherwise the text before "=" is
          // a virtual host name, lower-cased so host keys compare case-insensitively.
          int j = s.indexOf('=');

          // default server

          if (j == -1) {
            // Root directories always end in the file separator, so later code can append a path
            // directly.
            if (!s.endsWith(FS)) {
              s = s + FS;
            }

            WAIRequest.root.put("default", s);
          }

          // virtual server

          else {
            String host = s.substring(0, j).toLowerCase();
            String dir = s.substring(j + 1);

            if (!dir.endsWith(FS)) {
              dir = dir + FS;
            }

            WAIRequest.root.put(host, dir);
          }
        }
      }

      // additional doc directory

      else if (aArgs[i].equalsIgnoreCase("-addl")) {
        if (++i < aArgs.length) {

          String server = aArgs[i];
          String host = "default";

          // is this a virtual server

          int j = server.indexOf('/');

          // The host prefix is taken only when "/" is past position 0. The remaining text keeps
          // its leading "/", so "host/docs=dir" stores url "/docs" under host "host".
          if (j > 0) {
            host = server.substring(0, j).toLowerCase();
            server = server.substring(j);
          }

          int k = server.indexOf('=');

          // An -addl value without "=" is dropped without any message.
          if (k != -1) {
            String url = server.substring(0, k);

            // A trailing "/" is removed from the url, so "/docs/" and "/docs" map to the same key;
            // a later entry for the same url replaces the earlier one.
            if (url.endsWith("/")) {
              url = url.substring(0, url.length() -1);
            }

            String dir = server.substring(k +1);

            if (!dir.endsWith (FS)) {
              dir = dir + FS;
            }

            Hashtable servers = (Hashtable) WAIRequest.additionalDocDirs.get(host);

            if (servers == null) {
              servers = new Hashtable();
            }

            servers.put(url, dir);

            WAIRequest.additionalDocDirs.put(host, servers);
          }
        }
      }

      // allow

      else if (aArgs[i].equalsIgnoreCase("-allow")) {
        if (++i < aArgs.length) {
          HttpServerRequest.allow = seldabex.servletexec.ServletExec.DecodeAllow(aArgs[i]);
        }
      }

      /* default to the local host if no other ip address specified */

      if (HttpServerRequest.allow == null) {
        // Runs after every argument, so an -allow value is only kept if no earlier iteration has
        // already filled this default; once set, a later -allow still replaces it because the
        // -allow branch assigns unconditionally.
        HttpServerRequest.allow = new int[4];
        HttpServerRequest.allow[0] = 127;
        HttpServerRequest.allow[1] = 0;
        HttpServerRequest.allow[2] = 0;
        HttpServerRequest.allow[3] = 1;
      }
    }

    /* if there are no arguments or none for root, display usage and return */

    if (aArgs.length == 0 || WAIRequest.root.isEmpty()) {
      if (aArgs.length > 0) {
        System.out.println(" ");
        System.out.println("ERROR: the -root parameter must be specified.");
        System.out.println(" ");
      }

      System.out.println("usage: java [-options] ServletExec [-arguments]");
      System.out.println(" ");
      System.out.println("where options are the java interpreter options and arguments include:");
      System.out.println("    -port                                 ServletExec port number");
      System.out.println("                                            (default=" + DEFAULT_PORT + ")");
      System.out.println("    -backlog                              ServletExec incoming connection queue length");
      System.out.println("                                            (default=" + DEFAULT_BACKLOG + ")");
      System.out.println("    -name <group name>                    ServletExec group name");
      System.out.println("                                            (default=current directory)");
      System.out.println("    -home <directory>                     ServletExec home directory");
      System.out.println("                                            (default=current directory)");
      System.out.println("    -log <directory>                      ServletExec log directory");
      System.out.println("                                            (default=ServletExec home directory)");
      System.out.println("    -root <directory>                     server's root document directory");
      System.out.println("                                            (mandatory)");
      System.out.println("    -root <virtual server=directory>      virtual server's root document directory");
      System.out.println("                                            (optional)");
      System.out.println("    -addl <url=directory>                 server's additional document directory");
      System.out.println("                                            (optional)");
      System.out.println("    -addl <virtual server/url=directory>  virtual server's additional document directory");
      System.out.println("                                            (optional)");
      System.out.println("    -mimetypes < file>                     path to mime.types file");
      System.out.println("                                            (optional)");
      System.out.println("    -allow <ip1,ip2,etc.>                 allowed IP addresses");
      System.out.println("                                            (default=127.0.0.1)");

      System.out.println(" ");
      return false;
    }

    /* if the home argument does not end in the file separator, add it to the string */

    if (!home.endsWith(FS)) {
      home = home + FS;
    }

    /* check the logDir argument; if none specified, default it to home */

    if (logDir == null) {
      // With no -log, logs go to home, which has already been normalised above.
      logDir = home;
    }
    else if (!logDir.endsWith(FS)) {
      logDir = logDir + FS;
    }

    return true;
  }

  /**
   *  Display initialization of ServletExec on the operating system console.
   *  This is the first part (first of two) that is displayed.
   **/
  private static void displayInitMessage1() {

    System.out.println(" ");
    System.out.println("Initializing ServletExec 3.0 with the following settings:");
    System.out.println(" ");

    /* display settings just before initialization */

    displaySettings();

    /* display additional messages */

    System.out.println(" ");
    System.out.println("If a failure occurs, check ServletExec.log for error messages.");
    System.out.println(" ");
  }

  /**
   *  Display initialization of ServletExec on the operating system console.
   *  This is the second part (second of two) that is displayed.
   **/
  private static void displayInitMessage2() {

    System.out.println("ServletExec 3.0 was initialized with the following settings:");

    /* display settings after initialization */

    displaySettings();
  }

  /**
   *  Display ServletExec settings on the operating system console.
   **/
  private static void displaySettings() {

    /* display various settings */

    System.out.println("    port      = " + port);
    System.out.println("    backlog   = " + backlog);
    System.out.println("    name      = " + name);
    System.out.println("    home      = " + home);
    System.out.println("    log       = " + logDir);
    System.out.println("    mimetypes = " + mimetypes);

    // A key of "default" marks the main server, and any other key is a virtual host, shown in
    // parentheses.
    Enumeration servers = WAIRequest.root.keys();

    while (servers.hasMoreElements()) {
      String server = (String) servers.nextElement();

      if (server.equals("default")) {
        System.out.println("    root      = " + WAIRequest.root.get(server));
      }
      else {
        System.out.println("    root      = " + WAIRequest.root.get(server) + " (" + server + ")");
      }
    }

    servers = WAIRequest.additionalDocDirs.keys();

    while (servers.hasMoreElements()) {
      String server = (String) servers.nextElement();
      Hashtable ht = (Hashtable) WAIRequest.additionalDocDirs.get(server);
      Enumeration e = ht.keys();

      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();

        if (server.equals("default")) {
          System.out.println("    addl      = " + key + " --> " + ht.get(key));
        }
        else {
          System.out.println("    addl      = " + key + " --> " + ht.get(key) + " (" + server + ")");
        }
      }
    }

    System.out.print("    allow     = ");

    // The allow array holds addresses as groups of four octets, and -1 in an octet prints as "*".
    // Two addresses give a length of 8, printed as "a.b.c.d,e.f.g.h" with the comma skipped after
    // the last group.
    for (int i = 0; i < HttpServerRequest.allow.length; i += 4) {
      for (int j = 0; j < 4; j++) {
        if (HttpServerRequest.allow[i + j] == -1) {
          System.out.print("*");
        }
        else {
          System.out.print(HttpServerRequest.allow[i + j]);
        }

        if (j != 3) {
          System.out.print(".");
        }
      }
      if (i != HttpServerRequest.allow.length - 4) {
        System.out.print(",");
      }
    }
    System.out.println("");
  }

  /**
   *  Initialize ServletExec.
   *  @return  Boolean value that indicates whether ServletExec was initialized successfully
   **/
  private static boolean initServletExec() {

    /* get the data and servlet directories */

    String servletExecData = home + "ServletExec" + "Data";
    String servletDir = home + "Servlets";

    String mt = null;

    /* read in the mime.types file, if any */

    if (mimetypes != null) {
      mt = ServletExec.ReadMimeTypes(mimetypes);
    }

    /* initialize ServletExec */

    seldabex.servletexec.ServletExec.groupName = name;
    // A null mt is passed when no -mimetypes was given or the file could not be read.
    seldabex.servletexec.ServletExec.Init("ServletExecAS/3.0", mt, servletExecData, servletDir, logDir, overrideLogProps);

    /* check the status of the initialization */

    if (seldabex.servletexec.ServletExec.getInitStatus() != 0) {
      return false;
    }

    return true;
  }

  /**
   *  Read and process the mime.types file, if present.
   *  @return  String that contains list of mime types from mime.types file
   **/
  private static String ReadMimeTypes(String aFileName) {

    try {
      File file = new File(aFileName);

      if (file.exists()) {
        if (file.canRead()) {
          if (file.length() > 0) {

            /* allocate storage for the mime types */

            StringBuffer sb = new StringBuffer();

            /* open the mime types file */

            FileReader fr = new FileReader(file);
            // The reader is never closed in this method, so the file handle stays open until the
            // reader is collected.
            BufferedReader br = new BufferedReader(fr);

            /* process the mime types file */

            for (String line; (line = br.readLine()) != null;) {

              /* skip empty lines and comments */

              line = line.trim();

              if (line.length() > 0 && !line.startsWith("#")) {

                /* "type=... exts=..." notation */

                if (line.startsWith("type=")) {
                  /* strip out the type */

                  int i = line.indexOf(" ");

                  if (i != -1) {

                    // The type sits between the five characters of "type=" and the first space,
                    // and any ";" parameter after it is dropped. For example,
                    // "type=text/html;charset=x exts=htm,html" yields
                    // "text/html,htm;text/html,html;".
                    String prefix = line.substring(5, i);
                    int j = prefix.indexOf(";");

                    if (j != -1) {
                      prefix = prefix.substring(0, j);
                    }

                    /* strip out the extensions */

                    i = line.indexOf("exts=");

                    if (i != -1) {
                      line = line.substring(i + 5);

                      StringTokenizer st = new StringTokenizer(line, ",");

                      while (st.hasMoreTokens()) {
                        sb.append(prefix + "," + st.nextToken().trim() + ";");
                      }
                    }
                  }
                }

                /* type followed by whitespace-separated extensions */

                else {

                  // Lines in this form are "text/plain txt text". Each extension becomes a
                  // "type,ext;" pair, and a type with no extensions adds nothing.
                  StringTokenizer st = new StringTokenizer(line, " \t");

                  if (st.hasMoreTokens()) {
                    String prefix = st.nextToken();

                    while (st.hasMoreTokens()) {
                      sb.append(prefix + "," + st.nextToken() + ";");
                    }
                  }
                }
              }
            }

            // Returns the pairs concatenated, or an empty string when no line produced a pair;
            // null comes back only when the file is missing, unreadable, empty or throws.
            return sb.toString();
          }
          else {
            System.out.println("ServletExec: The file is empty: " + aFileName);
          }
        }
        else {
          System.out.println("ServletExec: Couldn't read file: " + aFileName);
        }
      }
      else {
        System.out.println("ServletExec: Couldn't find file: " + aFileName);
      }
    }

    catch (Exception e) {
      System.out.println("ServletExec: ReadMimeTypes exception: " + e);
      e.printStackTrace();
    }

    catch(Error e) {
      System.out.println("ServletExec: ReadMimeTypes exception: " + e);
      e.printStackTrace();
    }

    return null;
  }
}
