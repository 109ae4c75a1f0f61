/*
 * A stand-in for the FindMe back-end (not the real server): the text codec the client's
 * lib.com.sp.common.utils.TextCodec uses on the wire. A value is the lowercase hex (two digits a
 * byte) of its UTF-8 bytes; the empty value is written "-". Upper and lower case digits are read.
 */
package findme.server;

import java.nio.charset.StandardCharsets;

final class TextCodec {

    private static final String EMPTY = "-";
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private TextCodec() {
    }

    static String encode(String text) {
        return encodeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    static String encodeBytes(byte[] b) {
        if (b.length == 0) {
            return EMPTY;
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(DIGITS[(x >> 4) & 0x0f]).append(DIGITS[x & 0x0f]);
        }
        return sb.toString();
    }

    static String decode(String hex) {
        return new String(decodeBytes(hex), StandardCharsets.UTF_8);
    }

    /** Throws IllegalArgumentException for anything that is not the codec's output. */
    static byte[] decodeBytes(String hex) {
        if (hex == null) {
            throw new IllegalArgumentException("no value");
        }
        if (hex.equals(EMPTY)) {
            return new byte[0];
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length: " + hex);
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            b[i] = (byte) ((hi << 4) | lo);
        }
        return b;
    }
}
