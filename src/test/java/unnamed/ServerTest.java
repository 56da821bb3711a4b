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
