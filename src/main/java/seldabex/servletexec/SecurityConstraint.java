/*
 * Groups a table of web resource collections, fixed at construction, with a user data constraint
 * and an auth constraint that are attached later through setters.
 */
package seldabex.servletexec;

import java.util.Hashtable;

/**
 * This class represents a security constraint configured in web.xml
 */
public class SecurityConstraint {
    private Hashtable webResourceCollections=null;
    /**
     * Both constraints stay null until their setters run, so callers of the getters must handle
     * null.
     */
    private UserDataConstraint userDataConstraint = null;
    private AuthConstraint auth = null;

    public SecurityConstraint(Hashtable webResourceCollections) {
        this.webResourceCollections = webResourceCollections;
    }

    public void setUserDataConstraint(UserDataConstraint userDataConstraint) {
        this.userDataConstraint = userDataConstraint;
    }

    public void setAuthConstraint(AuthConstraint auth) {
        this.auth = auth;
    }

    /**
     * Returns the same table passed to the constructor, so changes by callers show through here.
     */
    public Hashtable getWebResourceCollections() {
        return webResourceCollections;
    }

    public AuthConstraint getAuthConstraint() {
        return auth;
    }

    public UserDataConstraint getUserDataConstraint() {
        return userDataConstraint;
    }
}
