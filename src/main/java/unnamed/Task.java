package unnamed;

/**
 * A request to the server and the handling of its replies. The manager sets manager, starts the
 * task and offers it each packet read until the task is complete or expired.
 */
public abstract class Task {
    protected TaskManager manager;

    public final void send(Packet packet) {
        manager.send(packet);
    }

    public abstract void start();

    /**
     * True when the packet was for this task; later tasks are not offered it.
     */
    public abstract boolean onPacket(Packet packet);

    public abstract boolean isComplete();

    public abstract boolean isExpired();
}
