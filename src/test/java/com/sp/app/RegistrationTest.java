/*
 * Drives the emulated MIDlet through the Phone helper against a FindMeServer started afresh for
 * each test, and checks both the screens the app shows and the records the server keeps. Small
 * helpers read the running MIDlet's "settings" object by reflection, resolve texts through its
 * current language bundle, and send gateway queries over HTTP as a second client would, with text
 * values hex-encoded as UTF-8. The static server field is set in @Before and read by the request
 * helper and the gateway URLs, so it must exist before any test body runs. One test replaces it
 * mid-run, and tearDown then stops the replacement.
 */
package com.sp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

import findme.server.FindMeServer;
import findme.server.User;

/** Issue 4: registration, start-up sync, lock and restart, through the MIDlet and the stand-ins. */
public class RegistrationTest {

	private static FindMeServer server;

	/** A fresh back-end per test: the phone registers as a new user each time. */
	@Before
	public void startServer() throws Exception {
		// Started with port 0; every URL below reads the actual port back through getPort or
		// getRegGatewayUrl.
		server = FindMeServer.start(0);
	}

	@After
	public void tearDown() throws Exception {
		// The phone is stopped first, then the server, so each test begins with neither running.
		Phone.stop();
		server.stop();
	}

	/**
	 * Every state check starts from the private "settings" field of the MIDlet that MIDletBridge
	 * reports as current, so it only works while a phone is running.
	 */
	private static Object app() throws Exception {
		return Phone.field(MIDletBridge.getCurrentMIDlet(), "settings");
	}

	private static String message(int id) throws Exception {
		// Expected texts are fetched by message id from whichever language bundle is loaded, so
		// the assertions hold in any language.
		return (String) Phone.call(Phone.call(app(), "getLanguageBundle"), "getMessage", id);
	}

	/** A request to the fm-server as another client would send it; returns the reply. */
	private static String request(String query) throws Exception {
		// Builds the fm-server gateway URL on the live port; try-with-resources closes the stream
		// even when reading fails.
		try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/fm-server/gateway?" + query).openStream()) {
			// The "\A" delimiter makes the Scanner return the whole body as one token; an empty
			// body would make next() throw NoSuchElementException.
			return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/**
	 * Each UTF-8 byte becomes two lowercase hex digits, negative bytes included (formatted as
	 * 0x80..0xff), so "Hi" gives "4869" and a two-byte letter gives four digits.
	 */
	private static String hex(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte c : s.getBytes("UTF-8")) {
			b.append(String.format("%02x", c));
		}
		return b.toString();
	}

	/**
	 * The inverse of hex: it reads the digits in pairs, so an odd trailing digit is dropped by the
	 * integer division, and a non-hex pair throws NumberFormatException.
	 */
	private static String unhex(String h) throws Exception {
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(b, "UTF-8");
	}

	/**
	 * Phone.register runs the whole sign-up, and the assertions then check the SMS log, the
	 * server's user record and the app's own state.
	 */
	@Test
	public void newPhoneRegistersThroughSmsCheckAndDetailsToMainMenu() throws Exception {
		Phone.register(server);

		// Entries in the sent log read "destination:port text"; here the phone has texted its own
		// number on port 50000.
		assertTrue(org.microemu.cldc.sms.Connection.sent.contains("+37120000000:50000 +37120000000"));
		User u = server.findUserByPhone("37120000000");
		assertEquals("Test User", u.getFirstName());
		assertEquals("test.user@example.lv", u.getEmail());
		assertEquals("secret1", u.getPassword());
		assertEquals("MicroEmulator-2.0", u.getPlatform());
		// The profile's serial number must equal the id the server gave the new user.
		assertEquals(u.getId(), Phone.call(Phone.call(app(), "getProfile"), "getSerialNumber"));
		assertEquals(Boolean.TRUE, Phone.call(app(), "isRegistered"));
		assertEquals("MainMenu", Phone.screen());
	}

	/**
	 * Fires an SMS at the new connection on port 50000 the moment it has a listener, while the app
	 * is still starting, and then checks that the sign-up's SMS check still succeeds.
	 */
	@Test
	public void anSmsBeforeTheFirstScreenLeavesTheSmsCheckWorking() throws Exception {
		// a new phone that an SMS reaches (e.g. by push) as soon as it listens, before its resources load
		java.lang.reflect.Field f = Connection.class.getDeclaredField("listeners");
		// The listeners table is a private static Hashtable keyed by port, so it is read through
		// reflection from the null instance.
		f.setAccessible(true);
		java.util.Hashtable<?, ?> listeners = (java.util.Hashtable<?, ?>) f.get(null);
		// Remembering the entry from before the start lets the thread wait for a connection the
		// new app opens, not an old one.
		Object before = listeners.get("50000");
		Thread early = new Thread(() -> {
			try {
				// Polls up to 20000 times with a 1 ms sleep, so it gives up after at least 20
				// seconds without delivering.
				for (int i = 0; i < 20000; i++) {
					Object c = listeners.get("50000");
					if (c != null && c != before && Phone.field(c, "listener") != null) {
						// Delivers exactly once, then ends the thread.
						Connection.deliver("+37120000001", "50000", SosTest.sms("Anna [37120000001]"));
						return;
					}
					Thread.sleep(1);
				}
			} catch (Exception e) {
				// Checked exceptions are wrapped because the lambda cannot throw them; a failure
				// here ends the thread without failing the test directly.
				throw new RuntimeException(e);
			}
		});
		early.start();
		Phone.start(true, server.getRegGatewayUrl());
		// Joining first ensures the early SMS has been delivered, or the loop has run out, before
		// the form is used.
		early.join();
		Phone.waitFor("SignUpForm", 10000);
		// Keys are only pressed once the MIDlet's receiverThread field has gone back to null.
		FriendsTest.waitUntil(() -> Phone.field(MIDletBridge.getCurrentMIDlet(), "receiverThread") == null);
		Phone.key(Phone.DOWN);
		Phone.typeInto("20000000");
		Phone.key(Phone.SOFT1);
		// Reaching activate after SOFT1 shows the check went through despite the earlier SMS.
		Phone.activate(); // the SMS check came through
	}

	/**
	 * Walks the sign-up form through country changes, a wrong dial code and four refused detail
	 * entries, and ends by checking that no details reached the server.
	 */
	@Test
	public void signUpFormAnswersMistakes() throws Exception {
		Phone.start(true, server.getRegGatewayUrl());
		Phone.waitFor("SignUpForm", 10000);
		// another country and back (the choice's own action), then the country list (event 62)
		Phone.key(Phone.RIGHT);
		assertEquals(374, Phone.call(app(), "getCountryCode"));
		Phone.key(Phone.LEFT);
		// SELECT opens the country list, and SELECT there takes the highlighted entry and returns
		// to the form, leaving 371 selected.
		Phone.key(Phone.SELECT);
		Phone.waitFor("UnitListForm", 5000);
		Phone.key(Phone.SELECT);
		Phone.waitFor("SignUpForm", 5000);
		assertEquals(371, Phone.call(app(), "getCountryCode"));
		assertEquals("1.4.4", Phone.call(app(), "getVersion"));

		// a number without the chosen country's dial code
		Phone.key(Phone.DOWN);
		// Three CLEARs erase the "371" that the phone field starts with.
		for (int i = 0; i < 3; i++) {
			Phone.key(Phone.CLEAR);
		}
		// A number starting with 49 is refused with message 41 followed by " 371.", naming the
		// expected dial code.
		Phone.typeInto("4915100000");
		Phone.key(Phone.SOFT1);
		assertEquals(message(41) + " 371.", Phone.alert(5000));
		Phone.key(Phone.SOFT1);
		Phone.waitFor("SignUpForm", 5000);
		// Ten CLEARs remove the ten digits just typed.
		for (int i = 0; i < 10; i++) {
			Phone.key(Phone.CLEAR);
		}
		Phone.typeInto("37120000000");
		Phone.key('*'); // no digit: the field takes nothing from it
		Phone.key(Phone.SOFT1);
		Phone.activate();

		// the details form: short password, unsafe password, mismatched confirmation, bad e-mail
		Phone.fillDetails("Test User", "test.user@example.lv", "ab", "ab");
		assertRefused(message(45));
		// UP moves from the confirmation back to the password field.
		Phone.key(Phone.UP);
		// Refused again with message 45; '$' is the character that the server records in the lock
		// test are split on.
		Phone.enter("se$cret");
		Phone.key(Phone.DOWN);
		Phone.enter("se$cret");
		assertRefused(message(45));
		Phone.key(Phone.UP);
		Phone.enter("secret1");
		Phone.key(Phone.DOWN);
		Phone.enter("secret2");
		// Matching-length passwords that differ are refused with message 49.
		assertRefused(message(49));
		Phone.enter("secret1");
		// Two UPs move from the confirmation past the password to the e-mail field.
		for (int i = 0; i < 2; i++) {
			Phone.key(Phone.UP);
		}
		Phone.enter("test.user");
		// This refusal text is compared literally rather than through the language bundle.
		assertRefused("Wrong E-mail address.");
		// The stored password is still "NaN", so none of the four refusals let request 2 reach the
		// server.
		assertEquals("NaN", server.findUserByPhone("37120000000").getPassword()); // no request 2
	}

	/**
	 * Submits with SOFT1, checks the alert text, dismisses it with SOFT1 and waits for the form
	 * again; the next key presses rely on the form having focus.
	 */
	private static void assertRefused(String text) throws Exception {
		Phone.key(Phone.SOFT1);
		assertEquals(text, Phone.alert(5000));
		Phone.key(Phone.SOFT1);
		Phone.waitFor("SignUpForm", 5000);
	}

	/**
	 * Seeds the server with a group, a friend and an unread message before the first sync, then
	 * checks the main menu's lists and that the status chosen in the dialog reaches the server.
	 */
	@Test
	public void startUpSyncLoadsGroupsFriendsUnreadAndPeopleThenSendsStatus() throws Exception {
		Phone.start(true, server.getRegGatewayUrl());
		Phone.waitFor("SignUpForm", 10000);
		Phone.key(Phone.DOWN);
		Phone.typeInto("20000000");
		Phone.key(Phone.SOFT1);
		Phone.activate();
		// before the first sync the account gets a group, a friend and a message from Anna
		long id = server.findUserByPhone("37120000000").getId();
		// sid=11 adds the group "Family", sid=8 adds Anna as a friend, and sid=17 posts "Hi" from
		// user 101 to this user.
		request("sid=11&uid=" + id + "&grid=NaN&grn=" + hex("Family") + "&prm=NaN&vis=NaN&frl=NaN");
		request("sid=8&uid=" + id + "&frid=p37120000001&frn=" + hex("Anna") + "&prm=NaN&vis=NaN&grp=NaN");
		request("sid=17&uid=101&rl=u" + id + "&m=0$" + hex("Hi") + "$" + System.currentTimeMillis() + "&al=0$NaN$NaN$0");
		// Finishing the sign-up only after seeding ensures the first sync already sees all three.
		Phone.finish();

		// request 10's reply: no account notice, no newer version, so the status dialog follows
		Phone.waitFor("ReportForm", 15000);
		Object menu = Phone.field(MIDletBridge.getCurrentMIDlet(), "menuForm");
		Vector<?> groups = (Vector<?>) Phone.field(menu, "pendingRequests");
		// Entry 0 of the group list is the fixed message-140 entry, so the seeded group is entry
		// 1.
		assertEquals(message(140), Phone.call(groups.get(0), "getText"));
		assertEquals("Family", Phone.call(groups.get(1), "getText"));
		Vector<?> friends = (Vector<?>) Phone.field(menu, "friends");
		assertEquals(1, friends.size());
		assertEquals("Anna", Phone.call(friends.get(0), "getFirstName"));
		// Menu item 3 shows the unread count in brackets: one message from Anna gives "(1)".
		assertEquals(message(129) + "(1)", Phone.call(Phone.call(menu, "getItem", 3), "getText"));
		Vector<?> people = (Vector<?>) Phone.field(menu, "people");
		assertEquals(1, people.size());
		assertEquals(102L, Phone.call(people.get(0), "getSerialNumber"));

		// the status chosen in the dialog (another visibility) goes out at once as request 3, whose
		// reply brings the friends' positions
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.SOFT1);
		String key = (String) Phone.call(Phone.call(Phone.call(app(), "getProfile"), "getTrack"), "toKeyString");
		// A key still starting with "2$" would mean the visibility had not changed.
		assertFalse(key, key.startsWith("2$"));
		long end = System.currentTimeMillis() + 10000;
		// Polls every 100 ms for up to 10 seconds until the server holds the same status key and
		// Anna's location has arrived.
		while (!key.equals(server.findUserByPhone("37120000000").getStatusKey()) || Phone.call(friends.get(0), "getLocation") == null) {
			assertTrue("no request 3", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/**
	 * Restarts a registered phone three times with different server settings, covering an
	 * unparsable version, a newer version and an expired account.
	 */
	@Test
	public void startUpChecksVersionAndAccount() throws Exception {
		Phone.register(server);
		Phone.stop();
		server.setSetting("version", "1.4.5"); // not a number: no update offered, start-up goes on
		Phone.start(false, server.getRegGatewayUrl());
		Phone.synced();
		Phone.stop();

		// 1.50 is newer than the app's 1.4.4; the offer shows them as "1.44" and "1.5".
		server.setSetting("version", "1.50"); // newer: the update offer, and "No" exits
		Phone.start(false, server.getRegGatewayUrl());
		String offer = Phone.alert(10000);
		assertEquals(message(252) + " 1.44. " + message(265) + "1.5. " + message(253), offer);
		// SOFT2 answers "No", and the app exits.
		Phone.key(Phone.SOFT2);
		Phone.waitForExit(5000);

		// An equal version brings no offer, so the expired account is the only notice left.
		server.setSetting("version", "1.44");
		server.setSetting("accountDays", "-1"); // expired: the account notice, and "No" exits
		Phone.start(false, server.getRegGatewayUrl());
		assertTrue(Phone.alert(10000).startsWith("Your Geomate account is expired at "));
		Phone.key(Phone.SOFT2);
		Phone.waitForExit(5000);
	}

	@Test
	public void registeredPhoneRestartsStraightIntoMainMenu() throws Exception {
		Phone.register(server);
		int users = server.getUsers().size();
		Phone.stop();

		Phone.start(false, server.getRegGatewayUrl());
		long end = System.currentTimeMillis() + 10000;
		// Either the main menu or the status dialog counts as arriving; the sign-up form, or 10
		// seconds without either, fails the test.
		while (!"MainMenu".equals(Phone.screen()) && !"ReportForm".equals(Phone.screen())) {
			assertFalse(Phone.screen().equals("SignUpForm") || System.currentTimeMillis() > end);
			Thread.sleep(20);
		}
		Phone.synced();
		// The same user count shows that the restart did not register a second user.
		assertEquals(users, server.getUsers().size());
	}

	/**
	 * Locks the app from the settings menu, changes the password on the server as another client,
	 * and checks that the next start accepts only the server's password.
	 */
	@Test
	public void lockExitsAndTheNextStartAsksForThePassword() throws Exception {
		Phone.register(server);
		// Menu 8 opens the settings, and entry 9 there asks to lock with message 64.
		Phone.menu(8);
		Phone.waitFor("SettingsMenu", 5000);
		Phone.menu(9);
		assertEquals(message(64), Phone.alert(5000));
		Phone.key(Phone.SOFT1);
		Phone.waitForExit(5000);
		// meanwhile the password is changed on the server (request 2 from another phone)
		long id = server.findUserByPhone("37120000000").getId();
		// The sid=1 reply loses a five-character prefix before its hex body is decoded.
		String record = request("sid=1&uid=" + id).substring(5);
		String[] t = unhex(record).split("\\$");
		// Field 10 of the '$'-separated record is overwritten with the new password, and the
		// record is re-encoded for sid=2.
		t[10] = "secret2";
		request("sid=2&uid=" + id + "&ud=" + hex(String.join("$", t)));

		Phone.start(false, server.getRegGatewayUrl());
		Phone.waitFor("PasswordChangeForm", 10000);
		// A password matching neither the old nor the new one is refused with message 49.
		Phone.enter("wrong1");
		Phone.key(Phone.SOFT1); // request 1: neither password
		assertEquals(message(49), Phone.alert(5000));
		Phone.key(Phone.SOFT1);
		Phone.waitFor("PasswordChangeForm", 5000);
		Phone.enter("secret2");
		Phone.key(Phone.SOFT1); // request 1: the server's password
		Phone.synced();
		assertEquals(Boolean.FALSE, Phone.call(app(), "isSessionActive"));
	}

	@Test
	public void unreachableServerEndsRegistration() throws Exception {
		// Binding port 0 and closing the socket at once yields a port that nothing listens on.
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		int closed = s.getLocalPort();
		s.close();
		Phone.start(true, "http://127.0.0.1:" + closed + "/reg-gateway/gateway");
		Phone.waitFor("SignUpForm", 10000);
		Phone.key(Phone.DOWN);
		Phone.typeInto("20000000");
		Phone.key(Phone.SOFT1);
		// The failed registration request shows message 43, and dismissing it exits the app.
		assertEquals(message(43), Phone.alert(10000));
		Phone.key(Phone.SOFT1);
		Phone.waitForExit(5000);
	}

	@Test
	public void errReplyToStartUpShowsTheError() throws Exception {
		Phone.register(server);
		Phone.stop();
		int port = server.getPort();
		server.stop();
		// A new server on the same port knows no users, so the start-up request gets an error
		// reply.
		server = FindMeServer.start(port); // a back-end that does not know this phone: err;10;-1
		Phone.start(false, server.getRegGatewayUrl());
		String error = Phone.alert(10000);
		assertEquals(message(218), error);
		// After the error, the MainMenu class's static statusUpdatesEnabled flag is false.
		assertEquals(Boolean.FALSE, Phone.field(Phone.midletClass("com.sp.app.forms.menu.MainMenu"), "statusUpdatesEnabled"));
	}
}
