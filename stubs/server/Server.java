/*
 * Stand-in for the messaging server, which cannot be had here. It keeps in memory, per uin, the
 * list items, the saved profile and whether the uin is connected, answers the requests the client
 * sends and prints one line per request. Start: server.Server PORT [UIN...]; the uins listed
 * require authorization. Tests start it on port 0 and read the port it took.
 */
package server;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class Server extends Thread {
    private ServerSocket socket;
    private Vector authRequired = new Vector();
    private Hashtable clients = new Hashtable();
    private Hashtable items = new Hashtable();

    public Server(int port, String[] authRequired) throws IOException {
        socket = new ServerSocket(port);
        for (int i = 0; i < authRequired.length; i++) {
            this.authRequired.addElement(authRequired[i]);
        }
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        String[] uins = new String[args.length - 1];
        System.arraycopy(args, 1, uins, 0, uins.length);
        Server server = new Server(Integer.parseInt(args[0]), uins);
        System.out.println("listening on port " + server.getPort());
        server.run();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public synchronized boolean isConnected(String uin) {
        return clients.containsKey(uin);
    }

    public void run() {
        try {
            while (true) {
                new Client(socket.accept()).start();
            }
        } catch (IOException e) {
            System.out.println("server stopped: " + e.getMessage());
        }
    }

    private static byte[] read(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static boolean hasTlv(byte[] tlvs, int type) throws IOException {
        DataInputStream in = stream(tlvs, 0);
        while (in.available() > 0) {
            if (in.readUnsignedShort() == type) {
                return true;
            }
            in.skipBytes(in.readUnsignedShort());
        }
        return false;
    }

    private static DataInputStream stream(byte[] data, int offset) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
    }

    /** One connected client, read on its own thread. */
    private class Client extends Thread {
        private Socket socket;
        private DataOutputStream out;
        private String uin;
        private int sequence;

        Client(Socket socket) {
            this.socket = socket;
            setDaemon(true);
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                while (true) {
                    in.readByte();
                    int channel = in.readByte();
                    in.readShort();
                    byte[] payload = new byte[in.readUnsignedShort()];
                    in.readFully(payload);
                    synchronized (Server.this) {
                        if (channel == 1) {
                            // int 1, then TLV 1 holding the uin
                            uin = new String(payload, 8, payload.length - 8);
                            clients.put(uin, this);
                            System.out.println(uin + " signed on");
                        } else {
                            DataInputStream snac = stream(payload, 0);
                            int family = snac.readUnsignedShort();
                            int subtype = snac.readUnsignedShort();
                            snac.readShort();
                            handle(family, subtype, snac.readInt(),
                                    Arrays.copyOfRange(payload, 10, payload.length));
                        }
                    }
                }
            } catch (IOException e) {
                synchronized (Server.this) {
                    if (uin != null && clients.get(uin) == this) {
                        clients.remove(uin);
                        System.out.println(uin + " signed off");
                    }
                }
            }
        }

        private void handle(int family, int subtype, int requestId, byte[] data)
                throws IOException {
            if (family == 19 && subtype >= 8 && subtype <= 10) {
                editItems(subtype, requestId, stream(data, 0));
            } else if (family == 19 && (subtype == 17 || subtype == 18)) {
                System.out.println(uin + (subtype == 17 ? " opens" : " closes") + " an edit");
            } else if (family == 4 && (subtype == 6 || subtype == 0xb)) {
                message(subtype, requestId, data);
            } else {
                System.out.println(uin + " sent " + family + "/" + subtype + ", not handled");
            }
        }

        /**
         * 19/8 adds, 19/9 updates, 19/10 deletes list items, each keyed by its group id and item
         * id; the master group 0/0 is always there. Replies 19/14 with a status per item.
         */
        private void editItems(int subtype, int requestId, DataInputStream in) throws IOException {
            Hashtable own = (Hashtable) items.get(uin);
            if (own == null) {
                own = new Hashtable();
                items.put(uin, own);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            while (in.available() > 0) {
                String name = new String(read(in, in.readUnsignedShort()));
                String key = in.readUnsignedShort() + "/" + in.readUnsignedShort();
                int type = in.readUnsignedShort();
                byte[] tlvs = read(in, in.readUnsignedShort());
                boolean there = own.containsKey(key) || key.equals("0/0");
                int status;
                if (subtype == 8) {
                    status = there ? 3 : type == 0 && authRequired.contains(name)
                            && !hasTlv(tlvs, 0x66) ? 14 : 0;
                } else {
                    status = there ? 0 : 2;
                }
                if (status == 0 && subtype == 10) {
                    own.remove(key);
                } else if (status == 0) {
                    own.put(key, name);
                }
                System.out.println(uin + (subtype == 8 ? " adds" : subtype == 9 ? " updates"
                        : " deletes") + " item " + key + " type " + type + " '" + name + "': "
                        + status);
                reply.write(status >> 8);
                reply.write(status);
            }
            send(19, 14, requestId, reply.toByteArray());
        }

        /**
         * 4/6 is acknowledged with 4/0xc (cookie, channel, recipient) and reaches the recipient as
         * 4/7; 4/0xb reaches it as 4/0xb.
         */
        private void message(int subtype, int requestId, byte[] data) throws IOException {
            String to = new String(data, 11, data[10]);
            if (subtype == 6) {
                send(4, 0xc, requestId, Arrays.copyOf(data, 11 + data[10]));
            }
            System.out.println(uin + " sends 4/" + subtype + " on channel " + data[9] + " to " + to
                    + " cookie " + Long.toHexString(stream(data, 0).readLong())
                    + forward(to, 4, subtype == 6 ? 7 : 0xb, requestId, data, 10));
        }

        /**
         * Passes the data on to uin to, if connected, with the sender's uin in place of the
         * byte-length uin at offset.
         */
        private String forward(String to, int family, int subtype, int requestId, byte[] data,
                int offset) throws IOException {
            Client client = (Client) clients.get(to);
            if (client == null) {
                return ", not connected";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(data, 0, offset);
            out.write(uin.length());
            out.write(uin.getBytes());
            int after = offset + 1 + data[offset];
            out.write(data, after, data.length - after);
            client.send(family, subtype, requestId, out.toByteArray());
            return ", forwarded";
        }

        synchronized void send(int family, int subtype, int requestId, byte[] data)
                throws IOException {
            out.writeByte(0x2a);
            out.writeByte(2);
            out.writeShort(++sequence);
            out.writeShort(10 + data.length);
            out.writeShort(family);
            out.writeShort(subtype);
            out.writeShort(0);
            out.writeInt(requestId);
            out.write(data);
            out.flush();
        }
    }
}
