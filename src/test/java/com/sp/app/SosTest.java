/*
 * Tests Find Me, SOS and incoming SMS using MessagesTest's static helpers, which read the server
 * from MessagesTest.server, so each test's server is copied there. The assertions check both the
 * emulated SMS log in Connection.sent and the messages stored on the server. sms builds the
 * minimal TextMessage these deliveries need; RegistrationTest uses it as well.
 */
package com.sp.app;

import static com.sp.app.MessagesTest.action;
import static com.sp.app.MessagesTest.befriend;
import static com.sp.app.MessagesTest.choose;
import static com.sp.app.MessagesTest.me;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import findme.server.FindMeServer;
import findme.server.Message;

/** Find Me, SOS and incoming SMS (issue 6, jobs 6-8). */
public class SosTest {
	private FindMeServer server;

	@Before
	public void startServer() throws Exception {
		server = FindMeServer.start(0);
		// Must be set before befriend, anna or me run, because they use this field rather than a
		// parameter.
		MessagesTest.server = server;
	}

	@After
	public void tearDown() throws Exception {
		Phone.stop();
		server.stop();
	}

	@Test
	public void findMeGoesToChosenThenToSavedRecipients() throws Exception {
		Phone.register(server);
		befriend("37120000001", "Anna");
		long anna = MessagesTest.anna();

		// With nothing saved, Find Me opens the recipient picker, and SELECT ticks the first
		// friend.
		choose(1); // Find Me, nothing saved: the picker
		Phone.waitFor("ItemSelectForm", 5000);
		Phone.key(Phone.SELECT);
		action("Send"); // event 26: to the chosen one
		assertEquals("Message sent.", Phone.alert(10000));
		List<Message> inbox = server.getMessages(anna);
		assertEquals(1, inbox.size());
		assertEquals("Find Me", inbox.get(0).getText());
		// The stored message's first attachment has type 6, and the second carries a location
		// whose provider is this phone's own number.
		assertEquals(6, inbox.get(0).getAttachments().get(0).getType());
		assertEquals(me().getPhone(), inbox.get(0).getAttachments().get(1).getLocation().getProvider());

		MessagesTest.show(null, "MainMenu");
		choose(1);
		Phone.waitFor("ItemSelectForm", 5000);
		Phone.key(Phone.SELECT);
		action("Save");
		assertEquals("Saved.", Phone.alert(5000));
		MessagesTest.show(null, "MainMenu");
		// Once recipients are saved, Find Me asks for confirmation instead of opening the picker.
		choose(1); // now: send to the saved ones?
		assertEquals("Send Find Me to your saved recipients?", Phone.alert(5000));
		Object confirm = Phone.current();
		Phone.key(Phone.SOFT1); // yes (event 46)
		// Polls up to 100 times, 50 ms apart, until the prompt leaves, so the alert read next is
		// the sent notice rather than the prompt.
		for (int i = 0; Phone.current() == confirm && i < 100; i++) {
			Thread.sleep(50);
		}
		assertEquals("Message sent.", Phone.alert(10000));
		assertEquals(2, server.getMessages(anna).size());
	}

	@Test
	public void sosTextsEachSavedRecipientThenPostsTheSosMessage() throws Exception {
		Phone.register(server);
		befriend("37120000001", "Anna");
		befriend("37120000002", "Janis");
		// With nothing saved, SOS opens the picker; both friends are ticked and SOFT1 saves them.
		choose(21); // SOS, nothing saved: choose the SOS recipients (event 60)
		Phone.waitFor("ItemSelectForm", 5000);
		Phone.key(Phone.SELECT);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT);
		Phone.key(Phone.SOFT1); // Save
		assertEquals("Saved.", Phone.alert(5000));
		MessagesTest.show(null, "MainMenu");
		// The log is cleared so that only the SOS texts are counted.
		Connection.sent.clear();

		choose(21); // one SMS each, then request 17
		assertEquals("Message sent.", Phone.alert(10000));
		// Each saved recipient gets an SMS on port 50000 reading "<sender name> - <text>(SOS)".
		assertTrue(Connection.sent.toString(), Connection.sent.contains("+37120000001:50000 Test User - I need help!(SOS)"));
		assertTrue(Connection.sent.toString(), Connection.sent.contains("+37120000002:50000 Test User - I need help!(SOS)"));
		for (String phone : new String[] { "37120000001", "37120000002" }) {
			Message sos = server.getMessages(server.findUserByPhone(phone).getId()).get(0);
			assertEquals("I need help!", sos.getText());
			assertEquals(7, sos.getAttachments().get(0).getType());
		}

		// a saved recipient who is no longer a friend is left out; with none left the SOS ends
		unfriend(); // Anna
		Connection.sent.clear();
		choose(21);
		assertEquals("Message sent.", Phone.alert(10000));
		// Only Janis is texted, and the log is not cleared afterwards.
		assertEquals("[+37120000002:50000 Test User - I need help!(SOS)]", Connection.sent.toString());
		unfriend(); // Janis
		choose(21);
		Object busy = Phone.field(Phone.midletClass("lib.com.sp.common.gui.ScreenCanvas"), "progressBar");
		// With no saved recipients left, the test waits for the busy bar to hide and sosInProgress
		// to clear.
		FriendsTest.waitUntil(() -> !(Boolean) Phone.call(busy, "isVisible") && !(Boolean) Phone.field(MessagesTest.menu(), "sosInProgress"));
		// The single entry is still Janis's earlier SMS, so the last SOS sent nothing.
		assertEquals(1, Connection.sent.size());
	}

	@Test
	public void anIncomingSmsIsShownAndAnSosOneAsSuch() throws Exception {
		Phone.register(server);
		Connection.deliver("+37120000001", "50000", sms("Anna [37120000001]"));
		// A plain SMS is shown with the line "Wants to know where you are."; an SOS text is shown
		// on its own.
		assertEquals("Anna [37120000001]\nWants to know where you are.\n", Phone.alert(5000));
		Phone.key(Phone.SOFT1);
		Phone.waitFor("MainMenu", 5000);
		Connection.deliver("+37120000001", "50000", sms("Anna - I need help!(SOS)"));
		assertEquals("Anna - I need help!(SOS)\n", Phone.alert(5000));
	}

	/** Deletes the first friend of the friends list (request 9), then shows the main menu. */
	private static void unfriend() throws Exception {
		// Opens the friends list from menu item 4, deletes its first entry, confirms, and waits
		// until the list has one item fewer.
		MessagesTest.show(null, "MainMenu");
		Object list = FriendsTest.open(4, "GroupForm");
		int left = ((java.util.Vector<?>) Phone.field(list, "items")).size() - 1;
		FriendsTest.option(list, 10); // Delete
		Phone.alert(5000);
		Phone.key(Phone.SOFT1); // Yes
		FriendsTest.waitUntil(() -> ((java.util.Vector<?>) Phone.field(list, "items")).size() == left);
		MessagesTest.show(null, "MainMenu");
	}

	/**
	 * Only the payload is used: the address and timestamp are null, and the setters do nothing.
	 */
	static TextMessage sms(final String text) {
		return new TextMessage() {
			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String s) {
			}

			public String getAddress() {
				return null;
			}

			public void setAddress(String a) {
			}

			public Date getTimestamp() {
				return null;
			}
		};
	}
}
