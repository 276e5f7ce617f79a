/*
 * Bundles a menu screen's owner binding, two vectors, a label array, a grid and many scalar fields
 * into one entry. execute() hands the whole entry back to the MenuScreen it was built with through
 * restoreState, so that screen decides how the fields are used.
 */
package unnamed;

import java.util.Vector;

public final class CommandEntry
{

    public Binding owner;
    public MenuScreen handler;
    public int mode;
    public int index;
    public Vector options;
    public int selected;
    public Vector choices;
    public int delay;
    public String labels[];
    public String hint;
    public long timestamp;
    public String text;
    public boolean enabled;
    public int priority;
    public int group;
    public boolean flag;
    public int grid[][];
    public boolean visible;
    public Character2 info;
    public int order;

    public CommandEntry(Binding binding, MenuScreen screen, int i, int j, Vector vector, int k, Vector vector1, String as[],
            int l, String s, long l1, String s1, boolean flag1, int i1, int j1, boolean flag2, int ai[][], boolean 
            flag3, Character2 character, int k1)
    {
        // Every default set here is overwritten by a constructor argument below, so these values
        // matter only if that order changes.
        delay = 0;
        labels = new String[0];
        hint = null;
        timestamp = -1L;
        text = null;
        enabled = false;
        priority = -1;
        group = -1;
        flag = false;
        grid = (int[][])null;
        visible = false;
        info = null;
        order = -2;
        owner = binding;
        handler = screen;
        mode = i;
        index = j;
        options = GameUtil.copyVector(vector);
        selected = k;
        choices = GameUtil.copyVector(vector1);
        labels = GameUtil.copyArray(as);
        delay = l;
        hint = s;
        timestamp = l1;
        text = s1;
        enabled = flag1;
        priority = i1;
        group = j1;
        flag = flag2;
        // grid and info keep the caller's references, so later changes the caller makes to that
        // array or object show up in this entry.
        grid = ai;
        visible = flag3;
        info = character;
        order = k1;
    }

    public final void execute()
    {
        // execute has no logic of its own and needs handler, taken from the screen argument, to be
        // non-null.
        handler.restoreState(this);
    }
}
