/*
 * A one-method callback taking an int; Callback2 implements it by rebuilding its menu's list,
 * ignoring the value.
 */
package unnamed;

public interface ActionTarget
{
    void performAction(int value);
}
