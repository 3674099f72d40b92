package seldabex.servletexec;

/**
 * This class represents a thread which periodically swaps out
 * idle sessions.
 *
 */
public final class SessionSwapper
    extends Thread
{

    /**
     * The constructor sets the swapper priority and
     * kicks it off.
     */
    public SessionSwapper(SEHttpSessionContext ctx)
    {
        // The thread starts from the constructor at the lowest priority.
        sessionContext = ctx;
        setPriority (MIN_PRIORITY);
        start();

    }



    /**
     * Handles the swapping
     *
     */
    public void run()
    {

        while (true)
        {
            try
            {
                // Swapping runs only while sessions are enabled and more sessions are allowed than
                // may stay resident. Otherwise the thread waits one swap interval and checks again.
                if (sessionContext.getSessionsEnabled() && sessionContext.getMaxsessions() > sessionContext.getMaxresidents())
                {
                    sleep(sessionContext.getSwapinterval());

                    // Check to make sure over quota since last check.
                    while (sessionContext.getNumMemSessions() > sessionContext.getMaxresidents())
                    {
                        sessionContext.swapOldestSession();
                    }
                }
                else
                {
                    sleep(sessionContext.getSwapinterval());
                }
            }
            catch (ThreadDeath td)
            {
                // if this is a ThreadDeath it means we were
                // destroyed, so we can just return
                return;
            }
            catch (Exception e)
            {
                System.out.println("ServletExec: " + "SessionSwapper.run() exception: " + e);
                e.printStackTrace();
            }
            catch (Error err)
            {
                System.out.println("ServletExec: " + "SessionSwapper.run() error: " + err);
                err.printStackTrace();
            }
        }
    }

    // instance variables
    SEHttpSessionContext sessionContext;

}
