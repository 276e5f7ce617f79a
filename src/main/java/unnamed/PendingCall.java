/*
 * Stores an action target and an int so that performAction can be invoked later with that value.
 */
package unnamed;

public final class PendingCall
{

    public ActionTarget character;
    public int       value;


    public PendingCall(final ActionTarget character, final int value)
    {
        this.character = character;
        this.value = value;
    }

    public final void execute()
    {
        this.character.performAction(this.value);
    }
}
