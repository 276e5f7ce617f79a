package unnamed;

/**
 * The queue of pointer and key events waiting for the next frame of the game canvas.
 */
public final class InputQueue
{
    public static InputQueue instance = new InputQueue();

    /**
     * Drops every queued event, so input given before a battle order or the battle end is not
     * applied afterwards.
     */
    public final void clear()
    {
        // The events live in the game canvas; this class only forwards to it and holds none
        // itself.
        GameClient.gameCanvas.clearEvents();
    }
}
