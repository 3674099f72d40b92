package seldabex.servletexec;

import java.security.Principal;

/**
 * This class implements the java.security.Principal interface
 * it provides a means by which the X509 certificate is able to return an X500
 * PrinciplalName.
 */
public class ClientPrincipal implements Principal
{
	String Principal = "";

	/**
	 * Constructor.
	 *
	 * @param sPrincipal String representation of X500 name from client certificate
	 */
	public ClientPrincipal(String sPrincipal)
	{
		// Stored as given; null would make equals and hashCode throw.
		Principal = sPrincipal;
	}

	public boolean equals(Object other)
	{
		// Compares with the other object's string form, so any object whose toString matches is
		// equal; other must not be null.
		return (Principal.equals(other.toString()));
	}

	/**
	 * Returns the name of this principal.
	 *
	 * @return the name of this principal.
	 */
	public String toString()
	{
		return Principal;
	}

	public int hashCode()
	{
		// Matches equals, which also works on the stored string.
		return Principal.hashCode();
	}

    /**
     * Returns the name of this principal.
     *
     * @return the name of this principal.
     */
	public String getName()
	{
	  return Principal;
	}
}
