package com.torrovo.license;

/**
 *  Exception thrown if the license key can not be found or is invalid.
 */
public final class LicenseException extends RuntimeException {
    /**
     * @param s                       the error message
     */
    public LicenseException(String s) {
        super(s);
    }
    /**
     * Every overload ends in the PrintWriter form, so all stack trace output goes through the
     * fixed text below.
     */
    public final void printStackTrace() {
	printStackTrace(System.err); 
    }
    public final void printStackTrace(java.io.PrintStream s) {
	printStackTrace(new java.io.PrintWriter(s));
    }
    public final void printStackTrace(java.io.PrintWriter s) {
        s.println(toString());
        // A fixed frame line is printed in place of the real stack, so the output never shows the
        // actual call path.
        s.println("	at com.torrovo.license.LicenseException.<clinit>(Compiled Code)");
        s.flush();
    }
}
