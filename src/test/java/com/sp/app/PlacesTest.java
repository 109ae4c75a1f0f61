/*
 * Drives FindMe's place features end to end. Each test gets a fresh FindMeServer, also stored in
 * MessagesTest's static server field so the helpers imported from there share it. It then
 * registers a new phone through Phone, presses keys and checks the screens against what the server
 * has stored. The first test tags the current place after a GPS fix from gpsFix, then opens and
 * deletes it; the second checks paging of the user's own posts; the third shares a place with a
 * friend. After each test the MIDlet is stopped before the server.
 */
package com.sp.app;

import static com.sp.app.MessagesTest.action;
import static com.sp.app.MessagesTest.choose;
import static com.sp.app.MessagesTest.me;
import static com.sp.app.MessagesTest.menu;
import static com.sp.app.MessagesTest.messages;
import static com.sp.app.MessagesTest.post;
import static com.sp.app.MessagesTest.show;
import static com.sp.app.MessagesTest.text;
import static com.sp.app.MessagesTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import findme.server.FindMeServer;
import findme.server.Message;

/** My messages and places (issue 6, jobs 4 and 5): tag this place, the list and its paging, map, share, delete. */
public class PlacesTest {
	private FindMeServer server;

	@Before
	public void startServer() throws Exception {
		server = FindMeServer.start(0);
		MessagesTest.server = server;
	}

	@After
	public void tearDown() throws Exception {
		Phone.stop();
		server.stop();
	}

	@Test
	public void tagThisPlaceLooksUpTheAddressThenTheListShowsMapsAndDeletesIt() throws Exception {
		Phone.register(server);
		gpsFix();
		choose(17); // Tag place
		Object address = Phone.field(Phone.waitFor("BookmarkEditDialog", 5000), "locationField");
		// Polls for up to 10 s until the address lookup fills the location field; if it stays
		// empty, the next assertion fails with that empty value as its message.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& ((String) Phone.call(address, "getValue")).length() == 0;) {
			Thread.sleep(50); // request 15 to the GIS broker stand-in
		}
		String looked = (String) Phone.call(address, "getValue");
		assertTrue(looked, looked.length() > 2);
		Phone.key(Phone.SOFT1); // Save: request 17 with rl=NaN
		assertEquals("Place saved.", Phone.alert(10000));
		List<Message> places = server.getPlaces(me().getId());
		assertEquals("NaN", places.get(0).getNote());
		assertEquals(looked, places.get(0).getAttachments().get(0).getLocation().getAddress());

		show(null, "MainMenu");
		messages(7); // Places: request 19
		Phone.waitFor("BookmarkList", 10000);
		waitForRows(1);
		assertEquals(places.get(0).getText(), text(0));
		action("Open");
		Phone.waitFor("MapScreen", 10000);
		show("bookmarksForm", "BookmarkList");
		action("Delete");
		Phone.alert(5000);
		Phone.key(Phone.SOFT1); // yes: request 22
		waitForRows(0);
		assertTrue(server.getPlaces(me().getId()).isEmpty());
	}

	@Test
	public void myMessagesAndPlacesPage() throws Exception {
		Phone.register(server);
		for (int i = 1; i <= 30; i++) {
			post(me().getId(), "NaN", "Place " + i, null, "Spot " + i, -1);
		}
		post(me().getId(), "u101", "To Anna", null, null, -1);
		messages(7); // request 19: my own posts
		Object list = Phone.waitFor("BookmarkList", 10000);
		waitForRows(30);
		// Posts come newest first: the message posted last leads, and the title shows rows 1 to 30
		// of 31, so RIGHT opens a second page holding only Place 1, and LEFT returns with Place 30
		// under To Anna.
		assertEquals("To Anna", text(0));
		assertEquals("1 - 30 of 31", Phone.field(Phone.field(list, "title"), "title"));
		Phone.key(Phone.RIGHT);
		waitForRows(1);
		assertEquals("Place 1", text(0));
		Phone.key(Phone.LEFT);
		waitForRows(30);
		assertEquals("Place 30", text(1));
	}

	@Test
	public void aPlaceIsSharedWithAFriend() throws Exception {
		Phone.register(server);
		MessagesTest.befriend("37120000001", "Anna");
		long place = post(me().getId(), "NaN", "Our lake", null, "Lake shore", -1);
		messages(7);
		Phone.waitFor("BookmarkList", 10000);
		waitForRows(1);
		action("Send"); // share: the friend picker
		Phone.waitFor("ItemSelectForm", 5000);
		// Only Anna is a friend, so SELECT ticks the first entry of the picker.
		Phone.key(Phone.SELECT);
		Phone.key(Phone.SOFT1); // Select: event 27, request 17 with a type-2 attachment
		assertEquals("Message sent.", Phone.alert(10000));
		Message copy = server.getMessages(MessagesTest.anna()).get(0);
		assertEquals("Our lake", copy.getText());
		assertEquals(place, copy.getAttachments().get(0).getValue());
		assertEquals("Lake shore", copy.getAttachments().get(2).getLocation().getAddress()); // the original's
	}

	/** Connects the Bluetooth GPS stand-in as the settings' "GPS device" does, and waits for a fix. */
	static void gpsFix() throws Exception {
		// The indicator is read first so its isLeftOn can be polled after event 38 starts the
		// device search.
		Object indicator = Phone.field(menu(), "indicator");
		Phone.call(menu(), "handleEvent", 38, null);
		Phone.waitFor("MapListForm", 20000);
		Phone.key(Phone.SOFT1); // the device found
		// Checks for the fix every 100 ms and fails once 20 s have passed without it.
		for (long end = System.currentTimeMillis() + 20000; !(Boolean) Phone.call(indicator, "isLeftOn"); Thread.sleep(100)) {
			assertTrue("no GPS fix", System.currentTimeMillis() < end);
		}
		show(null, "MainMenu");
	}
}
