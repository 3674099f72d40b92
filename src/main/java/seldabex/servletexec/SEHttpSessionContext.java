/*
 * Keeps the sessions of one virtual host or one web application: it creates them under random ids,
 * looks them up, expires idle ones, and moves the least recently used ones to files when too many
 * are held in memory. Every live session stays in the sessions table. A swapped one keeps its
 * object there with its values emptied and is marked in swappedSessions, and getTheSession rereads
 * its values from swapFolder on next use. The class is itself a thread whose run loop invalidates
 * idle sessions, and a SessionSwapper built with this context is stopped along with it in
 * Shutdown. With persistence on, Shutdown writes resident sessions to the swap folder, and the
 * next construction registers each such file as a swapped session.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Each constructor starts this object as a minimum-priority thread, and its run loop does the
 * invalidation.
 */
public final class SEHttpSessionContext extends Thread implements HttpSessionContext {

	// The number of bytes for a session Id
	public static final int SESSIONIDLEN = 20;	// default 20 bytes 

	/**
	 * Shared by every context; nextSessionId draws each digit from it.
	 */
	private static final SecureRandom idRandom = new SecureRandom();	// source for session Ids

	/**
	 * Written first into session.properties; every line begins with '#', so reading the file as
	 * Properties skips it as comments.
	 */
	final private static String sessionHdr = "# \n\n" +
		"# This file contains the Session Tracking settings.\n" +
		"# \n" +
		"# session.inavalidationinterval  - interval in msecs for checking if sessions are invalid\n" +
		"# session.swapinterval           - interval in msecs for checking if too many sessions are in memory\n" +
		"# session.persistence            - enables/disables restoring of sessions after a server restart\n" +
		"# session.swapdirectory          - directory where sessions are stored when they are swapped out\n" +
		"# session.maxresidents           - the number of sessions allowed to be in memory at one time\n" +
		"# session.maxsessions            - the total number of allowed sessions\n" +
		"# session.invalidationtime       - time in msecs a session can be unused before being invalidated\n" +
		"# enable.sessions                - enables/disables session tracking\n" +
		"# enable.cookies                 - enables/disables use of Cookies for sending session ID\n" +
		"# enable.urlrewriting            - enables/disables URL Rewriting for sending session ID\n" +
		"# enable.protocolswitchrewriting - enables/disables URL Rewriting on a protocol switch\n" +
		"# session.cookie.name            - named used for session ID Cookie\n" +
		"# session.cookie.comment         - comment sent with session ID Cookie\n" +
		"# session.cookie.domain          - domain sent with session ID Cookie\n" +
		"# session.cookie.maxage          - maximum age of the session ID Cookie\n" +
		"# session.cookie.path            - path sent with session ID Cookie\n" +
		"# session.cookie.secure          - if true, secure field is sent with session ID Cookie\n";

	//It is possible synchronization is required.
	private Vector orderedSessions=new Vector();	  //List of all sessions
	/**
	 * Ids of swapped sessions, oldest first: swapOldestSession appends, startup inserts by last
	 * access time, and the front entry is the first dropped when the session limit is reached.
	 */
	private Vector orderedSwappedSessions=new Vector();  //List of all swappedSessions
	/**
	 * Maps each live id to its SEHttpSession, swapped or not, so its size is the total count
	 * checked against maxsessions.
	 */
	private Hashtable sessions=new Hashtable();		  //All sessions
	/**
	 * Maps id to an empty string used only as a marker; a key here means the session's values are
	 * on disk.
	 */
	private Hashtable swappedSessions=new Hashtable();   //All swapped Sessions

	private int nextId=0;	//The last sessionid used
	private int inavalidationinterval=10000;  //Interval in msecs to check for invalid sessions
	private int swapinterval=10000;		  //Interval in msecs to check for too many sessions in memory
	private boolean persistence=true;	  //Should sessions persist across server restarts
	private String swapdirectory="sessionSwap"; //Directory to Swap Session Objects
	/**
	 * maxresidents bounds sessions with values in memory, while maxsessions bounds all sessions;
	 * when the two are equal, swapOldestSession invalidates instead of swapping.
	 */
	private int maxresidents=1024;		  //Max Number of inmemory sessions before swapping
	private int maxsessions=1024;		  //Max number of ACTIVE Sessions
	private int invalidationtime=1800000;  //Number of msecs to expire session
	private boolean cookies=true;  //Should cookies be used for session state
	private boolean urlrewriting=false; //Should session state be included in URL
	private boolean protocolswitchrewriting=false;  //Should session state be included in URL on protocol switch
	private boolean sessionsEnabled=true;   //Are sessions enabled

	private String cookieName="sesessionid";  //Name of the session Cookie
	private String cookieComment="ServletExec Session Tracking Cookie"; //Comment for Session Cookie
	private String cookieDomain=null;  //Domain for session Cookie
	private int cookieMaxAge=-1; //Max age for session Cookie
	private String cookiePath="/"; //Path for session cookie Cookie
	private boolean cookieSecure=false;   //If true, Cookie is secure

	private String serverHost;	//Virtual Host this context is running under
	private String applName=null;	//Application name for an application context
	private ApplClassLoader applLoader=null;   //specific application Loader
	/**
	 * Built from prefFolder, host, optional application name and swapdirectory, and always ends in
	 * the file separator so an id plus ".data" can be appended directly.
	 */
	private String swapFolder;	//Where to put swapped sessions

	private SessionSwapper swapper;  //Thread to handle session swapping

	public String getCookieName() {
		return cookieName;
	}

	public String getCookieComment() {
		return cookieComment;
	}

	public String getCookieDomain() {
		return cookieDomain;
	}

	public int getCookieMaxAge() {
		return cookieMaxAge;
	}

	public String getCookiePath() {
		return cookiePath;
	}

	public boolean getCookieSecure() {
		return cookieSecure;
	}

	public void setCookieName(String val) {
		cookieName=val;
	}

	public void setCookieComment(String val) {
		cookieComment=val;
	}

	public void setCookieDomain(String val) {
		cookieDomain=val;
	}

	public void setCookieMaxAge(int val) {
		cookieMaxAge=val;
	}

	public void setCookiePath(String val) {
		cookiePath=val;
	}

	public void setCookieSecure(boolean val) {
		cookieSecure=val;
	}

	public int getInavalidationInterval() {
		return inavalidationinterval;
	}

	public int getSwapinterval() {
		return swapinterval;
	}

	public boolean getPersistence() {
		return persistence;
	}

	public String getSwapdirectory() {
		return swapdirectory;
	}

	public int getMaxresidents() {
		return maxresidents;
	}

	public int getMaxsessions() {
		return (maxsessions);
	}

	public int getInvalidationtime() {
		return invalidationtime;
	}

	public boolean getCookiesEnabled() {
		return cookies;
	}

	public boolean getUrlrewriting() {
		return urlrewriting;
	}

	public boolean getProtocolswitchrewriting() {
		return protocolswitchrewriting;
	}

	public boolean getSessionsEnabled() {
		return sessionsEnabled;
	}

	public void setInavalidationInterval(int val) {
		inavalidationinterval=val;
	}

	public void setSwapinterval(int val) {
		swapinterval=val;
	}

	public void setPersistence(boolean val) {
		persistence=val;
	}

	public void setSwapdirectory(String val) {
		swapdirectory=val;
		// The folder is rebuilt at once, so later swaps and restores use it; for host h and
		// directory s it becomes prefFolder + h + FS + s + FS.
		StringBuffer f=new StringBuffer(ServletExec.prefFolder);
		f.append(serverHost);
		f.append(ServletExec.FS);
		f.append(swapdirectory);
		f.append(ServletExec.FS);
		swapFolder=f.toString();
		File f0=new File(swapFolder);
		f0.mkdirs();
		if (!f0.exists()) {
			System.out.println("ServletExec:  Failed to create \""+swapFolder+"\"");
		}
		else {
			if (!f0.canWrite()) {
				System.out.println("ServletExec:  Need write access to \""+swapFolder+"\"");
			}
		}
	}

	public void setMaxresidents(int val) {
		maxresidents=val;
		// If # of resident sessions allowed is increased such that there is room
		// for swapped sessions, then resume the swapper.
		if(maxresidents < maxsessions) {
			// swapper is assigned in both constructors, so these setters are for use after
			// construction.
			swapper.resume();
		}
	}

	public void setMaxsessions(int val) {
		
		maxsessions = val;
		// If the # of sessions allowed is increased above the # of resident
		// sessions allowed, then resume the swapper.
		if(maxresidents < maxsessions) {
			swapper.resume();
		}
	}
	public void setInvalidationtime(int val) {
		invalidationtime=val;
	}

	public void setCookiesEnabled(boolean val) {
		cookies=val;
	}

	public void setUrlrewriting(boolean val) {
		urlrewriting=val;
	}

	public void setProtocolswitchrewriting(boolean val) {
		protocolswitchrewriting=val;
	}

	public void setSessionsEnabled(boolean val) {
		boolean enabled=sessionsEnabled;
		sessionsEnabled=val;
		if(enabled != val) {
			// Both threads are resumed only on a change from disabled to enabled. Disabling takes
			// effect when their run() next checks the flag.
			if(val  == true) {
				this.resume();
				swapper.resume();
			}
		}
	}

	//Constructor to be used when loading context of a virtual host
	public SEHttpSessionContext (String serverHost) {
		System.out.println("ServletExec: Initializing Session Tracking for virtual server - "+serverHost);
		this.serverHost=serverHost;

		// Preferences are read before the swap folder is built, so a session.swapdirectory from
		// the file decides where swap files live; they are also read before InitSwappedSessions,
		// which checks sessionsEnabled and persistence.
		ReadSessionPrefs();

		StringBuffer f=new StringBuffer(ServletExec.prefFolder);
		f.append(this.serverHost);
		f.append(ServletExec.FS);
		f.append(swapdirectory);
		f.append(ServletExec.FS);
		swapFolder=f.toString();
		File f0=new File(swapFolder);
		f0.mkdirs();
		if (!f0.exists()) {
			System.out.println("ServletExec:  Failed to create \""+swapFolder+"\"");
		}
		else {
			if (!f0.canWrite() && ServletExec.context.getServerType() != 4) {
				System.out.println("ServletExec:  Need write access to \""+swapFolder+"\"");
			}
		}

		//Insert Swapped Sessions info
		InitSwappedSessions();

		// Restoring finishes before the swapper is built and before start() launches run(), so the
		// invalidation loop begins with the restored sessions in place.
		swapper=new SessionSwapper(this);

		// start() comes last because run() reads inavalidationinterval and the tables set up
		// above.
		this.setPriority(Thread.MIN_PRIORITY);
		this.start();
		System.out.println("ServletExec: Initialized Session Tracking for virtual server - "+this.serverHost);
	}

	//Constructor to be used when loading context of an application
	public SEHttpSessionContext (String serverHost, String applName, String vwebdir, ApplClassLoader applLoader) {
		System.out.println("ServletExec: Initializing Session Tracking for virtual server - "+serverHost+", application - "+applName);
		this.serverHost=serverHost;
		this.applName=applName;
		this.applLoader=applLoader;
		// No preference file is read for an application; it keeps the field defaults, except that
		// URL rewriting is on, the cookie is named JSESSIONID and the cookie path is the
		// application's web directory.
		this.urlrewriting=true;
		this.cookieName="JSESSIONID";
		this.cookiePath=vwebdir;

		StringBuffer f=new StringBuffer(ServletExec.prefFolder);
		f.append(this.serverHost);
		f.append(ServletExec.FS);
		// The application name adds one folder level, so each application's swap files stay apart
		// from the host's and from those of other applications.
		f.append(this.applName);
		f.append(ServletExec.FS);
		f.append(swapdirectory);
		f.append(ServletExec.FS);
		swapFolder=f.toString();
		File f0=new File(swapFolder);
		f0.mkdirs();
		if (!f0.exists()) {
			System.out.println("ServletExec:  Failed to create \""+swapFolder+"\"");
		}
		else {
			if (!f0.canWrite() && ServletExec.context.getServerType() != 4) {
				System.out.println("ServletExec:  Need write access to \""+swapFolder+"\"");
			}
		}

		//Insert Swapped Sessions info
		InitSwappedSessions();

		swapper=new SessionSwapper(this);
		this.setPriority(Thread.MIN_PRIORITY);
		this.start();

		System.out.println("ServletExec: Initialized Session Tracking for virtual server - "+this.serverHost+", application - "+this.applName);
	}

	//Run Method used to invalidate sessions
	public void run () {
		// Each pass sleeps first and rereads inavalidationinterval, so a changed interval applies
		// from the next pass.
		while(true){
			try {
				if (sessionsEnabled) {
					//See if it is time to invalidate any sessions
					Thread.sleep(inavalidationinterval);
					
					Enumeration ids=privateGetIds();  //Use this to avoid swapping them in

					String lastId;
					HttpSession si;
					long last;
					int interval;
					long nows=System.currentTimeMillis();
					while (ids.hasMoreElements()){
						lastId=(String)ids.nextElement();
						// Swapped sessions keep their object in sessions, so their timestamps are
						// checked here without reading the file.
						si=(HttpSession)sessions.get(lastId);
						if (si != null) {
							last=si.getLastAccessedTime();
							interval=si.getMaxInactiveInterval();

							// A last access of -1 falls back to the creation time, so a session
							// that was never used still expires.
							if (last == -1) {
								last=si.getCreationTime();
							}

							//See if interval to invalidate session is greater than difference
							//IntegerValue comes back as seconds and this is calculated based on msecs
							if (interval != -1 && nows >= (last+(interval*1000L))) {
								// Example: last 1,000,000 ms and interval 1800 s expire once nows
								// reaches 2,800,000. The long multiply keeps large intervals from
								// overflowing int, and an interval of -1 means never expire.
								si.invalidate();
							}
						}
					}
				} else {
					// While sessions are disabled the thread waits one interval and checks again.
					Thread.sleep(inavalidationinterval);
				}
			} catch (ThreadDeath td) {
				//Allow the thread to go away
				return;
			} catch (Exception ex) {
				// ThreadDeath, thrown by the stop() call in Shutdown, is an Error, so its catch
				// must come before the Error catch or the loop would keep going; every other
				// failure is logged and the loop continues.
				System.out.println("ServletExec: SEHttpSessionContext.run() exception: "+ex);
				ex.printStackTrace();
			} catch (Error err) {
				//Will catch Errors
				System.out.println("ServletExec: SEHttpSessionContext.run() error: "+err);
				err.printStackTrace();
			}
		}
	}

	public int getNumMemSessions() {
		// Swapped sessions are counted in both tables, so the difference is the resident count;
		// for example, 10 sessions with 3 swapped gives 7.
		return (sessions.size()-swappedSessions.size());
	}

	public void swapOldestSession() {
		// The front of orderedSessions is the id least recently created or passed to updateOrder.
		String nextId=(String)orderedSessions.firstElement();
		if (nextId != null) {
			SEHttpSession nexts=(SEHttpSession)getTheSession(nextId);
			// With no room for swapped sessions, the oldest resident is invalidated rather than
			// written out.
			if (maxresidents == maxsessions) {
				nexts.invalidate();
				orderedSessions.removeElement(nextId);
				return;
			}
			else {
				// The file holds two objects in order, the session and then its values table;
				// getSwappedSession and getSwappedSessionInfo read them back in that order.
				StringBuffer f=new StringBuffer(swapFolder);
				
				f.append(nextId);
				f.append(".data");
				File sf=new File(f.toString());
				try {
					FileOutputStream fos=new FileOutputStream(sf);
					
					ObjectOutputStream oos=new ObjectOutputStream(fos);
					//Write the session itself, then its app level objects
					oos.writeObject(nexts);			// write the SEHttpSession object
					oos.writeObject(nexts.getValuesSer());	// write the app level Hashtable with objects
					//set the app level Session Hashtable to empty
					nexts.setValuesSer(new Hashtable());
					swappedSessions.put(nextId, "");
					orderedSessions.removeElement(nextId);
					oos.close();
					fos.close();
					//mark it as swapped
					orderedSwappedSessions.addElement(nextId);
				}
				catch (IOException ioe) {
					System.out.println("ServletExec:  exception writing session "+nextId+" : "+ioe);
					ioe.printStackTrace();
				}
			}
		}

		// If the total still reaches maxsessions, the oldest swapped session is invalidated; for
		// example, with maxsessions 1024 and 1024 sessions held, the front of
		// orderedSwappedSessions goes.
		if(sessions.size() >= maxsessions) {
			String sess = (String)orderedSwappedSessions.firstElement();
			if(sess != null) {
				HttpSession httpSess =  (HttpSession)sessions.get(sess);
				if(httpSess != null) {
					httpSess.invalidate();
				}
			}
		}
		return;
	}

	//Returns all session ids without swapping sessions in
	private Enumeration privateGetIds() {
		return sessions.keys();
	}

    //@DEPRECATED
    public Enumeration getIds() {
    	// Always an empty enumeration; lookups go through getTheSession.
    	return (new Hashtable().keys());
    }    

    //@DEPRECATED
    public HttpSession getSession(String sessionID) {
    	// Always null; lookups go through getTheSession.
    	return (null);
    }

	//Must call swap if needed and return the session
	public synchronized HttpSession getTheSession (String id) {
		// The swappedSessions marker decides the path: if it is absent, the resident object is
		// returned as is; if present, its values are first reread from disk.
		Object obj=swappedSessions.get(id);
		if (obj == null) { 
			return (HttpSession)sessions.get(id);
		}
		else {
			return getSwappedSession(id);
		}
	}
	//Get the session from the disk
	private synchronized HttpSession getSwappedSession (String id) {
		// Removed up front, so the id leaves the swapped order whether the read succeeds, fails or
		// finds no file.
		orderedSwappedSessions.removeElement(id);
		StringBuffer f=new StringBuffer(swapFolder);
		f.append(id);
		f.append(".data");
		File sf=new File(f.toString());
		// A missing file drops the session from both tables and yields null.
		if (!sf.exists()) {
			sessions.remove(id);
			swappedSessions.remove(id);
			return null;
		}

		SEHttpSession returnVal=(SEHttpSession)sessions.get(id);
		FileInputStream fis=null;
		ObjectInputStream ois=null;
		try {
			fis=new FileInputStream(sf);
			final ClassLoader loader=valuesLoader();
			ois=new ObjectInputStream(fis) {
				// Classes of stored values are looked up through valuesLoader first, falling back
				// to the stream's default resolution.
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					try {
						return Class.forName(desc.getName(), false, loader);
					}
					catch (ClassNotFoundException e) {
						return super.resolveClass(desc);
					}
				}
			};
			// The stored session object must be read to reach the values behind it, but only the
			// values are kept. They go into the object already in sessions, so references to that
			// object stay valid.
			SEHttpSession readval=(SEHttpSession)ois.readObject();
			//NEED TO READ BACK INTO ORIGINAL OBJECT
			returnVal.setValuesSer((Hashtable)ois.readObject());
			ois.close();
			fis.close();
		}
		catch (Exception ioe) {
			// Any read failure closes both streams, ignoring close errors, and invalidates the
			// session, so the caller gets null.
			try {
				if (ois != null) {
					ois.close();
				}
				if (fis != null) {
					fis.close();
				}
				ois=null;
				fis=null;
			}
			catch (Exception ex) {
			}
			returnVal.invalidate();
			returnVal=null;
		}
		// Reached on success and failure alike: the marker goes and the file is deleted, so each
		// swap is read back at most once.
		swappedSessions.remove(id);
		sf.delete();
		return returnVal;
	}

	// The classes on the calling thread's stack, innermost first
	private static final class CallStack extends SecurityManager {
		/**
		 * getClassContext is protected in SecurityManager; this subclass exposes it without being
		 * installed as the security manager.
		 */
		Class[] get() {
			return getClassContext();
		}
	}

	// Values are read through the application's loader, or for a host through the loader of
	// the servlet or page asking for the session, else a loader over the servlets folder.
	private ClassLoader valuesLoader() {
		// An application context always uses its own loader.
		if (applLoader != null) {
			return applLoader;
		}
		// The stack runs innermost first, so the nearest frame loaded by an SEClassLoader wins.
		Class[] stack=new CallStack().get();
		for (int i=0; i < stack.length; i++) {
			if (stack[i].getClassLoader() instanceof SEClassLoader) {
				return stack[i].getClassLoader();
			}
		}
		// The host is looked up by its lowercased name, and a new loader over its servlets folder
		// is built on each call that reaches here.
		InfoIntf host=(InfoIntf)ServletExec.serverHosts.get(serverHost.toLowerCase());
		return new ServletClassLoader(host, host.getServletsFolder());
	}

	//Creates a new session and appends its id to sessionID
	public HttpSession createSession(StringBuffer sessionID) {
		// Returns null with sessionID untouched when sessions are disabled, so callers must check
		// before using either.
		if (!sessionsEnabled) {
			return null;
		}
		String id=nextSessionId();
		SEHttpSession sess=new SEHttpSession(this, id);
		sessions.put(id, sess);
		// Appending at the end makes the new session the newest in swap order.
		orderedSessions.addElement(id);
		// The id is handed back through the caller's buffer as well as held by the session.
		sessionID.append(id);
		return sess;
	}

	public void removeSession(String id) {
		// For a swapped session the file is read back first, which deletes the file and drops the
		// id from orderedSwappedSessions; then the values are cleared.
		if (swappedSessions.remove(id) != null) {
			SEHttpSession sess=(SEHttpSession)getSwappedSession(id);
			if (sess != null)
				sess.removeValuesSer();
		}
		sessions.remove(id);
		orderedSessions.removeElement(id);
	}

	//Build a session Id from random digits that is not already in use
	private synchronized String nextSessionId() {

		String id;
		do {
			StringBuffer digits=new StringBuffer(SESSIONIDLEN);
			for(int i=0; i < SESSIONIDLEN; i++) {
				digits.append((char)('0'+idRandom.nextInt(10)));
			}
			id=Encrypt.encodeSessionID(digits.toString()).replace('/', '-');
		} while (sessions.containsKey(id));
		return id;
	}

	private void UpdateSessionPrefs(Properties prf) {
		// Only host contexts have a preference file.
		if (applName != null) {
			System.out.println("UpdateSessionPrefs should never be called for an application session context.");
			return;
		}
		// Keys not listed below are ignored.
		Enumeration enum0=prf.keys();
		String key, value;

		while (enum0.hasMoreElements()) {
			key=(String)enum0.nextElement();
			value=(String)prf.get(key);
			if (key.equals("session.inavalidationinterval")) {
				try {
					inavalidationinterval=Integer.parseInt(value);
				}
				catch (NumberFormatException nfe) {
					// A bad number is logged, and the earlier value, default or already read, is
					// kept.
					System.out.println("ServletExec: Illegal session.inavalidationinterval value in preferences: "+nfe.getMessage());
					nfe.printStackTrace();
				}
			}
			else if (key.equals("session.swapinterval")) {
				try {
					swapinterval=Integer.parseInt(value);
				}
				catch (NumberFormatException nfe) {
					System.out.println("ServletExec: Illegal session.swapinterval value in preferences: "+nfe.getMessage());
					nfe.printStackTrace();
				}
			}
			else if (key.equals("session.persistence")) {
				// Any value other than true, ignoring case, sets false; the same holds for every
				// flag below.
				if (value.equalsIgnoreCase("true")) {
					persistence=true;
				}
				else {
					persistence=false;
				}
			}
			else if (key.equals("session.swapdirectory")) {
				swapdirectory=value;
			}
			else if (key.equals("session.maxresidents")) {
				try {
					maxresidents=Integer.parseInt(value);
				}
				catch (NumberFormatException nfe) {
					System.out.println("ServletExec: Illegal session.maxresidents value in preferences: "+nfe.getMessage());
					nfe.printStackTrace();
				}
			}
			else if (key.equals("session.maxsessions")) {
				try {
					maxsessions=Integer.parseInt(value);
					// Example: with maxresidents 1024 and maxsessions 500, maxsessions ends at
					// 1024, compared against the maxresidents set so far.
					if(maxsessions < maxresidents) {
						System.out.println("ServletExec:  Max Sessions must be > or = Max Residents.");
						System.out.println("ServletExec:  Max Sessions has been set to Max Residents.");
						maxsessions=maxresidents;
					}
				}
				catch (NumberFormatException nfe) {
					System.out.println("ServletExec: Illegal session.maxsessions value in preferences: "+nfe.getMessage());
					nfe.printStackTrace();
				}
			}
			else if (key.equals("session.invalidationtime")) {
				try {
					invalidationtime=Integer.parseInt(value);
				}
				catch (NumberFormatException nfe) {
					System.out.println("ServletExec: Illegal session.invalidationtime value in preferences: "+nfe.getMessage());
					nfe.printStackTrace();
				}
			}
			else if (key.equals("enable.sessions")) {
				if (value.equalsIgnoreCase("true")) {
					sessionsEnabled=true;
				}
				else {
					sessionsEnabled=false;
				}
			}
			else if (key.equals("enable.cookies")) {
				if (value.equalsIgnoreCase("true")) {
					cookies=true;
				}
				else {
					cookies=false;
				}
			}
			else if (key.equals("enable.urlrewriting")) {
				if (value.equalsIgnoreCase("true")) {
					urlrewriting=true;
				}
				else {
					urlrewriting=false;
				}
			}
			else if (key.equals("enable.protocolswitchrewriting")) {
				if (value.equalsIgnoreCase("true")) {
					protocolswitchrewriting=true;
				}
				else {
					protocolswitchrewriting=false;
				}
			}
			else if (key.equals("session.cookie.name")) {
				cookieName=value;
			}
			else if (key.equals("session.cookie.comment")) {
				cookieComment=value;
			}
			else if (key.equals("session.cookie.domain")) {
				// The literal text null, which WriteSessionPrefs writes for an unset domain,
				// leaves cookieDomain unchanged.
				if(!value.equals("null")) {
					cookieDomain=value;
				}
			}
			else if (key.equals("session.cookie.maxage")) {
				try {
					cookieMaxAge=Integer.parseInt(value);
				}
				catch (NumberFormatException nfe) {
					System.out.println("ServletExec: Illegal session.cookie.maxage value in preferences: "+nfe.getMessage());
					nfe.printStackTrace();
				}
			}
			else if (key.equals("session.cookie.path")) {
				cookiePath=value;
			}
			else if (key.equals("session.cookie.secure")) {
				if (value.equalsIgnoreCase("true")) {
					cookieSecure=true;
				}
				else {
					cookieSecure=false;
				}
			}
		}
	}

	private void ReadSessionPrefs() {
		if (applName != null) {
			System.out.println("ReadSessionPrefs should never be called for an application session context.");
			return;
		}
		StringBuffer f=new StringBuffer(ServletExec.prefFolder);
		f.append(this.serverHost);
		f.append(ServletExec.FS);
		f.append("session.properties");
		String sPrefFile=f.toString();
		Properties prf=new Properties();

		// session.properties is tried first; if ServletExec.ReadProperties reports failure, the
		// Session.pref file is used instead.
		if (ServletExec.ReadProperties(prf, sPrefFile)) {
			UpdateSessionPrefs(prf);
		}
		else {
			f=new StringBuffer(ServletExec.prefFolder);
			f.append(this.serverHost);
			f.append(ServletExec.FS);
			f.append("Session.pref");
			String sPrefFile2=f.toString();
			String contents=ServletExec.ReadFile(sPrefFile2);
			if (contents != null) {
				// Tokens split on '=', CR and LF and are taken as key and value pairs; runs of
				// delimiters yield no empty tokens, so blank lines are skipped.
				StringTokenizer st=new StringTokenizer(contents,"=\r\n");
				String Key;
				String Value;
				while (st.hasMoreTokens()) {
					Key=st.nextToken();
					// A key with no value ends the read at once, leaving Session.pref in place and
					// skipping the rewrite below.
					if (st.hasMoreTokens() == false)
						return;
					Value=st.nextToken();
					
					if (Key.equals("session.inavalidationinterval")) {
						try {
							inavalidationinterval=Integer.parseInt(Value);
						}
						catch (NumberFormatException nfe) {
							System.out.println("ServletExec: Illegal session.inavalidationinterval value in preferences: "+nfe.getMessage());
							nfe.printStackTrace();
						}
					}
					else if (Key.equals("session.swapinterval")) {
						try {
							swapinterval=Integer.parseInt(Value);
						}
						catch (NumberFormatException nfe) {
							System.out.println("ServletExec: Illegal session.swapinterval value in preferences: "+nfe.getMessage());
							nfe.printStackTrace();
						}
					}
					else if (Key.equals("session.persistence")) {
						if (Value.equalsIgnoreCase("true")) {
							persistence=true;
						}
						else {
							persistence=false;
						}
					}
					else if (Key.equals("session.swapdirectory")) {
						swapdirectory=Value;
					}
					else if (Key.equals("session.maxresidents")) {
						try {
							maxresidents=Integer.parseInt(Value);
						}
						catch (NumberFormatException nfe) {
							System.out.println("ServletExec: Illegal session.maxresidents value in preferences: "+nfe.getMessage());
							nfe.printStackTrace();
						}
					}
					else if (Key.equals("session.maxsessions")) {
						try {
							maxsessions=Integer.parseInt(Value);
							if(maxsessions < maxresidents) {
								System.out.println("ServletExec:  Max Sessions must be > or = Max Residents.");
								System.out.println("ServletExec:  Max Sessions has been set to Max Residents.");
								maxsessions=maxresidents;
							}
						}
						catch (NumberFormatException nfe) {
							System.out.println("ServletExec: Illegal session.maxsessions value in preferences: "+nfe.getMessage());
							nfe.printStackTrace();
						}
					}
					else if (Key.equals("session.invalidationtime")) {
						try {
							invalidationtime=Integer.parseInt(Value);
						}
						catch (NumberFormatException nfe) {
							System.out.println("ServletExec: Illegal session.invalidationtime value in preferences: "+nfe.getMessage());
							nfe.printStackTrace();
						}
					}
					else if (Key.equals("enable.sessions")) {
						if (Value.equalsIgnoreCase("true")) {
							sessionsEnabled=true;
						}
						else {
							sessionsEnabled=false;
						}
					}
					else if (Key.equals("enable.cookies")) {
						if (Value.equalsIgnoreCase("true")) {
							cookies=true;
						}
						else {
							cookies=false;
						}
					}
					else if (Key.equals("enable.urlrewriting")) {
						if (Value.equalsIgnoreCase("true")) {
							urlrewriting=true;
						}
						else {
							urlrewriting=false;
						}
					}
					else if (Key.equals("enable.protocolswitchrewriting")) {
						if (Value.equalsIgnoreCase("true")) {
							protocolswitchrewriting=true;
						}
						else {
							protocolswitchrewriting=false;
						}
					}
					else if (Key.equals("session.cookie.name")) {
						cookieName=Value;
					}
					else if (Key.equals("session.cookie.comment")) {
						cookieComment=Value;
					}
					else if (Key.equals("session.cookie.domain")) {
						if(!Value.equals("null")) {
							cookieDomain=Value;
						}
					}
					else if (Key.equals("session.cookie.maxage")) {
						try {
							cookieMaxAge=Integer.parseInt(Value);
						}
						catch (NumberFormatException nfe) {
							System.out.println("ServletExec: Illegal session.cookie.maxage value in preferences: "+nfe.getMessage());
							nfe.printStackTrace();
						}
					}
					else if (Key.equals("session.cookie.path")) {
						cookiePath=Value;
					}
					else if (Key.equals("session.cookie.secure")) {
						if (Value.equalsIgnoreCase("true")) {
							cookieSecure=true;
						}
						else {
							cookieSecure=false;
						}
					}
				}
				(new File(sPrefFile2)).delete();
			}
			// After a full parse Session.pref is deleted and its settings are saved here; this
			// also runs when neither file exists, creating session.properties with the current
			// defaults.
			WriteSessionPrefs();
		}
	}

	public void WriteSessionPrefs() {
		if (applName != null) {
			System.out.println("WriteSessionPrefs should never be called for an application session context.");
			return;
		}
		try {
			StringBuffer f=new StringBuffer(ServletExec.prefFolder);
			f.append(serverHost);
			f.append(ServletExec.FS);
			f.append("session.properties");
			String fileName=f.toString();
			File f2=new File(fileName);
			// An existing read-only file is left as it is, and nothing is written.
			if (f2.exists() && !f2.canWrite()) {
				System.out.println("ServletExec: Couldn't write to existing file: "+fileName);
				return;
			}
			FileOutputStream fos=new FileOutputStream(f2);
			PrintStream ps=new PrintStream(fos);
			// Keys match those UpdateSessionPrefs reads; a null cookieDomain prints as null, which
			// the reader skips.
			ps.print(sessionHdr);
			ps.print("session.inavalidationinterval="+inavalidationinterval+"\n");
			ps.print("session.swapinterval="+swapinterval+"\n");
			ps.print("session.persistence="+persistence+"\n");
			ps.print("session.swapdirectory="+swapdirectory+"\n");
			ps.print("session.maxresidents="+maxresidents+"\n");
			ps.print("session.maxsessions="+maxsessions+"\n");
			ps.print("session.invalidationtime="+invalidationtime+"\n");
			ps.print("enable.sessions="+sessionsEnabled+"\n");
			ps.print("enable.cookies="+cookies+"\n");
			ps.print("enable.urlrewriting="+urlrewriting+"\n");
			ps.print("enable.protocolswitchrewriting="+protocolswitchrewriting+"\n");
			ps.print("session.cookie.name="+cookieName+"\n");
			ps.print("session.cookie.comment="+cookieComment+"\n");
			ps.print("session.cookie.domain="+cookieDomain+"\n");
			ps.print("session.cookie.maxage="+cookieMaxAge+"\n");
			ps.print("session.cookie.path="+cookiePath+"\n");
			ps.print("session.cookie.secure="+cookieSecure+"\n");
			ps.close();
			fos.close();
			ServletExec.setToWebSTARCreator(f2);
		}
		catch (Exception ex) {
			System.out.println("ServletExec: WriteSessionPrefs exception: "+ex);
			ex.printStackTrace();
		}
	}

	private void InitSwappedSessions() {
		// list() yields null when the folder is missing or unreadable, and nothing is restored
		// then.
		String[] fNames=(new File(swapFolder)).list();
		if (fNames == null) {
			return;
		}
		for (int i=0; i < fNames.length; i++) {
			if (fNames[i].endsWith(".data")) {
				// Files are restored only when sessions and persistence are both on; otherwise
				// they are deleted, so those sessions are not restored later.
				if (sessionsEnabled && persistence) {
					// For abc.data the id passed on is abc.
					getSwappedSessionInfo(fNames[i].substring(0, fNames[i].length()-5));	// 5 is length of '.data'
				}
				else {
					(new File(swapFolder+fNames[i])).delete();
				}
			}
		}
	}

	//Only called at startup
	private void getSwappedSessionInfo (String id) {
		// Only the first object, the session, is read here; its values stay in the file until
		// getTheSession asks for them.
		File sf=new File(swapFolder+id+".data");
		if (!sf.exists()) {
			return;
		}
		try {
			FileInputStream fis=new FileInputStream(sf);
			ObjectInputStream ois=new ObjectInputStream(fis);
			SEHttpSession readval=(SEHttpSession)ois.readObject();
			// The session is reattached to this context, with both value tables empty until a
			// swap-in fills them.
			readval.setContext (this);
			readval.setValuesUnSer (new Hashtable());
			readval.setValuesSer (new Hashtable());
			sessions.put(id, readval);
			swappedSessions.put(id, "");
			String nextS;
			boolean stop=false;
			SEHttpSession nextSes;
			// Insertion keeps orderedSwappedSessions sorted by ascending last access time; with
			// times 100 and 300 already present, a session at 200 goes in at index 1, and ties go
			// after existing entries.
			for (int j=0; j < orderedSwappedSessions.size(); j++) {
				nextS=(String)orderedSwappedSessions.elementAt(j);
				nextSes=(SEHttpSession)sessions.get(nextS);
				if (readval.getLastAccessedTime() <	nextSes.getLastAccessedTime()) {
					orderedSwappedSessions.insertElementAt(id, j);
					stop=true;
					break;
				}
			}
			if (!stop) {
				orderedSwappedSessions.addElement(id);
			}
			ois.close();
			fis.close();
		}
		catch (Exception ex) {
			// Any read failure deletes the file, so that session is dropped.
			sf.delete(); //Previous data must be corrupted;
		}
	}

	//Shutdown Method should persist out sessions
	public void Shutdown() {
		if (applName == null) {
			System.out.println("ServletExec: Shutting down Session Tracking for virtual server - "+serverHost);
		}
		else {
			System.out.println("ServletExec: Shutting down Session Tracking for virtual server - "+serverHost+", application - "+applName);
		}
		// stop() throws ThreadDeath into run(), which returns on it.
		this.stop();
		swapper.stop();

		if (sessionsEnabled) {
			if (persistence) {
				String lastId;
				SEHttpSession si;
				Enumeration ids=privateGetIds();  //Use this to avoid swapping them in
				while (ids.hasMoreElements()) {
					lastId=(String)ids.nextElement();
					si=(SEHttpSession)sessions.get(lastId);
					si.removeValuesUnser();
					Object obj=swappedSessions.get(lastId);
					// Only resident sessions are written here; swapped ones already have their
					// file in the same two-object layout, which getSwappedSessionInfo reads at the
					// next start.
					if (obj == null) {
						//Not swapped
						File sf=new File(swapFolder+lastId+".data");
						try {
							FileOutputStream fos=new FileOutputStream(sf);
							ObjectOutputStream oos=new ObjectOutputStream(fos);
							oos.writeObject(si);
							oos.writeObject(si.getValuesSer());
							oos.close();
							fos.close();
						}
						catch (IOException ioe) {
							System.out.println("ServletExec:  exception writing session "+lastId+" : "+ioe);
							ioe.printStackTrace();
						}
					}
				}
			}
			else {
				String lastId;
				SEHttpSession si;
				Enumeration ids=privateGetIds();
				while (ids.hasMoreElements()) {
					lastId=(String)ids.nextElement();
					//Could be swapped or not swapped here
					si=(SEHttpSession)getTheSession(lastId);
					// getTheSession above reads swapped sessions back, which deletes their files,
					// so no swap file from this context survives a non-persistent shutdown.
					si.removeValuesUnser();
					si.removeValuesSer();
				}
			}
		}
		if (applName == null) {
			System.out.println("ServletExec: Shut down Session Tracking for virtual server - "+serverHost);
		}
		else {
			System.out.println("ServletExec: Shut down Session Tracking for virtual server - "+serverHost+", application - "+applName);
		}
	}

	public void updateOrder (String id) {
		// Moving the id to the end keeps orderedSessions least recent first, the order
		// swapOldestSession relies on.
		orderedSessions.removeElement(id);
		orderedSessions.addElement(id);
	}

}
