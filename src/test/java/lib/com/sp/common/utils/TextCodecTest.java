package lib.com.sp.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextCodecTest {

	/** Every value goes into URL queries and $ ; , @ : delimited records, where an empty field is lost. */
	@Test
	public void textRoundTripsAsASafeNonEmptyToken() throws Exception {
		// "" is included because even the empty string must encode to a non-empty token.
		for (String s : new String[] { "Rīga, Brīvības iela 1; $@:", "Привет, мир", "NaN", "a b\n\u20ac\ud834\udd1e", "" }) {
			String enc = TextCodec.encode(s);
			// Encoding "NaN" itself must not give a token that begins with "NaN".
			assertTrue(s + " -> " + enc, enc.matches("[A-Za-z0-9._~-]+") && !enc.startsWith("NaN"));
			assertEquals(s, TextCodec.decode(enc));
			// decodeBytes gives the UTF-8 bytes; the surrogate pair becomes 4 bytes.
			assertArrayEquals(s.getBytes("UTF-8"), TextCodec.decodeBytes(enc));
		}
	}

	/** Attachment data arrives as the hex of its bytes, in either case. */
	@Test
	public void decodeBytesReadsAnyByte() {
		byte[] all = new byte[256];
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 256; i++) {
			all[i] = (byte) i;
			// Two lowercase hex digits per byte, 512 characters for all 256 values.
			hex.append(String.format("%02x", i));
		}
		assertArrayEquals(all, TextCodec.decodeBytes(hex.toString()));
		assertArrayEquals(all, TextCodec.decodeBytes(hex.toString().toUpperCase()));
	}
}
