/*
 * Sends a request on to a mapped target, or pulls the target's output into the current response.
 * The target is either the servlet names of a mapping or, when the list is null, a file of the web
 * application. The constructor splits a query string off the URI and parses the invoker flag and
 * the servlet-path prefix length; forward and include then use these fields. forward resets the
 * response and temporarily rewrites the URI, URL, query string, invoker flag and prefix length on
 * an SSIRequest or Request. It then calls the first servlet through ServletExec.CallServletService
 * and puts the saved values back; for a file it copies the file into the response instead. include
 * sets the javax.servlet.include.* attributes around the call and restores the outer ones in a
 * finally block.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SERequestDispatcher
implements RequestDispatcher
{
    /**
     * Context-relative path with any query string removed; the request's context path is put in
     * front of it whenever it is written to the request.
     */
    private String uripath;
    private String servletPath;
    private String pathInfo;
    /**
     * Text after the first '?' of the given URI, or null when there is none: "/a/b?x=1&y=2" gives
     * uripath "/a/b" and queryString "x=1&y=2".
     */
    private String queryString;
    private InfoIntf  info;         // application info object
    private Vector servletNames;    // list of servlet names
    private boolean invoker;        // allow load unconfigured servlets
    /**
     * Stays -1 when the prefix-length text is non-empty but not a number, and forward then leaves
     * the request's servlet path length unchanged; empty text gives 0.
     */
    private int prefixLen = -1;     // servlet path prefix length

    /**
     * Attribute names saved before an include and restored after it, in the order request URI,
     * servlet path, path info, query string.
     */
    private static final String[] INCLUDE_ATTRIBUTES = {
        "javax.servlet.include.request_uri", "javax.servlet.include.servlet_path",
        "javax.servlet.include.path_info", "javax.servlet.include.query_string" };


    /**
     * Constructor
     */
    public SERequestDispatcher(
        String uripath,
        String servletPath,
        String pathInfo,
        InfoIntf info,
        Vector servletNames,
        String invoker,
        String servletPrefixLen)
    {
        // omit query string
        int ind = uripath.indexOf('?');
        // Only the first '?' splits, so any later '?' stays part of queryString.
        if (ind != -1) {
           this.uripath = uripath.substring(0, ind);
           queryString = uripath.substring(ind + 1);
        }
        else {
           this.uripath = uripath;
           queryString = null;
        }
        this.servletPath = servletPath;
        this.pathInfo = pathInfo;
        this.info = info;
        this.servletNames = servletNames;
        // Only the exact text "true" turns the invoker on; "TRUE" or "yes" leave it off.
        if (invoker.equals("true"))
            this.invoker = true;
        else
            this.invoker = false;
        // The parse failure is swallowed, so "8" gives 8 but "abc" leaves -1.
        if (servletPrefixLen.length() > 0) {
            try {
                prefixLen = Integer.parseInt(servletPrefixLen);
            }
            catch (Exception e) {}
        }
        else
            prefixLen = 0;
    }

    /**
     * The servlet names of the mapping; more than one make a chain. Null for a file.
     */
    public Vector getServletNames() {
        return servletNames;
    }

    /**
     * Forward
     */
    public void forward(ServletRequest request, ServletResponse response)
    throws ServletException, IOException {
        // an error page is sent with the status of its error
        Object status = request.getAttribute("javax.servlet.error.status_code");
        // Clears buffered output and headers before the status is set; per the servlet API this
        // fails on a response that is already committed.
        response.reset();
        // Only an Integer attribute sets the status; any other value leaves it unchanged.
        if (status instanceof Integer)
            ((HttpServletResponse)response).setStatus(((Integer)status).intValue());
        if (servletNames != null) {
            // Only the first name of a chain is called here.
            String servletName = (String)servletNames.elementAt(0);
            Servlet servlet =
                ((ServletContext)info.getContext()).getServlet(servletName);
            // When the context has no servlet under that name and invoker is on, the servlet is
            // loaded by name without configuration.
            if ((servlet == null) && invoker)
                servlet = info.getContext().
                    loadUnconfiguredServlet(servletName);
            if (servlet == null) {
                System.out.println("ServletExec:  failed to get servlet: " + servletName);
                throw new ServletException("RequestDispatcher.forward() failed to get servlet: " + servletName);
            }
            // SSIRequest and Request have the same setters but are handled in separate branches,
            // and the else branch treats every other request as a Request.
            if (request instanceof SSIRequest) {
                String  savedUri = ((SSIRequest)request).URI();
                String  savedUrl = ((SSIRequest)request).URL();
                String  savedQueryString = ((SSIRequest)request).getQueryString();
                boolean savedInvoker = ((SSIRequest)request).getInvoker();
                int     savedPrefixLen = ((SSIRequest)request).getServletPathLen();
                ((SSIRequest)request).setURI(((HttpServletRequest)request).getContextPath() + uripath);
                // The URL carries the query but the URI does not: context "/app", uripath "/x" and
                // query "a=1" give URI "/app/x" and URL "/app/x?a=1".
                if (queryString == null)
                   ((SSIRequest)request).setURL(((HttpServletRequest)request).getContextPath() + uripath);
                else
                   ((SSIRequest)request).setURL(((HttpServletRequest)request).getContextPath() + uripath+"?"+queryString);
                // For an SSIRequest the request's own query string is kept when the forward has
                // none.
                if (queryString != null)
                   ((SSIRequest)request).setQueryString(queryString);
                ((SSIRequest)request).setInvoker(invoker);
                // At -1 the request keeps its current prefix length.
                if (prefixLen != -1)
                   ((SSIRequest)request).setServletPathLen(prefixLen);
                try {
                    ServletExec.CallServletService(servlet, request, response);
                }
                catch(RuntimeException e) { throw e; }
                catch(IOException e) { throw e; }
                catch(UnavailableException e) {
                    // An UnavailableException destroys the servlet through info before it is
                    // wrapped; IOException, ServletException and runtime exceptions pass through
                    // unchanged, and any other exception is wrapped.
                    info.destroyServlet(servlet);
                    throw new ServletException(e);
                }
                catch(ServletException e) { throw e; }
                catch(Exception e) { throw new ServletException(e); }
                ((SSIRequest)request).setURI(savedUri);
                ((SSIRequest)request).setURL(savedUrl);
                ((SSIRequest)request).setQueryString(savedQueryString);
                ((SSIRequest)request).setInvoker(savedInvoker);
                ((SSIRequest)request).setServletPathLen(savedPrefixLen);
            }
            else {
                String  savedUri = ((Request)request).URI();
                String  savedQueryString = ((Request)request).getQueryString();
                String  savedUrl = ((Request)request).URL();
                boolean savedInvoker = ((Request)request).getInvoker();
                int     savedPrefixLen = ((Request)request).getServletPathLen();
                ((Request)request).setURI(((HttpServletRequest)request).getContextPath() + uripath);
                if (queryString == null)
                   ((Request)request).setURL(((HttpServletRequest)request).getContextPath() + uripath);
                else
                   ((Request)request).setURL(((HttpServletRequest)request).getContextPath() + uripath+"?"+queryString);
                // the forward's own parameters go on top of the request's; a top-level forward has the request's query
                boolean ownQuery = (queryString != null) && !queryString.equals(savedQueryString);
                // A request with query "a=1" forwarded to "/x?b=2" gets b=2 added and its query
                // set to "b=2"; a forward to "/x?a=1" adds nothing, so the parameters are not
                // doubled.
                if (ownQuery) {
                   ((Request)request).addQueryParameters(queryString);
                   ((Request)request).setQueryString(queryString);
                }
                ((Request)request).setInvoker(invoker);
                if (prefixLen != -1)
                   ((Request)request).setServletPathLen(prefixLen);
                try {
                    ServletExec.CallServletService(servlet, request, response);
                }
                catch(RuntimeException e) { throw e; }
                catch(IOException e) { throw e; }
                catch(UnavailableException e) {
                    info.destroyServlet(servlet);
                    throw new ServletException(e);
                }
                catch(ServletException e) { throw e; }
                catch(Exception e) { throw new ServletException(e); }
                ((Request)request).setURI(savedUri);
                ((Request)request).setURL(savedUrl);
                ((Request)request).setQueryString(savedQueryString);
                // Removes only the parameters added above, using the same query string.
                if (ownQuery)
                   ((Request)request).removeQueryParameters(queryString);
                ((Request)request).setInvoker(savedInvoker);
                ((Request)request).setServletPathLen(savedPrefixLen);
            }
        }
        else {
            // Without servlet names the target is a file found through getRealPath, which returns
            // null when the path cannot be mapped.
            String path = request.getRealPath(uripath);
            if (path != null) {
                File f = new File(path);
                // A missing, unreadable or empty file goes on to the error response below.
                if (f.exists() && f.canRead() && (f.length() > 0L)) {
                    // set mime type
                    String mimeType = ((ServletContext)info.getContext()).
                        getMimeType(uripath);
                    // A type the context does not know is sent as text/html.
                    if (mimeType == null)
                        mimeType = "text/html";
                    response.setContentType(mimeType);
                    // read file and print as body
                    try {
                        if (mimeType.startsWith("text/")) {
                            InputStreamReader fileReader = new FileReader(f);
                            PrintWriter printWriter = response.getWriter();
                            char[] buffer = new char[4096];
                            int read;
                            while ((read = fileReader.read(buffer, 0, 4096)) != -1)
                                printWriter.write(buffer, 0, read);
                            fileReader.close();
                            // Returning here skips the flushBuffer call at the end of the method.
                            return;
                        }
                        else {
                            FileInputStream fileInput = new FileInputStream(f);
                            OutputStream output = response.getOutputStream();
                            byte[] buffer = new byte[4096];
                            int read;
                            while ((read = fileInput.read(buffer, 0, 4096)) != -1)
                                output.write(buffer, 0, read);
                            fileInput.close();
                            return;
                        }
                    }
                    catch (Exception e) {
                        // A copy that fails is printed and then reaches the error response below.
                        e.printStackTrace();
                    }
                }
                System.out.println("ServletExec:  failed to forward uripath: "
                    + uripath + ", " + path);
            }
            else
                System.out.println(
                    "ServletExec:  failed to determine real path: " + uripath);
            ((javax.servlet.http.HttpServletResponse)response).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().print(
                "Error.  The server encountered an unexpected condition " +
                "which prevented it from fulfilling the request.");
        }
        // Reached after a servlet call or after the error text, and commits the response.
        response.flushBuffer();
    }

    /**
     * Include
     */
    public void include(ServletRequest request, ServletResponse response)
    throws ServletException, IOException {
        if (servletNames != null) {
            String servletName = (String)servletNames.elementAt(0);
            // an outer include's attributes are put back afterwards
            Object[] saved = new Object[INCLUDE_ATTRIBUTES.length];
            for (int i = 0; i < saved.length; i++)
                saved[i] = request.getAttribute(INCLUDE_ATTRIBUTES[i]);
            request.setAttribute(
                "javax.servlet.include.request_uri",
                ((HttpServletRequest)request).getContextPath() + uripath);
            // Servlet path, path info and query are set only when non-empty, so an outer include's
            // values stay visible to the target otherwise.
            if ((servletPath != null) && (servletPath.length() > 0)) {
                request.setAttribute(
                    "javax.servlet.include.servlet_path",
                    servletPath);
            }
            if ((pathInfo != null) && (pathInfo.length() > 0)) {
                request.setAttribute(
                    "javax.servlet.include.path_info",
                    pathInfo);
            }
            if ((queryString != null) && (queryString.length() > 0)) {
                request.setAttribute(
                    "javax.servlet.include.query_string",
                    queryString);
                // Only a Request has the include's query merged into its parameters; the finally
                // block takes them out again.
                if (request instanceof Request)
                    ((Request)request).addQueryParameters(queryString);
            }
            try {
                // The JSP servlet is called through serviceCallPage with uripath rather than
                // through service, so this path picks the page.
                if (servletName.equals("JSPServlet")) {
                    Servlet jspServlet =
                        ((ServletContext)info.getContext()).
                            getServlet("JSPServlet");
                    if (jspServlet != null)
                        ((JSPServlet)jspServlet).
                            serviceCallPage(
                                uripath,
                                (HttpServletRequest)request,
                                (HttpServletResponse)response);
                    else
                        System.out.println(
                            "ServletExec:  failed to get servlet: JSPServlet");
                }
                else {
                    Servlet servlet =
                        ((ServletContext)info.getContext()).
                            getServlet(servletName);
                    if ((servlet == null) && invoker)
                        servlet = info.getContext().
                            loadUnconfiguredServlet(servletName);
                    // A servlet that cannot be found is only logged, and the include then adds
                    // nothing to the response.
                    if (servlet != null) {
                        try {
                            ServletExec.CallServletService(
                                servlet, request, response);
                        }
                        catch(RuntimeException e) { throw e; }
                        catch(IOException e) { throw e; }
                        catch(UnavailableException e) {
                            info.destroyServlet(servlet);
                            throw new ServletException(e);
                        }
                        catch(ServletException e) { throw e; }
                        catch(Exception e) { throw new ServletException(e); }
                    }
                    else
                        System.out.println(
                            "ServletExec:  failed to get servlet: " +
                            servletName);
                }
            }
            finally {
                for (int i = 0; i < saved.length; i++) {
                    // Attributes that were absent before are removed rather than set to null.
                    if (saved[i] == null)
                        request.removeAttribute(INCLUDE_ATTRIBUTES[i]);
                    else
                        request.setAttribute(INCLUDE_ATTRIBUTES[i], saved[i]);
                }
		// Undoes the addQueryParameters call above for a Request.
		if (request instanceof Request)
		    ((Request)request).removeQueryParameters(queryString);
            }
        }
        else {
            // A file include always copies characters and sets no content type; a failure is only
            // logged, with no error status.
            String path = request.getRealPath(uripath);
            if (path != null) {
                File f = new File(path);
                if (f.exists() && f.canRead() && (f.length() > 0L)) {
                    // read file and print as body
                    try {
                        InputStreamReader fileReader = new FileReader(f);
                        PrintWriter printWriter = response.getWriter();
                        char[] buffer = new char[4096];
                        int read;
                        while ((read = fileReader.read(buffer, 0, 4096)) != -1)
                            printWriter.write(buffer, 0, read);
                        fileReader.close();
                        return;
                    }
                    catch (Exception e) {}
                }
                System.out.println("ServletExec:  failed to include uripath: "
                    + uripath + ", " + path);
            }
            else
                System.out.println(
                   "ServletExec:  failed to determine real path: " + uripath);
        }
    }

}
