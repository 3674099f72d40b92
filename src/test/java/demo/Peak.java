package demo;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Test servlet: holds each request a while and answers the most it has seen at once. */
public class Peak extends HttpServlet
{
	/**
	 * Static, so the counts are shared by every instance and request, and are guarded by the class
	 * lock.
	 */
	private static int active, peak;

	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		synchronized (Peak.class)
		{
			peak = Math.max(peak, ++active);
		}
		// Holds each request for a second so that requests sent together overlap. An interrupt
		// only cuts the wait short.
		try { Thread.sleep(1000); } catch (InterruptedException e) {}
		synchronized (Peak.class)
		{
			active--;
		}
		// Read outside the lock, so it is the highest count seen so far, not a snapshot taken with
		// the decrement.
		res.getOutputStream().print("peak=" + peak);
	}
}
