package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * The connection to the server and the tasks that wait for its replies. Frames: byte 0x2a, byte
 * channel, short sequence, short length, payload; channel 1 signs on, channel 2 carries one SNAC.
 */
public final class TaskManager implements Runnable {
    private Roster roster;
    private Vector tasks = new Vector();
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private int sequence;

    public TaskManager(Roster roster) {
        this.roster = roster;
    }

    public Roster getRoster() {
        return roster;
    }

    /**
     * Connects, signs on with the own uin and starts the reader thread.
     */
    public void connect(String host, int port) throws IOException {
        socket = new Socket(host, port);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();

        PacketWriter signOn = new PacketWriter();
        signOn.writeInt(1L);
        signOn.writeTlv(1, ByteUtil.toBytes(roster.ownUin));
        writeFrame(1, signOn.toByteArray());

        Thread reader = new Thread(this);
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Closes the connection: the server counts the own uin as gone.
     */
    public void close() throws IOException {
        socket.close();
    }

    public synchronized void addTask(Task task) {
        task.manager = this;
        tasks.addElement(task);
        task.start();
    }

    public void send(Packet packet) {
        writeFrame(2, ((IncomingPacket) packet).toByteArray());
    }

    private synchronized void writeFrame(int channel, byte[] payload) {
        PacketWriter frame = new PacketWriter();
        frame.writeByte(0x2a);
        frame.writeByte(channel);
        frame.writeShort(++sequence);
        frame.writeShort(payload.length);
        frame.writeBytes(payload);
        try {
            frame.writeTo(out);
        } catch (IOException e) {
            System.out.println("send failed: " + e.getMessage());
        }
    }

    public void run() {
        try {
            while (true) {
                in.readByte();
                int channel = in.readByte();
                in.readShort();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                if (channel == 2) {
                    dispatch(toPacket(payload));
                }
            }
        } catch (IOException e) {
            System.out.println("disconnected");
        }
    }

    private static Packet toPacket(byte[] snac) {
        int family = PacketWriter.getShort(snac, 0);
        int subtype = PacketWriter.getShort(snac, 2);
        byte[] data = new byte[snac.length - 10];
        System.arraycopy(snac, 10, data, 0, data.length);
        if (family == 0x15 && subtype == 0x03) {
            return new ReceivedPacket(data);
        }
        return new IncomingPacket(family, subtype, PacketWriter.getInt(snac, 6) & 0xffffffffL, data);
    }

    /**
     * A peer's plugin request is an unclaimed 4/7 on channel 2 whose header names service type
     * 0x1a. It is answered to that peer with the request's cookie, text and payload.
     */
    private void answerPluginRequest(IncomingPacket packet) {
        byte[] data = packet.getData();
        if (packet.getFamily() != 4 || packet.getSubtype() != 7
                || PacketWriter.getShort(data, 8) != 2) {
            return;
        }
        // TLV 5 follows the uin; its own TLVs start after a short, the 8-byte cookie and the GUID
        int offset = 11 + data[10] + 4 + 26;
        while (PacketWriter.getShort(data, offset) != 10001) {
            offset += 4 + PacketWriter.getShort(data, offset + 2);
        }
        int header = offset + 4;
        if (PacketWriter.getShortLE(data, header + 45) != 0x1a) {
            return;
        }
        // the text and its zero, then the plugin record, whose length leaves out the payload
        int textLength = PacketWriter.getShortLE(data, header + 51);
        int record = header + 53 + textLength;
        int payload = record + 2 + PacketWriter.getShortLE(data, record);
        byte[] bytes = new byte[PacketWriter.getIntLE(data, payload)];
        System.arraycopy(data, payload + 4, bytes, 0, bytes.length);

        Plugin plugin = new Plugin(false, PacketWriter.getInt(data, 0),
                PacketWriter.getInt(data, 4), bytes);
        Peer peer = new Peer(ByteUtil.readString(data, 11, data[10]));
        addTask(new HandshakeTask(new PluginMessage(peer,
                ByteUtil.readString(data, header + 53, textLength), plugin)));
    }

    /**
     * Offers the packet to the kept tasks in order until one claims it, answers an unclaimed plugin
     * request, then drops the complete (checked first) and the expired ones.
     */
    private synchronized void dispatch(Packet packet) {
        boolean claimed = false;
        for (int i = 0; i < tasks.size() && !claimed; i++) {
            claimed = ((Task) tasks.elementAt(i)).onPacket(packet);
        }
        if (!claimed && packet instanceof IncomingPacket) {
            answerPluginRequest((IncomingPacket) packet);
        }

        for (int i = tasks.size() - 1; i >= 0; i--) {
            Task task = (Task) tasks.elementAt(i);
            if (task.isComplete() || task.isExpired()) {
                tasks.removeElementAt(i);
            }
        }
    }
}
