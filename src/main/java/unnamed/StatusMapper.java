package unnamed;

/**
 * Maps the own status index (0 online, 1 away, 2 not available, 3 occupied, 4 do not disturb,
 * 5 free for chat, 6 invisible) to its protocol word.
 */
public final class StatusMapper {
    private static final int[] WORDS = {0x0000, 0x0001, 0x0005, 0x0011, 0x0013, 0x0020, 0x0100};

    public static int toProtocol(String status) {
        return WORDS[PacketWriter.parseInt(status, 0)];
    }
}
