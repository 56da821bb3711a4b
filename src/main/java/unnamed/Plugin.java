/*
 * Describes one plugin message: whether it goes out, the two halves of its 8-byte cookie and its
 * payload bytes. The fixed name and GUID identify this kind of plugin and are shared by all
 * instances. Fields are set once in the constructor.
 */
package unnamed;

/**
 * The one plugin kind the program speaks: an outgoing request, or an incoming one to answer with
 * the request's cookie.
 */
public final class Plugin {
    private static final Guid GUID = new Guid(new byte[] {
            (byte) 0x5a, (byte) 0x1c, (byte) 0x37, (byte) 0x0e, (byte) 0x91, (byte) 0x42,
            (byte) 0x4b, (byte) 0x6d, (byte) 0xa3, (byte) 0x08, (byte) 0xc2, (byte) 0x7f,
            (byte) 0x1e, (byte) 0x64, (byte) 0xd5, (byte) 0x29});

    private boolean outgoing;
    private int cookieHigh;
    private int cookieLow;
    private byte[] payload;

    /**
     * Outgoing requests from Main use cookie 0/0; incoming ones take the cookie from the first 8
     * bytes of the packet data, high int first.
     */
    public Plugin(boolean outgoing, int cookieHigh, int cookieLow, byte[] payload) {
        this.outgoing = outgoing;
        this.cookieHigh = cookieHigh;
        this.cookieLow = cookieLow;
        this.payload = payload;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public int getCookieHigh() {
        return cookieHigh;
    }

    public int getCookieLow() {
        return cookieLow;
    }

    public byte[] getPayload() {
        return payload;
    }

    public static String getPluginName() {
        return "Request";
    }

    public static Guid getGuid() {
        return GUID;
    }
}
