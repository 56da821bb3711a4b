package unnamed;

/**
 * A text message; result is 4 once the server accepted it and 5 once the peer answered.
 */
public class SecureConnection extends Connection {
    private String text;
    public int result;

    public SecureConnection(Peer peer, String text) {
        super(peer);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
