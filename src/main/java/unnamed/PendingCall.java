package unnamed;

/**
 * Holds a character and value so that performAction can be called later.
 */
public final class PendingCall
{

    public Character character;
    public int       value;


    public PendingCall(final Character character, final int value)
    {
        this.character = character;
        this.value = value;
    }

    public final void runMethod()
    {
        this.character.performAction(this.value);
    }
}
