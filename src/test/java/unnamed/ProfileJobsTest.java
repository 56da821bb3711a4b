/*
 * Checks saving profile details and searching them through the stub server's directory requests.
 * Each save opens a separate connection for its uin and runs a LoginTask on that account. Searches
 * run from uin 1001 as a SessionTask, with one criterion set in SessionInfo.fields by index. The
 * stub sends a 420 reply for every match but the last and a 430 reply for the last match, or for
 * no match at all.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

public class ProfileJobsTest extends ServerTest {
    private TaskManager searcher;

    @Before
    public void signOn() throws Exception {
        searcher = connect("1001");
    }

    /**
     * Birth dates are given as day.month.year. Gender is 2 and the city is "Oslo" for every saved
     * uin, so one city search matches all of them.
     */
    private TaskManager save(String uin, String birthDate) throws Exception {
        TaskManager manager = connect(uin);
        ServerInfo account = manager.getRoster().account;
        account.nick = "Nick" + uin;
        account.firstName = "First" + uin;
        account.lastName = "Last" + uin;
        account.email = uin + "@example.org";
        account.city = "Oslo";
        account.birthDate = birthDate;
        account.gender = 2;
        assertEquals("done", Main.run(manager, new LoginTask(account)));
        return manager;
    }

    private SessionInfo search(int field, String value, String expected) throws Exception {
        SessionInfo search = new SessionInfo();
        search.fields[field] = value;
        assertEquals(expected, Main.run(searcher, new SessionTask(search)));
        return search;
    }

    @Test
    public void birthDateThatDoesNotParseIsLeftOut() throws Exception {
        // A month that is not a number must not stop the save, and the search record then carries
        // age 0.
        save("2002", "1.x.1990");
        assertEquals(0, ((ServerInfo) search(1, "Nick2002", "done").results.firstElement()).age);
    }

    @Test
    public void searchFindsSavedDetailsByNick() throws Exception {
        save("2002", "1.1.2000");
        // The stub compares text criteria regardless of case, so "nick2002" finds "Nick2002".
        SessionInfo search = search(1, "nick2002", "done");
        assertEquals(1, search.results.size());
        ServerInfo user = (ServerInfo) search.results.firstElement();
        assertEquals("2002", user.uin);
        assertEquals("Nick2002", user.nick);
        assertEquals("First2002", user.firstName);
        assertEquals("Last2002", user.lastName);
        assertEquals("2002@example.org", user.email);
        // Status "1" means the stub found 2002 still connected when it built the record.
        assertEquals("1", user.status);
        assertEquals(2, user.gender);
        // A 1 January birthday has already passed on any day of the year, so the stub subtracts
        // nothing and the age is the current year minus 2000.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, user.age);
        assertFalse(user.authRequired);
        assertTrue(search.finished);
    }

    @Test
    public void severalMatchesFinishAfterTheLast() throws Exception {
        save("2002", "1.1.2000");
        save("3003", "1.1.1970");
        final int[] foundAtFinish = new int[1];
        // finish is overridden to record how many results exist when it is called. A count of 2
        // shows that finish waited for the second, last record.
        SessionInfo search = new SessionInfo() {
            public void finish() {
                foundAtFinish[0] = results.size();
            }
        };
        search.fields[5] = "oslo";
        assertEquals("done", Main.run(searcher, new SessionTask(search)));
        assertEquals(2, foundAtFinish[0]);
    }

    @Test
    public void ageRangeAndOnlineOnlyNarrowTheSearch() throws Exception {
        save("2002", "1.1.2000");
        save("3003", "1.1.1970").close();
        // The stub drops a uin only after that client's read thread fails on the closed socket.
        // Searching before that could still count 3003 as online.
        while (server.isConnected("3003")) {
            Thread.sleep(10);
        }
        // "50-" asks for age 50 and up, which only 3003, born 1970, meets. Its status is "0"
        // because it is offline, and it is flagged authRequired because the server lists 3003.
        SessionInfo aged = search(9, "50-", "done");
        assertEquals(1, aged.results.size());
        ServerInfo old = (ServerInfo) aged.results.firstElement();
        assertEquals("3003", old.uin);
        assertEquals("0", old.status);
        assertTrue(old.authRequired);
        // Field 8 set to "1" restricts the search to uins that are online, which leaves only 2002.
        SessionInfo online = search(8, "1", "done");
        assertEquals(1, online.results.size());
        assertEquals("2002", ((ServerInfo) online.results.firstElement()).uin);
    }

    @Test
    public void searchWithoutMatchExpires() throws Exception {
        save("2002", "1.1.2000");
        // With no match, the stub sends one 430 reply with the byte 0x32 and no record. The task
        // then ends "failed" and the search is never marked finished.
        assertFalse(search(1, "nobody", "failed").finished);
    }
}
