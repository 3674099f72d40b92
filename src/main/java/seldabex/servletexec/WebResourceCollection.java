/*
 * Holds a named set of URL patterns and HTTP methods with a description; the name is fixed at
 * construction, while setters replace the other three fields.
 */
package seldabex.servletexec;

import java.util.Vector;

public class WebResourceCollection
{
	private String name = null;
	private Vector urlPatterns = null;
	private Vector httpMethods = null;
	private String description = null;

	/**
	* Constructor requires name to be set
	*/
	public WebResourceCollection(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns the stored Vector itself, or null before setUrlPatterns is called.
	 */
	public Vector getUrlPatterns()
	{
		return urlPatterns;
	}

	public Vector getHttpMethods()
	{
		return httpMethods;
	}

	public String getDescription()
	{
		return description;
	}

	public void setUrlPatterns(Vector urlPatterns)
	{
		this.urlPatterns = urlPatterns;
	}

	public void setHttpMethods(Vector httpMethods)
	{
		this.httpMethods = httpMethods;
	}

	public void setDescription(String desc)
	{
		this.description = desc;
	}
}
