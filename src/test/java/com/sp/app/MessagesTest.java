package com.sp.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.file.FileSystem;

import findme.server.FindMeServer;
import findme.server.Message;
import findme.server.User;

/** Messages (issue 6, jobs 1-3): write and send, attach a picture, the inbox; helpers for PlacesTest, SosTest. */
public class MessagesTest {
	static final File PICTURE = new File("stubs/device/filesystem/c/photos/lake.png");
	/**
	 * This is static because the static helpers read it, and one test replaces it with a new
	 * server on the same port.
	 */
	static FindMeServer server;

	@Before
	public void startServer() throws Exception {
		server = FindMeServer.start(0);
	}

	@After
	public void tearDown() throws Exception {
		Phone.stop();
		server.stop();
	}

	@Test
	public void writeAndSendToAChosenFriend() throws Exception {
		Phone.register(server);
		befriend("37120000001", "Anna");
		newMessageToTheFirstFriend();
		Phone.enter("See you at the lake");
		Phone.key(Phone.SOFT1); // Send: event 41, request 17

		assertEquals("Message sent.", Phone.alert(10000));
		Message m = server.getMessages(anna()).get(0);
		assertEquals("See you at ...", m.getText()); // the subject made from the text
		assertEquals(me().getId(), m.getSenderId());
		assertEquals("u" + anna(), m.getNote());
		assertEquals("See you at the lake", m.getAttachments().get(0).getText());
	}

	@Test
	public void attachMyLocationAndAPictureFromTheMemoryCard() throws Exception {
		// The root is three levels above the picture, at stubs/device/filesystem/, so the card
		// lists c/ and the picture's path is c/photos/lake.png.
		new FileSystem().registerImplementation(Collections.singletonMap("fsRoot",
				PICTURE.getParentFile().getParentFile().getParentFile().getAbsolutePath() + "/")); // run.sh's --impl
		Phone.register(server);
		befriend("37120000001", "Anna");
		newMessageToTheFirstFriend();
		Phone.enter("The lake");
		focus("locationToggle");
		Phone.key(Phone.SELECT); // Attach my location
		focus("attachmentToggle");
		Object form = Phone.current();
		// At most 5 UP presses are made, stopping once the text field is selected again.
		for (int i = 0; i < 5 && rows().get((Integer) Phone.field(form, "selectedIndex")) != Phone.field(form, "prefillField"); i++) {
			Phone.key(Phone.UP); // back up past the label "Attachments:" to the text: the list scrolls back to it
		}
		// The selected row must not be above the scroll offset, or it would be off the top of the
		// list.
		assertTrue("the text is not drawn", (Integer) Phone.field(form, "scrollOffset") <= (Integer) Phone.field(form, "selectedIndex"));
		focus("attachmentToggle");
		Phone.key(Phone.SELECT); // Attach a picture: InfoForm lists the card's roots
		Phone.waitFor("InfoForm", 5000);
		pick("c/");
		pick("photos/");
		pick("lake.png");
		Object composer = Phone.waitFor("MessageComposer", 5000);
		assertEquals("lake.png", Phone.call(Phone.field(composer, "attachmentLabel"), "getText"));
		Phone.key(Phone.SOFT1);

		assertEquals("Message sent.", Phone.alert(10000));
		// the POST body's frames, read back by the stand-in as the client wrote them
		Message m = server.getMessages(anna()).get(0);
		assertEquals("The lake", m.getAttachments().get(0).getText());
		Object here = Phone.call(Phone.field(Phone.midletClass("lib.com.sp.common.gui.ScreenCanvas"), "app"), "getLocation");
		assertEquals((Double) Phone.call(here, "getLatitude"), m.getAttachments().get(1).getLocation().getLatitude(), 1e-9);
		assertEquals((Double) Phone.call(here, "getLongitude"), m.getAttachments().get(1).getLocation().getLongitude(), 1e-9);
		// Type 4 is the value the picture's list entry in post starts with.
		assertEquals(4, m.getAttachments().get(2).getType());
		assertArrayEquals(Files.readAllBytes(PICTURE.toPath()), m.getAttachments().get(2).getData());
	}

	@Test
	public void inboxShowsTheUnreadCountAndPages() throws Exception {
		Phone.register(server);
		// 31 messages are one more than a page of 30, so the older page holds exactly one.
		for (int i = 1; i <= 31; i++) {
			post(anna(), "u" + me().getId(), "Note " + i, null, null, -1);
		}
		// The phone is restarted so the count comes from the start-up sync rather than the
		// registration session.
		Phone.stop();
		Phone.start(false, server.getRegGatewayUrl()); // the start-up sync brings the unread count
		Phone.synced();
		assertEquals("Messages(31)", Phone.call(Phone.call(menu(), "getItem", 3), "getText"));
		choose(16);
		assertEquals("Inbox(31)", Phone.call(Phone.call(Phone.waitFor("MessagesMenu", 5000), "getItem", 1), "getText"));
		choose(20); // request 18
		Object inbox = Phone.waitFor("MessagesForm", 10000);
		waitForRows(30);
		assertEquals("Note 31", text(0));
		assertEquals("1 - 30 of 31", Phone.field(Phone.field(inbox, "title"), "title"));
		Phone.key(Phone.RIGHT); // the older page
		waitForRows(1);
		assertEquals("Note 1", text(0));
		Phone.key(Phone.LEFT);
		waitForRows(30);
		// The list is newest first: back on the first page, row 1 is the second newest.
		assertEquals("Note 30", text(1));
	}

	@Test
	public void openedMessagesShowTheirPlaceAndPictureAndAreReadThenDeleted() throws Exception {
		Phone.register(server);
		String to = "u" + me().getId();
		post(anna(), to, "Look", Files.readAllBytes(PICTURE.toPath()), null, -1);
		long withPlace = post(anna(), to, "Here", null, "Old Town", -1);
		messages(20);
		Phone.waitFor("MessagesForm", 10000);
		action("Open"); // request 20 fetches the attachments and marks it read
		String shown = shown(Phone.waitFor("MessageDetailForm", 10000));
		assertTrue(shown, shown.contains("Here") && shown.contains("Old Town"));
		// Opening the message sets my read time on it.
		assertTrue(server.getMessages(me().getId()).get(0).getReadTime(me().getId()) > 0);
		action("Map");
		Phone.waitFor("MapScreen", 5000);

		show("messageListForm", "MessagesForm");
		Phone.key(Phone.DOWN);
		action("Open");
		assertTrue(Phone.field(Phone.waitFor("MessageImageCanvas", 10000), "backgroundImage") != null);

		show("messageListForm", "MessagesForm");
		action("Delete");
		Phone.alert(5000);
		Phone.key(Phone.SOFT1); // yes: request 22
		waitForRows(1);
		assertEquals(1, server.getMessages(me().getId()).size());
		// The message with a place, posted second, is the one left.
		assertEquals(withPlace, server.getMessages(me().getId()).get(0).getId()); // the picture is gone
	}

	@Test
	public void aForwardedPlaceOpensAndMyOwnNoteIsForwardedFromTheInbox() throws Exception {
		Phone.register(server);
		befriend("37120000001", "Anna");
		long place = post(anna(), "NaN", "Anna's garden", null, "Garden street", -1);
		post(anna(), "u" + me().getId(), "Anna's garden", null, null, place); // her copy of it, to me
		post(me().getId(), "u" + me().getId(), "Note to self", null, null, -1);
		messages(20);
		Phone.waitFor("MessagesForm", 10000);
		Phone.key(Phone.DOWN); // the copy
		action("Open"); // request 20 brings the original's attachments
		String shown = shown(Phone.waitFor("MessageDetailForm", 10000));
		assertTrue(shown, shown.contains("Garden street") && shown.contains("Post Reference:\n" + place));

		show("messageListForm", "MessagesForm");
		Phone.key(Phone.UP); // my own note
		action("Open");
		Phone.waitFor("MessageDetailForm", 10000);
		action("Send"); // share it on: the picker answers the viewer, the inbox sends event 27
		Phone.waitFor("ItemSelectForm", 5000);
		Phone.key(Phone.SELECT);
		Phone.key(Phone.SOFT1);
		assertEquals("Message sent.", Phone.alert(10000));
		Message copy = server.getMessages(anna()).get(0);
		assertEquals("Note to self", copy.getText());
		assertEquals(2, copy.getAttachments().get(0).getType());
	}

	@Test
	public void aMessageTheServerRefusesIsReportedAsNotSent() throws Exception {
		Phone.register(server);
		befriend("37120000001", "Anna");
		int port = server.getPort();
		server.stop();
		// The same port keeps the phone's stored gateway URLs pointing at it. The new server has
		// no accounts, so this phone is unknown there.
		server = FindMeServer.start(port); // a back-end that does not know this phone: err;17;-1
		newMessageToTheFirstFriend();
		Phone.enter("Anyone there?");
		Phone.key(Phone.SOFT1);
		assertEquals("The message could not be sent.", Phone.alert(10000));
		assertTrue(server.getMessages(anna()).isEmpty());
	}

	@Test
	public void aReceivedFindMeOpensOnTheMapAtItsLocation() throws Exception {
		Phone.register(server);
		// Anna's Find Me as MainMenu.sendFindMe makes it: a type 6 attachment with no location, then hers
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		String al = "6$NaN$NaN$0," + frame(new DataOutputStream(frames), 1, "1$NaN$NaN$1",
				System.currentTimeMillis() + "$56.9475$24.1069$0.0$0.0$0.0$0.0$0.0$NaN$1$Old Town");
		post(anna(), "u" + me().getId(), 2, "Find Me", al, frames.toByteArray());
		messages(20);
		Phone.waitFor("MessagesForm", 10000);
		action("Open"); // request 20
		Phone.waitFor("MapScreen", 10000);
		Object there = Phone.call(MapTest.overlay(), "getSelectedLocation", (byte) 2); // the opened message's
		assertEquals(56.9475, (Double) Phone.call(there, "getLatitude"), 1e-6);
		MapTest.assertCentredOn(there);
	}

	@Test
	public void answeringWhereAreYouWithYesSendsAFindMeToTheAsker() throws Exception {
		Phone.register(server);
		post(anna(), "u" + me().getId(), "Where you are?", null, "Old Town", -1);
		messages(20);
		Phone.waitFor("MessagesForm", 10000);
		action("Open");
		assertTrue(Phone.alert(10000).endsWith("Send your location?"));
		Phone.key(Phone.SOFT1); // Yes: event 26 to u<Anna>, request 17
		assertEquals("Message sent.", Phone.alert(10000));
		Message m = server.getMessages(anna()).get(0);
		assertEquals("Find Me", m.getText());
		assertEquals("u" + anna(), m.getNote());
	}

	// ------------------------------------------------------------------ helpers

	static User me() {
		return server.findUserByPhone(Phone.NUMBER);
	}

	static long anna() {
		return server.findUserByPhone("37120000001").getId();
	}

	static Object menu() throws Exception {
		return Phone.field(MIDletBridge.getCurrentMIDlet(), "menuForm");
	}

	/**
	 * A message as another phone posts it (request 17): a text, then a picture, a place or a copy's
	 * reference (original >= 0) as attachment frames; returns its id.
	 */
	static long post(long from, String to, String text, byte[] picture, String place, long original) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		String al = frame(out, 0, "0$NaN$NaN$0", text);
		if (picture != null) {
			out.writeByte(1);
			out.writeInt(picture.length);
			out.write(picture);
			al += ",4$0$NaN$1";
		}
		if (place != null) {
			al += "," + frame(out, 1, "1$NaN$NaN$1", System.currentTimeMillis() + "$56.9475$24.1069$0.0$0.0$0.0$0.0$0.0$NaN$1$" + place);
		}
		// A copy carries only the original's id. The frames written so far are dropped and the
		// list becomes the single reference entry, whose frame is 1 + 4 + 8 = 13 bytes.
		if (original >= 0) {
			body.reset();
			out.writeByte(0);
			out.writeInt(8);
			out.writeLong(original);
			al = "2$NaN$NaN$0";
		}
		return post(from, to, 0, text, al, body.toByteArray());
	}

	/** Request 17 as another phone sends it: the header (kind, text), the attachment list and their frames. */
	static long post(long from, String to, int kind, String text, String al, byte[] frames) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
				+ "/fm-server/gateway?sid=17&uid=" + from + "&rl=" + to + "&m=" + kind + "$"
				+ Phone.call(Phone.midletClass("lib.com.sp.common.utils.TextCodec"), "encode", text) + "$"
				+ System.currentTimeMillis() + "&al=" + al).openConnection();
		// With doOutput set, HttpURLConnection sends the frames as a POST body.
		c.setDoOutput(true);
		c.getOutputStream().write(frames);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
			// The id is the third field of the semicolon-separated reply.
			return Long.parseLong(in.readLine().split(";")[2]);
		}
	}

	/**
	 * A frame is one byte, the int length, then writeUTF's bytes (a two-byte length and modified
	 * UTF-8). "Look" makes 6 UTF bytes, so its frame is 1 + 4 + 6 = 11 bytes.
	 */
	private static String frame(DataOutputStream out, int index, String header, String utf) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new DataOutputStream(b).writeUTF(utf);
		out.writeByte(index);
		out.writeInt(b.size());
		out.write(b.toByteArray());
		// The attachment-list entry is returned so callers build al in the same order as the
		// frames they write.
		return header;
	}

	/** Adds a friend through the main menu's own event 45 (what ContactEditForm's OK sends). */
	static void befriend(String phone, String name) throws Exception {
		// newInstance needs Person's public no-argument constructor.
		Object p = Phone.midletClass("com.sp.app.sobjects.Person").newInstance();
		Phone.call(p, "setPhoneNumber", phone);
		Phone.call(p, "setFirstName", name);
		Phone.call(menu(), "handleEvent", 45, p);
		Phone.waitFor("GroupForm", 10000);
		show(null, "MainMenu");
	}

	/** Shows a form MainMenu keeps (null: the menu itself), as the forms' own Back does. */
	static void show(String field, String screen) throws Exception {
		Object form = field == null ? menu() : Phone.field(Phone.midletClass("com.sp.app.forms.menu.MainMenu"), field);
		// The display is set directly instead of by pressing keys, then the test waits for the
		// screen.
		MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().setCurrent((Displayable) form);
		Phone.waitFor(screen, 5000);
	}

	/** Moves the selection of the menu shown (MainMenu, MessagesMenu) to the item id and opens it. */
	static void choose(int id) throws Exception {
		Object form = Phone.current();
		// At most 20 DOWN presses are made before the item counts as missing.
		for (int i = 0; i < 20; i++) {
			if (((Integer) Phone.call(Phone.call(form, "getItem", Phone.call(form, "getSelectedIndex")), "getId")) == id) {
				Phone.key(Phone.SELECT);
				return;
			}
			Phone.key(Phone.DOWN);
		}
		throw new AssertionError("no item " + id + " on " + Phone.screen());
	}

	/** Messages, then the item of that submenu (19 new, 20 inbox, 7 my posts). */
	static void messages(int item) throws Exception {
		choose(16);
		Phone.waitFor("MessagesMenu", 5000);
		choose(item);
	}

	/** Messages, New message, "To": marks the first friend; the composer's Text is then selected. */
	static void newMessageToTheFirstFriend() throws Exception {
		messages(19);
		Phone.waitFor("MessageComposer", 5000);
		Phone.key(Phone.SELECT); // "To": the friend picker
		Phone.waitFor("ItemSelectForm", 5000);
		Phone.key(Phone.SELECT); // mark
		Phone.key(Phone.SOFT1); // Select
		Phone.waitFor("MessageComposer", 5000);
		focus("prefillField");
	}

	/** Runs the button-bar action with this label: opens the bar's menu when it has several. */
	static void action(String label) throws Exception {
		Object form = Phone.current();
		Object bar = null;
		// The first of these field names that the form has is used.
		for (String name : new String[] { "buttonBar", "buttons", "buttonGroup" }) {
			try {
				bar = Phone.field(form, name);
				break;
			} catch (NoSuchFieldException e) {
				// another form's name
			}
		}
		Vector<?> items = (Vector<?>) Phone.field(bar, "items");
		// With one action the soft key runs it. With several, SOFT1 opens the menu and SELECT runs
		// the chosen item.
		if (items.size() > 1) {
			Phone.key(Phone.SOFT1);
		}
		// This makes size + 1 checks, so the starting item and the item after each UP press are
		// all tried.
		for (int i = 0; i <= items.size(); i++) {
			if (label.equals(Phone.field(items.get((Integer) Phone.field(bar, "selectedIndex")), "label"))) {
				Phone.key(items.size() > 1 ? Phone.SELECT : Phone.SOFT1);
				return;
			}
			Phone.key(Phone.UP);
		}
		throw new AssertionError("no action " + label + " on " + Phone.screen());
	}

	/** Moves the selection of the dialog shown to its item kept in the named field. */
	static void focus(String name) throws Exception {
		Object form = Phone.current();
		for (int i = 0; i < 15; i++) {
			if (rows().get((Integer) Phone.field(form, "selectedIndex")) == Phone.field(form, name)) {
				return;
			}
			Phone.key(Phone.DOWN);
		}
		throw new AssertionError(name + " cannot be selected on " + Phone.screen());
	}

	/** Waits for the picker to list the name, then selects and opens that row. */
	static void pick(String name) throws Exception {
		// This polls every 50 ms for up to 5 seconds while the picker fills.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (int i = 0; i < rows().size(); i++) {
				if (name.equals(text(i))) {
					// This only moves down, so the row must be reached from a selection above it.
					while ((Integer) Phone.call(Phone.current(), "getSelectedIndex") < i) {
						Phone.key(Phone.DOWN);
					}
					Phone.key(Phone.SELECT);
					return;
				}
			}
		}
		throw new AssertionError(name + " is not listed on " + Phone.screen());
	}

	static Vector<?> rows() throws Exception {
		return (Vector<?>) Phone.field(Phone.current(), "items");
	}

	static String text(int row) throws Exception {
		return (String) Phone.call(rows().get(row), "getText");
	}

	static String shown(Object view) throws Exception {
		return (String) Phone.call(Phone.field(view, "messageItem"), "getText");
	}

	/** Waits until the list shown has n rows and the busy bar is gone. */
	static void waitForRows(int n) throws Exception {
		Object busy = Phone.field(Phone.midletClass("lib.com.sp.common.gui.ScreenCanvas"), "progressBar");
		// This waits up to 10 seconds. The busy bar must be off as well, so a list still loading
		// is not taken as done.
		for (long end = System.currentTimeMillis() + 10000; rows().size() != n || (Boolean) Phone.call(busy, "isVisible");) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(rows().size() + " rows on " + Phone.screen() + ", not " + n);
			}
			Thread.sleep(50);
		}
	}
}
