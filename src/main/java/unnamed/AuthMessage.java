/*
 * Carries one authorization message from a console command to a StatusTask; its four fields are
 * set once in the constructor and only read afterwards.
 */
package unnamed;

/**
 * An authorization message: type 4 grants or denies, 5 requests, 6 grants in advance.
 */
public final class AuthMessage {
    private String userId;
    private String reason;
    private int type;
    private boolean granted;

    /**
     * Main sets granted only for type 4 whose flag word is 1, so types 5 and 6 always carry false.
     */
    public AuthMessage(String userId, String reason, int type, boolean granted) {
        this.userId = userId;
        this.reason = reason;
        this.type = type;
        this.granted = granted;
    }

    public String getUserId() {
        return userId;
    }

    public String getReason() {
        return reason;
    }

    public int getType() {
        return type;
    }

    public boolean isGranted() {
        return granted;
    }
}
