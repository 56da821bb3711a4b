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
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Server extends Thread {
    private ServerSocket socket;
    private Vector authRequired = new Vector();
    private Hashtable clients = new Hashtable();
    private Hashtable items = new Hashtable();
    private Hashtable profiles = new Hashtable();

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

    /** The texts of a search record: nick, first name, last name, email. */
    private static final int[] RECORD_TEXTS = {340, 320, 330, 350};

    private static int le(DataInputStream in, int length) throws IOException {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value |= in.readUnsignedByte() << 8 * i;
        }
        return value;
    }

    private static void le(ByteArrayOutputStream out, int value, int length) {
        for (int i = 0; i < length; i++) {
            out.write(value >> 8 * i);
        }
    }

    private static byte[] bytes(Hashtable profile, int field) {
        return (byte[]) profile.get(Integer.valueOf(field));
    }

    private static String text(Hashtable profile, int field) {
        return new String(bytes(profile, field));
    }

    /**
     * Whole years since the saved birth date (LE year, month, day); 0 without one.
     */
    private static int age(Hashtable profile) throws IOException {
        byte[] birth = bytes(profile, 570);
        if (birth == null) {
            return 0;
        }
        DataInputStream in = stream(birth);
        int year = le(in, 2);
        int monthDay = le(in, 2) * 100 + le(in, 2);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - year;
        if ((now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH) < monthDay) {
            age--;
        }
        return age;
    }

    private static byte[] read(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static boolean hasTlv(byte[] tlvs, int type) throws IOException {
        DataInputStream in = stream(tlvs);
        while (in.available() > 0) {
            if (in.readUnsignedShort() == type) {
                return true;
            }
            in.skipBytes(in.readUnsignedShort());
        }
        return false;
    }

    private static DataInputStream stream(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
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
                            DataInputStream snac = stream(payload);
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
                editItems(subtype, requestId, stream(data));
            } else if (family == 19 && (subtype == 17 || subtype == 18)) {
                System.out.println(uin + (subtype == 17 ? " opens" : " closes") + " an edit");
            } else if (family == 19 && (subtype == 20 || subtype == 24 || subtype == 26)) {
                // authorization: future grant, request, grant or deny; forwarded as subtype + 1
                DataInputStream in = stream(data);
                String to = new String(read(in, in.readUnsignedByte()));
                String flag = subtype == 26 ? " flag " + in.readByte() : "";
                System.out.println(uin + " sends authorization 19/" + subtype + " to " + to + flag
                        + " reason '" + new String(read(in, in.readUnsignedShort())) + "'"
                        + forward(to, 19, subtype + 1, requestId, data, 0));
            } else if (family == 4 && (subtype == 6 || subtype == 0xb)) {
                message(subtype, requestId, data);
            } else if (family == 0x15 && subtype == 2) {
                directory(requestId, stream(data));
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
                    + " cookie " + Long.toHexString(stream(data).readLong())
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

        /**
         * 0x15/0x02 of type 2000: subtype 3130 saves the sender's details, LE TLVs up to gender
         * 380 and then the email, kept as 350; subtype 1375 searches them. Replies: type 2010.
         */
        private void directory(int requestId, DataInputStream in) throws IOException {
            // TLV type and length, then LE length and uin
            in.skipBytes(10);
            int type = le(in, 2);
            int sequence = le(in, 2);
            int subtype = le(in, 2);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (type == 2000 && subtype == 3130) {
                Hashtable profile = new Hashtable();
                for (int tlv = 0; tlv != 380;) {
                    tlv = le(in, 2);
                    profile.put(Integer.valueOf(tlv), read(in, le(in, 2)));
                }
                profile.put(Integer.valueOf(350), read(in, le(in, 2)));
                profiles.put(uin, profile);
                System.out.println(uin + " saves details, nick '" + text(profile, 340) + "'");
                le(body, 3135, 2);
                body.write(10);
                reply(requestId, sequence, body);
            } else if (type == 2000 && subtype == 1375) {
                Hashtable criteria = new Hashtable();
                while (in.available() > 0) {
                    int tlv = le(in, 2);
                    criteria.put(Integer.valueOf(tlv), read(in, le(in, 2)));
                }
                Vector found = new Vector();
                for (Enumeration e = profiles.keys(); e.hasMoreElements();) {
                    String user = (String) e.nextElement();
                    if (matches(user, criteria)) {
                        found.addElement(user);
                    }
                }
                System.out.println(uin + " searches, found " + found);
                if (found.isEmpty()) {
                    le(body, 430, 2);
                    body.write(0x32);
                    reply(requestId, sequence, body);
                }
                for (int i = 0; i < found.size(); i++) {
                    String user = (String) found.elementAt(i);
                    Hashtable profile = (Hashtable) profiles.get(user);
                    ByteArrayOutputStream record = new ByteArrayOutputStream();
                    le(record, Integer.parseInt(user), 4);
                    for (int j = 0; j < RECORD_TEXTS.length; j++) {
                        byte[] value = bytes(profile, RECORD_TEXTS[j]);
                        le(record, value.length, 2);
                        record.write(value);
                    }
                    record.write(authRequired.contains(user) ? 0 : 1);
                    le(record, clients.containsKey(user) ? 1 : 0, 2);
                    record.write(bytes(profile, 380)[0]);
                    le(record, age(profile), 2);

                    boolean last = i == found.size() - 1;
                    body = new ByteArrayOutputStream();
                    le(body, last ? 430 : 420, 2);
                    body.write(10);
                    le(body, record.size(), 2);
                    record.writeTo(body);
                    if (last) {
                        le(body, 0, 4);
                    }
                    reply(requestId, sequence, body);
                }
            } else {
                System.out.println(uin + " sent directory request " + type + "/" + subtype
                        + ", not handled");
            }
        }

        /**
         * Every criterion given must match: uin 310, age range 360, gender 380, online only 560,
         * keyword 550 in any text; the others are texts equal but for case.
         */
        private boolean matches(String user, Hashtable criteria) throws IOException {
            Hashtable profile = (Hashtable) profiles.get(user);
            for (Enumeration e = criteria.keys(); e.hasMoreElements();) {
                Integer key = (Integer) e.nextElement();
                byte[] value = (byte[]) criteria.get(key);
                boolean match;
                switch (key.intValue()) {
                    case 310:
                        match = le(stream(value), 4) == Integer.parseInt(user);
                        break;
                    case 360:
                        DataInputStream range = stream(value);
                        int age = age(profile);
                        match = age >= le(range, 2) && age <= le(range, 2);
                        break;
                    case 380:
                        match = value[0] == bytes(profile, 380)[0];
                        break;
                    case 560:
                        match = value[0] == 0 || clients.containsKey(user);
                        break;
                    case 550:
                        match = false;
                        for (Enumeration f = profile.keys(); f.hasMoreElements();) {
                            int field = ((Integer) f.nextElement()).intValue();
                            match |= field != 380 && field != 570 && text(profile, field)
                                    .toLowerCase().contains(new String(value).toLowerCase());
                        }
                        break;
                    default:
                        match = new String(value).equalsIgnoreCase(text(profile, key.intValue()));
                }
                if (!match) {
                    return false;
                }
            }
            return true;
        }

        private void reply(int requestId, int sequence, ByteArrayOutputStream body)
                throws IOException {
            ByteArrayOutputStream tlv = new ByteArrayOutputStream();
            le(tlv, 8 + body.size(), 2);
            le(tlv, Integer.parseInt(uin), 4);
            le(tlv, 2010, 2);
            le(tlv, sequence, 2);
            body.writeTo(tlv);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            new DataOutputStream(data).writeInt(1 << 16 | tlv.size());
            tlv.writeTo(data);
            send(0x15, 3, requestId, data.toByteArray());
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
