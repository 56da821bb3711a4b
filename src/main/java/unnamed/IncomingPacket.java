/*
 * Holds one SNAC's family, subtype, request id and data, both for packets read from the server and
 * for requests a task sends. toByteArray lays out the header and then the data, and TaskManager
 * wraps the result in a frame.
 */
package unnamed;

/**
 * One SNAC, sent or read: family, subtype and request id, then its data.
 */
public class IncomingPacket extends Packet {
    private int family;
    private int subtype;
    private long requestId;

    public IncomingPacket(int family, int subtype, byte[] data) {
        // Takes a fresh id from the shared counter in PacketWriter, so each request built this way
        // gets its own id.
        this(family, subtype, PacketWriter.nextRequestId(), data);
    }

    public IncomingPacket(int family, int subtype, long requestId, byte[] data) {
        this.family = family;
        this.subtype = subtype;
        this.requestId = requestId;
        this.data = data;
    }

    public int getFamily() {
        return family;
    }

    public int getSubtype() {
        return subtype;
    }

    public byte[] toByteArray() {
        PacketWriter writer = new PacketWriter();
        writer.writeShort(family);
        writer.writeShort(subtype);
        // Header is 2+2+2+4 = 10 bytes, the same 10 bytes that TaskManager.toPacket skips on
        // input.
        writer.writeShort(0);
        writer.writeInt(requestId);
        writer.writeBytes(data);
        return writer.toByteArray();
    }
}
