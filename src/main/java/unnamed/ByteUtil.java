package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * String encodings for the wire. A null string counts as empty.
 */
public final class ByteUtil {

    public static String normalize(String s) {
        return s == null ? "" : s;
    }

    public static byte[] toBytes(String s) {
        return normalize(s).getBytes();
    }

    public static byte[] toUtf8(String s) {
        return encode(s, "UTF-8");
    }

    public static byte[] toUnicode(String s) {
        return encode(s, "UTF-16BE");
    }

    private static byte[] encode(String s, String charset) {
        try {
            return normalize(s).getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // every JVM has UTF-8 and UTF-16BE
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops a trailing zero byte.
     */
    public static String readString(byte[] data, int offset, int length) {
        if (length > 0 && data[offset + length - 1] == 0) {
            length--;
        }
        return new String(data, offset, length);
    }
}
