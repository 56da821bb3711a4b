package unnamed;

import java.util.Vector;

/**
 * A group of the contact list: its id, name and member peers.
 */
public class Item {
    public int id;
    public String name;
    public Vector members = new Vector();

    public Item(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
