package unnamed;

/**
 * A request of the user directory: SNAC 0x15/0x02 whose TLV 1 holds, little-endian, the length of
 * what follows, the uin, the type, a sequence number, then the extra bytes and the data.
 */
public class OutgoingPacket extends IncomingPacket {

    public OutgoingPacket(String uin, byte[] extra, byte[] data) {
        this(uin, 2000, extra, data);
    }

    public OutgoingPacket(String uin, int type, byte[] extra, byte[] data) {
        super(0x15, 0x02, wrap(uin, type, extra, data));
    }

    private static byte[] wrap(String uin, int type, byte[] extra, byte[] data) {
        PacketWriter body = new PacketWriter();
        body.writeIntLE(Long.parseLong(uin));
        body.writeShortLE(type);
        body.writeShortLE((int) PacketWriter.nextRequestId());
        body.writeBytes(extra);
        body.writeBytes(data);

        PacketWriter tlv = new PacketWriter();
        tlv.writeShortLE(body.size());
        tlv.writeBytes(body.toByteArray());

        PacketWriter writer = new PacketWriter();
        writer.writeTlv(1, tlv.toByteArray());
        return writer.toByteArray();
    }
}
