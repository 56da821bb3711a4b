package unnamed;

/**
 * A message to or from a peer.
 */
public class Connection {
    private Peer peer;

    public Connection(Peer peer) {
        this.peer = peer;
    }

    public Peer getPeer() {
        return peer;
    }
}
