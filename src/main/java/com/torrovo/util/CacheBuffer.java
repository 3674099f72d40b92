/*
 * Loads a license module class through EWaveJarClassLoader, creates one instance of it, and
 * answers license questions by calling that instance's no-argument methods reflectively. The
 * instance lives in the static buffer field; loadBuffer builds it from either an int or three
 * strings and rejects it unless isValidLicenseKey returns true. disableGlobalBuffer,
 * enableGlobalBuffer, getDefaultBufferSize and isEmpty load with 0 when nothing is loaded,
 * initialize loads with its own arguments, and getBufferEnd and getBufferStart require an earlier
 * load. Every method lookup goes through loadMethod, and failures surface as LicenseException,
 * most with a numbered message. resetBuffer clears the instance so that the next loading call
 * builds a new one.
 */
package com.torrovo.util;

import com.torrovo.license.LicenseException;

import java.lang.reflect.Method;

/**
 * Front end to the license module, which is loaded reflectively as
 * com.torrovo.util.ThrottleBuffer.
 */

public final class CacheBuffer {
    /**
     * Not to be instantiated.
     */
    private CacheBuffer() {
        super();
    }
    /**
     * Integer class used to find the int-argument constructor in loadBuffer(int); resolved on
     * first use.
     */
    static Class integerClass;

    /**
     * String class used three times to find the three-String constructor; resolved on first use.
     */
    static Class stringClass;
    
    /**
     * Module instance shared by all static methods; null until a constructor call succeeds, and
     * null again after resetBuffer.
     */
    private static Object buffer = null;
    
    private boolean cleanupComplete = false;

    /**
     * Turns the checked ClassNotFoundException into an error so the lookup can sit inside an
     * expression.
     */
    static Class classForName(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
    
    /**
     * Performs all common cleanup code for this class.
     */
    protected void cleanup() {
      if (cleanupComplete)
          return;
      try {
          buffer = null;
      } finally {
          cleanupComplete = true;
      }
    }
    
    /**
     * Throws a LicenseException unless the studio is licensed.
     */
    public static final void disableGlobalBuffer() {
        // Loads with argument 0 only when nothing is loaded yet.
        if (buffer == null){
            loadBuffer(0);
        }
        Boolean isStudio;
        try {
            // Any failure in the lookup, in the call or in the Boolean cast is reported as message
            // :10.
            isStudio = (Boolean)loadMethod("getStudioMode").invoke(buffer,null);
        }
        catch (Throwable t) {
            throw new LicenseException("License module could not be executed:10");
        }
        // Returns normally only when the module reports studio mode.
        if (!isStudio.booleanValue())
            throw new LicenseException("Unify eWave Studio is not licensed.");
    }
    /**
     * Checks that the JSP server is licensed and the license key has not expired.
     * @return <code>boolean</code> true if the license has a user count of zero.
     */
    
    public static boolean enableGlobalBuffer() {
        boolean jspInstance = false;
        int expireTime = 1;
        boolean licensedUsers = false;
        boolean replication = false;
        if (buffer == null){
            loadBuffer(0);
        }
        Boolean isJsp;
        try {
            // The checks run in order: JSP mode, then expiry, then user count. The first failing
            // check throws, so an unlicensed JSP server is reported before an expired key.
            isJsp = (Boolean)loadMethod("getJSPMode").invoke(buffer,null);
        }
        catch (Throwable t) {
            throw new LicenseException("License module could not be executed:9");
        }
        jspInstance = isJsp.booleanValue();
        if (!jspInstance)
            throw new LicenseException("The JSP Server is not licensed.");
        Boolean isExpired;
        try {
            isExpired = (Boolean)loadMethod("isLicenseKeyExpired").invoke(buffer,null);
        }
        catch (Throwable t) {
            throw new LicenseException("License module could not be executed:9");
        }
        if (isExpired.booleanValue()){
            throw new LicenseException("The license key has expired");
        }
        
        Integer useCount;
        try {
            useCount = (Integer)loadMethod("getUserCount").invoke(buffer,null);
        }
        catch (Throwable t) {
            throw new LicenseException("License module could not be executed:11");
        }
        // Returns true only for a count of zero; a count of 5 returns false.
        if (useCount.intValue() != 0) {
            licensedUsers = false;
        } else {
            licensedUsers = true;
        }
        return licensedUsers;
    }    
    
    protected void finalize() throws Throwable {
      try { 
        cleanup(); 
      } finally { 
        super.finalize(); 
      } 
    }
    
    /**
     * @return <code>int</code> day of the year of the license expiry date. 
     */
    public static int getBufferEnd() {
        // Unlike the other queries, this method does not load the module and throws if no earlier
        // call has loaded it.
        if (buffer == null){
            throw new LicenseException("License Module not intialized");
        }
        Integer bufferEnd;
        try {
            // Unboxes the Integer returned by getExpireDOY.
            bufferEnd = (Integer)loadMethod("getExpireDOY").invoke(buffer, null);
        } catch (Throwable t) {
            throw new LicenseException("License module could not be executed:9");
        }
        return bufferEnd.intValue();
    }
    /**
     * @return <code>int</code> year of the license expiry date. 
     */
    public static int getBufferStart() {
        if (buffer == null){
            throw new LicenseException("License Module not intialized");
        }
        Integer bufferYear;
        try {
            // Unboxes the Integer returned by getExpireYear.
            bufferYear = (Integer)loadMethod("getExpireYear").invoke(buffer, null);
        } catch (Throwable t) {
            throw new LicenseException("License module could not be executed:9");
        }
        return bufferYear.intValue();
    }
    /**
     * Returns the licensed user count.
     */

    public static int getDefaultBufferSize() {
        // Calls the same getUserCount as enableGlobalBuffer, but returns the count itself;
        // failures use message :7.
        Integer userCount;
        if (buffer == null){
            loadBuffer(0);
        }
        try {
            userCount = (Integer)loadMethod("getUserCount").invoke(buffer, null);
        } catch (Throwable t) {
            throw new LicenseException("License module could not be executed:7");
        }
        return userCount.intValue();
    }
    /**
     * Loads the license module if needed and checks that the license key
     * has not expired and is valid for this host or site.
     */ 
    
    public static void initialize() {
        // Uses 0, the same constructor argument that the other loading methods pass.
        initialize(0);
    }
    /**
     * The argument i reaches the module constructor only when nothing is loaded yet; otherwise it
     * is ignored and only the checks below run.
     */
    public static void initialize(int i) {
        if (buffer == null){
            loadBuffer(i);
        }
        Boolean isExpired;
        try {
            // The expiry check comes first; the host check runs only when the module reports no
            // site license.
            isExpired = (Boolean)loadMethod("isLicenseKeyExpired").invoke(buffer,null);
        } catch (Throwable t) {
            throw new LicenseException("License module could not be executed:4");
        }
        if (isExpired.booleanValue()){
            throw new LicenseException("License key has expired.");
        }
        Boolean isSite;
        try {
            isSite = (Boolean)loadMethod("getSiteLicense").invoke(buffer,null);
        } catch (Throwable t) {
            throw new LicenseException("License module could not be executed:5");
        }
        // A site license skips the host-name comparison entirely.
        if (!isSite.booleanValue()) {
            Boolean isHost;
            try {
                isHost = (Boolean)loadMethod("isHostLicensed").invoke(buffer,null);
            } catch (Throwable t) {
                throw new LicenseException("License module could not be executed:6");
            }
            if (!isHost.booleanValue())
                throw new LicenseException("Current host does not match licensed host name.");
        }
    }

	/**
     * Loads the license module from the given arguments if needed, then checks the license.
     * @throws com.torrovo.license.LicenseException if the license can not be loaded or is not valid.
     */
    public static void initialize(String s1, String s2, 
				  String s3) {
        // When a module is already loaded, the three strings are ignored.
        if (buffer == null){
            loadBuffer(s1, s2, s3);
        }
        // buffer is non-null here either way, so 2 never reaches loadBuffer; this call only runs
        // the expiry, site and host checks.
        initialize(2); 
	} 
    
    /**
     * @return <code>boolean</code> the replication mode of the license.
     */
    
    public static boolean isEmpty() {
        // Returns the module's getReplicationMode value unchanged.
        boolean bufferEmpty = false;
        Boolean isReplicated;
        if (buffer == null){
            loadBuffer(0);
        }
        try {
            isReplicated = (Boolean)loadMethod("getReplicationMode").invoke(buffer,null);
        }
        catch (Throwable t) {
            throw new LicenseException("License module could not be executed:8");
        }
        bufferEmpty = isReplicated.booleanValue();
        return bufferEmpty;
    }
    
    private static final void loadBuffer(int i){
        Class throttleClass;
        // The int is boxed as the single argument for the module's Integer constructor.
        Object[] bufferConsParams = {new Integer(i)};
        try {
            // A new class loader is made on each load. Its constructor defines the module class
            // and caches it, and loadClass returns it from that cache.
            EWaveJarClassLoader ewavejar = new EWaveJarClassLoader();
            throttleClass = ewavejar.loadClass("com.torrovo.util.ThrottleBuffer");
        } catch (ClassNotFoundException e) {
            throw new LicenseException("License module could not be loaded into memory.");
        }
        try {
            // An exception thrown inside the module constructor arrives as
            // InvocationTargetException and is reported as a missing key file; any other failure,
            // such as a missing constructor, is reported as :2.
            buffer = throttleClass.getConstructor(integerClass != null ? integerClass : (integerClass = classForName("java.lang.Integer"))).newInstance(bufferConsParams);
        } catch (java.lang.reflect.InvocationTargetException ite) {
            throw new LicenseException("License key file not found.");
        } catch (Throwable t) {
            throw new LicenseException("License module could not be executed:2");
        }
        Boolean isValid;
        try {
            // Runs after buffer has been assigned, so that loadMethod can find isValidLicenseKey
            // on the new instance.
            isValid = (Boolean)loadMethod("isValidLicenseKey").invoke(buffer, null);
        } catch (Throwable t) {
            throw new LicenseException("License module could not be executed:3");
        }
        if (!isValid.booleanValue()) {
            throw new LicenseException("License key is invalid.");
        }
        
    }
    private static final void loadBuffer(String s1, String s2, String s3){
        Class throttleClass;
        // The three strings are passed in order to the module's three-String constructor.
        Object[] bufferConsParams = {s1, s2, s3};
        try {
            EWaveJarClassLoader ewavejar = new EWaveJarClassLoader();
            throttleClass = ewavejar.loadClass("com.torrovo.util.ThrottleBuffer");
        } catch (ClassNotFoundException e) {
            throw new LicenseException("License module could not be loaded into memory.");
        }
        
        try {
	     // The first operand resolves stringClass, so the other two operands reuse it.
	     buffer = throttleClass.getConstructor((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))).newInstance(bufferConsParams);
        } catch (java.lang.reflect.InvocationTargetException ite) {
            throw new LicenseException("License key not found.");
        } catch (Throwable t) {
            throw new LicenseException("License module could not be executed:");
        }
        Boolean isValid;
        try {
	     isValid = (Boolean)loadMethod("isValidLicenseKey").invoke(buffer, null);
        } catch (Throwable t) {
            throw new LicenseException("License module could not be executed:");
        }
        if (!isValid.booleanValue()) {
            throw new LicenseException("License key is invalid.");
        }
        
    }
    private static final Method loadMethod(String m){
        Method method;
        try {
            // A null parameter-type array means a public method with no parameters, looked up on
            // the runtime class of buffer. A null buffer raises an exception that is also caught
            // here, so callers get message :1.
            method = buffer.getClass().getMethod(m,null);
        } catch (Throwable t) {
            throw new LicenseException("License module could not be executed:1");
        }
        return method;
        
    }
    
    public static void resetBuffer(){
        // Drops the instance; the next loading method creates a new class loader and a new
        // instance.
        buffer = null;
    }
       
}
