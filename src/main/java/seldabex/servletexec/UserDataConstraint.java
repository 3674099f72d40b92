/*
 * Holds a transport-guarantee string and a description; the constructor fills the guarantee, and
 * plain setters and getters replace or return either value.
 */
package seldabex.servletexec;

public class UserDataConstraint
{
	private String transportGuarantee = null;
	/**
	 * Stays null until setDescription is called.
	 */
	private String description = null;

	/**
	* Constructor requiring the transport-guarantee value
	*/
	public UserDataConstraint(String tg)
	{
		transportGuarantee = tg;
	}

	public void setTransportGuarantee(String tg)
	{
		transportGuarantee = tg;
	}

	public void setDescription(String desc)
	{
		description = desc;
	}

	public String getTransportGuarantee()
	{
		return transportGuarantee;
	}

	public String getDescription()
	{
		return description;
	}
}
