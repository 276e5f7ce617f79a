package unnamed;

/**
 * Marks a request in progress: show is given the request code when a request starts and hide is
 * called when its answer has been handled. It exists only after init.
 */
public final class ProgressIndicator
{
    /**
     * null until init(); calling show or hide through it before then throws NullPointerException.
     */
    public static ProgressIndicator instance = null;

    public int requestCode = -1;
    public boolean visible = false;

    public static void init()
    {
        // A second init() keeps the existing indicator and its current state.
        if (instance == null)
            instance = new ProgressIndicator();
    }

    public final void show(int requestCode)
    {
        this.requestCode = requestCode;
        this.visible = true;
    }

    public final void hide()
    {
        this.visible = false;
        this.requestCode = -1;
    }
}
