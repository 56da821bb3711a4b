/*
 * Sends one family 19 message answering an AuthMessage and expects nothing back. Type 4 sends the
 * user id, granted flag and reason as subtype 26. Types 5 and 6 send the user id, reason and a
 * zero short as subtype 24 or 20, and any other type sends nothing. isComplete is always true, and
 * onPacket claims no packets.
 */
package unnamed;

import multime.MultiME;

public final class StatusTask extends Task {
    private AuthMessage info;

    static {
        MultiME.classLoaded("cs");
    }

    public StatusTask(AuthMessage info) {
        this.info = info;
    }

    public final void start() {
        if (info.getType() == 4) {
            PacketWriter writer = new PacketWriter();

            writer.writeByteString(info.getUserId());
            writer.writeByte(info.isGranted() ? 1 : 0);
            writer.writeString(info.getReason());

            send(new IncomingPacket(19,
                    26, 26L,
                    writer.toByteArray()));
        } else if (info.getType() == 5
                || info.getType() == 6) {
            PacketWriter writer = new PacketWriter();
            writer.writeByteString(info.getUserId());
            writer.writeString(info.getReason());
            writer.writeShort(0);

            int subtype = info.getType() == 5 ? 24 : 20;
            send(new IncomingPacket(19,
                subtype, 24L, writer.toByteArray()));
        }
    }

    public final boolean onPacket(Packet packet) {
        return false;
    }

    public final boolean isComplete() {
        return true;
    }

    public final boolean isExpired() {
        return false;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cs");
    }

    public static void staticSuperCleaningRoutine() {}
}
