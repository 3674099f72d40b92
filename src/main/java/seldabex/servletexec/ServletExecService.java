package seldabex.servletexec;

import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;

/**
 * Serves one request that HttpServerRequest has read from the web server module: maps the URI to
 * a web application, the admin, a servlet, a chain or a file, runs it, and sends the whole reply
 * back before returning. Run is called on each connection's own thread.
 */
public final class ServletExecService
{
	// requests served at once while ServletExec is not registered
	private static final int MAX_UNREGISTERED = 5;

	private String name;
	private int active = 0;
	private AdminServlet admin = null;

	public ServletExecService(String name)
	{
		this.name = name;
	}

	/**
	 * Every reply, including the expiry reply, is written before this returns; -1 is returned only
	 * when the beta has expired.
	 */
	public int Run(HttpServerRequest hsr)
	{
		if (Beta.expired())
		{
			hsr.WriteClient(Beta.getExpiredReply());
			return -1;
		}

		// Mode 0 caps concurrency at MAX_UNREGISTERED. Further callers block here until a slot
		// frees, and an interrupt just waits again.
		boolean limited = (ServletExec.mode == 0);
		if (limited)
		{
			synchronized (this)
			{
				while (active >= MAX_UNREGISTERED)
				{
					try { wait(); } catch (InterruptedException e) {}
				}
				active++;
			}
		}
		try
		{
			Service(hsr);
		}
		finally
		{
			// The slot is freed in finally so that a request that throws still gives it back.
			// notify wakes one waiter, since one slot freed.
			if (limited)
			{
				synchronized (this)
				{
					active--;
					notify();
				}
			}
		}

		// Shutdown is checked only after the reply has been sent, so the request in hand completes
		// first.
		if (ServletExec.shutdown)
		{
			System.out.println("ServletExec stopped");
			System.exit(0);
		}
		return 0;
	}

	private void Service(HttpServerRequest hsr)
	{
		String query = hsr.getRequestQuery();
		String line = hsr.getRequestMethod() + " " + hsr.getRequestURI() + (query != null ? "?" + query : "")
			+ " " + hsr.getRequestProtocol();
		WAIRequest req = new WAIRequest(line, new byte[0], hsr);
		ServerHostInfo host = req.info;
		Response res = new Response(0, req, true, null, host);
		Servlet servlet = null;

		try
		{
			JSOutputStream out = (JSOutputStream)res.getOutputStream();
			String uri = req.URI();
			// The dispatcher is given the query string as well as the path.
			String target = (req.getQueryString() != null) ? uri + "?" + req.getQueryString() : uri;

			// Web applications are tried before the admin and invoker paths.
			if (host.processApplRequest(req, res, out, uri))
			{
				res.close();
				return;
			}

			// Only an exact match or a match with a following slash counts, so "/servlet/adminx"
			// falls through to the invoker.
			if (uri.equals("/servlet/admin") || uri.startsWith("/servlet/admin/"))
			{
				if (ServletExec.isAdminDisabled())
				{
					res.setStatus(Response.SC_FORBIDDEN);
					out.print("The ServletExec Admin is disabled.");
				}
				else if (uri.indexOf("/ssiadmin.") != -1)
				{
					servlet = host.context.getServlet("SSIServlet");
					ServletExec.CallServletService(servlet, req, res);
				}
				else
				{
					servlet = getAdmin();
					ServletExec.CallServletService(servlet, req, res);
				}
				res.close();
				return;
			}

			// the invoker: /servlet/<name>[.class][/path info]
			SERequestDispatcher disp = null;
			if (uri.startsWith("/servlet/"))
			{
				// The servlet path is "/servlet", 8 characters, and the servlet name is taken from
				// what follows it.
				req.setServletPathLen(8);
				req.setInvoker(true);
				String name = req.getServletName();
				if (name != null)
				{
					servlet = host.context.getServlet(name);
					// The invoker may load a servlet that has no configuration; chain stages and
					// filters may not.
					if (servlet == null)
						servlet = host.context.loadUnconfiguredServlet(name);
				}
			}
			else
				disp = (SERequestDispatcher)host.context.getRequestDispatcher(target, req);
			if ((disp == null) && (servlet == null))
			{
				if (!host.ReturnErrorPage(null, req, res))
					res.sendError(Response.SC_NOT_FOUND);
				res.close();
				return;
			}

			// a chain a,b,c: each stage's output is the next one's input
			Vector chain = (disp == null) ? null : disp.getServletNames();
			// A direct servlet, or a dispatcher with no name list, runs as one stage.
			int stages = (chain == null) ? 1 : chain.size();
			res.setInChain(stages > 1);
			if (disp != null)
				disp.forward(req, res);
			else
				ServletExec.CallServletService(servlet, req, res);
			for (int i = 1; i < stages; i++)
			{
				// Closing ends this stage's output before it becomes the next stage's input.
				res.close();
				req.setInputStream(res.getPipedInput());
				res.resetResponseData();
				// Only the last stage is marked as not in a chain.
				res.setInChain(i < stages - 1);
				servlet = getServlet(host, (String)chain.elementAt(i));
				ServletExec.CallServletService(servlet, req, res);
			}
			res.close();

			// a MIME filter gets the output as its input; its own output is not filtered again
			while (res.getFilter() != null)
			{
				String filter = res.getFilter();
				req.setInputStream(res.getPipedInput());
				res.resetResponseData();
				// A filter's own output is not filtered again.
				res.setAllowFilter(false);
				servlet = getServlet(host, filter);
				ServletExec.CallServletService(servlet, req, res);
				res.close();
			}
		}
		catch (Throwable t)
		{
			System.out.println("(" + host.serverHost + ") ServletExec: " + req.URI() + ": " + t);
			t.printStackTrace();
			if ((t instanceof UnavailableException) && (servlet != null))
				host.destroyServlet(servlet);
			// A configured error page takes precedence; the stack trace is sent only when none is
			// returned.
			if (!host.ReturnErrorPage(null, req, res))
				res.sendStackTrace(t);
			// Failures on close are ignored, so nothing escapes the handler.
			try { res.close(); } catch (Exception e) {}
		}
	}

	private Servlet getServlet(ServerHostInfo host, String name) throws ServletException
	{
		Servlet servlet = host.context.getServlet(name);
		if (servlet == null)
			throw new ServletException("failed to get servlet: " + name);
		return servlet;
	}

	/**
	 * The one admin servlet, set up in the "internal" context; it does its own authentication.
	 */
	private synchronized AdminServlet getAdmin() throws ServletException
	{
		if (admin == null)
		{
			ServerHostInfo internal = (ServerHostInfo)ServletExec.serverHosts.get("internal");
			AdminServlet servlet = new AdminServlet();
			ServletExec.setServletName(servlet, "admin");
			ServletExec.CallServletInit(servlet, new JSServletConfig(internal.context, "admin"));
			// The field is set only after init succeeds, so a failed init is tried again on the
			// next admin request.
			admin = servlet;
		}
		return admin;
	}
}
