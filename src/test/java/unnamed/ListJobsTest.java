/*
 * Checks roster editing against the stub server, which keeps each uin's items keyed by group id
 * and item id. Both helpers first change the local lists and then run a StateMachineTask whose
 * mode picks the change: 1 adds, 2 removes, 3 renames, and the three-argument form moves a
 * contact. Refusals show up as notice numbers, which ServerTest's overridden showNotice collects
 * in notices.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ListJobsTest extends ServerTest {
    private TaskManager manager;
    private ItemList roster;

    @Before
    public void signOn() throws Exception {
        manager = connect("1001");
        roster = (ItemList) manager.getRoster();
    }

    /**
     * The group takes its id from nextItemId and is placed in roster.groups before the add runs.
     * The run must end "done", so a refused add fails the test right here.
     */
    private Item group(String name) throws Exception {
        Item group = new Item(roster.nextItemId(), name);
        roster.groups.addElement(group);
        assertEquals("done", Main.run(manager, new StateMachineTask(group, 1)));
        return group;
    }

    private Peer contact(String uin, Item group) throws Exception {
        Peer peer = new Peer(uin);
        peer.groupId = group.id;
        group.members.addElement(peer);
        assertEquals("done", Main.run(manager, new StateMachineTask(roster, peer, 1)));
        return peer;
    }

    /**
     * Running command 2 twice toggles the visible list. The first run leaves a nonzero
     * visible-list id, and the second brings it back to 0.
     */
    @Test
    public void visibleListAddThenRemoveRestoresZero() throws Exception {
        Peer peer = new Peer("2002");
        assertEquals("done", Main.run(manager, new CommandTask(2, peer)));
        assertTrue(roster.getVisibleId(peer) != 0);
        assertEquals("done", Main.run(manager, new CommandTask(2, peer)));
        assertEquals(0, roster.getVisibleId(peer));
    }

    @Test
    public void listRemovalTheServerRefusesLeavesRoster() throws Exception {
        Peer peer = new Peer("2002");
        // The id 77 is set only on the client; the server never stored it, so it refuses the
        // change. The task still ends "done", and the local ignore id must stay 77.
        roster.setIgnoreId(peer, 77);
        assertEquals("done", Main.run(manager, new CommandTask(14, peer)));
        assertEquals(77, roster.getIgnoreId(peer));
    }

    @Test
    public void addGroupAndContact() throws Exception {
        // Uin 2002 is not on the server's authorization list, so the add is accepted at once and
        // the contact is not flagged.
        Peer peer = contact("2002", group("Friends"));
        assertTrue(peer.getItemId() != 0);
        assertEquals(2, peer.state);
        assertEquals(false, peer.authRequired);
    }

    @Test
    public void contactNeedingAuthorizationIsAddedAsMode5() throws Exception {
        // ServerTest starts the server with 3003 as its only uin needing authorization. The stub
        // answers a contact add for it that lacks TLV 0x66 with status 14. The contact still ends
        // with state 2 and a nonzero item id, now flagged authRequired.
        Peer peer = contact("3003", group("Friends"));
        assertTrue(peer.getItemId() != 0);
        assertEquals(2, peer.state);
        assertEquals(true, peer.authRequired);
    }

    @Test
    public void removeContactAndGroup() throws Exception {
        // The contact is removed before its group, and each one is taken out of the local list
        // before its task runs. An empty notices vector shows that neither removal was refused.
        Item group = group("Friends");
        Peer peer = contact("2002", group);
        group.members.removeElement(peer);
        assertEquals("done", Main.run(manager, new StateMachineTask(roster, peer, 2)));
        roster.groups.removeElement(group);
        assertEquals("done", Main.run(manager, new StateMachineTask(group, 2)));
        assertEquals(0, notices.size());
    }

    @Test
    public void removingContactTheServerLacksGivesNotice154() throws Exception {
        Peer peer = new Peer("2002");
        peer.groupId = group("Friends").id;
        // Item id 5 was never added on the server, so the delete finds no key for it and gets
        // status 2. The task then ends "failed" and shows notice 154.
        peer.setItemId(5);
        assertEquals("failed", Main.run(manager, new StateMachineTask(roster, peer, 2)));
        assertEquals(Integer.valueOf(154), notices.lastElement());
    }

    @Test
    public void takenGroupIdGivesNotice155() throws Exception {
        // The new group reuses the id of one the server already holds, so the add hits an existing
        // key and gets status 3, which becomes notice 155.
        Item taken = new Item(group("Friends").id, "Work");
        assertEquals("failed", Main.run(manager, new StateMachineTask(taken, 1)));
        assertEquals(Integer.valueOf(155), notices.lastElement());
    }

    @Test
    public void renameContactAndGroup() throws Exception {
        Item group = group("Friends");
        Peer peer = contact("2002", group);
        peer.nick = "Bob";
        // Both renames change items the server already holds, so each run must end "done".
        assertEquals("done", Main.run(manager, new StateMachineTask(roster, peer, 3)));
        group.name = "Family";
        assertEquals("done", Main.run(manager, new StateMachineTask(group, 3)));
    }

    @Test
    public void moveContactToAnotherGroup() throws Exception {
        Item from = group("Friends");
        Item to = group("Work");
        Peer peer = contact("2002", from);
        int oldId = peer.getItemId();
        from.members.removeElement(peer);
        to.members.addElement(peer);
        // The move leaves the contact with a nonzero item id that differs from the one it had in
        // the old group.
        assertEquals("done", Main.run(manager, new StateMachineTask(peer, from, to)));
        assertTrue(peer.getItemId() != 0 && peer.getItemId() != oldId);
    }
}
