package com.sp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.cldc.sms.Connection;

import findme.server.FindMeServer;
import findme.server.Friend;
import findme.server.User;

/** Friends (issue 5, jobs 1-7): the list, add/edit/delete/block, call, SMS, "Where is?", recipients. */
public class FriendsTest {
	private FindMeServer server;

	@Before
	public void startServer() throws Exception {
		server = FindMeServer.start(0);
		// map tiles come from the stand-in, as run.sh has it
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void tearDown() throws Exception {
		Phone.stop();
		server.stop();
		// Cleared so later tests in the same JVM do not route through a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void friendsListShowsTheServersFriendsWithStateAndPosition() throws Exception {
		// Each call also registers this phone's number (request 0), so the account exists before
		// Phone.register.
		befriendOnServer("37120000001", "Anna"); // visible
		befriendOnServer("37120000004", "Martins"); // invisible
		befriendOnServer("37120000002", "Janis");
		get("fm-server/gateway?sid=23&uid=" + me().getId() + "&banlist=u102"); // blocked
		Phone.register(server);

		Object list = open(4, "GroupForm");
		// The list is sorted by name, not kept in the order friends were added.
		assertEquals("[Anna, Janis, Martins]", names(list));
		// Index 1 is Janis by name order, and rank 1 marks a blocked friend; 102 in the banlist
		// above is Janis.
		assertEquals(1, Phone.call(item(list, 1), "getRank")); // Janis blocked
		assertEquals(1, Phone.call(item(list, 2), "getStateCode")); // Martins invisible
		assertEquals(2, Phone.call(item(list, 0), "getStateCode"));

		// the periodic status update (forced, as TrackingForm's "Send" does) asks for all friends
		Phone.call(menu(), "handleEvent", 19, null);
		Object anna = item(list, 0);
		waitUntil(() -> Phone.call(anna, "getLocation") != null);
		assertEquals(56.9514, (Double) Phone.call(Phone.call(anna, "getLocation"), "getLatitude"), 1e-6);
		assertEquals(null, Phone.call(item(list, 2), "getLocation")); // hidden: no position
	}

	@Test
	public void addAFriendRenameAndInviteAnUnknownNumberBySms() throws Exception {
		Phone.register(server);
		open(3, "ContactEditForm"); // Add friend
		Phone.enter("Anna");
		Phone.key(Phone.DOWN); // country
		Phone.key(Phone.DOWN); // number, 371 already there
		Phone.typeInto("20000001");
		Phone.key(Phone.SOFT1); // OK: event 45, request 8
		Object list = Phone.waitFor("GroupForm", 10000);
		assertEquals("[Anna]", names(list));
		assertEquals("Anna", friend(101).getName());

		option(list, 9); // Edit: only the name can change
		Phone.waitFor("ContactEditForm", 5000);
		Phone.enter("Anna B");
		Phone.key(Phone.SOFT1); // event 8, request 8
		waitUntil(() -> "Anna B".equals(friend(101).getName()));
		Phone.waitFor("GroupForm", 5000);
		assertEquals("[Anna B]", names(list));
		// Editing renamed the existing friend rather than adding a second one.
		assertEquals(1, server.getFriends(me().getId()).size());

		option(list, 126); // Add friend, a number the server does not know
		Phone.waitFor("ContactEditForm", 5000);
		Phone.enter("Zane");
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.typeInto("29999999");
		// The index the next SMS will take, so the assertion below reads only the message sent
		// here.
		int sms = Connection.sent.size();
		Phone.key(Phone.SOFT1); // err;8;2: the invitation offer (event 49)
		assertEquals("37129999999 - is not a Find Me user.\nSend an invitation by SMS?", Phone.alert(10000));
		Phone.key(Phone.SOFT1); // Yes
		assertEquals("SMS sent.", Phone.alert(10000));
		assertEquals("+37129999999 Test User invites you to Find Me. Install it to share your location with friends.",
				Connection.sent.get(sms)); // a plain SMS, no port
		// Sending the invitation does not add the unknown number as a friend.
		assertEquals(1, server.getFriends(me().getId()).size());
	}

	@Test
	public void blockUnblockAndDeleteAFriend() throws Exception {
		befriendOnServer("37120000001", "Anna");
		befriendOnServer("37120000002", "Janis");
		Phone.register(server);
		Object list = open(4, "GroupForm");
		Object anna = item(list, 0);

		option(list, 190); // Block
		assertEquals("Do you want to block: Anna", Phone.alert(5000));
		Phone.key(Phone.SOFT1); // Yes: request 23
		// Read through the reference taken before blocking, so the list item itself must be
		// updated in place.
		waitUntil(() -> friend(101).isBlocked() && Integer.valueOf(1).equals(Phone.call(anna, "getRank")));
		assertTrue(me().getBanned().contains(101L));

		option(list, 190); // the same item now unblocks
		assertEquals("Do you want to Unblock: Anna", Phone.alert(5000));
		Phone.key(Phone.SOFT1); // request 24
		waitUntil(() -> !friend(101).isBlocked() && Integer.valueOf(0).equals(Phone.call(anna, "getRank")));
		assertTrue(me().getBanned().isEmpty());

		option(list, 10); // Delete
		assertEquals("Friend: Anna will be deleted. Continue?", Phone.alert(5000));
		Phone.key(Phone.SOFT1); // request 9
		waitUntil(() -> friend(101) == null);
		Phone.waitFor("GroupForm", 5000);
		assertEquals("[Janis]", names(list));
	}

	@Test
	public void blockASenderWhoIsNotAFriend() throws Exception {
		Phone.register(server);
		// A message sent straight through the gateway from user 104, who is not a friend of this
		// phone; its text is hex as TextCodec writes it.
		assertTrue(get("fm-server/gateway?sid=17&uid=104&rl=u" + me().getId() + "&m=0$" + hex("Hi") + "$"
				+ System.currentTimeMillis() + "&al=0$NaN$NaN$0").startsWith("ok;17;"));
		open(16, "MessagesMenu");
		Object inbox = open(20, "MessagesForm");
		waitUntil(() -> ((Vector<?>) Phone.field(inbox, "items")).size() == 1);
		option(inbox, 190); // Block
		assertEquals("Do you want to Block the sender of this message?", Phone.alert(5000));
		Phone.key(Phone.SOFT1); // Yes: request 23 with the sender's id
		waitUntil(() -> me().getBanned().contains(104L));
		Object busy = Phone.field(Phone.midletClass("lib.com.sp.common.gui.ScreenCanvas"), "progressBar");
		// The busy bar going down shows that the block request has finished.
		waitUntil(() -> !(Boolean) Phone.call(busy, "isVisible")); // the menu answers again
	}

	@Test
	public void callAFriendAndTheDialer() throws Exception {
		befriendOnServer("37120000001", "Anna");
		Phone.register(server);
		final Vector<String> requests = new Vector<String>();
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		// The proxy records each platformRequest URL and still forwards every call to the real
		// emulator.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (proxy, m, args) -> {
					if (m.getName().equals("platformRequest")) {
						requests.add((String) args[0]);
					}
					return m.invoke(emulator, args);
				}));
		try {
			Object list = open(4, "GroupForm");
			option(list, 24); // Call
			assertEquals("[tel:+37120000001]", requests.toString());

			Phone.key(Phone.SOFT2); // Back to the menu
			Phone.waitFor("MainMenu", 5000);
			TextBox dialer = (TextBox) open(18, "InputTextBox"); // Call
			dialer.setString("37129998877");
			Phone.command(Command.OK);
			assertEquals("[tel:+37120000001, tel:+37129998877]", requests.toString());
			Phone.waitFor("MainMenu", 5000);
		} finally {
			// Restored in finally, so a failed assertion does not leave the proxy in place for
			// later tests.
			MIDletBridge.setMicroEmulator(emulator);
		}
	}

	@Test
	public void askAFriendBySmsAndSeeMarkedFriendsOnTheMap() throws Exception {
		befriendOnServer("37120000001", "Anna");
		befriendOnServer("37120000002", "Janis");
		befriendOnServer("37120000004", "Martins"); // invisible
		Phone.register(server);
		Object list = open(4, "GroupForm");

		int sms = Connection.sent.size();
		option(list, 165); // Ask by SMS, on the app's port
		assertEquals("SMS sent.", Phone.alert(10000));
		assertEquals("+37120000001:50000 Test User [37120000000]", Connection.sent.get(sms));

		Phone.waitFor("GroupForm", 10000);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT); // mark Janis
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT); // and Martins
		option(list, 27); // Map: event 23, then request 3 with trc=102,104
		String failed = Phone.alert(10000); // over the map
		assertTrue(failed, failed.startsWith("Could not locate Martins,")
				&& failed.endsWith("This user's location is hidden.")); // ERR -9
		assertEquals("MapScreen", Phone.field(Phone.current(), "listener").getClass().getSimpleName());
		Vector<?> selection = (Vector<?>) Phone.field(Phone.midletClass("com.sp.app.forms.menu.MainMenu"), "selection");
		assertEquals(2, selection.size()); // me and Janis
		Object janis = selection.get(1);
		assertEquals(102L, Phone.call(janis, "getSerialNumber"));
		assertEquals(56.97, (Double) Phone.call(Phone.call(janis, "getLocation"), "getLatitude"), 1e-6);
		assertEquals(null, Phone.call(item(list, 0), "getLocation")); // Anna was not asked for
	}

	@Test
	public void whereIsLooksAUserUpByPhone() throws Exception {
		get("reg-gateway/gateway?rid=0&pn=37120000009&mod=NaN"); // a user who never sent a position
		Phone.register(server);

		whereIs("20000002"); // found: on the map
		Phone.waitFor("MapScreen", 10000);
		Vector<?> selection = (Vector<?>) Phone.field(Phone.midletClass("com.sp.app.forms.menu.MainMenu"), "selection");
		// The user just looked up is the last entry in the selection.
		Object janis = selection.get(selection.size() - 1);
		assertEquals("Jānis Kalniņš", Phone.call(janis, "getFirstName"));
		assertEquals(23.78, (Double) Phone.call(Phone.call(janis, "getLocation"), "getLongitude"), 1e-6);
		backToMenu();
		// a status reply (request 3) that cannot locate him, who is no friend: the unread count still follows
		Object menu = menu();
		// Called through reflection with byte arguments so that the Object overload is chosen;
		// status 3 equals service id 3, which ServiceListener treats as a success.
		menu.getClass().getMethod("dispatch", byte.class, byte.class, Object.class).invoke(menu, (byte) 3, (byte) 3,
				hex("102;ERR;-9") + ";2;" + System.currentTimeMillis());
		assertEquals(2, Phone.field(menu, "unreadCount"));

		whereIs("20000009"); // known, but no position: not found
		assertEquals("This person was not found.", Phone.alert(10000));
		backToMenu();
		whereIs("20000004"); // invisible: err;5;-10
		assertEquals("This user's location is hidden.", Phone.alert(10000));
		backToMenu();
		whereIs("29999999"); // not a user: err;5;2, the invitation offer
		assertEquals("37129999999 - is not a Find Me user.\nSend an invitation by SMS?", Phone.alert(10000));
		Phone.key(Phone.SOFT2); // No
		Phone.waitFor("ContactEditForm", 5000);
	}

	@Test
	public void findMeAndSosRecipientsAreChosenAndKept() throws Exception {
		befriendOnServer("37120000001", "Anna");
		befriendOnServer("37120000002", "Janis");
		Phone.register(server);
		Object app = Phone.field(MIDletBridge.getCurrentMIDlet(), "settings");

		Object picker = open(1, "ItemSelectForm"); // Find Me, no recipients yet
		assertEquals("[Anna, Janis]", names(picker));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT); // mark Janis
		option(picker, 15); // Save
		assertEquals("Saved.", Phone.alert(5000));
		assertEquals("u102", Phone.call(app, "getFindMeRecipients"));
		Phone.waitFor("MainMenu", 10000);
		choose(1); // Find Me again: the saved recipients are offered
		// The alert text is the failure message; the check itself is on the screen's name.
		assertTrue(Phone.alert(5000), Phone.screen().equals("ConfirmAlert"));
		Phone.key(Phone.SOFT2); // No: the picker
		Phone.waitFor("ItemSelectForm", 5000);
		Phone.key(Phone.SOFT2); // Back
		Phone.waitFor("MainMenu", 5000);

		open(8, "SettingsMenu"); // Settings, SOS recipients: event 60
		choose(5);
		Phone.waitFor("ItemSelectForm", 5000);
		Phone.key(Phone.UP);
		Phone.key(Phone.SELECT); // mark Anna
		Phone.key(Phone.SOFT1); // Save, the only button
		assertEquals("Saved.", Phone.alert(5000));
		assertEquals("u101", Phone.call(app, "getSosRecipients"));
		assertEquals("u102", Phone.call(app, "getFindMeRecipients"));
	}

	@Test
	public void aSearchKeyIsTypedOnceAndAnEmptyPickerTakesTheCheckKey() throws Exception {
		Phone.register(server); // no friends yet
		Object list = open(4, "GroupForm");
		Phone.key('2'); // one press types one letter: an "a" starts the search
		waitUntil(() -> "a".equals(Phone.field(Phone.field(list, "searchField"), "buffer")));
		backToMenu();

		Object picker = open(1, "ItemSelectForm"); // Find Me: nobody to choose
		Phone.key(Phone.SELECT); // the check mark of no one
		// '#' then arrives in the search field as a space, and the field holds nothing else.
		Phone.key('#');
		assertEquals(" ", Phone.field(Phone.field(picker, "searchField"), "buffer"));
		Phone.key(Phone.SOFT2); // Back
		Phone.waitFor("MainMenu", 5000);
	}

	// ------------------------------------------------------------------ helpers

	static void whereIs(String digits) throws Exception {
		open(2, "ContactEditForm"); // Where is?: the number field is selected
		Phone.typeInto(digits);
		Phone.key(Phone.SOFT1); // event 7, request 5
	}

	static void backToMenu() throws Exception {
		Object busy = Phone.field(Phone.midletClass("lib.com.sp.common.gui.ScreenCanvas"), "progressBar");
		waitUntil(() -> !(Boolean) Phone.call(busy, "isVisible")); // the map's tiles are in
		// Sets the menu as the current screen directly instead of pressing Back.
		MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().setCurrent((Displayable) menu());
		Phone.waitFor("MainMenu", 5000);
	}

	static void waitUntil(Callable<Boolean> c) throws Exception {
		// Up to 200 tries, 50 ms apart, about 10 s; the final call decides the result, so a
		// condition that turns true at the end still passes.
		for (int i = 0; i < 200 && !c.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(c.call());
	}

	/**
	 * Null once the friend is gone, which the delete step waits for.
	 */
	Friend friend(long id) {
		for (Friend f : server.getFriends(me().getId())) {
			if (f.getUserId() == id) {
				return f;
			}
		}
		return null;
	}

	/** Opens the options menu of a list form and picks the button with this message id's label. */
	static void option(Object form, int label) throws Exception {
		// The button is matched by label text. This assumes the menu opens on items[0] and each UP
		// moves to the next item in the Vector.
		String text = (String) Phone.call(Phone.field(form, "strings"), "getMessage", label);
		Vector<?> buttons = (Vector<?>) Phone.field(Phone.field(form, "buttonBar"), "items");
		Phone.key(Phone.SOFT1);
		for (Object b : buttons) {
			if (text.equals(Phone.field(b, "label"))) {
				Phone.key(Phone.SELECT);
				return;
			}
			Phone.key(Phone.UP);
		}
		throw new AssertionError("no option " + text);
	}

	User me() {
		return server.findUserByPhone(Phone.NUMBER);
	}

	static Object menu() throws Exception {
		return Phone.field(MIDletBridge.getCurrentMIDlet(), "menuForm");
	}

	/** Runs a main-menu item and waits for the screen it opens. */
	static Object open(int id, String screen) throws Exception {
		choose(id);
		return Phone.waitFor(screen, 5000);
	}

	/** Moves the selection of the menu shown to the item id and selects it. */
	static void choose(int id) throws Exception {
		Object form = Phone.current();
		// At most 20 DOWN presses before giving up.
		for (int i = 0; i < 20; i++) {
			// Compares the selected item's id, not its text, so a label change does not break the
			// lookup.
			if ((Integer) Phone.call(Phone.call(form, "getItem", Phone.call(form, "getSelectedIndex")), "getId") == id) {
				Phone.key(Phone.SELECT);
				return;
			}
			Phone.key(Phone.DOWN);
		}
		throw new AssertionError("no item " + id + " on " + Phone.screen());
	}

	static Object item(Object list, int i) throws Exception {
		return ((Vector<?>) Phone.field(list, "items")).get(i);
	}

	static String names(Object list) throws Exception {
		Vector<String> n = new Vector<String>();
		for (Object p : (Vector<?>) Phone.field(list, "items")) {
			n.add((String) Phone.call(p, "getFirstName"));
		}
		return n.toString();
	}

	/** The server side of an earlier session: this phone's account with a friend (requests 0 and 8). */
	void befriendOnServer(String phone, String name) throws Exception {
		get("reg-gateway/gateway?rid=0&pn=" + Phone.NUMBER.substring(1) + "&mod=NaN");
		// "p" prefixes a phone number here, where "u" prefixes a user id, as in banlist and rl.
		assertTrue(get("fm-server/gateway?sid=8&uid=" + me().getId() + "&frid=p" + phone + "&frn=" + hex(name)
				+ "&prm=NaN&vis=NaN&grp=NaN").startsWith("ok;8;"));
	}

	static String hex(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : s.getBytes("UTF-8")) {
			// Two lowercase digits per byte, as in TextCodec.encode, except that "" stays "" where
			// TextCodec writes "-".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	String get(String path) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/" + path).openStream()) {
			// The "\\A" delimiter reads the whole body as one token; an empty body makes next()
			// throw NoSuchElementException.
			return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
