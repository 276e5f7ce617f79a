package unnamed;

/// Holds a target callback, a key repeater source and a flag.
public final class Binding {
    public Callback target = null;
    public KeyRepeater source = null;
    public boolean enabled = false;

    public Binding(Callback target, KeyRepeater source, boolean enabled) {
        this.target = target;
        this.source = source;
        this.enabled = enabled;
    }
}
