/*
 * Adds or removes one roster entry for a peer: the visible, invisible or ignore entry, chosen by
 * action 2, 3 or 14. It does this with a family 19 request and, on a zero-status reply, stores the
 * resulting id in the roster. start looks up the existing id and either sends subtype 8 with a
 * fresh id or sends subtype 10, then records the send time. onPacket consumes the family 19
 * subtype 14 reply. isComplete turns true after any such reply, and isExpired turns true 3 seconds
 * after sending.
 */
package unnamed;

import multime.MultiME;

public final class CommandTask extends Task {
    /**
     * Counts consumed subtype 14 replies; one is enough for isComplete.
     */
    private int doneCount = 0;
    private Peer target;
    private int action;
    private int mode;
    /**
     * Roster item id: the fresh id when adding, or 0 after a removal is sent, so a successful
     * reply writes 0 back.
     */
    private int value;
    private long sentTime;

    static {
        MultiME.classLoaded("cr");
    }

    public CommandTask(int action, Peer target) {
        this.action = action;
        this.target = target;
    }

    public final void start() {
        // Any action other than 2, 3 or 14 keeps value at 0 and so always takes the add path.
        value = 0;
        switch (action) {
            case 2:
                value = manager.getRoster()
                        .getVisibleId(target);
                break;
            case 3:
                value = manager.getRoster()
                        .getInvisibleId(target);
                break;
            case 14:
                value = manager.getRoster()
                        .getIgnoreId(target);
                break;
        }

        // without an existing id a new item is added, otherwise it is removed
        if (value == 0) {
            value = manager.getRoster().nextItemId();
            mode = 0;
        } else {
            mode = 1;
        }

        PacketWriter writer = new PacketWriter();

        // Body: peer uin string, a zero short, the item id, the action code and a zero
        // little-endian short.
        writer.writeString(target.getUin());
        writer.writeShort(0);
        writer.writeShort(value);

        writer.writeShort(action);
        writer.writeShortLE(0);

        IncomingPacket message = null;
        switch (mode) {
            case 0:
                message = new IncomingPacket(19, 8, writer.toByteArray());
                break;
            case 1:
                message = new IncomingPacket(19, 10, writer.toByteArray());
                // Cleared so that onPacket stores 0 in the roster when the removal succeeds.
                value = 0;
                break;
        }
        send(message);

        sentTime = System.currentTimeMillis();
    }

    public final boolean onPacket(Packet p) {

        if (p instanceof IncomingPacket) {
            IncomingPacket packet = (IncomingPacket) p;

            if (packet.getFamily() != 19
                    || packet.getSubtype() != 14) {
                return false;
            }

            // A nonzero status still counts as done in isComplete but leaves the roster unchanged.
            int status = PacketWriter.getShortLE(packet.getData(), 0);

            if (status == 0) {
                switch (action) {
                    case 2:
                        manager.getRoster().setVisibleId(target, value);
                        break;
                    case 3:
                        manager.getRoster().setInvisibleId(target, value);
                        break;
                    case 14:
                        manager.getRoster().setIgnoreId(target, value);
                        break;
                }

                manager.getRoster().update(target);
            }

            doneCount++;

            return true;
        }

        return false;

    }

    public final boolean isComplete() {
        return doneCount > 0;
    }

    public final boolean isExpired() {
        // Expires 3000 ms after start, whether or not a reply has arrived.
        return sentTime + 3000L < System.currentTimeMillis();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cr");
    }

    public static void staticSuperCleaningRoutine() {}
}
