package unnamed;

/**
 * The capability numbers a peer announced.
 */
public final class Capabilities {
    private long bits;

    public void add(int capability) {
        bits |= 1L << capability;
    }

    public boolean has(int capability) {
        return (bits & 1L << capability) != 0;
    }
}
