package unnamed;

/**
 * Holds a text together with an int value and an int kind.
 */
public final class NamedValue
{

    public String text;
    public int value;
    public int kind;

    public NamedValue(String s, int i, int j)
    {
        text = s;
        value = i;
        kind = j;
    }
}
