package unnamed;

/**
 * What owns a list item on the server: a peer, named by its uin.
 */
public interface Owner {
    int getGroupId();

    String getName();

    String getNick();

    void setState(byte state, boolean authRequired);
}
