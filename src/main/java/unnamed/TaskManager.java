package unnamed;

/**
 * Keeps the tasks that wait for the server's replies.
 */
public final class TaskManager {
    private Roster roster;

    public TaskManager(Roster roster) {
        this.roster = roster;
    }

    public Roster getRoster() {
        return roster;
    }

    public void send(Packet packet) {
    }
}
