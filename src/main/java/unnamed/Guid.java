/*
 * Wraps a 16-byte capability id; RELAY is one fixed, shared instance.
 */
package unnamed;

/**
 * A 16-byte capability id.
 */
public final class Guid {
    /** The server-relay capability. */
    public static final Guid RELAY = new Guid(new byte[] {
            (byte) 0x09, (byte) 0x46, (byte) 0x13, (byte) 0x49, (byte) 0x4c, (byte) 0x7f,
            (byte) 0x11, (byte) 0xd1, (byte) 0x82, (byte) 0x22, (byte) 0x44, (byte) 0x45,
            (byte) 0x53, (byte) 0x54, (byte) 0x00, (byte) 0x00});

    private byte[] bytes;

    /**
     * Keeps the caller's array itself, so later writes to that array show through getBytes.
     */
    public Guid(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
