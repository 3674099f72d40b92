package seldabex.servletexec;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>The AdminAPI class provides methods that can be used to control many 
 * ServletExec settings provided in the ServletExec Admin Servlet. These 
 * methods and a description of what they do is provided below.</p>
 * <p>One of the most useful ways to use the AdminAPI is within a servlet.</p>
 * <hr>
 * <p><b>addServlet</b>: Adds a servlet to the ServletExec configuration.
 * <dl>
 * <dt></dt>
 * <dt>public static void addServlet(String name, String clazz, String cBase, Vector argNames, Vector argValues, int pos, String host);</dt>
 * <dd>    name: required - the name of the servlet that (for all purposes)
 * <br>   clazz: required - the class of the servlet
 * <br>   cBase: not used
 * <br> argNames: optional - initialization arguments names
 * <br>argValues: optional - initialization arguments values
 * <br>     host: required - the virtual sever to add the servlet to</dd>
 * 
 * <dt>public static void addServlet(String name, String clazz, String cBase, Vector argNames, Vector argValues, int pos);</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>
 * <dl><dt><b>NOTES:</b></dt>
 * <dd>   The "pos" parameter is the servlet's position in the startup order. 
 * Set pos to -1 to load the servlet on demand; any other value loads the 
 * servlet on startup.</dd>
 * </dl>
 * </p>
 * 
 * <hr>
 * <p><b>removeServlet</b>: Removes the named servlet from the ServletExec 
 * servlet configuration.
 * <dl>
 * <dt></dt>
 * <dt>public static void removeServlet(String name, String host);</dt>
 * <dd>    name: required - the name of the servlet to be removed
 * <br> host: required - the virtual server the servlet belongs to</dd>
 * 
 * <dt>public static void removeServlet(String name);</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>editServlet</b>: Modifies servlet information for the named
 * servlet. Existing name, clazz, cBase, argNames, argValues and position will 
 * be replaced with the parameters given.
 * <dl>
 * <dt></dt>
 * <dt>public static void editServlet(String name, String clazz, String cBase, Vector argNames, Vector argValues, int pos, String host);</dt>
 * <dd>    name: required - the name of the servlet to edit
 * <br>   clazz: required - the class of the servlet
 * <br>   cBase: not used
 * <br> argNames: optional - initialization arguments names
 * <br>argValues: optional - initialization arguments values
 * <br>     host: required - the virtual server the servlet belongs to</dd>
 * 
 * <dt>public static void editServlet(String name, String clazz, String cBase, Vector argNames, Vector argValues, int pos);</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>getServlets</b>: Returns Hashtable containing keys and values 
 * corresponding to the servlet configuration for the given host.
 * <dl>
 * <dt></dt>
 * <dt>public static Hashtable getServlets(String host);</dt>
 * <dd>    host: required - the virtual server to get servlets for</dd>
 * 
 * <dt>public static Hashtable getServlets();</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>
 * <dl><dt><b>NOTES:</b></dt>
 * <dd>   Keys are "servlets.startup" and, per servlet, "servlet.&lt;name&gt;.code", 
 * "servlet.&lt;name&gt;.codebase" and "servlet.&lt;name&gt;.initArgs".</dd>
 * </dl>    
 * </p>
 * <hr>
 * 
 * <p><b>addAlias</b>: Adds an alias to the ServletExec servlet configuration.
 * <dl>
 * <dt></dt>
 * <dt>public static void addAlias(String alias, Vector servlets, String host);</dt>
 * <dd>     alias: required - alias to add, see admin UI for proper syntax
 * <br> servlets: required - the servlet(s) the alias points to
 * <br>      host: required - the virtual server to add the alias to</dd>
 * 
 * <dt>public static void addAlias(String alias, Vector servlets);</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>
 * <dl><dt><b>NOTES:</b></dt>
 * <dd>   Aliases starting with '*' are suffix aliases; all others are prefix 
 * aliases and get a leading '/' if it is missing.</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>removeAlias</b>: Removes the named alias from the ServletExec 
 * alias configuration.
 * <dl>
 * <dt></dt>
 * <dt>public static void removeAlias(String alias, String host);</dt>
 * <dd>  alias: required - the alias to be removed
 * <br> host: the virtual server the alias belongs to</dd>
 * 
 * <dt>public static void removeAlias(String alias);</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>editAlias</b>: Modifies servlet alias information. Existing servlet 
 * list the alias points to will be replaced with the servlet parameter given.
 * <dl>
 * <dt></dt>
 * <dt>public static void editAlias(String alias, Vector servlets, String host);</dt>
 * <dd>     alias: required - alias to edit, see admin UI for proper syntax
 * <br> servlets: required - the servlet list the alias points to
 * <br>      host: the virtual server the alias belongs to</dd>
 * 
 * <dt>public static void editAlias(String alias, Vector servlets);</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>getAliases</b>: Returns Hashtable containing keys and values 
 * corresponding to the alias configuration for the given host.
 * <dl>
 * <dt></dt>
 * <dt>public static Hashtable getAliases(String host);</dt>
 * <dd>    host: required - the virtual server to get aliases for</dd>
 * 
 * <dt>public static Hashtable getAliases();</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>editSessionSettings</b>: Modifies session configuration information 
 * for the given host.
 * <dl>
 * <dt></dt>
 * <dt>public static void editSessionSettings(Hashtable properties, String host);</dt>
 * <dd>     properties: required - session configuration information
 * <br> host: required - the virtual server to edit session settings for</dd>
 * 
 * <dt>public static void editSessionSettings(Hashtable properties);</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>getSessionSettings</b>: Returns Hashtable containing keys and values 
 * corresponding to the session configuration for the given host.
 * <dl>
 * <dt></dt>
 * <dt>public static Hashtable getSessionSettings(String host);</dt>
 * <dd>    host: required - the virtual server to get session configuration for</dd>
 * 
 * <dt>public static Hashtable getSessionSettings();</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>    
 * </p>
 * <hr>
 * 
 * <p><b>editLoggingSettings</b>: Where to store ServletExec error log files. 
 * This is server-wide logging.
 * <dl>
 * <dt></dt>
 * <dt>public static void editLoggingSettings(Hashtable properties);</dt>
 * <dd>    properties: required - ServletExec error logging config information</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>getLoggingSettings</b>: Returns Hashtable containing keys and values 
 * corresponding to the ServletExec error logging configuration.
 * <dl>
 * <dt></dt>
 * <dt>public static Hashtable getLoggingSettings();</dt>
 * <dd>    no arguments</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>editServletLoggingSettings</b>: Where to store servlet log files under 
 * what circumstances.
 * <dl>
 * <dt></dt>
 * <dt>public static void editServletLoggingSettings(Hashtable properties, String host);</dt>
 * <dd>     properties: required - servlet logging config information
 * <br> host: required - the virtual server to edit logging settings for</dd>
 * 
 * <dt>public static void editServletLoggingSettings(Hashtable properties);</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>getServletLoggingSettings</b>: Returns Hashtable containing keys and values 
 * corresponding to the servlet logging configuration for the given host.
 * <dl>
 * <dt></dt>
 * <dt>public static Hashtable getServletLoggingSettings(String host);</dt>
 * <dd>    host: required - the virtual server to get logging config for</dd>
 * 
 * <dt>public static Hashtable getServletLoggingSettings();</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>     
 * </p>
 * <hr>
 * 
 * <p><b>flushServletLogging</b>: Flushes, if any, the servlet log buffer.
 * <dl>
 * <dt></dt>
 * <dt>public static void flushServletLogging(String host);</dt>
 * <dd>    host: required - the virtual server to flush logging file for</dd>
 * 
 * <dt>public static void flushServletLogging();</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>addApplication</b>: Adds the specified servlet context to the 
 * ServletExec configuration. Applications are treated the same as servlet 
 * contexts according to the servlet specification.
 * <dl>
 * <dt></dt>
 * <dt>public static void addApplication(String name, String path, String location, String host);</dt>
 * <dd>      name: unique application name
 * <br>      path: context path
 * <br> location: context location - a context root folder or a WAR file
 * <br>      host: required - the virtual server to add the application to</dd>
 * 
 * <dt>public static void addApplication(String name, String path, String location);</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>removeApplication</b>: Removes the named application from the 
 * ServletExec configuration.
 * <dl>
 * <dt></dt>
 * <dt>public static void removeApplication(String name, String host);</dt>
 * <dd>  name: unique application name
 * <br>  host: required - the virtual server to remove the application from</dd>
 * 
 * <dt>public static void removeApplication(String name);</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>editApplication</b>: Modifies application information for the 
 * specified application.
 * <dl>
 * <dt></dt>
 * <dt> public static void editApplication(String name, String path, String location, String host);</dt>
 * <dd>    name: unique application name
 * <br>    path: context path
 * <br>location: context location - a context root folder or a WAR file
 * <br>    host: required - the virtual server to edit application info for</dd>
 * 
 * <dt> public static void editApplication(String name, String path, String location);</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>getApplications</b>: Returns Hashtable containing keys and values 
 * corresponding to the Applications/Contexts configuration for the given host.
 * <dl>
 * <dt></dt>
 * <dt>public static Hashtable getApplications(String host);</dt>
 * <dd>    host: required - the virtual server to get application configuration for</dd>
 * 
 * <dt>public static Hashtable getApplications();</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>     
 * </p>
 * <hr>
 * 
 * <p><b>reloadApplication</b>: Reloads the specified application on demand.
 * <dl>
 * <dt></dt>
 * <dt>public static void reloadApplication(String name, String host);</dt>
 * <dd>  name: unique application name
 * <br>  host: required - the virtual server the application belongs to</dd>
 * 
 * <dt>public static void reloadApplication(String name);</dt>
 * <dd>    optional method calls the previous one above with default host</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>addVirtualServer</b>: Adds virtual server config to ServletExec.
 * <dl>
 * <dt></dt>
 * <dt>public static void addVirtualServer(String location, String username, String password, String allow, String errorpage, String host);</dt>
 * <dd>          location: where servlet code resides
 * <br>          username: username to access admin UI for specific virtual server
 * <br>          password: password to access admin UI for specific virtual server
 * <br>             allow: list of IP addresses to deny or allow server access
 * <br>         errorpage: error page for the virtual server
 * <br> host: required - name of the virtual server</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>removeVirtualServer</b>: Removes virtual server config from ServletExec.
 * <dl>
 * <dt></dt>
 * <dt>public static void removeVirtualServer(String host);</dt>
 * <dd>  host: required - the virtual server to remove from ServletExec</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>editVirtualServer</b>: Edits the specified virtual server in ServletExec.
 * <dl>
 * <dt></dt>
 * <dt>public static void editVirtualServer(String location, String username, String password, String allow, String errorpage, String host);</dt>
 * <dd>          location: where servlet code resides
 * <br>          username: username to access admin UI for specific virtual server
 * <br>          password: password to access admin UI for specific virtual server
 * <br>             allow: list of IP addresses to deny or allow server access
 * <br>         errorpage: error page for the virtual server
 * <br> host: required - name of the virtual server</dd>
 * </dl>
 * </p>
 * <hr>
 * 
 * <p><b>getVirtualServers</b>: Returns Hashtable containing keys and values 
 * corresponding to the virtual servers configuration, excluding the 
 * internal host.
 * <dl>
 * <dt></dt>
 * <dt>public static Hashtable getVirtualServers();</dt>
 * <dd>    no arguments</dd>
 * </dl>     
 * </p>
 * 
 */
public final class AdminAPI {

    /**
     * Adds a servlet to the ServletExec configuration.
     * @param name name of the servlet
     * @param clazz class of the servlet
     * @param cBase not used
     * @param argNames argument names
     * @param argValues argument values
     * @param pos position for loadOnStartup
     * @param host virtual server to add this servlet to
     */
    public static void addServlet(String name, String clazz, String cBase, Vector argNames, Vector argValues, int pos) {
        addServlet(name, clazz, cBase, argNames, argValues, pos, "default");
    }
    
    public static void addServlet(String name, String clazz, String cBase, Vector argNames, Vector argValues, int pos, String host) {
        if(name == null) throw new IllegalArgumentException("name can't be null");
        if(clazz == null) throw new IllegalArgumentException("clazz can't be null");
        
 		//cBase is never used, set to an empty string.
 		cBase = "";
 		
        if(argNames == null) {
        	argNames = new Vector();
        }
        if(argValues == null) {
        	argValues = new Vector();
        }
        
		if (host == null)
			throw new java.lang.IllegalArgumentException("host can't be null");

		ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
		if (ServerHostInfo == null)
			throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);
		
		// Only a null lookup counts as free, so a name already in use is rejected before anything
		// is changed.
		if(ServerHostInfo.servletsPrefs.get(name) != null) {
			throw new IllegalArgumentException("name is already in use by another servlet");
		}
		
		Vector argOps = new Vector();
		// argOps is sized from argValues while getServlets walks argNames. Callers should
		// therefore pass name and value vectors of equal length.
		for(int i=0;i<argValues.size();i++) {
			// A value containing a double quote after its first character is wrapped in single
			// quotes, otherwise in double quotes. A quote at index 0 gives indexOf 0, which is not
			// greater than 0, so that value still gets double quotes.
			argOps.addElement(((String)argValues.elementAt(i)).indexOf('"') > 0 ? "'" : "\"");
		}
		JSServletConfig jssc;
		// A pos of -1 means load on demand and leaves initOrder untouched. Any other value means
		// load on startup.
		if(pos == -1) {
			jssc = new JSServletConfig(ServerHostInfo.context, name, clazz, cBase, "no", argNames, argValues, argOps);
		}
		else {
			jssc = new JSServletConfig(ServerHostInfo.context, name, clazz, cBase, "yes", argNames, argValues, argOps);
			// A pos past the end appends instead of throwing. For example, pos 10 on a 3-entry
			// order becomes index 3. A negative pos other than -1 would make insertElementAt
			// throw.
			if(pos < ServerHostInfo.initOrder.size()) {
				ServerHostInfo.initOrder.insertElementAt(name, pos);
			} else ServerHostInfo.initOrder.addElement(name);
		}
		ServerHostInfo.servletsPrefs.put(name, jssc);
		ServerHostInfo.WriteServletsPrefs();
    }

    /**
     * Removes the named servlet from the ServletExec servlet configuration
     * @param name the name of the servlet to be removed
     * @param host virtual server to remove this servlet from
     */
    public static void removeServlet(String name) {
        removeServlet(name, "default");
    }
    
    public static void removeServlet(String name, String host) {
        if(name == null) throw new IllegalArgumentException("name can't be null");
        
        if (host == null)
        	throw new java.lang.IllegalArgumentException("host can't be null");

        ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
        if (ServerHostInfo == null)
        	throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);
        ServerHostInfo.removeServlet(name);
        ServerHostInfo.WriteServletsPrefs();
    }
    
    /**
     * Modifies servlet information for the named servlet. Existing name, 
     * clazz, cBase, argNames, argValues and position will be replaced 
     * with the parameters given.
     * @param name name of the servlet
     * @param clazz class of the servlet
     * @param cBase not used
     * @param argNames argument names
     * @param argValues argument values
     * @param pos position for loadOnStartup
     * @param host virtual server to edit this servlet for
     */
    public static void editServlet(String name, String clazz, String cBase, Vector argNames, Vector argValues, int pos) {
        editServlet(name, clazz, cBase, argNames, argValues, pos, "default");
    }
    
    public static void editServlet(String name, String clazz, String cBase, Vector argNames, Vector argValues, int pos, String host) {
        if(name == null) throw new IllegalArgumentException("name can't be null");
        if(clazz == null) throw new IllegalArgumentException("clazz can't be null");
        
 		//cBase is never used, set to an empty string.
 		cBase = "";
 		
        if(argNames == null) {
        	argNames = new Vector();
        }
        if(argValues == null) {
        	argValues = new Vector();
        }
        
		if (host == null)
			throw new java.lang.IllegalArgumentException("host can't be null");

		ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
		if (ServerHostInfo == null)
			throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

		// The old entry is removed first so the name is not duplicated in initOrder or
		// servletsPrefs. No existence check is made, so editing an unknown name behaves like an
		// add.
		ServerHostInfo.removeServlet(name);

        Vector argOps = new Vector();
		for(int i=0;i<argValues.size();i++) {
			argOps.addElement(((String)argValues.elementAt(i)).indexOf('"') > 0 ? "'" : "\"");
		}
		JSServletConfig jssc;
		if(pos == -1) {
			jssc = new JSServletConfig(ServerHostInfo.context, name, clazz, cBase, "no", argNames, argValues, argOps);
		}
		else {
			jssc = new JSServletConfig(ServerHostInfo.context, name, clazz, cBase, "yes", argNames, argValues, argOps);
			if(pos < ServerHostInfo.initOrder.size()) {
				ServerHostInfo.initOrder.insertElementAt(name, pos);
			} else ServerHostInfo.initOrder.addElement(name);
		}
		ServerHostInfo.servletsPrefs.put(name, jssc);
		ServerHostInfo.WriteServletsPrefs();
    }

    /**
     * Returns Hashtable containing keys and values corresponding to the 
     * servlet configuration.
     * @param host virtual server to get servlets for
     */
    public static Hashtable getServlets() {
        return getServlets("default");
    }
    
    public static Hashtable getServlets(String host) {
        
		if (host == null)
			throw new java.lang.IllegalArgumentException("host can't be null");

		ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
		if (ServerHostInfo == null)
			throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

		Hashtable rHash = new Hashtable();
		String startup = "";

		// initOrder is joined with single spaces and trimmed. For example, ["a","b"] gives "a b",
		// and an empty order gives "".
		for (int i = 0; i < ServerHostInfo.initOrder.size(); i++) {
            startup += ServerHostInfo.initOrder.elementAt(i) + " ";
        }
		rHash.put("servlets.startup", startup.trim());
		Enumeration e = ServerHostInfo.servletsPrefs.keys();
		while(e.hasMoreElements()) {
            String jsscName = (String)e.nextElement();
            JSServletConfig jssc = (JSServletConfig)ServerHostInfo.servletsPrefs.get(jsscName);
			rHash.put("servlet." + jsscName + ".code", jssc.getClassName());
			// Since add and edit always store an empty cBase, the codebase key appears only for
			// entries created elsewhere.
			if(jssc.cBase.length() > 0) {
				rHash.put("servlet." + jsscName + ".codebase", jssc.cBase);
			}
			if(jssc.argNames.size() > 0) {
                String initArgs = "";
				for(int j=0;j<jssc.argNames.size();j++) {
					// Args are joined with commas and no trailing comma. For example, name x,
					// value 1, op '"' gives x="1".
					if(j+1 < jssc.argNames.size()) {
						initArgs += (String)jssc.argNames.elementAt(j) + "=" + jssc.argOps.elementAt(j)+(String)jssc.argValues.elementAt(j)+jssc.argOps.elementAt(j) + ",";
					} else initArgs += (String)jssc.argNames.elementAt(j) + "=" + jssc.argOps.elementAt(j)+(String)jssc.argValues.elementAt(j)+jssc.argOps.elementAt(j);
				}
				rHash.put("servlet." + jsscName + ".initArgs", initArgs);
			}
		}
		return rHash;
    }

    /**
     * Adds an alias to the ServletExec servlet configuration.
     * @param alias alias to add
     * @param servlets servlet(s) the alias points to
     * @param host virtual server to add this alias to
     */
    public static void addAlias(String alias, Vector servlets) {
        addAlias(alias, servlets, "default");
    }
    
    public static void addAlias(String alias, Vector servlets, String host) {
        if(alias == null) throw new IllegalArgumentException("alias can't be null");
        if(servlets == null) throw new IllegalArgumentException("servlets can't be null");

        if (host == null)
        	throw new java.lang.IllegalArgumentException("host can't be null");

        ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
        if (ServerHostInfo == null)
        	throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

		int pos;
		// charAt(0) throws StringIndexOutOfBoundsException on an empty alias. Aliases starting
		// with '*' are suffix aliases; all others are prefix aliases.
		if(alias.charAt(0) == '*') {
			int size = ServerHostInfo.suffixAliases.size();
			// Aliases are kept ordered by descending length, and ties go after existing entries.
			// For example, inserting "*.jsp" (length 5) into ["*.shtml", "*.do"] gives ["*.shtml",
			// "*.jsp", "*.do"].
			for(pos=0;pos<size;pos++)
			{
			    String alias2 = (String)ServerHostInfo.suffixAliases.elementAt(pos);
			    if (alias.length() > alias2.length()) {
	                // suffixAliases and suffixServlets are parallel vectors and must be changed at
	                // the same index. No duplicate check is made, so adding an existing alias
	                // leaves two entries.
	                ServerHostInfo.suffixAliases.insertElementAt(alias, pos);
	                ServerHostInfo.suffixServlets.insertElementAt(servlets, pos);
	                break;
			    }
			}
			// pos equals size only when the loop ran without breaking, meaning no shorter alias
			// was found, so the alias goes at the end.
			if (pos == size) {
	            ServerHostInfo.suffixAliases.addElement(alias);
	            ServerHostInfo.suffixServlets.addElement(servlets);
			}
		} else {
			// A missing leading '/' is added before the length comparison. For example, "foo" is
			// stored as "/foo" with length 4.
			if(alias.charAt(0) != '/') {
				alias = '/' + alias;
			}
			int size = ServerHostInfo.prefixAliases.size();
			for(pos=0;pos<size;pos++) {
			    String alias2 = (String)ServerHostInfo.prefixAliases.elementAt(pos);
			    if (alias.length() > alias2.length()) {
					ServerHostInfo.prefixAliases.insertElementAt(alias, pos);
					ServerHostInfo.prefixServlets.insertElementAt(servlets, pos);
					break;
			    }
			}
			if (pos == size) {
				ServerHostInfo.prefixAliases.addElement(alias);
				ServerHostInfo.prefixServlets.addElement(servlets);
			}
		}
		ServerHostInfo.WriteAliasesPrefs();
    }

    /**
     * Removes the named alias from the ServletExec alias configuration
     * @param alias the alias to be removed
     * @param host virtual server to remove the alias from
     */
    public static void removeAlias(String alias) {
        removeAlias(alias, "default");
    }
    
    public static void removeAlias(String alias, String host) {
        if(alias == null) throw new IllegalArgumentException("alias can't be null");

        if (host == null)
        	throw new java.lang.IllegalArgumentException("host can't be null");

        ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
        if (ServerHostInfo == null)
        	throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

        // Removal and edit apply the same '*' test and '/' normalization as addAlias, so callers
        // may pass "foo" or "/foo". Only the first exact, case-sensitive match is affected.
        if(alias.charAt(0) == '*') {
            int size = ServerHostInfo.suffixAliases.size();
            for(int i=0;i<size;i++) {
                String alias2 = (String)ServerHostInfo.suffixAliases.elementAt(i);
                if(alias.equals(alias2)) {
                    ServerHostInfo.suffixAliases.removeElementAt(i);
                    ServerHostInfo.suffixServlets.removeElementAt(i);
					ServerHostInfo.WriteAliasesPrefs();
                    return;
                }
            }
        } else {
			if(alias.charAt(0) != '/') {
				alias = '/' + alias;
			}
			int size = ServerHostInfo.prefixAliases.size();
			for(int i=0;i<size;i++) {
				String alias2 = (String)ServerHostInfo.prefixAliases.elementAt(i);
				if(alias.equals(alias2)) {
					ServerHostInfo.prefixAliases.removeElementAt(i);
					ServerHostInfo.prefixServlets.removeElementAt(i);
					ServerHostInfo.WriteAliasesPrefs();
					return;
				}
			}
        }
        // This is reached only when no entry matched, because every successful branch returns
        // after writing the preferences.
        throw new IllegalArgumentException("the specified alias doesn't exist: " + alias);
    }

    /**
     * Modifies servlet information for the named servlet. Existing servlet 
     * list the alias points to will be replaced with the servlet parameter given.
     * @param alias the alias to be edited
     * @param servlets servlet(s) the alias points to
     * @param host virtual server to edit the alias for
     */
    public static void editAlias(String alias, Vector servlets) {
        editAlias(alias, servlets, "default");
    }
    
    public static void editAlias(String alias, Vector servlets, String host) {
        if(alias == null) throw new IllegalArgumentException("alias can't be null");
        if(servlets == null) throw new IllegalArgumentException("servlets can't be null");

        if (host == null)
        	throw new java.lang.IllegalArgumentException("host can't be null");

        ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
        if (ServerHostInfo == null)
        	throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

        if(alias.charAt(0) == '*') {
            int size = ServerHostInfo.suffixAliases.size();
            for(int i=0;i<size;i++) {
                String alias2 = (String)ServerHostInfo.suffixAliases.elementAt(i);
                if(alias.equals(alias2)) {
                    // Only the servlet list is replaced. The alias string and its position in the
                    // length ordering stay unchanged.
                    ServerHostInfo.suffixServlets.setElementAt(servlets, i);
					ServerHostInfo.WriteAliasesPrefs();
                    return;
                }
            }
        } else {
			if(alias.charAt(0) != '/') {
				alias = '/' + alias;
			}
			int size = ServerHostInfo.prefixAliases.size();
			for(int i=0;i<size;i++) {
				String alias2 = (String)ServerHostInfo.prefixAliases.elementAt(i);
				if(alias.equals(alias2)) {
					ServerHostInfo.prefixServlets.setElementAt(servlets, i);
					ServerHostInfo.WriteAliasesPrefs();
					return;
				}
			}
        }
        throw new IllegalArgumentException("the specified alias doesn't exist: " + alias);
    }

    /**
     * Returns Hashtable containing keys and values corresponding to the 
     * alias configuration for the specified host.
     * @param host virtual server to get aliases for
     */
    public static Hashtable getAliases() {
        return getAliases("default");
    }
    
    public static Hashtable getAliases(String host) {
        Hashtable rhash = new Hashtable();

        if (host == null)
        	throw new java.lang.IllegalArgumentException("host can't be null");

        ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
        if (ServerHostInfo == null)
        	throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

        //prefix aliases
		int size = ServerHostInfo.prefixAliases.size();
        // mapping is reset after each alias so the lists do not accumulate. For example, servlets
        // ["a","b"] yield "a,b", and an empty vector yields "".
        String mapping = "";
		for(int i=0;i<size;i++) {
            String alias = (String)ServerHostInfo.prefixAliases.elementAt(i);
            Vector servlets = (Vector)ServerHostInfo.prefixServlets.elementAt(i);
            if(servlets.size() > 0) {
                for(int j=0;j<servlets.size();j++) {
                    mapping += servlets.elementAt(j);
                    if(j+1 < servlets.size()) {
                        mapping += ",";
                    }
                }
            }
            // Prefix and suffix aliases share one Hashtable. This cannot collide, because prefix
            // keys always begin with '/' and suffix keys with '*'.
            rhash.put(alias, mapping);
            mapping = "";
        }
        
        //suffix aliases
        size = ServerHostInfo.suffixAliases.size();
		for(int i=0;i<size;i++) {
            String alias = (String)ServerHostInfo.suffixAliases.elementAt(i);
            Vector servlets = (Vector)ServerHostInfo.suffixServlets.elementAt(i);
            if(servlets.size() > 0) {
                for(int j=0;j<servlets.size();j++) {
                    mapping += servlets.elementAt(j);
                    if(j+1 < servlets.size()) {
                        mapping += ",";
                    }
                }
            }
            rhash.put(alias, mapping);
            mapping = "";
        }
        return rhash;
    }

    /**
     * Modifies session configuration information.
     * @param properties session configuration information
     * @param host virtual server to edit session settings for
     */
    public static void editSessionSettings(Hashtable properties) {
        editSessionSettings(properties, "default");
    }
    
    public static void editSessionSettings(Hashtable properties, String host) {
        if(properties == null) throw new IllegalArgumentException("properties can't be null");

        if (host == null)
        	throw new java.lang.IllegalArgumentException("host can't be null");

        ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
        if (ServerHostInfo == null)
        	throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

        Enumeration e = properties.keys();
        while (e.hasMoreElements()) {
            String key   = (String)e.nextElement();
            String value = (String)properties.get(key);
            // Boolean keys are case-insensitive. Any value other than "true" disables the setting,
            // and a null value throws NullPointerException.
            if(key.equalsIgnoreCase("enable.sessions")) {
				if(value.equalsIgnoreCase("true")) {
				    ServerHostInfo.sessionContext.setSessionsEnabled(true);
				} else ServerHostInfo.sessionContext.setSessionsEnabled(false);				
            } else if(key.equalsIgnoreCase("enable.urlrewriting")) {
				if(value.equalsIgnoreCase("true")) {
					ServerHostInfo.sessionContext.setUrlrewriting(true);
				} else ServerHostInfo.sessionContext.setUrlrewriting(false);				
		    } else if(key.equalsIgnoreCase("enable.protocolswitchrewriting")) {
		    	if(value.equalsIgnoreCase("true")) {
		    		ServerHostInfo.sessionContext.setProtocolswitchrewriting(true);
				} else ServerHostInfo.sessionContext.setProtocolswitchrewriting(false);					            
		    } else if(key.equalsIgnoreCase("enable.cookies")) {
				if(value.equalsIgnoreCase("true")) {
					ServerHostInfo.sessionContext.setCookiesEnabled(true);
				} else ServerHostInfo.sessionContext.setCookiesEnabled(false);				
		    } else if(key.equalsIgnoreCase("session.persistence")) {
				if(value.equalsIgnoreCase("true")) {
				    ServerHostInfo.sessionContext.setPersistence(true);
				} else ServerHostInfo.sessionContext.setPersistence(false);				
		    } else if(key.equalsIgnoreCase("session.swapdirectory")) {
				if(value != null && value.length() > 0) {
                    ServerHostInfo.sessionContext.setSwapdirectory(value);
		        } 				
		    } else if(key.equalsIgnoreCase("session.swapinterval")) {
				if(value != null && value.length() > 0) {
					try 
					{
						// Seconds are converted to milliseconds. For example, 30 becomes 30000.
						// Values of zero or less are silently ignored, while non-numeric text
						// raises IllegalArgumentException.
						int swapinterval = Integer.parseInt(value);
						if(swapinterval > 0) {
							ServerHostInfo.sessionContext.setSwapinterval(swapinterval*1000);
						}
						
					}catch(NumberFormatException nfe) {
						throw new IllegalArgumentException("Illegal value for session.swapinterval: " + value);
					}
		        }	
		    } else if(key.equalsIgnoreCase("session.maxresidents")) {
				if(value != null && value.length() > 0) {
					try 
					{
						int maxresidents = Integer.parseInt(value);
						if(maxresidents > 0) {
							ServerHostInfo.sessionContext.setMaxresidents(maxresidents);
						}
						
					}catch(NumberFormatException nfe) {
						throw new IllegalArgumentException("Illegal value for session.maxresidents: " + value);
					}
		        }	
		    } else if(key.equalsIgnoreCase("session.maxsessions")) {
				if(value != null && value.length() > 0) {
					try 
					{
						int maxsessions = Integer.parseInt(value);
						if(maxsessions > 0) {
							// Hashtable order is unspecified, so when session.maxresidents and
							// session.maxsessions arrive together, this compares against whichever
							// maxresidents is current at that moment.
							if(maxsessions < ServerHostInfo.sessionContext.getMaxresidents()) {
								throw new IllegalArgumentException("session.maxsessions must be > or = session.maxresidents");
							}
							ServerHostInfo.sessionContext.setMaxsessions(maxsessions);
						}
					}catch(NumberFormatException nfe) {
						throw new IllegalArgumentException("Illegal value for session.maxsessions: " + value);
					}
		        }
		    } else if(key.equalsIgnoreCase("session.inavalidationinterval")) {
				if(value != null && value.length() > 0) {
					try 
					{
						int sessioninvalinterval = Integer.parseInt(value);
						if(sessioninvalinterval > 0) {
							// Seconds are converted to milliseconds, the same as the swap
							// interval.
							ServerHostInfo.sessionContext.setInavalidationInterval(sessioninvalinterval*1000);
						}
					}catch(NumberFormatException nfe) {
						throw new IllegalArgumentException("Illegal value for session.inavalidationinterval: " + value);
					}
		        }
		    } else if(key.equalsIgnoreCase("session.invalidationtime")) {
				if(value != null && value.length() > 0) {
					try 
					{
						int sessiontimeout = Integer.parseInt(value);
						if(sessiontimeout > 0) {
							// Minutes are converted to milliseconds. For example, 30 becomes
							// 1800000. Large inputs overflow int past about 35791 minutes.
							ServerHostInfo.sessionContext.setInvalidationtime(sessiontimeout*60000);
						}
					}catch(NumberFormatException nfe) {
						throw new IllegalArgumentException("Illegal value for session.invalidationtime: " + value);
					}
		        }
		    } else if(key.equalsIgnoreCase("session.cookie.name")) {
		        if(value != null && value.length() > 0) {
	                ServerHostInfo.sessionContext.setCookieName(value);
	            }
		    } else if(key.equalsIgnoreCase("session.cookie.comment")) {
		        if(value != null && value.length() > 0) {
		            ServerHostInfo.sessionContext.setCookieComment(value);
	            }
		    } else if(key.equalsIgnoreCase("session.cookie.domain")) {
		        // An empty or missing domain clears it to null. getSessionSettings reports that as
		        // the string "null".
		        if(value != null && value.length() > 0) {
		            ServerHostInfo.sessionContext.setCookieDomain(value);
	            } else ServerHostInfo.sessionContext.setCookieDomain(null);
		    } else if(key.equalsIgnoreCase("session.cookie.maxage")) {
		        if(value != null && value.length() > 0) {
					try 
					{
					    int cookiemaxage = Integer.parseInt(value);
						// Max age is passed through unchanged, so zero and negative values are
						// accepted here.
						ServerHostInfo.sessionContext.setCookieMaxAge(cookiemaxage);
					}catch(NumberFormatException nfe) {
						throw new IllegalArgumentException("Illegal value for session.cookie.maxage: " + value);
					}
	            }
		    } else if(key.equalsIgnoreCase("session.cookie.path")) {
		        if(value != null && value.length() > 0) {
		            ServerHostInfo.sessionContext.setCookiePath(value);
	            }
		    } else if(key.equalsIgnoreCase("session.cookie.secure")) {
		        // Unlike the other string keys, there is no null check here, so a null value
		        // throws.
		        if(value.equalsIgnoreCase("true")) {
		            ServerHostInfo.sessionContext.setCookieSecure(true);
	            } else ServerHostInfo.sessionContext.setCookieSecure(false);
            }
        }
		// Settings applied before an exception stay in memory but are not written, because the
		// write is reached only when every key succeeds.
		ServerHostInfo.sessionContext.WriteSessionPrefs();
    }
    
    /**
     * Returns Hashtable containing keys and values corresponding to the 
     * session configuration for the specified host.
     * @param host virtual server to get session configuration for
     */
    public static Hashtable getSessionSettings() {
        return getSessionSettings("default");
    }
    
    public static Hashtable getSessionSettings(String host) {
        if(host == null) throw new IllegalArgumentException("host can't be null");

        ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
        if (ServerHostInfo == null)
        	throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

        Hashtable rhash = new Hashtable();
        rhash.put("session.inavalidationinterval", String.valueOf(ServerHostInfo.sessionContext.getInavalidationInterval()));
        rhash.put("session.swapinterval", String.valueOf(ServerHostInfo.sessionContext.getSwapinterval()));
        rhash.put("session.persistence", String.valueOf(ServerHostInfo.sessionContext.getPersistence()));
        rhash.put("session.swapdirectory", ServerHostInfo.sessionContext.getSwapdirectory());
        rhash.put("session.maxresidents", String.valueOf(ServerHostInfo.sessionContext.getMaxresidents()));
        rhash.put("session.maxsessions", String.valueOf(ServerHostInfo.sessionContext.getMaxsessions()));
        rhash.put("session.invalidationtime", String.valueOf(ServerHostInfo.sessionContext.getInvalidationtime()));
        rhash.put("enable.sessions", String.valueOf(ServerHostInfo.sessionContext.getSessionsEnabled()));
        rhash.put("enable.cookies", String.valueOf(ServerHostInfo.sessionContext.getCookiesEnabled()));
        rhash.put("enable.urlrewriting", String.valueOf(ServerHostInfo.sessionContext.getUrlrewriting()));
        rhash.put("enable.protocolswitchrewriting",String.valueOf(ServerHostInfo.sessionContext.getProtocolswitchrewriting()));
        rhash.put("session.cookie.name", ServerHostInfo.sessionContext.getCookieName());
        rhash.put("session.cookie.comment", ServerHostInfo.sessionContext.getCookieComment());
        if(ServerHostInfo.sessionContext.getCookieDomain() != null) {
            rhash.put("session.cookie.domain",ServerHostInfo.sessionContext.getCookieDomain());
        } else rhash.put("session.cookie.domain","null");
        rhash.put("session.cookie.maxage", String.valueOf(ServerHostInfo.sessionContext.getCookieMaxAge()));
        rhash.put("session.cookie.path", ServerHostInfo.sessionContext.getCookiePath());
        rhash.put("session.cookie.secure", String.valueOf(ServerHostInfo.sessionContext.getCookieSecure()));	
        return rhash;
    }

    /**
     * Where to store ServletExec error log files. This is server-wide logging.
     * @param properties ServlexExec error logging config information
     */
    public static void editLoggingSettings(Hashtable properties) {
        // Unlike the other edit methods there is no null check, so a null properties argument
        // throws NullPointerException. The changes are server-wide, not per host.
        Enumeration e = properties.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String value = (String)properties.get(key);
            if(key.equalsIgnoreCase("servletexec.log.backups")) {
                try
                {
                    ServletExec.max_se_backups = Integer.parseInt(value);
                }
                catch(NumberFormatException nfe)
                {
                    throw new IllegalArgumentException("ServletExec: Illegal servletexec.log.backups value received: " + value);
                }
            }
            else if(key.equalsIgnoreCase("servletexec.log.dir")) {
                ServletExec.logDir = value;
                // Directories are kept ending in the file separator so later code can append file
                // names directly.
                if(!ServletExec.logDir.endsWith(ServletExec.FS)) {
                    ServletExec.logDir += ServletExec.FS;
                }
            }
            else if(key.equalsIgnoreCase("servletexec.servlet.log.dir")) {
                ServletExec.servletLogsDir = value;
                if(!ServletExec.servletLogsDir.endsWith(ServletExec.FS)) {
                    ServletExec.servletLogsDir += ServletExec.FS;
                }
            }
        }
        ServletExec.WriteLoggingPrefs();
    }
    
    /**
     * Returns Hashtable containing keys and values corresponding to the 
     * ServletExec error logging config information.
     */
    public static Hashtable getLoggingSettings() {
        Hashtable rhash = new Hashtable();
        rhash.put("servletexec.log.backups", String.valueOf(ServletExec.max_se_backups));
        rhash.put("servletexec.log.dir", ServletExec.logDir);
        rhash.put("servletexec.servlet.log.dir", ServletExec.servletLogsDir);
        return rhash;
    }

    /**
     * Where to store servlet log files under what circumstances. 
     * @param properties servlet logging config information
     * @param host virtual server to edit servlet logging config info for
     */
    public static void editServletLoggingSettings(Hashtable properties) {
        editServletLoggingSettings(properties, "default");
    }
    
    public static void editServletLoggingSettings(Hashtable properties, String host) {
        if(properties == null) throw new IllegalArgumentException("properties can't be null");

        if (host == null)
        	throw new java.lang.IllegalArgumentException("host can't be null");

        ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
        if (ServerHostInfo == null)
        	throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

        Enumeration e = properties.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String value = (String)properties.get(key);
            if(key.equalsIgnoreCase("servlet.log.enabled")) {
                if(value.equalsIgnoreCase("true")) {
                    ServerHostInfo.logger.slogEnabled = true;
                }
                else ServerHostInfo.logger.slogEnabled = false;
            }
            else if(key.equalsIgnoreCase("servlet.log.buffer")) {
                try
                {
                    ServerHostInfo.logger.slogBufferLimit = Integer.parseInt(value);
                    // The buffer limit is clamped to the range 10 to 200. For example, 5 becomes
                    // 10 and 500 becomes 200.
                    if(ServerHostInfo.logger.slogBufferLimit < 10) {
                        ServerHostInfo.logger.slogBufferLimit = 10;
                    }
                    else if(ServerHostInfo.logger.slogBufferLimit > 200) {
                        ServerHostInfo.logger.slogBufferLimit = 200;
                    }
                }
                catch(NumberFormatException nfe)
                {
                    throw new IllegalArgumentException("Illegal value for servlet.log.buffer: " + value);
                }
            }
            else if(key.equalsIgnoreCase("servlet.log.rollover")) {
                try
                {
                    ServerHostInfo.logger.slogRolloverLimit = Integer.parseInt(value);
                    // Rollover is clamped to the range 8 to 5000 and then stored in bytes. For
                    // example, 100 becomes 102400. getServletLoggingSettings divides by 1024 to
                    // report it back.
                    if(ServerHostInfo.logger.slogRolloverLimit < 8) {
                        ServerHostInfo.logger.slogRolloverLimit = 8;
                    }
                    else if(ServerHostInfo.logger.slogRolloverLimit > 5000) {
                        ServerHostInfo.logger.slogRolloverLimit = 5000;
                    }
                    ServerHostInfo.logger.slogRolloverLimit = ServerHostInfo.logger.slogRolloverLimit * 1024;
                }
                catch(NumberFormatException nfe)
                {
                    throw new IllegalArgumentException("Illegal value for servlet.log.rollover: " + value);
                }
            }
        }
        // The logger is told about the change before the preferences are saved.
        ServerHostInfo.logger.PrefChanged();
		ServerHostInfo.WriteLoggingPrefs();
    }
    
    /**
     * Returns Hashtable containing keys and values corresponding to the 
     * servlet logging configuration.
     * @param host virtual server to get servlet logging config for
     */
    public static Hashtable getServletLoggingSettings() {
        return getServletLoggingSettings("default");
    }
    
    public static Hashtable getServletLoggingSettings(String host) {
        if(host == null) throw new IllegalArgumentException("host can't be null");

        ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
        if (ServerHostInfo == null)
        	throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

        Hashtable rhash = new Hashtable();
        rhash.put("servlet.log.enabled", String.valueOf(ServerHostInfo.logger.slogEnabled));
        rhash.put("servlet.log.buffer", String.valueOf(ServerHostInfo.logger.slogBufferLimit));
        rhash.put("servlet.log.rollover", String.valueOf(ServerHostInfo.logger.slogRolloverLimit/1024));
        return rhash;
    }

    /**
     * Flushes, if any, the servlet log buffer.
     * @param host virtual server to flush logging file for
     */
    public static void flushServletLogging() {
        flushServletLogging("default");
    }
    
    public static void flushServletLogging(String host) {
        if(host == null) throw new IllegalArgumentException("host can't be null");

        ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
        if (ServerHostInfo == null)
        	throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

        ServerHostInfo.logger.FlushBuffer();        
    }
    
    /**
     * Adds the specified application to the ServletExec configuration. 
     * Applications are treated the same as servlet contexts according to the 
     * servlet specification.
     * @param name unique application name
     * @param path context path
     * @param location context location
     * @param host virtual server to add this application to
     */
    public static void addApplication(String name, String path, String location) {
        addApplication(name, path, location, "default");
    }
    
    public static void addApplication(String name, String path, String location, String host) {
        if(name == null) throw new IllegalArgumentException("name can't be null");
        if(path == null) throw new IllegalArgumentException("path can't be null");
        if(location == null) throw new IllegalArgumentException("location can't be null");

        if (host == null)
        	throw new java.lang.IllegalArgumentException("host can't be null");

        ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
        if (ServerHostInfo == null)
        	throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

        if(AdminServlet.getApplInfo(ServerHostInfo, name) != null)
        {
            throw new IllegalArgumentException("name is already in use by another application");
        }
        
        // The path is normalized to both start and end with '/'. For example, "shop" becomes
        // "/shop/" before the in-use check, so "shop" and "/shop/" collide.
        if(!path.startsWith("/")) {
            path = "/" + path;
        }
        
        if(!path.endsWith("/")) {
            path = path + "/";
        }
        
        // The duplicate check runs on the normalized path, which is why normalization comes first.
        if(AdminServlet.contextPathInUse(ServerHostInfo, path)) {
			throw new IllegalArgumentException("path is already in use by another application");
        }
        
        AddApplication(ServerHostInfo, name, path, location);
        ServerHostInfo.WriteApplicationPrefs();
    }

    /**
     * Throws IllegalArgumentException when the location lacks what an application needs.
     */
    private static void CheckApplication(String name, String location)
    {
        // Any location not ending in ".war" (case-sensitive) is treated as an exploded context
        // root. It must contain WEB-INF and WEB-INF/web.xml.
        if(!location.endsWith(".war")) {
            File tFile = new File(location);
            if(!tFile.exists()) {
                throw new IllegalArgumentException("The context root folder \"" + location + "\" for the Web Application named \"" + name + "\" was not found.");
            }
            String webInf = location + ServletExec.FS + "WEB-INF";
            tFile = new File(webInf);
            if(!tFile.exists()) {
                throw new IllegalArgumentException("The folder \"" + webInf + "\" does not exist.");
            }
            String webXml = webInf + ServletExec.FS + "web.xml";
            tFile = new File(webXml);
            if(!tFile.exists()) {
                throw new IllegalArgumentException("The required file \"" + webXml + "\" was not found.");
            }
        }
        else {
            File f = new File(location);
            if(!f.exists())
            {
                throw new IllegalArgumentException("The specified WAR file: \"" + location + "\" could not be found.");
            }
        }
    }

    /**
     * Helper function for addApplication and editApplication.
     * @param ServerHostInfo virtual server to add the application to
     * @param name unique application name
     * @param path context path
     * @param location context location
     */
    private static void AddApplication(ServerHostInfo ServerHostInfo, String name, String path, String location)
    {
        CheckApplication(name, location);
        // Keep applications ordered by descending path length
        int size = ServerHostInfo.applPath.size();
        int i=0;
        for(;i<size;i++) {
            String path2 = (String)ServerHostInfo.applPath.elementAt(i);
            // The strict greater-than places a new path after existing paths of equal length. For
            // example, with paths "/abcd/" and "/ab/", a new "/xy/" lands between them at index 1.
            if(path.length() > path2.length()) {
                // The four vectors are parallel and must stay index-aligned. Every insert or
                // append touches all four at the same index.
                ServerHostInfo.applName.insertElementAt(name, i);
                ServerHostInfo.applPath.insertElementAt(path, i);
                ServerHostInfo.applLocation.insertElementAt(location, i);
                ServerHostInfo.applications.insertElementAt(new ApplicationInfo(ServerHostInfo, name, path, location), i);
                break;
            }
        }
        if(i == size) {
			ServerHostInfo.applName.addElement(name);
			ServerHostInfo.applPath.addElement(path);
			ServerHostInfo.applLocation.addElement(location);
			ServerHostInfo.applications.addElement(new ApplicationInfo(ServerHostInfo, name, path, location));
        }
    }

    /**
     * Removes the named application from the ServletExec configuration.
     * @param name name of application to remove
     * @param host virtual server to remove this application from
     */
    public static void removeApplication(String name) {
        removeApplication(name, "default");
    }
    
    public static void removeApplication(String name, String host) {
        if(name == null) throw new IllegalArgumentException("name can't be null");

        if (host == null)
        	throw new java.lang.IllegalArgumentException("host can't be null");

        ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
        if (ServerHostInfo == null)
        	throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

        AdminServlet.removeApplication(true, ServerHostInfo, name);
        ServerHostInfo.WriteApplicationPrefs();
    }
    
    /**
     * Modifies application information for the specified application. 
     * Existing name, location, and path will be replaced with the parameters
     * given.
     * @param name unique application name
     * @param path context path
     * @param location context location
     * @param host virtual server to edit this application for
     */
    public static void editApplication(String name, String path, String location) {
        editApplication(name, path, location, "default");
    }
    
    /**
     * Returns Hashtable containing keys and values corresponding to the 
     * Applications/Contexts configuration.
     * @param host virtual server to get applications for
     */
    public static Hashtable getApplications() {
        return getApplications("default");
    }
    
    public static Hashtable getApplications(String host) {
        if(host == null) throw new IllegalArgumentException("host can't be null");

        ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
        if (ServerHostInfo == null)
        	throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

        Hashtable rhash = new Hashtable();
        for(int i=0;i<ServerHostInfo.applName.size();i++) {
            rhash.put("application." + ServerHostInfo.applName.elementAt(i) + ".path", ServerHostInfo.applPath.elementAt(i));
            rhash.put("application." + ServerHostInfo.applName.elementAt(i) + ".location", ServerHostInfo.applLocation.elementAt(i));
        }
        return rhash;
    }

    /**
     * Modifies application information for the specified application. 
     * Existing name, location, and path will be replaced with the parameters
     * given.
     * @param name unique application name
     * @param path context path
     * @param location context location
     * @param host virtual server to edit this application for
     */
    public static void editApplication(String name, String path, String location, String host) {
        if(name == null) throw new IllegalArgumentException("name can't be null");
        if(path == null) throw new IllegalArgumentException("path can't be null");
        if(location == null) throw new IllegalArgumentException("location can't be null");
        
        if (host == null)
        	throw new java.lang.IllegalArgumentException("host can't be null");

        ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
        if (ServerHostInfo == null)
        	throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

        // The new location is checked before the old entry is removed, so an error keeps the
        // application. Unlike addApplication, no context-path conflict check is made here.
        CheckApplication(name, location);
        AdminServlet.removeApplication(false, ServerHostInfo, name);
        if(!path.startsWith("/")) {
            path = "/" + path;
        }
        
        if(!path.endsWith("/")) {
            path = path + "/";
        }
        
        AddApplication(ServerHostInfo, name, path, location);

        ServerHostInfo.WriteApplicationPrefs();
    }

    /**
	 * Reload the specified application on demand.
     * @param name unique application name
     * @param host virtual server the application belongs to
     */
    public static void reloadApplication(String name) {
        reloadApplication(name, "default");
    }
    
    public static void reloadApplication(String name, String host) {
        if(name == null) throw new IllegalArgumentException("name can't be null");

        if (host == null)
        	throw new java.lang.IllegalArgumentException("host can't be null");

        ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
        if (ServerHostInfo == null)
        	throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

        String path = "";
        String location = "";
        // indexOf returns -1 for an unknown name, so elementAt throws
        // ArrayIndexOutOfBoundsException here, not IllegalArgumentException. Path and location are
        // read before the removal below, because that removal drops the entry from these vectors.
        int pos = ServerHostInfo.applName.indexOf(name);
        path = (String)ServerHostInfo.applPath.elementAt(pos);
        location = (String)ServerHostInfo.applLocation.elementAt(pos);
        // Passing false here, where removeApplication passes true, and writing
        // no preferences afterwards means a reload changes only the running state. The stored
        // configuration is left as it was.
        // Re-adding goes through the same existence checks as a new application. They run before
        // the removal, so if the folder, WEB-INF, web.xml or WAR file has vanished since it was
        // added, this throws and the application stays as it was.
        CheckApplication(name, location);
        AdminServlet.removeApplication(false, ServerHostInfo, name);
        AddApplication(ServerHostInfo, name, path, location);
    }

	/**
	 * Adds virtual server config to ServletExec.
	 * @param location where servlet code resides
	 * @param username username to access admin UI for specific virtual server
	 * @param password password to access admin UI for specific virtual server
	 * @param allow list of IP addresses to deny or allow server access
	 * @param errorpage error page for the virtual server
	 * @param host name of the virtual server
	 */
	public static void addVirtualServer(String location, String username, String password, String allow, String errorpage, String host) {
		if(location == null) throw new IllegalArgumentException("servletsFolder can't be null");
		if(username == null) username = "";
		if(password == null) password = "";
		
		if (host == null)
			throw new java.lang.IllegalArgumentException("host can't be null");

		// Hosts are keyed in lower case here and in remove and edit. The other methods look up the
		// lower-cased name as well.
		if(ServletExec.serverHosts.get(host.toLowerCase()) != null) {
			throw new IllegalArgumentException("host is already defined: " + host);
		}

		if(!location.endsWith(ServletExec.FS)) location += ServletExec.FS;
		String nAllow = null;
		if(allow != null && allow.trim().length() != 0) {
			nAllow = allow.trim();
		}
		// A blank allow list is passed on as null rather than as an empty string.
		ServerHostInfo se = new ServerHostInfo(null, location, host, username, password, ServletExec.DecodeAllow(nAllow), errorpage);
		ServletExec.serverHosts.put(host.toLowerCase(), se);
		ServletExec.WriteServerPrefs();
	}

	/**
	 * Removes virtual server config from ServletExec.
	 * @param host virtual server to remove from ServletExec
	 */
	public static void removeVirtualServer(String host) {
		if (host == null)
			throw new java.lang.IllegalArgumentException("host can't be null");

		ServerHostInfo ServerHostInfo = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
		if (ServerHostInfo == null)
			throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

		// Shut down the host before removing it
		ServerHostInfo.Shutdown();

		ServletExec.serverHosts.remove(host.toLowerCase());

		// Remove Preference files for this host
		try
		{
			// The preference folder uses the name exactly as given, not lower-cased. f.list()
			// returns null when the folder is missing, which the catch below reports.
			File f = new File(ServletExec.prefFolder + host);

			String fList[] = f.list();

			for (int i = 0; i < fList.length; i++)
			{
				File f2 = new File(ServletExec.prefFolder + host + ServletExec.FS + fList[i]);
				if (!f2.delete())
				{
					System.out.println("ServletExec:  Failed to delete preference file: " + ServletExec.prefFolder +
					    host + ServletExec.FS + fList[i]);
				}
			}
			if(!f.delete()) {
				System.out.println("ServletExec:  Failed to delete preference directory: " + ServletExec.prefFolder +
				    host);
			}
		}
		catch (Exception e)
		{
			System.out.println(
			    "ServletExec:  Exception occurred while deleting preference directory: " + ServletExec.prefFolder +
			    host);
			e.printStackTrace();
		}
		ServletExec.WriteServerPrefs();
	}

	/**
	 * Edits the specified virtual server in ServletExec.
	 * @param location where servlet code resides
	 * @param username username to access admin UI for specific virtual server
	 * @param password password to access admin UI for specific virtual server
	 * @param allow list of IP addresses to deny or allow server access
	 * @param errorpage error page for the virtual server
	 * @param host name of the virtual server
	 */
	public static void editVirtualServer(String location, String username, String password, String allow, String errorpage, String host) {
		if(location == null) throw new IllegalArgumentException("servletsFolder can't be null");
		if (password == null)
			password = "";

		if (host == null)
			throw new java.lang.IllegalArgumentException("host can't be null");

		ServerHostInfo se = (ServerHostInfo)ServletExec.serverHosts.get(host.toLowerCase());
		if (se == null)
			throw new java.lang.IllegalArgumentException("the specified host doesn't exist: " + host);

		if(!location.endsWith(ServletExec.FS)) location += ServletExec.FS;
		se.setServletsFolder(location);
		// A null username is passed on unchanged here, unlike addVirtualServer, which turns it
		// into "".
		se.setUsername(username);
		se.setPassword(password);
		if(allow != null && allow.trim().length() != 0) {
			se.setAllow(allow);
		} else se.setAllow(null);
		if(errorpage != null && errorpage.trim().length() != 0) {
			se.setErrorPage(errorpage.trim());
		}
		else se.setErrorPage(null);
		ServletExec.WriteServerPrefs();
	}

	/**
	 * Returns Hashtable containing keys and values corresponding to the 
	 * virtual servers configuration.
	 */
	public static Hashtable getVirtualServers() {
		Hashtable rHash = new Hashtable();
		Enumeration e = ServletExec.serverHosts.keys();
		while (e.hasMoreElements())
		{
			String host = (String)e.nextElement();
			// The "internal" host is left out of the listing.
			if (!host.equalsIgnoreCase("internal"))
			{
				ServerHostInfo se = (ServerHostInfo)ServletExec.serverHosts.get(host);
				rHash.put("servletexec." + host + ".servlets", se.getServletsFolder());
				rHash.put("servletexec." + host + ".username", se.getUsername());
				// The password is returned in plain form along with the other host settings.
				rHash.put("servletexec." + host + ".password", se.getPassword());
				rHash.put("servletexec." + host + ".allow", ServletExec.EncodeAllow(se.allow));
				if(se.errorPage != null) {
					rHash.put("servletexec." + host + ".errorpage", se.errorPage);
				} else rHash.put("servletexec." + host + ".errorpage", "");
			}
		}
		return rHash;
	}
} // end class AdminAPI
