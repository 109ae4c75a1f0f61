package lib.com.sp.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.NoSuchElementException;

import org.junit.Test;

public class DelimiterTokenizerTest {

	/** As the records are read: empty fields vanish, other delimiters stay in the token, probing does not consume. */
	@Test
	public void skipsEmptyTokensAndKeepsTheRest() {
		// Leading, doubled and trailing ';' give empty tokens, which are skipped, so there are
		// only two tokens.
		DelimiterTokenizer t = new DelimiterTokenizer(";;a b$c,d;;\u0101;", ';');
		assertEquals("a b$c,d", t.nextToken());
		assertTrue(t.hasMoreTokens());
		// nextElement yields the same token that nextToken would.
		assertEquals("\u0101", t.nextElement());
		assertFalse(t.hasMoreTokens());
		try {
			t.nextToken();
			fail();
		} catch (NoSuchElementException expected) {
		}
	}
}
