package unnamed;

import java.util.Vector;

import org.junit.Before;

import server.Server;

/**
 * Starts a stub server on port 0 for each test; uin 3003 requires authorization.
 */
public abstract class ServerTest {
    protected Server server;
    protected Vector notices = new Vector();

    @Before
    public void startServer() throws Exception {
        server = new Server(0, new String[] {"3003"});
        server.start();
    }

    /**
     * Claims and keeps the packets of one family and subtype.
     */
    static class Recorder extends Task {
        private int family;
        private int subtype;
        private Vector packets = new Vector();

        Recorder(int family, int subtype) {
            this.family = family;
            this.subtype = subtype;
        }

        public void start() {
        }

        public boolean onPacket(Packet packet) {
            boolean mine = packet instanceof IncomingPacket
                    && ((IncomingPacket) packet).getFamily() == family
                    && ((IncomingPacket) packet).getSubtype() == subtype;
            if (mine) {
                packets.addElement(packet.getData());
            }
            return mine;
        }

        public boolean isComplete() {
            return false;
        }

        public boolean isExpired() {
            return false;
        }

        /**
         * The data of the first packet kept, waiting 3 seconds at most.
         */
        byte[] await() throws InterruptedException {
            for (int i = 0; i < 300 && packets.isEmpty(); i++) {
                Thread.sleep(10);
            }
            return (byte[]) packets.firstElement();
        }
    }

    /**
     * A manager signed on as uin, whose roster records the notices it is shown.
     */
    protected TaskManager connect(String uin) throws Exception {
        ItemList roster = new ItemList(uin) {
            public void showNotice(Notice notice) {
                notices.addElement(Integer.valueOf(notice.number));
            }
        };
        roster.account = new ServerInfo(roster);
        TaskManager manager = new TaskManager(roster);
        manager.connect("localhost", server.getPort());
        while (!server.isConnected(uin)) {
            Thread.sleep(10);
        }
        return manager;
    }
}
