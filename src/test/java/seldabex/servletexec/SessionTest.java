/*
 * Checks that a counting servlet keeps its count per session: by cookie, across an engine restart
 * through swap files, by URL rewriting, under resident and session limits, and under idle
 * timeouts. Each test builds an Engine through engine() from a session.properties text, starts it,
 * sends requests through hit() and stops it in a finally block. The servlet binds a Value in the
 * session, so the reply's second field is the number of requests that session has seen and its
 * first field is the id used to send the cookie back. Swapping and invalidation run on their own
 * intervals, so waitFor polls the swap folder and the engine output instead of checking at once.
 */
package seldabex.servletexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.junit.Test;

/**
 * HTTP sessions kept by cookie or by URL rewriting, swapped, saved and timed out.
 */
public class SessionTest
{
	/** Counts hits in its session, in a value whose class comes from the Servlets folder. */
	public static class Hits extends HttpServlet
	{
		public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
		{
			// Passing true creates a session when the request carries no known id, so every reply
			// has an id to print.
			HttpSession s = req.getSession(true);
			// Storing null under "v" makes the lookup below find nothing, so a new Value is bound
			// and the count restarts at 1.
			if (req.getParameter("clear") != null)
				s.putValue("v", null);
			Value v = (Value)s.getValue("v");
			if (v == null)
				s.putValue("v", v = new Value());
			v.n++;
			if (req.getParameter("max") != null)
				s.setMaxInactiveInterval(Integer.parseInt(req.getParameter("max")));
			String u = req.getParameter("u");
			res.setContentType("text/plain");
			// The reply is three space-separated fields, and hit() splits on spaces, so a u value
			// must hold no spaces. With no u, the default path shows how encodeURL rewrites a URL
			// that has a query.
			res.getWriter().print(s.getId() + " " + v.n + " " + res.encodeURL(u == null ? "/servlet/hits?a=1" : u));
		}
	}

	/**
	 * Serializable so the session can be written to a swap file and read back with its count. Each
	 * unbind prints a line that waitFor counts to see how many sessions have been invalidated.
	 */
	public static class Value implements Serializable, HttpSessionBindingListener
	{
		int n;

		public void valueBound(HttpSessionBindingEvent e) {}

		public void valueUnbound(HttpSessionBindingEvent e)
		{
			System.out.println("unbound after " + n);
		}
	}

	private static Engine engine(String sessionProps) throws Exception
	{
		// Value is registered beside Hits because the session value's class is loaded with the
		// servlets.
		Engine e = new Engine().servlet(Hits.class).servlet(Value.class);
		// The servlets.properties entry names the servlet "hits", so "/servlet/hits" reaches Hits.
		Engine.write(e.data, "default/servlets.properties", "servlet.hits.code=" + Hits.class.getName() + "\n");
		Engine.write(e.data, "default/session.properties", sessionProps);
		return e;
	}

	/** Body of a hit: "id count encodedURL". */
	private static String[] hit(Engine e, String path, String... headers) throws Exception
	{
		String r = e.get(path, headers);
		// The whole reply is the assertion message, so a failure shows what the engine sent.
		assertTrue(r, r.startsWith("HTTP/1.0 200 OK"));
		return Engine.body(r).split(" ");
	}

	private static String[] hit(Engine e, String[] session) throws Exception
	{
		// Sends an earlier reply's id back under the cookie name "sesessionid".
		return hit(e, "/servlet/hits", "Cookie: sesessionid=" + session[0]);
	}

	/** Waits until the file is there or not, and "unbound after 1" has been printed n times. */
	private static void waitFor(Engine e, File f, boolean exists, int unbound) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		// If "unbound after 1" was printed k times, splitting the output on it gives k+1 pieces,
		// so the loop keeps waiting while pieces <= unbound. For unbound = 2 it stops after the
		// second print gives three pieces; for unbound = 0 only the file condition counts, and a
		// null file skips that condition.
		while ((f != null && f.exists() != exists) || e.output().split("unbound after 1").length <= unbound)
		{
			// Fails once the 10-second deadline passes and shows the engine output collected so
			// far.
			assertTrue(e.output(), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// the swapper writes the file before it marks the session swapped
		Thread.sleep(300);
	}

	@Test
	public void cookieKeepsTheSessionAcrossARestart() throws Exception
	{
		// The custom cookie name, path and max-age must appear in the Set-Cookie header, which
		// gains an expires date because a max-age is set.
		Engine e = engine("session.cookie.name=sid\nsession.cookie.path=/servlet\nsession.cookie.maxage=600\n");
		try
		{
			e.start();
			String r = e.get("/servlet/hits");
			String id = Engine.body(r).split(" ")[0];
			assertTrue(r, r.contains("\r\nSet-Cookie: sid=" + id + "; expires=") && r.contains(" GMT; path=/servlet\r\n"));
			// The id is 20 characters and not made only of digits.
			assertTrue(id, id.length() == 20 && !id.matches("[0-9]*"));	// scrambled digits
			assertEquals("2", hit(e, "/servlet/hits", "Cookie: sid=" + id)[1]);
			// After the admin Shutdown, the session is expected on disk as sessionSwap/<id>.data,
			// which lets it outlive the restart below.
			e.post("/servlet/admin?Shutdown", "application/x-www-form-urlencoded", "Shutdown=Shutdown".getBytes());
			assertTrue(new File(e.data, "default/sessionSwap/" + id + ".data").isFile());
			e.stop();
			e.start();
			String[] s = hit(e, "/servlet/hits", "Cookie: sid=" + id);
			// Same id and a count of 3 show that the restarted engine read the session back with
			// its Value.
			assertEquals(id + " 3", s[0] + " " + s[1]);
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void urlRewritingKeepsTheSessionWithoutCookies() throws Exception
	{
		// Cookies are off and rewriting is on, so the id can only travel in the path as
		// ";jsessionid=".
		Engine e = engine("enable.cookies=false\nenable.urlrewriting=true\n");
		try
		{
			e.start();
			String r = e.get("/servlet/hits");
			assertFalse(r, r.contains("Set-Cookie"));
			String id = Engine.body(r).split(" ")[0];
			// encodeURL puts the id after the path and before the "?a=1" query.
			assertEquals(id + " 1 /servlet/hits;jsessionid=" + id + "?a=1", Engine.body(r));
			assertEquals("2", hit(e, "/servlet/hits;jsessionid=" + id)[1]);
			assertEquals("1", hit(e, "/servlet/hits;jsessionid=" + id + "?clear=1")[1]);
			// the id goes before a query or fragment; other schemes are left alone
			String[][] urls = { { "/servlet/x?a=1?2", "/servlet/x;jsessionid=" + id + "?a=1?2" },
				{ "/servlet/x#f", "/servlet/x;jsessionid=" + id + "#f" }, { "mailto:a@b", "mailto:a@b" },
				{ "/index.html", "/index.html" } };
			for (String[] u : urls)
				assertEquals(u[1], hit(e, "/servlet/hits;jsessionid=" + id + "?u=" + u[0].replace("#", "%23"))[2]);
			// an id of another length is just unknown: a new session
			String[] s = hit(e, "/servlet/hits;jsessionid=short?a=1");
			assertEquals("1", s[1]);
			assertFalse(s[0].equals(id));
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void sessionsAreSwappedBeyondMaxResidentsAndDroppedAtMaxSessions() throws Exception
	{
		// equal limits leave the swapper idle until the admin raises maxsessions
		Engine e = engine("session.maxresidents=1\nsession.maxsessions=1\nsession.swapinterval=100\n");
		try
		{
			e.start();
			File swap = new File(e.data, "default/sessionSwap");
			// Two sessions with maxresidents 1: while maxsessions is also 1 nothing is swapped, so
			// the folder is still empty half a second later.
			String[] s1 = hit(e, "/servlet/hits"), s2 = hit(e, "/servlet/hits");
			Thread.sleep(500);
			assertEquals(0, swap.list().length);
			// Raising maxsessions through the admin must rewrite session.properties with the new
			// value and keep maxresidents as it was.
			e.post("/servlet/admin?SetSession", "application/x-www-form-urlencoded", "maxsessions=3".getBytes());
			String props = new String(java.nio.file.Files.readAllBytes(new File(e.data, "default/session.properties").toPath()));
			assertTrue(props, props.contains("session.maxsessions=3\n") && props.contains("session.maxresidents=1\n"));
			// s1's file appears once the swapper moves it out to respect maxresidents 1.
			waitFor(e, new File(swap, s1[0] + ".data"), true, 0);
			// swapped in on use, with its value; the other resident goes out
			assertEquals("2", hit(e, s1)[1]);
			waitFor(e, new File(swap, s2[0] + ".data"), true, 0);
			// a third session fills maxsessions: the oldest swapped one (s2) is invalidated
			hit(e, "/servlet/hits");
			waitFor(e, new File(swap, s2[0] + ".data"), false, 1);
			assertTrue(new File(swap, s1[0] + ".data").exists());
			// s1, still swapped, comes back with its count, while s2 was invalidated and restarts
			// at 1 as a new session.
			assertEquals("3", hit(e, s1)[1]);
			assertEquals("1", hit(e, s2)[1]);
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void idleSessionsAreInvalidatedResidentOrSwapped() throws Exception
	{
		// A short invalidation time and checking interval let default sessions expire during the
		// test, and maxresidents 1 swaps the others out, so expiry is tested both in memory and on
		// disk.
		Engine e = engine("session.invalidationtime=1000\nsession.inavalidationinterval=100\n"
			+ "session.maxresidents=1\nsession.maxsessions=10\nsession.swapinterval=100\n");
		try
		{
			e.start();
			// max=-1 and a very long max keep these two sessions; the next two hits open sessions
			// with the default timeout, and waitFor waits until both have been unbound.
			String[] never = hit(e, "/servlet/hits?max=-1"), long1 = hit(e, "/servlet/hits?max=3000000");
			hit(e, "/servlet/hits?u=/a");
			hit(e, "/servlet/hits?u=/b");
			File swap = new File(e.data, "default/sessionSwap");
			waitFor(e, null, true, 2);
			Thread.sleep(500);
			assertEquals(2, swap.list().length);	// only the two kept ones
			// A count of 2 for each kept session shows it survived the idle period with its Value.
			assertEquals("2", hit(e, never)[1]);
			assertEquals("2", hit(e, long1)[1]);
		}
		finally
		{
			e.stop();
		}
	}
}
