/*
 * Sends one family 4 message to a peer and, unless a plugin session is involved, waits for its
 * acknowledgement. start builds one of three shapes: an answer to an incoming plugin request
 * (subtype 0xb), a channel 2 rendezvous block wrapping buildHeader's output, or a channel 1 block
 * carrying the text directly. buildText encodes the session text according to keyBytes, which
 * start must set before calling it. buildHeader and buildRecord produce the little-endian message
 * header and the plugin record. onPacket matches a reply by the send time echoed as a cookie and
 * by the peer uin, then hands the resulting phase to the session; isComplete waits up to five
 * minutes for phase 5.
 */
package unnamed;

import multime.MultiME;

public final class HandshakeTask extends Task {
    /**
     * Set only for a SecureConnection; when null there is no text to send and no result callback.
     */
    private SecureConnection session = null;
    private Peer peer;
    private boolean useUnicode;
    private long startTime;
    /**
     * -1 means no reply is awaited, and 3 means one is. onPacket sets 4 for a subtype 0xc reply
     * and 5 for a 0xb reply.
     */
    private int phase = -1;
    /**
     * Decremented once before buildHeader writes it, so the first header carries 65534; a full
     * start lowers it by two.
     */
    private int sequence = 65535;
    private byte[] keyBytes = null;

    /**
     * Compared by reference in buildText and buildHeader: selects UTF-8 text and is written as the
     * trailing key.
     */
    private static byte[] markerBytes;
    /**
     * Empty key: selects plain-byte text and writes a zero-length trailer.
     */
    private static byte[] noBytes;

    static {
        MultiME.classLoaded("cq");
        markerBytes = "{0946134E-4C7F-11D1-8222-444553540000}".getBytes();
        noBytes = new byte[0];
    }

    public HandshakeTask(Connection connection) {
        if (connection instanceof SecureConnection) {
            this.session = (SecureConnection)connection;
        }
        // The peer is taken for any connection type, while session stays null for non-secure ones.
        this.peer = connection.getPeer();
    }

    public final void start() {
        this.startTime = System.currentTimeMillis();
        sequence--;

        byte[] content;
        int channel = 1;

        // An incoming plugin request is answered with subtype 0xb and returns early. Phase stays
        // -1, so no reply is awaited and isComplete is true at once; sequence is decremented
        // only once.
        if (session instanceof PluginMessage
                && !((PluginMessage)session).getPlugin().isOutgoing()) {
            Plugin tunnel = ((PluginMessage)session).getPlugin();

            byte[] peerName = ByteUtil.toBytes(peer.getUin());
            // Must be set before buildText, which picks the UTF-8 encoding from it.
            keyBytes = markerBytes;
            byte[] text = buildText();
            byte[] headerData = buildHeader(text, buildRecord());

            PacketWriter writer = new PacketWriter();
            // This answer echoes the plugin's two cookie halves, where the channel 2 send puts
            // startTime and a zero.
            writer.writeInt(tunnel.getCookieHigh());
            writer.writeInt(tunnel.getCookieLow());
            writer.writeShort(2);
            writer.writeByte(peerName.length);
            writer.writeBytes(peerName);
            writer.writeShort(0x3);
            writer.writeBytes(headerData);

            send(new IncomingPacket(0x4, 0xb, writer.toByteArray()));

            return;
        }

        Capabilities peerCapacity = peer.getCapabilities();
        // Capability 2 selects the Unicode text and the 0x0106 capability block.
        useUnicode = peerCapacity.has(2);

        int serviceType = getServiceType();
        if (this.session != null
                && 1000 <= serviceType
                && serviceType <= 1004) {
            channel = 2;
            useUnicode = false;
        } else if (this.session instanceof PluginMessage) {
            channel = 2;
        } else if (ContextManager.isEnabled(173) && peer.isOnline()
                && peerCapacity.has(16)) {
            channel = 2;
            phase = 3;
        }
        // Channel 1 always awaits a reply.
        if (1 == channel) {
            phase = 3;
        }
        if (2 == channel) {
            // Set before buildText below. On the channel 1 path keyBytes is not set, and the
            // text encoding follows useUnicode.
            keyBytes = useUnicode ? markerBytes : noBytes;
        }

        if (2 == channel) {
            byte[] peerName = ByteUtil.toBytes(peer.getUin());
            byte[] text = buildText();
            byte[] headerData = null;

            // Only plugin sessions attach a plugin record; otherwise buildHeader appends the
            // keyBytes trailer.
            if (session instanceof PluginMessage) {
                headerData = buildRecord();
            }

            PacketWriter cont = new PacketWriter();
            // Only the low 32 bits of startTime are what onPacket later compares against the
            // reply's cookie.
            cont.writeInt(startTime);
            cont.writeInt(0L);
            cont.writeShort(2);

            cont.writeByte(peerName.length);
            cont.writeBytes(peerName);

            PacketWriter rendezvous = new PacketWriter();
            rendezvous.writeShort(0);
            rendezvous.writeInt(startTime);
            rendezvous.writeInt(0L);
            rendezvous.writeBytes(Guid.RELAY.getBytes());
            rendezvous.writeTlvShort(0x000a, 1);
            rendezvous.writeTlv(0x000f, null);
            // TLV 10001 carries the little-endian header together with the text.
            rendezvous.writeTlv(10001, buildHeader(text, headerData));

            cont.writeTlv(0x0005, rendezvous.toByteArray());
            cont.writeTlv(0x0003, null);
            content = cont.toByteArray();
        } else {
            byte[] peerName = ByteUtil.toBytes(peer.getUin());
            byte[] text = buildText();

            PacketWriter cont = new PacketWriter();
            cont.writeInt(startTime);
            cont.writeInt(0L);
            cont.writeShort(1);

            cont.writeByte(peerName.length);
            cont.writeBytes(peerName);

            cont.writeShort(2);
            // The capability TLV is 6 bytes (type, length, 0x0106) or 5 bytes (type, length, one
            // byte). Then come the 0x0101 header of 4 bytes, a 4-byte int and the text. A 5-byte
            // text without Unicode gives 5 + 4 + 4 + 5 = 18.
            cont.writeShort((useUnicode ? 6 : 5) + 4 + 4 + text.length);
            cont.writeShort(0x0501);
            if (useUnicode)
            {
                cont.writeShort(2);
                cont.writeShort(0x0106);
            }
            else
            {
                cont.writeShort(1);
                cont.writeByte(1);
            }
            cont.writeShort(0x0101);
            cont.writeShort(4 + text.length);
            cont.writeInt(useUnicode ? 0x20000L : 0L);
            cont.writeBytes(text);
            // An empty TLV 6 ends the channel 1 block.
            cont.writeTlv(6, null);

            content = cont.toByteArray();
        }

        send(new IncomingPacket(0x4, 0x6, content));

        sequence--;
    }

    private byte[] buildText() {
        String text = ByteUtil.normalize(session == null ? null : session.getText());
        // keyBytes decides the encoding by identity: markerBytes gives UTF-8 and noBytes plain
        // bytes. A null keyBytes (the channel 1 path) falls back to useUnicode.
        if (keyBytes == markerBytes) {
            return ByteUtil.toUtf8(text);
        } else if (keyBytes == noBytes) {
            return ByteUtil.toBytes(text);
        } else {
            return useUnicode ? ByteUtil.toUnicode(text) : ByteUtil.toBytes(text);
        }
    }

    private int getServiceType() {
        // Gives 0x1a for plugin sessions and 0x1 otherwise; the value goes into every header.
        int serviceType = 0x1;
        if (this.session instanceof PluginMessage) {
            serviceType = 0x1a;
        }

        return serviceType;
    }

    private byte[] buildHeader(byte[] text, byte[] headerData) {
        PacketWriter writer = new PacketWriter();

        writer.writeShortLE(0x1b);
        writer.writeShortLE(8);

        writer.writeInt(0L);
        writer.writeInt(0L);
        writer.writeInt(0L);
        writer.writeInt(0L);

        writer.writeShortLE(0);

        writer.writeByte(3);
        writer.writeInt(0L);

        writer.writeShortLE(sequence);
        writer.writeShortLE(14);
        writer.writeShortLE(sequence);
        writer.writeIntLE(0L);
        writer.writeIntLE(0L);
        writer.writeIntLE(0L);

        writer.writeShortLE(getServiceType());

        // Each header carries the account's current status, mapped to its protocol value.
        writer.writeShortLE(StatusMapper.toProtocol(manager.getRoster()
                .account.status));
        // The declared text length counts the terminating zero byte written after the text.
        writer.writeShortLE(1);
        // Counts the zero terminator written after the text.
        writer.writeShortLE(text.length + 1);

        writer.writeBytes(text);
        writer.writeByte(0);

        if (headerData != null) {
            writer.writeBytes(headerData);
        } else {
            // Reached only from the channel 2 path, where start has already set keyBytes. noBytes
            // writes length 0; markerBytes writes its byte count and bytes.
            writer.writeInt(0L);
            writer.writeInt(0xffffffL);
            writer.writeIntLE(keyBytes.length);
            writer.writeBytes(keyBytes);
        }

        return writer.toByteArray();
    }

    private byte[] buildRecord() {
        Plugin tunnel = ((PluginMessage)session).getPlugin();

        byte[] objectName = ByteUtil.toBytes(Plugin
                .getPluginName());
        byte[] key = tunnel.getPayload();

        Guid guid = Plugin.getGuid();

        // Covers the bytes after this length up to the key: 22 for the guid, the 8 and the name
        // length, then the name, then 4+4+4+2+1 for the fixed fields. A 5-byte name gives 42.
        int len = 22 + objectName.length + 4 + 4 + 4 + 2 + 1;

        PacketWriter writer = new PacketWriter();

        writer.writeShortLE(len);
        writer.writeBytes(guid.getBytes());
        writer.writeShortLE(8);
        writer.writeIntLE(objectName.length);
        writer.writeBytes(objectName);
        writer.writeInt(256L);
        writer.writeInt(0L);
        writer.writeInt(0L);
        writer.writeShort(0);
        writer.writeByte(0);
        writer.writeIntLE(key.length);
        writer.writeBytes(key);

        return writer.toByteArray();
    }

    public final boolean onPacket(Packet response) {
        // A task that expects no reply never consumes packets.
        if (-1 == phase) {
            return false;
        }

        if (!(response instanceof IncomingPacket)) {
            return false;
        }
        IncomingPacket packet = (IncomingPacket)response;

        if (4 != packet.getFamily()) {
            return false;
        }

        if (packet.getSubtype() != 0xc && packet.getSubtype() != 0xb) {
            return false;
        }

        byte[]
                data = packet.getData();

        // The first 11 bytes are the 8-byte cookie, the 2-byte channel and the name-length byte.
        if (data == null || data.length < 11) {
            return false;
        }

        // the reply carries the send time as its cookie
        if ((PacketWriter.getInt(data, 0) & 0xffffffffL)
                != (startTime & 0xffffffffL)) {
            return false;
        }

        // A length byte above 127 reads negative and is rejected, as is a length running past the
        // data.
        int len = data[10];
        if (len < 0 || len > data.length - 11) {
            return false;
        }
        String name = ByteUtil.readString(data, 11, len);

        // Subtype 0xb yields phase 5, which completes the task. Subtype 0xc yields 4, which keeps
        // it waiting until the five-minute limit.
        int flag = (packet.getSubtype() != 0xc) ? 5 : 4;

        boolean nameMatch = peer.getUin().equals(name);
        if (nameMatch) {
            phase = flag;
            if (session != null) {
                session.setResult(phase);
            }
        }

        // A reply naming another uin is left for other tasks.
        return nameMatch;
    }

    public final boolean isComplete() {
        if (-1 == phase) {
            return true;
        }
        // Within 300000 ms of start only phase 5 completes; after that the task completes whatever
        // phase it reached.
        if (System.currentTimeMillis() < startTime + 300000L) {
            return (5 == phase);
        }

        return true;
    }

    public final boolean isExpired() {
        // Never expires; the five-minute limit lives in isComplete.
        return false;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cq");
        markerBytes = "{0946134E-4C7F-11D1-8222-444553540000}".getBytes();
        noBytes = new byte[0];
    }

    public static void staticSuperCleaningRoutine() {}
}
