package seldabex.servletexec;

import java.util.Vector;

// This class represents the security constraints specified for a
//    protected resource access
//
public class AuthConstraint {

    private Vector roleNames = null;		// roles for this constraint
    private String description = null;		// arbitrary text string
    
    /**
     * The vector is stored as given, so later changes made by the caller show through.
     */
    public void setRoleNames(Vector roles) {
    	roleNames = roles;
    }
    
    public void setDescription(String d) {
    	description = d;
    }
    
    
    public Vector getRoleNames() {
    	return roleNames;
    }
    
    public String getDescription() {
    	return description;
    }

}
