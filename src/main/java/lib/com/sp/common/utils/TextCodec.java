package lib.com.sp.common.utils;

/**
 * The text codec of the wire and record formats: lowercase hex, two digits per byte, of the
 * UTF-8 bytes. The output holds only 0-9 and a-f, so it is safe in a URL query, contains none
 * of the record delimiters and never starts with "NaN". An empty value is written as "-", so a
 * field is never empty.
 */
public final class TextCodec {

	/**
	 * Hex output never contains "-", so this marker cannot collide with an encoded value;
	 * decodeBytes maps it back to an empty array.
	 */
	private static final String EMPTY = "-";

	private static final char[] DIGITS = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

	public static String encode(String text) {
		try {
			return encodeBytes(text.getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			// Falls back to the platform's default charset if UTF-8 is unsupported.
			return encodeBytes(text.getBytes());
		}
	}

	public static String decode(String hex) {
		byte[] b = decodeBytes(hex);
		try {
			return new String(b, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(b);
		}
	}

	/**
	 * Upper and lower case digits are both read.
	 */
	public static byte[] decodeBytes(String hex) {
		if (hex.equals(EMPTY)) {
			return new byte[0];
		}

		// With an odd length, the last character is ignored.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// High digit first: "c3" gives (12 << 4) | 3 = 0xC3.
			b[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
					| Character.digit(hex.charAt(2 * i + 1), 16));
		}
		return b;
	}

	private static String encodeBytes(byte[] b) {
		if (b.length == 0) {
			return EMPTY;
		}

		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// The mask drops the sign bits: byte 0xC3 (-61) >> 4 is -4, & 0x0f is 12, giving "c".
			sb.append(DIGITS[(b[i] >> 4) & 0x0f]);
			sb.append(DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}
}
