package unnamed;

import java.util.Hashtable;
import java.util.Random;

/**
 * The own contact list: the own uin and details, and each peer's id on the visible, invisible and
 * ignore lists (0 when not on one). update and showNotice are its view: they print to the console.
 */
public abstract class Roster {
    public String ownUin;
    public ServerInfo account;
    private Hashtable visibleIds = new Hashtable();
    private Hashtable invisibleIds = new Hashtable();
    private Hashtable ignoreIds = new Hashtable();
    private Random random = new Random();

    public Roster(String ownUin) {
        this.ownUin = ownUin;
    }

    public int getVisibleId(Peer peer) {
        return getId(visibleIds, peer);
    }

    public int getInvisibleId(Peer peer) {
        return getId(invisibleIds, peer);
    }

    public int getIgnoreId(Peer peer) {
        return getId(ignoreIds, peer);
    }

    public void setVisibleId(Peer peer, int id) {
        visibleIds.put(peer.getUin(), Integer.valueOf(id));
    }

    public void setInvisibleId(Peer peer, int id) {
        invisibleIds.put(peer.getUin(), Integer.valueOf(id));
    }

    public void setIgnoreId(Peer peer, int id) {
        ignoreIds.put(peer.getUin(), Integer.valueOf(id));
    }

    private static int getId(Hashtable ids, Peer peer) {
        Integer id = (Integer) ids.get(peer.getUin());
        return id == null ? 0 : id.intValue();
    }

    /**
     * The group whose id is the owner's group id.
     */
    public abstract Item findGroup(Owner owner);

    /**
     * A random id 1..0x7fff that nothing here holds yet.
     */
    public int nextItemId() {
        int id;
        do {
            id = 1 + random.nextInt(0x7fff);
        } while (isUsed(id));
        return id;
    }

    protected boolean isUsed(int id) {
        Integer key = Integer.valueOf(id);
        return visibleIds.contains(key) || invisibleIds.contains(key) || ignoreIds.contains(key);
    }

    public void update(Peer peer) {
        System.out.println(peer.getUin() + " visible " + getVisibleId(peer) + " invisible "
                + getInvisibleId(peer) + " ignore " + getIgnoreId(peer));
    }

    /**
     * The program holds no notice texts: the number is shown.
     */
    public void showNotice(Notice notice) {
        System.out.println("notice " + notice.number);
    }
}
