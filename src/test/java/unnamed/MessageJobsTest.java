/*
 * Checks message sending between uins 1001 and 2002 through HandshakeTask and the stub server. The
 * server acknowledges a 4/6 message with 4/0xc, which carries the cookie, channel and recipient,
 * and delivers it to the recipient as 4/7; 4/0xb is passed on as 4/0xb. In the sent data the
 * cookie takes bytes 0 to 7, the channel is the short at 8, and the recipient's uin follows a
 * length byte at 10. Recorders on either manager catch the forwarded packets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MessageJobsTest extends ServerTest {
    private TaskManager requester;
    private TaskManager peerManager;

    @Before
    public void signOn() throws Exception {
        requester = connect("1001");
        peerManager = connect("2002");
    }

    @Test
    public void textMessageIsAccepted() throws Exception {
        SecureConnection message = new SecureConnection(new Peer("2002"), "hello");
        assertEquals("sent", Main.run(requester, new HandshakeTask(message)));
        assertEquals(4, message.result);
    }

    @Test
    public void messageWithoutTextIsSentAndAcknowledged() throws Exception {
        HandshakeTask task = new HandshakeTask(new Connection(new Peer("2002")));
        assertEquals("sent", Main.run(requester, task));
    }

    @Test
    public void pluginRequestIsAnsweredWithItsCookie() throws Exception {
        // The recorder sits on the requester, because the plugin answer comes back from 2002's
        // side as 4/0xb. On the way, the server has put "2002" as the uin at offset 10.
        Recorder answers = new Recorder(4, 0xb);
        requester.addTask(answers);
        PluginMessage request = new PluginMessage(new Peer("2002"), "hi",
                new Plugin(true, 0, 0, ByteUtil.toBytes("data")));
        // The test expects the first 4 cookie bytes to equal the clock in milliseconds at sending,
        // cut to 32 bits. Both bounds are therefore masked the same way.
        long before = System.currentTimeMillis() & 0xffffffffL;
        assertEquals("done", Main.run(requester, new HandshakeTask(request)));

        byte[] answer = answers.await();
        long cookie = PacketWriter.getInt(answer, 0) & 0xffffffffL;
        assertTrue(cookie >= before && cookie <= (System.currentTimeMillis() & 0xffffffffL));
        assertEquals("2002", ByteUtil.readString(answer, 11, answer[10]));
        assertEquals("data", ByteUtil.readString(answer, answer.length - 4, 4));
    }

    @Test
    public void option173SendsType2MessageOnChannel2() throws Exception {
        Recorder received = new Recorder(4, 7);
        peerManager.addTask(received);
        Peer peer = new Peer("2002");
        peer.online = true;
        peer.getCapabilities().add(16);
        // The option is switched on through a static call, so the finally block switches it off
        // again. Otherwise it would carry into later tests.
        ContextManager.setEnabled(173, true);
        try {
            SecureConnection message = new SecureConnection(peer, "hello");
            Main.run(requester, new HandshakeTask(message));
            assertEquals(4, message.result);
            // The short at offset 8 is the channel, so the online peer with capability 16 must get
            // the message on channel 2.
            assertEquals(2, PacketWriter.getShort(received.await(), 8));
        } finally {
            ContextManager.setEnabled(173, false);
        }
    }

    /**
     * Builds a 4/0xc acknowledgement laid out like the stub's: the cookie int and a zero int fill
     * the 8 cookie bytes, then channel 1, then the uin as a byte-length string.
     */
    private static IncomingPacket acknowledgement(int cookie, String uin) {
        PacketWriter writer = new PacketWriter();
        writer.writeInt(cookie);
        writer.writeInt(0L);
        writer.writeShort(1);
        writer.writeByteString(uin);
        return new IncomingPacket(4, 0xc, writer.toByteArray());
    }

    @Test
    public void acknowledgementForAnotherUinOrCookieIsNotClaimed() throws Exception {
        Recorder received = new Recorder(4, 7);
        peerManager.addTask(received);
        HandshakeTask task = new HandshakeTask(new SecureConnection(new Peer("2002"), "hello"));
        // The task is added directly rather than through Main.run, so the test can hand it packets
        // itself. The cookie is read from the first 4 bytes the peer received.
        requester.addTask(task);
        int cookie = PacketWriter.getInt(received.await(), 0);

        // Only an acknowledgement matching both the cookie and the recipient uin may be claimed. A
        // different uin, or the cookie plus 1, must be left for other tasks.
        assertFalse(task.onPacket(acknowledgement(cookie, "3003")));
        assertFalse(task.onPacket(acknowledgement(cookie + 1, "2002")));
        assertTrue(task.onPacket(acknowledgement(cookie, "2002")));
    }
}
