/*
 * Checks authorization messages that one signed-on uin sends to another through the stub server.
 * The sender runs a StatusTask wrapping an AuthMessage, and a Recorder added to the other uin's
 * manager catches the packet the server forwards.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class AuthJobsTest extends ServerTest {
    private TaskManager sender;
    private TaskManager other;

    @Before
    public void signOn() throws Exception {
        sender = connect("1001");
        other = connect("2002");
    }

    @Test
    public void grantReachesTheOtherUinNamingTheSender() throws Exception {
        // The grant is sent as 19/26 and the server forwards it one subtype up, as 19/27. Before
        // forwarding, it puts the sender's uin "1001" in place of the recipient's at the start of
        // the data.
        Recorder received = new Recorder(19, 27);
        other.addTask(received);
        AuthMessage grant = new AuthMessage("2002", "welcome", 4, true);
        assertEquals("done", Main.run(sender, new StatusTask(grant)));

        PacketWriter expected = new PacketWriter();
        expected.writeByteString("1001");
        expected.writeByte(1);
        expected.writeString("welcome");
        assertArrayEquals(expected.toByteArray(), received.await());
    }

    @Test
    public void requestAndFutureGrantGoOutAsTheirSubtypes() throws Exception {
        // Requests are sent as 19/24 and future grants as 19/20, so they are caught at 19/25 and
        // 19/21. Offset 7 is 1 length byte, plus 4 bytes of "1001", plus 2 bytes of reason length.
        Recorder requests = new Recorder(19, 25);
        Recorder futureGrants = new Recorder(19, 21);
        other.addTask(requests);
        other.addTask(futureGrants);
        Main.run(sender, new StatusTask(new AuthMessage("2002", "please", 5, false)));
        Main.run(sender, new StatusTask(new AuthMessage("2002", "later", 6, false)));
        // after the sender's uin "1001" as a byte-length string and the reason's length
        assertEquals("please", ByteUtil.readString(requests.await(), 7, 6));
        assertEquals("later", ByteUtil.readString(futureGrants.await(), 7, 5));
    }
}
