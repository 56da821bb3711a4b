/*
 * Holds one contact: the uin it was created with, plus public nick, group, privacy state and
 * online fields that commands and tasks set directly. As an Owner it gives its uin as its name.
 */
package unnamed;

/**
 * A contact: its uin, nick, group and item id on the server.
 */
public class Peer implements Owner {
    private String uin;
    public String nick;
    public int groupId;
    /**
     * Stays 0 until setItemId is called; Main prints it after add and move.
     */
    private int itemId;
    public byte state;
    public boolean authRequired;
    public boolean online;
    private Capabilities capabilities = new Capabilities();

    public Peer(String uin) {
        this.uin = uin;
        // The nick defaults to the uin until a command or task sets it.
        this.nick = uin;
    }

    public String getUin() {
        return uin;
    }

    public String getName() {
        return uin;
    }

    public String getNick() {
        return nick;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setState(byte state, boolean authRequired) {
        this.state = state;
        this.authRequired = authRequired;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    public boolean isOnline() {
        return online;
    }
}
