package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Canvas that runs its own run method on a new thread, with start and stop sharing one lock.
 */
public abstract class ThreadedCanvas extends Canvas implements Runnable
{

    public Thread        thread;

    private final Object lock = new Object();

    public boolean       running = false;

    /**
     * A call made while running is set does nothing. Otherwise the canvas becomes current on the
     * display and a fresh thread starts run.
     */
    public final void start(final Display display)
    {
        synchronized (lock)
        {
            if (running)
                ;
            else
            {
                running = true;
                display.setCurrent(this);
                this.thread = null;
                this.thread = new Thread(this);
                thread.start();
            }
        }
    }

    /**
     * Clears the flag and drops the thread reference without interrupting the thread, which keeps
     * going until run returns.
     */
    public final void stop()
    {
        synchronized (lock)
        {
            running = false;
            this.thread = null;
        }
    }

    public abstract void run();
}
