/*
 * Sends the user's own profile as a type 2000 request: names, location, home page, work, birth
 * date, gender and email, packed as little-endian TLVs. onPacket waits for a 2010 reply with code
 * 3135. A status byte of 10 completes the task, while any other status counts a failure. isExpired
 * is true after any failure or 5 seconds without success.
 */
package unnamed;

import java.io.DataInputStream;

import multime.MultiME;

public final class LoginTask extends Task {
    private ServerInfo info;
    private long lastSendTime;
    private int successCount;
    private int failCount;

    static {
        MultiME.classLoaded("co");
    }

    public LoginTask(ServerInfo info) {
        this.info = info;
    }

    public final void start() {
        PacketWriter writer = new PacketWriter();
        writer.writeShortLE(3130);

        writer.writeTlvLE(340, info.nick);
        writer.writeTlvLE(320, info.firstName);
        writer.writeTlvLE(330, info.lastName);
        writer.writeTlvLE(400, info.city);
        writer.writeTlvLE(410, info.state);
        writer.writeTlvLE(531, info.homePage);

        writer.writeTlvLE(430, info.company);
        writer.writeTlvLE(440, info.department);
        writer.writeTlvLE(450, info.position);

        if (info.birthDate != null) {
            // Expects day.month.year: "01.02.1990" writes TLV 570 of length 6 with 1990, 2 and 1.
            // A wrong part count or a non-numeric part leaves the TLV out.
            String[] parts = PacketWriter.split(info.birthDate, '.');
            try {
                if (parts.length == 3) {
                    int year = Integer.parseInt(parts[2]);
                    int month = Integer.parseInt(parts[1]);
                    int day = Integer.parseInt(parts[0]);

                    writer.writeShortLE(570);
                    writer.writeShortLE(6);
                    writer.writeShortLE(year);
                    writer.writeShortLE(month);
                    writer.writeShortLE(day);
                }
            } catch (Exception e) {
                // a date that does not parse is left out
            }
        }

        // Gender is a one-byte TLV 380 and is always written.
        writer.writeShortLE(380);
        writer.writeShortLE(1);
        writer.writeByte(info.gender);

        writer.writeTail(info.email);

        send(new OutgoingPacket(manager.getRoster().ownUin,
                2000, new byte[0],
                writer.toByteArray()));

        this.lastSendTime = System.currentTimeMillis();
    }

    public final boolean onPacket(Packet response) {
        boolean accepted = false;

        if (response instanceof ReceivedPacket) {
            ReceivedPacket packet = (ReceivedPacket)response;

            if (packet.getReplyType() != 2010) {
                return false;
            }

            DataInputStream stream =
                    PacketWriter.toStream(packet.getData());
            try {
                // A read failure leaves accepted false without counting a failure.
                int code = PacketWriter.readShortLE(stream);
                switch (code) {
                    // Codes other than 3135 change neither counter and are not accepted.
                    case 3135:
                        byte status = stream.readByte();
                        if (status == 10) {
                            accepted = true;
                            successCount++;
                        } else {
                            failCount++;
                        }
                }
            } catch (Exception e) { }
        }

        return accepted;
    }

    public final boolean isComplete() {
        return successCount > 0;
    }

    public final boolean isExpired() {
        // True when 5000 ms have passed since sending, or when any reply reported failure.
        return !(lastSendTime + 5000L >= System.currentTimeMillis()
                && failCount <= 0);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("co");
    }

    public static void staticSuperCleaningRoutine() {}
}
