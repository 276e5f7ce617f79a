/*
 * Abstract Effect that subclasses turn into a true-or-false test on a state id.
 */
package unnamed;

public abstract class Condition extends Effect
{

    public Condition(final short event, final short playerTerritoryId,
            final short actionCode)
    {
        super(event, playerTerritoryId, actionCode);
    }

    public abstract boolean check(int stateId);
}
