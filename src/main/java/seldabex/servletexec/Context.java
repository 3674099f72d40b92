package seldabex.servletexec;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

/**
 * ServletContext plus lookups by servlet name that the container needs beyond the standard
 * interface.
 */
public interface Context extends ServletContext {

     /**
     * Loads the named servlet without a servlet configuration.
     *
     */
    public Servlet loadUnconfiguredServlet(String servletName) throws ServletException;


    /**
     * Returns a request dispatcher for the given name and request.
     *
     */
    public RequestDispatcher getRequestDispatcher(String name, ServletRequest request);


} // end Context interface
