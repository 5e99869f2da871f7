package cn.hardy.bus;

/**
 * Stand-in for the event bus's event: a name and a value.
 */
public class c {
    public final String name;
    public final Object value;

    public c(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
