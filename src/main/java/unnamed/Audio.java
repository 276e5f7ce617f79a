package unnamed;

/**
 * The battle sound, started when a battle begins and stopped when it is won. The game ships no
 * sound data and no player, so nothing is heard; only the state is kept.
 */
public final class Audio
{
    /**
     * There is one shared instance; play and stop only set the flag.
     */
    public static final Audio instance = new Audio();

    public boolean playing = false;

    public final void play()
    {
        playing = true;
    }

    public final void stop()
    {
        playing = false;
    }
}
