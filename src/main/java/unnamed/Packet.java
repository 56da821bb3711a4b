package unnamed;

/**
 * A packet to or from the server, with the data it carries.
 */
public abstract class Packet {
    protected byte[] data;

    public byte[] getData() {
        return data;
    }
}
