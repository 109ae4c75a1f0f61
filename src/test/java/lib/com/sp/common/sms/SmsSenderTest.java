package lib.com.sp.common.sms;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** SmsSender through the SMS stand-in. */
public class SmsSenderTest {

	@Test
	public void twoSendsInQuickSuccessionOnOneSenderSendBothMessages() throws Exception {
		SmsSender sender = new SmsSender("50000"); // as the registration form keeps one
		sender.send("+37120000001", "first");
		sender.send("+37120000002", "second");
		// The sends may finish on another thread, so this polls for up to 5 s (100 × 50 ms).
		for (int i = 0; i < 100 && !(Connection.sent.contains("+37120000001:50000 first")
				&& Connection.sent.contains("+37120000002:50000 second")); i++) {
			Thread.sleep(50);
		}
		assertTrue(Connection.sent.toString(), Connection.sent.contains("+37120000001:50000 first"));
		assertTrue(Connection.sent.toString(), Connection.sent.contains("+37120000002:50000 second"));
	}
}
