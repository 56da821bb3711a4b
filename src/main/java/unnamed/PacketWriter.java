/*
 * Extends ByteArrayOutputStream with writers for big- and little-endian shorts and ints,
 * length-prefixed strings and TLVs, and with static readers that pull the same numbers back out of
 * byte arrays and streams. Writers keep only the low bits of each value, because write(int) stores
 * only the low byte. It also owns the process-wide counter that supplies SNAC request ids and
 * directory sequence numbers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Builds the bytes of a request, big-endian unless a name says LE, and reads numbers back out of
 * replies. Strings go out in the platform's default encoding.
 */
public final class PacketWriter extends ByteArrayOutputStream {
    /**
     * Shared by all instances and changed only through the synchronized nextRequestId.
     */
    private static long requestId = 0;

    public void writeByte(int value) {
        write(value);
    }

    public void writeShort(int value) {
        // Each write keeps the low 8 bits: writeShort(0x1234) gives 12 34, and bits above 16 are
        // dropped.
        write(value >> 8);
        write(value);
    }

    public void writeShortLE(int value) {
        write(value);
        write(value >> 8);
    }

    /**
     * Two big-endian halves: writeInt(0x01020304) gives 01 02 03 04.
     */
    public void writeInt(long value) {
        writeShort((int) (value >> 16));
        writeShort((int) value);
    }

    public void writeIntLE(long value) {
        // Low half first, each half little-endian: 0x01020304 gives 04 03 02 01.
        writeShortLE((int) value);
        writeShortLE((int) (value >> 16));
    }

    public void writeString(String s) {
        byte[] bytes = ByteUtil.toBytes(s);
        // The length is the encoded byte count, not the char count, and only its low 16 bits are
        // written.
        writeShort(bytes.length);
        writeBytes(bytes);
    }

    public void writeByteString(String s) {
        byte[] bytes = ByteUtil.toBytes(s);
        // Only the low 8 bits of the length are written, so a 300-byte string is prefixed with 44.
        writeByte(bytes.length);
        writeBytes(bytes);
    }

    public void writeTlv(int type, byte[] value) {
        // A null value writes an empty TLV: the type, then length 0.
        if (value == null) {
            value = new byte[0];
        }
        writeShort(type);
        writeShort(value.length);
        writeBytes(value);
    }

    public void writeTlvShort(int type, int value) {
        writeShort(type);
        writeShort(2);
        writeShort(value);
    }

    public void writeTlvLE(int type, String s) {
        writeShortLE(type);
        writeTail(s);
    }

    /**
     * The key goes out as given: callers pass it byte-swapped, so that it reads little-endian.
     */
    public void writeTlvString(int key, String s) {
        writeShort(key);
        writeTail(s);
    }

    /**
     * The last field of a request: LE length, then the bytes.
     */
    public void writeTail(String s) {
        byte[] bytes = ByteUtil.toBytes(s);
        writeShortLE(bytes.length);
        writeBytes(bytes);
    }

    public static int getByte(byte[] data, int offset) {
        // Masking gives 0..255 instead of a negative number for bytes above 0x7f.
        return data[offset] & 0xff;
    }

    public static int getShort(byte[] data, int offset) {
        return getByte(data, offset) << 8 | getByte(data, offset + 1);
    }

    public static int getShortLE(byte[] data, int offset) {
        return getByte(data, offset + 1) << 8 | getByte(data, offset);
    }

    public static int getInt(byte[] data, int offset) {
        // The high short shifted into bits 16..31 can make the result negative; callers that need
        // it unsigned mask it with 0xffffffffL, as toPacket does.
        return getShort(data, offset) << 16 | getShort(data, offset + 2);
    }

    public static int getIntLE(byte[] data, int offset) {
        return getShortLE(data, offset + 2) << 16 | getShortLE(data, offset);
    }

    public static DataInputStream toStream(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static int readShortLE(DataInputStream stream) throws IOException {
        // The low byte comes first in the stream, so it is read before the high byte.
        int low = stream.readUnsignedByte();
        return stream.readUnsignedByte() << 8 | low;
    }

    /**
     * Keeps empty parts: "18-" gives "18" and "". Null gives no parts.
     */
    public static String[] split(String s, char c) {
        Vector parts = new Vector();
        if (s != null) {
            int start = 0;
            // An empty string has no separator and yields one empty part.
            for (int end; (end = s.indexOf(c, start)) >= 0; start = end + 1) {
                parts.addElement(s.substring(start, end));
            }
            parts.addElement(s.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // Any text that is not a number, null included, returns def.
            return def;
        }
    }

    public static synchronized long nextRequestId() {
        // Pre-increment, so the first id handed out is 1.
        return ++requestId;
    }
}
