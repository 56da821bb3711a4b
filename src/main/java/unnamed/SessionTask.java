/*
 * Sends one search request and turns each reply into a ServerInfo handed to addResult. The request
 * is built from SessionInfo fields 0 to 9. state is 1 after sending, 4 while more records follow,
 * 5 on the last record, 6 once finish has run, and -1 after a malformed record. isComplete is true
 * at state 6. isExpired is true at -1 or after 60 seconds without any packet. Each read from a
 * reply is bounds-checked with fits first.
 */
package unnamed;

import multime.MultiME;

/**
 * Sends a search request built from the fields of the source and passes
 * every returned record back to it.
 */
public final class SessionTask extends Task {
    private SessionInfo source;
    private long lastTime = System.currentTimeMillis();
    private int state;

    static {
        MultiME.classLoaded("cp");
    }

    public SessionTask(SessionInfo source) {
        this.source = source;
    }

    public final void start() {
        PacketWriter writer = new PacketWriter();
        writer.writeShort(24325);

        // A field-0 uin that is 0 or does not parse leaves out TLV 13825.
        int uin = PacketWriter.parseInt(source.getField(0), 0);
        if (uin != 0) {
            writer.writeShort(13825);
            writer.writeShortLE(4);
            writer.writeIntLE(uin);
        }

        putString(writer, 21505, 1);
        putString(writer, 16385, 2);
        putString(writer, 18945, 3);
        putString(writer, 24065, 4);
        putString(writer, 36865, 5);
        putString(writer, 9730, 6);

        String ageRange = source.getField(9);
        // parseInt's fallback arguments fill an empty bound: "18-30" gives 18 and 30, "-30" gives
        // 0 and 30, and "18-" gives 18 and 99. A range with both sides empty is skipped.
        String[] ages = PacketWriter.split(ageRange, '-');
        if (ages.length == 2 && (ages[0].length() > 0 || ages[1].length() > 0)) {
            writer.writeShort(26625);
            writer.writeShortLE(4);
            writer.writeShortLE(PacketWriter.parseInt(ages[0], 0));
            writer.writeShortLE(PacketWriter.parseInt(ages[1], 99));
        }

        int gender = PacketWriter.parseInt(source.getField(7), 0);
        if (gender != 0) {
            writer.writeShort(31745);
            writer.writeShortLE(1);
            writer.writeByte(gender);
        }

        writer.writeShort(12290);
        writer.writeShortLE(1);
        // Field 8 equal to "1" writes 1; anything else, null included, writes 0.
        writer.writeByte("1".equals(source.getField(8)) ? 1 : 0);

        send(new OutgoingPacket(manager.getRoster().ownUin,
                new byte[0],
                writer.toByteArray()));
        this.state = 1;
    }

    private void putString(PacketWriter writer, int key, int index) {
        String data = source.getField(index);
        // Null fields are skipped, so only supplied criteria reach the request.
        if (data != null) {
            writer.writeTlvString(key, data);
        }
    }

    public final boolean onPacket(Packet packet) {
        // Packets arriving in other states are ignored, though they still reset the idle timer
        // below.
        if (state == 1 || state == 4) {
            if (packet instanceof ReceivedPacket) {
                ReceivedPacket p = (ReceivedPacket)packet;

                ServerInfo info = new ServerInfo(manager.getRoster());
                int offset = 0;
                byte[] data = p.getData();

                // 41985 marks a record with more to follow, 44545 the last one
                if (fits(data, offset, 2)) {
                    if (PacketWriter.getShort(data, offset) == 41985) {
                        state = 4;
                    } else if (PacketWriter.getShort(data, offset) == 44545) {
                        state = 5;
                    }
                }
                // The offset moves past the marker even when it does not fit; the next fits check
                // then fails.
                offset += 2;

                // 7 bytes cover the 10, two skipped bytes and the 4-byte little-endian uin.
                boolean complete = fits(data, offset, 7)
                        && PacketWriter.getByte(data, offset) == 10;
                String[] details = new String[4];
                if (complete) {
                    offset += 3;
                    info.uin = String.valueOf(PacketWriter.getIntLE(data, offset));
                    offset += 4;

                    // Reads nick, first name, last name and email, each prefixed with a 2-byte
                    // length. A length past the end stops the loop and marks the record
                    // incomplete.
                    for (int i = 0; i < 4 && complete; i++) {
                        complete = fits(data, offset, 2);
                        if (complete) {
                            int len = PacketWriter.getShortLE(data, offset);
                            complete = fits(data, offset + 2, len);
                            if (complete) {
                                details[i] = ByteUtil.readString(data, offset + 2, len);
                                offset += len + 2;
                            }
                        }
                    }
                    // The fixed tail is 6 bytes: auth byte, status short, gender byte and age
                    // short. The last record must hold 4 bytes more.
                    complete = complete && fits(data, offset, state == 5 ? 10 : 6);
                }

                if (complete) {
                    info.nick = details[0];
                    info.firstName = details[1];
                    info.lastName = details[2];
                    info.email = details[3];
                    // A zero byte means authorization is required.
                    info.authRequired = PacketWriter.getByte(data, offset) == 0;
                    offset++;

                    info.status = Integer.toString(PacketWriter.getShortLE(data, offset));
                    offset += 2;
                    info.gender = (byte)PacketWriter.getByte(data, offset);
                    offset++;

                    info.age = PacketWriter.getShortLE(data, offset);

                    source.addResult(info);
                    if (state == 5) {
                        state = 6;
                        source.finish();
                    }
                } else {
                    // A malformed record makes isExpired true on its next call.
                    state = -1;
                }
            }
        }

        // Every packet, matching or not, restarts the 60-second idle window.
        lastTime = System.currentTimeMillis();

        // Always returns false, even for records it has parsed.
        return false;
    }

    private static boolean fits(byte[] data, int offset, int length) {
        // Checks offset <= length minus count so the sum cannot overflow. With 10 bytes and offset
        // 4, a count of 6 fits and 7 does not.
        return data != null && offset >= 0 && length >= 0
                && offset <= data.length - length;
    }

    public final boolean isComplete() {
        return (state == 6 || state == 7);
    }

    public final boolean isExpired() {
        return !(state != -1
                && lastTime + 60000L >= System.currentTimeMillis());
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cp");
    }

    public static void staticSuperCleaningRoutine() {}
}
