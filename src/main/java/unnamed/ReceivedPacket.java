package unnamed;

/**
 * A reply of the user directory, SNAC 0x15/0x03, in the TLV 1 form of OutgoingPacket.
 */
public class ReceivedPacket extends Packet {
    private int replyType;

    public ReceivedPacket(byte[] snacData) {
        // TLV type and length, then the LE length, uin, type and sequence number
        replyType = PacketWriter.getShortLE(snacData, 10);
        data = new byte[snacData.length - 14];
        System.arraycopy(snacData, 14, data, 0, data.length);
    }

    public int getReplyType() {
        return replyType;
    }
}
