/*
 * Adds contact-list groups to the roster. findGroup finds a group by id with a linear scan and
 * returns null when none matches. isUsed widens the base check, so nextItemId also avoids every
 * group id and every member's item id, not just the privacy-list ids.
 */
package unnamed;

import java.util.Vector;

/**
 * The roster with its groups, each an Item holding its member peers.
 */
public class ItemList extends Roster {
    public Vector groups = new Vector();

    public ItemList(String ownUin) {
        super(ownUin);
    }

    public Item findGroup(Owner owner) {
        return findGroup(owner.getGroupId());
    }

    public Item findGroup(int id) {
        for (int i = 0; i < groups.size(); i++) {
            Item group = (Item) groups.elementAt(i);
            if (group.id == id) {
                return group;
            }
        }
        return null;
    }

    protected boolean isUsed(int id) {
        for (int i = 0; i < groups.size(); i++) {
            Item group = (Item) groups.elementAt(i);
            if (group.id == id) {
                return true;
            }
            // Member item ids share one number space with group ids, so a clash with either counts
            // as used.
            for (int j = 0; j < group.members.size(); j++) {
                if (((Peer) group.members.elementAt(j)).getItemId() == id) {
                    return true;
                }
            }
        }
        return super.isUsed(id);
    }
}
