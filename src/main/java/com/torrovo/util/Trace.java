package com.torrovo.util;

import com.torrovo.orb.VMID;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
* Trace is used to control tracing and trace message output.
*/


public final class Trace {

    // resource holding the default trace properties
    static final String EWAVE_TRACE_PROPS = "eWaveTrace.properties";

    /**
     * Index 0 is the fallback name; every other entry's position must match its MOD_ constant,
     * since parseProps builds per-module property names from this array and trace looks names up
     * by index.
     */
    private static final String[] moduleNames = {"UNKNOWN",
                                                "refManager", 
                                                "remoteTransportLayer", 
                                                "multiplexSocket", 
                                                "urmic", 
                                                "dynamicClassDelivery", 
                                                "classLoader", 
                                                "metrics", 
                                                "security", 
                                                "unifySecurityProvider", 
                                                "debug",
                                                "replication",
                                                "admin",
                                                "console", 
                                                "host", 
                                                "ejbserver", 
                                                "channel", 
                                                "jndi",
                                                "event"};

    /**
     * List of trace modules
     */
     
    public static final short MOD_REF_MANAGER = 1;
    public static final short MOD_REMOTE_TRANSPORT_LAYER = 2;
    public static final short MOD_MPLEX_SOCKET_LAYER = 3;
    public static final short MOD_URMIC = 4;
    public static final short MOD_DYNAMIC_CLASS_DELIVERY = 5;
    public static final short MOD_CLASS_LOADER = 6;
    public static final short MOD_METRICS = 7;
    public static final short MOD_SECURITY = 8;
    public static final short MOD_SECURITY_PROVIDER = 9;
    public static final short MOD_DEBUG = 10;
    public static final short MOD_REPLICATION = 11;
    public static final short MOD_ADMIN = 12;
    public static final short MOD_CONSOLE = 13;
    public static final short MOD_HOST = 14;
    public static final short MOD_EJBSERVER = 15;
    public static final short MOD_CHANNEL = 16;
    public static final short MOD_JNDI = 17;
    public static final short MOD_EVENT = 18;


    /**
     * List of trace flags
     */

    public static final short ERROR = 1;
    public static final short WARNING = 2;
    public static final short INFO = 4;
    public static final short DEBUG = 8;
    public static final short FN_ENTRY = 16;
    public static final short FN_EXIT_RETURN = 32;
    public static final short FN_EXIT_THROW = 64;

    /**
     * List of trace properties
     */
     
    public static final String traceFilePropertyName = "unify.traceFile";
    public static final String traceFileOldPropertyName = "unify.trace.file";
    public static final String traceFilterPropertyName = "unify.traceFilter";
    
    /**
     * Locking object to serialize file access
     */
     
    private static Object lock = new Object();

    /**
     * Whether tracing is enabled
     */
     
    private static boolean globalTraceEnabled = false;

    /**
     * The PrintWriter used to output trace data. It is the responsibility of the caller to synchronize access to the PrintWriter
     */

    private static PrintWriter tracePrintStream;

    /**
     * Used to format date output
     */
     
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MMM.yyyy hh:mm:ss");

    /**
     * VM identifier written into each trace line
     */

    private static String theVMID = VMID.getVMID().toString();

    /**
     * Valid filter values.
     */
     
    static Hashtable tags = new Hashtable();

/**
 * One filter word per module, indexed by the MOD_ constants; all start at zero, so nothing is
 * traced until a filter property or the event default sets bits.
 */
private static short[] traceFilters = new short[moduleNames.length];

    static {
        tags.put("none",  new Short((short)0));
        // 0xffffffff narrowed to short is -1, every bit set, so "all" enables every flag including
        // any not yet defined.
        tags.put("all",  new Short((short)0xffffffff));
        tags.put("error",  new Short(ERROR));
        tags.put("warning",  new Short(WARNING));
        tags.put("info",  new Short(INFO));
        tags.put("debug",  new Short(DEBUG));
        tags.put("entry",  new Short(FN_ENTRY));
        tags.put("exit_return",  new Short(FN_EXIT_RETURN));
        tags.put("exit_throw",  new Short(FN_EXIT_THROW));
        tags.put("return",  new Short(FN_EXIT_RETURN));
        tags.put("throw",  new Short(FN_EXIT_THROW));
        // "method" turns on entry, return and throw together: 16|32|64 = 112.
        tags.put("method", new Short((short)(FN_ENTRY|FN_EXIT_RETURN|FN_EXIT_THROW)));
        
        // read default trace properties
        Properties defaultProperties = new Properties();
        // A missing or unreadable defaults resource leaves defaultProperties empty; tracing then
        // depends only on system properties.
        try {
            Class traceClass = getTraceClass();
            InputStream propsStream = traceClass.getClassLoader().getResourceAsStream(EWAVE_TRACE_PROPS);
            if( propsStream != null ) {
                defaultProperties.load(propsStream);
                propsStream.close();
            }   
        }
        catch( IOException e ) {}
        
        /**
         * Initializes the default state of trace 
         */
         
        // read environment properties
        parseProps(defaultProperties);

        // open trace file
        openTraceFile(defaultProperties);

    }

static boolean traceDebug;

static Class traceClass;

protected Trace() {}  // prevent one from instantiating a Trace object

static Class classForName(String className) {
    try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
}

/**
 * Caches the Class on first use; unsynchronized, so concurrent first calls may each look it up,
 * which yields the same class.
 */
static Class getTraceClass() {
    if( traceClass != null )
        return traceClass;

    traceClass = classForName("com.torrovo.util.Trace");
    
    return traceClass;
}

/**
 * Display value of flag.
 */

private static String filterPrintValue(int value) {

    switch(value) {
    case ERROR:
        return "ERROR";
    case WARNING:
        return "WARNING";
    case INFO:
        return "INFO";
    case DEBUG:
        return "DEBUG";
    case FN_ENTRY:
        return "METHOD_ENTRY";
    case FN_EXIT_RETURN:
        return "RETURN";
    case FN_EXIT_THROW:
        return "THROW";
    default:
        // For combined masks the first match in this order wins, so DEBUG is reported only when no
        // other bit is present; e.g. 9 (ERROR|DEBUG) prints "ERROR".
        if( (value & ERROR) == ERROR )
            return "ERROR";

        if( (value & WARNING) == WARNING )
            return "WARNING";

        if( (value & INFO) == INFO )
            return "INFO";

        if( (value & FN_ENTRY) == FN_ENTRY )
            return "METHOD_ENTRY";

        if( (value & FN_EXIT_RETURN) == FN_EXIT_RETURN )
            return "RETURN";

        if( (value & FN_EXIT_THROW) == FN_EXIT_THROW )
            return "THROW";

        if( (value & DEBUG) == DEBUG )
            return "DEBUG";
    }

    // Zero or bits outside the known flags produce an empty label.
    return "";

}

/**
 * Flushes output stream; trace fails on error
 */

private static void flush() {
    tracePrintStream.flush();
    // A PrintWriter swallows IO errors, so checkError is the only signal; on failure tracing is
    // shut off for the whole VM and not reopened.
    if( tracePrintStream.checkError() ) {
        globalTraceEnabled = false;
        tracePrintStream = null;
        System.out.println("Error writing to trace file:tracing disabled");
    }
}

/**
 * Determines whether tracing is enabled for a specific trace module and flag.
 * Returns true if tracing is enabled, false otherwise.
 */

public static final boolean isTraceEnabled(short module, int flag) {
    // The module must be a valid index into traceFilters; an out-of-range module throws here,
    // before trace_unlocked's UNKNOWN fallback is reached.
    return globalTraceEnabled && (flag & traceFilters[module])!=0;
}

/**
 * Determines if name is a trace fileproperty
 */


public static boolean isTraceFileProperty( String name ) {
    // Both the current and the older property name select the trace file.
    return name.equals( traceFilePropertyName ) || name.equals( traceFileOldPropertyName );
}

/**
 * Determines if name is a trace property.
 */

public static boolean isTraceProperty( String name ) {
    return name.startsWith("unify.trace");
}

/**
 * Opens trace file.
 */

private static final void openTraceFile(Properties defaultProperties) {
    printConsole("openTraceFile...");

    // Lookup order: system property (new name, then old), then default resource (new name, then
    // old); the first non-null wins.
    Properties env = System.getProperties();
    String traceFile;

    // new command line property
    traceFile = env.getProperty( traceFilePropertyName );

    // old command line property
    if( traceFile == null ) 
        traceFile = env.getProperty(traceFileOldPropertyName);

    // new default property
    if( traceFile == null )
        traceFile = defaultProperties.getProperty( traceFilePropertyName );

    // old default property
    if( traceFile == null )
        traceFile = defaultProperties.getProperty( traceFileOldPropertyName);
            
    tracePrintStream = null;

    if( traceFile != null ) {
        printConsole("\t" + traceFilePropertyName + "=" + traceFile);
        try {
            // Appends, so traces from successive runs accumulate in the same file.
            boolean traceFileAppend = true;
            
            tracePrintStream = new PrintWriter(new FileOutputStream(traceFile, traceFileAppend));
            // Tracing is on only after the file opens; an open failure leaves it off.
            globalTraceEnabled = true;
            printConsole("openTraceFile...success");

            // enable event tracing
            traceFilters[MOD_EVENT] = -1;
            // add startup trace message
            synchronized( lock ) {
                // MOD_DEBUG/INFO passes the gate only if filters enabled it, but this call
                // bypasses the gate and writes unconditionally.
                trace_unlocked(MOD_DEBUG, Trace.INFO, ">>>> Trace file opened");
                flush();
            }   
        } catch( IOException ioe ) {
            printConsole("Unable to open trace file:" + traceFile + ":" + ioe);
        }
    }
    else {
        printConsole("\tproperty 'unify.traceFile' not found, tracing disabled.");
    }
}

/**
 * Parses trace properties.
 */
 
private static final void parseProps(Properties defaultProperties) {

    // get environment properties
    Properties env = System.getProperties();

    traceDebug = false;
    // Any value, even empty, turns on console diagnostics of trace setup itself.
    if( env.getProperty("unify.trace.debug") != null )
        traceDebug = true;

    printConsole("parseProps...");

    // parse default filter
    String p = traceFilterPropertyName;
    printConsole("looking for " + p);
    String v = env.getProperty(p);
    if( v == null )
        v = defaultProperties.getProperty(p);

    // The global filter applies to all modules first; module-specific properties below then add or
    // clear bits on top of it.
    if( v != null )
        setValue(new Short((short)0xffffffff), v);  // set all flags to value

    // parse moduleSpecific filters
    for( short i=1; i < moduleNames.length; i++ ) {
        p = traceFilterPropertyName + "." + moduleNames[i];
        v = env.getProperty(p);
        printConsole("looking for " + p);
        if(v != null) 
            setValue(new Short(i), v);
    }

    if( traceDebug ) {
        for( int i = 0; i < traceFilters.length; i++ ) {
            // Mask to 16 bits so a negative short prints as e.g. 0xffff rather than a
            // sign-extended int.
            int val =  (((int)traceFilters[i])&0xffff);
            printConsole( moduleNames[i] + "=" + "0x" + Integer.toHexString( val ) );
        }
    }

    printConsole("parseProps...done");
    
}

private static final void printConsole( String message ) {
    if( traceDebug )
        System.out.println( message );
}

/**
 * Parses tokenized string and sets property values
 */

private static final void setValue(Short m, String s) {
    // Tokens are separated by ';' or ','; e.g. "all;!debug" sets every bit then clears DEBUG, so
    // order matters and later tokens override earlier ones.
    StringTokenizer tokens = new StringTokenizer(s, ";,");
    Object filterValueObject;
    short filterValue;
    short module = m.shortValue();

    // Module -1 means every module, matching the 0xffffffff Short passed by parseProps.
    if( traceDebug ) printConsole("    setValue: parsing '" + (module==-1?"AllModules":moduleNames[module]) + "=" + s + "'");

    while( tokens.hasMoreTokens() ) {
        boolean isNot = false;
        String token = tokens.nextToken();
        printConsole("\tsetValue: token " + token);
        // An empty token cannot occur because StringTokenizer skips empty fields, so charAt(0) is
        // in range.
        if( token.charAt(0) == '!' ) {
            isNot = true;
            token = token.substring(1);
        }

        // Unknown tags are reported to the console and skipped; the rest of the list is still
        // applied.
        if( !tags.containsKey(token) ) {
            printConsole("Trace:invalid filter value: " + module + "=" + token);
            continue;
        }       

        filterValueObject = tags.get(token);

        if( filterValueObject == null ) {
            printConsole("Trace:invalid filter value:" + module + "=" + token);
            continue;
        }

        filterValue = ((Short)filterValueObject).shortValue();
        // A '!' prefix clears the tag's bits; otherwise they are ORed in.
        if( module != -1 ) {
            if( isNot )
                 traceFilters[module] &= ~(filterValue);
            else
                traceFilters[module] |= filterValue;
        }   
        else {
            if( isNot )
                 for( int i = 0; i < traceFilters.length; i++ )
                    traceFilters[i] &= ~(filterValue);
            else
                for( int i = 0; i < traceFilters.length; i++ )
                    traceFilters[i] |= filterValue;
        }
    }
}
        
/**
 * Writes trace message if trace is enabled.
 */
 
public static final void trace(short module, int flag, String msg) {

    // Checked outside the lock so disabled tracing costs no synchronization.
    if( !globalTraceEnabled || !isTraceEnabled(module, flag) )
        return;
            
    // only lock if we need to
    synchronized(lock) {
        trace_unlocked(module, flag, msg);
        flush();
    }
}

/**
 * Writes trace message and stack trace if trace is enabled.
 */
 
public static final void trace(short module, int flag, String msg, Throwable t) {

    if( !globalTraceEnabled || !isTraceEnabled(module, flag) )
        return;
            
    // only lock if we need to
    synchronized(lock) {
        // Re-checked under the lock because flush may have nulled the stream after an earlier
        // write error.
        if( tracePrintStream != null ) {
            trace_unlocked(module, flag, msg);
            t.printStackTrace(tracePrintStream);
            flush();
        }
    }
}

/**
 * Return true if tracing is enabled for specified module and flag
 */

public static final boolean traceEnabled(short module, short flag) {
    return isTraceEnabled(module, flag);
}

/**
 * Writes actual trace message to file.
 */
 
private static final void trace_unlocked(short module, int flag, String msg) {
    StringBuffer b = new StringBuffer();

    // compute timestamp
    long currentTime = System.currentTimeMillis();
    // Milliseconds are formatted separately, because the date pattern has none; e.g. 1234567 ms
    // gives 567.
    long millisecs = currentTime % 1000;
    Date date = new Date(currentTime - millisecs);  // trim millisecs from the date obj

    // fill buffer with contents
    b.append("@@ ");

    // add the date
    dateFormatter.format(date, b, new FieldPosition(0));

    // we need to make sure that there's a 0 digit for each millisecond place before inserting
    // the actual value if necessary.
    b.append('.');
    // Left-pads to three digits, so 7 ms prints as ".007" and 45 ms as ".045".
    if(millisecs < 100) {
        b.append('0');
        if(millisecs < 10)
            b.append('0');
    }

    b.append(String.valueOf(millisecs));

    b.append(" [");
    b.append(theVMID);
    b.append(',');

    // add thread group name and thread name
    Thread currentThread = Thread.currentThread();
    b.append(currentThread.getThreadGroup().getName());
    b.append(',');
    b.append(currentThread.getName());

    b.append("] ");

    // Out-of-range module numbers are labelled UNKNOWN rather than failing the write.
    try {
        b.append(moduleNames[module]);
    }
    catch( ArrayIndexOutOfBoundsException e ) {
        b.append("UNKNOWN");
    }

    b.append(':');
    String flagValue = filterPrintValue(flag);
    b.append(flagValue);

    // add the message
    if(msg != null) {
        b.append(':');
        b.append(msg);
    }

    // write trace message to output
    synchronized(lock) {
        if( tracePrintStream != null )
            tracePrintStream.println(b.toString());
    }
}
}
