package com.sp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import findme.server.FindMeServer;
import findme.server.Position;
import findme.server.User;

/** The map, its tiles and items, and addresses (issue 7, jobs 1-5), against the stand-in server. */
public class MapTest {
	private FindMeServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; getPort gives the real one for the proxy and
		// the gateway URLs.
		server = FindMeServer.start(0);
		// map tiles come from the stand-in, as run.sh has it
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void tearDown() throws Exception {
		Phone.stop();
		server.stop();
		// These are cleared so later tests in the same JVM do not send HTTP through a port whose
		// server is stopped.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void aTypedAddressBecomesMyPositionOnTheMapAndAnUnknownOneIsRefused() throws Exception {
		Phone.register(server);
		locate("Doma laukums"); // request 16
		Object map = Phone.waitFor("MapScreen", 10000);
		Object me = here();
		assertEquals(56.9490, (Double) Phone.call(me, "getLatitude"), 1e-6);
		assertEquals(24.1048, (Double) Phone.call(me, "getLongitude"), 1e-6);
		assertEquals("Doma laukums", Phone.call(me, "getAddress")); // the typed text is kept
		assertEquals((byte) 0, Phone.field(map, "mode")); // me and my selected friends
		assertCentredOn(me);

		backToMenu();
		locate("Atlantis");
		assertEquals("Address not found.", Phone.alert(10000));
		// A refused address leaves the earlier position in place.
		assertEquals(56.9490, (Double) Phone.call(here(), "getLatitude"), 1e-6);
	}

	@Test
	public void afterATagPlaceFromTheMenuMyLocationStillMovesMe() throws Exception {
		Phone.register(server); // GPS off: Tag place asks for the place's address
		Phone.menu(17);
		typeAddress("Doma laukums"); // request 16, then the Tag place dialog
		Phone.waitFor("BookmarkEditDialog", 10000);
		Phone.key(Phone.SOFT2); // Back, nothing saved
		backToMenu();

		locate("Stacijas laukums 2");
		Phone.waitFor("MapScreen", 10000);
		assertEquals(56.9467, (Double) Phone.call(here(), "getLatitude"), 1e-6);
	}

	@Test
	public void theMapMenuShowsTilesAroundMyPositionWithMyMarkerAndLegend() throws Exception {
		Phone.register(server);
		locate("Stacijas laukums 2");
		Phone.waitFor("MapScreen", 10000);
		backToMenu();

		Phone.menu(5); // "Map"
		Object map = Phone.waitFor("MapScreen", 5000);
		Object me = here();
		assertCentredOn(me);
		// the tiles of the screen are in, the one under the crosshair is the position's XYZ tile
		int tiles = tilesLoaded();
		int level = (Byte) Phone.field(map, "zoomLevel");
		Object index = Phone.call(Phone.field(tileMap(), "mainTile"), "getTileIndex");
		// zoomLevel counts the other way from the tile z: z = 17 - level, and n = 2^z tiles per
		// side. At level 8, z is 9 and n is 512, so x = (24.1203 + 180) / 360 * 512 = 290.3, cast
		// down to 290.
		int z = 17 - level;
		double n = 1 << z, phi = Math.toRadians(56.9467);
		assertEquals((int) ((24.1203 + 180) / 360 * n), Phone.call(index, "getX"));
		// This is the standard Web Mercator tile row: 0 at the top edge of the map, growing
		// southward, and truncated by the int cast like the column.
		assertEquals((int) ((1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * n), Phone.call(index, "getY"));
		assertTrue(tiles + " visible tiles", tiles >= 2);
		// my marker and its legend: the selected item of layer 0 is me, drawn with labels
		Object overlay = overlay();
		assertEquals(0, Phone.field(overlay, "selectionIndex"));
		assertEquals(true, Phone.call(overlay, "isLayerVisible", (byte) 0));
		assertEquals(true, Phone.field(overlay, "labelsVisible"));
		// selection is read from the MainMenu class; its first entry is my own profile.
		Object profile = ((Vector<?>) Phone.field(mainMenuClass(), "selection")).get(0);
		assertEquals(me, Phone.call(profile, "getLocation"));
		assertEquals(true, Phone.call(profile, "getVerified"));

		// the position reached the server with the next status update
		Phone.call(menu(), "handleEvent", 19, null);
		// The status update is sent off the test thread, so the server's copy is polled for.
		waitUntil(() -> Math.abs(me().getLocation().getLatitude() - 56.9467) < 1e-6);
	}

	@Test
	public void panZoomChangeTheMapTypeAndFollowTheRouteArrowToAPerson() throws Exception {
		Phone.register(server); // Anna and Jānis are near Riga and visible: the people layer
		locate("Doma laukums");
		Object map = Phone.waitFor("MapScreen", 10000);
		Object me = here();
		tilesLoaded();

		Phone.key(Phone.LEFT); // 5 px, then 30 px while the keys come quickly
		Phone.key(Phone.LEFT);
		// Panning left moves the map right, so my marker's x grows: 5 px for the first key and 30
		// for the second, which counts as a quick repeat. On a 240 px wide screen the marker ends
		// at 155.
		waitUntil(() -> (Integer) Phone.call(Phone.call(tileMap(), "toScreen", Phone.call(me, "toGisItem")), "getX") == width() / 2 + 5 + 30);
		assertEquals((byte) 3, Phone.field(map, "mode")); // panning leaves "me" mode
		tilesLoaded();

		Phone.key('3'); // level 8 -> 7 (one zoom step closer)
		waitUntil(() -> main("getZoom") == 7);
		tilesLoaded();
		Phone.key('1');
		waitUntil(() -> main("getZoom") == 8);
		tilesLoaded(); // keys wait while tiles load
		Phone.key('1');
		waitUntil(() -> main("getZoom") == 9);
		tilesLoaded();
		assertEquals((byte) 9, Phone.field(map, "zoomLevel"));
		assertEquals((byte) 9, Phone.call(app(), "getZoomLevel")); // kept for the next map

		option(154, text(236)); // Layer > Satellite
		waitUntil(() -> main("getLayer") == 1);
		tilesLoaded();
		assertEquals((byte) 1, Phone.call(app(), "getMapLayer"));

		// the route to the person of the people layer shown (mode 3)
		Object person = Phone.call(overlay(), "getCurrentPerson");
		Object there = Phone.call(person, "getLocation");
		option(156); // Route
		Object route = Phone.field(map, "trackedRoute");
		assertNotNull("route", route);
		// bearingTo gives a Float; unboxing and the int cast drop the fraction, so 123.9 degrees
		// compares as 123.
		int bearing = (int) (float) (Float) Phone.call(me, "bearingTo", there);
		float metres = (Float) Phone.call(me, "distanceTo", there);
		// The route's bearing is taken modulo 360, so a value of 360 or more still matches the 0
		// to 359 range of bearingTo.
		assertEquals(bearing, (Integer) Phone.field(route, "bearing") % 360); // towards it, now
		assertEquals(height() / 2, Phone.field(route, "centerY")); // the arrow sits on the crosshair
		// This is integer division of whole metres: 20,999 m shows as 20 km.
		assertEquals((long) metres / 1000, Phone.field(route, "kilometers"));
		assertEquals(Phone.call(route, "getDirectionName", (long) bearing) + "/ " + bearing, Phone.field(route, "label"));
		assertFalse((Boolean) Phone.field(overlay(), "labelsVisible"));
		option(156); // off again
		assertEquals(null, Phone.field(map, "trackedRoute"));
	}

	@Test
	public void stepThroughMeAndMyFriendsTheModesAndThePeopleAroundAndShowOneFromTheList() throws Exception {
		befriendAnna(); // Jānis, not a friend, is one of the people around
		Phone.register(server);
		Phone.menu(4); // Friends: mark Anna, then "Map" (request 3 asks for her position)
		Phone.waitFor("GroupForm", 5000);
		Phone.key(Phone.SELECT);
		option(27);
		Object map = Phone.waitFor("MapScreen", 10000);
		Vector<?> selection = (Vector<?>) Phone.field(mainMenuClass(), "selection");
		waitUntil(() -> selection.size() == 2 && Phone.call(selection.get(1), "getLocation") != null);
		tilesLoaded();
		assertEquals(1, Phone.field(overlay(), "selectionIndex")); // Anna is shown

		// The enhanced for's variable is a fresh, effectively final local on each pass, which lets
		// the lambdas below capture it.
		for (int i : new int[] { 0, 1 }) { // key 9: the next of me and my marked friends
			Phone.key('9');
			waitUntil(() -> Phone.field(overlay(), "selectionIndex").equals(i));
			assertTrue((Boolean) Phone.call(tileMap(), "isOnScreen", Phone.call(Phone.call(selection.get(i), "getLocation"), "toGisItem")));
			tilesLoaded(); // keys wait while tiles load
		}
		Phone.key('7');
		waitUntil(() -> Phone.field(overlay(), "selectionIndex").equals(0));
		tilesLoaded();

		for (int mode : new int[] { 1, 2, 3, 0 }) { // key 6: places, messages, people, me
			Phone.key('6');
			// The mode field is a Byte, so the int is cast first. Byte.equals of an Integer is
			// never true, and the wait would time out.
			waitUntil(() -> Phone.field(map, "mode").equals((byte) mode));
		}
		option(254, text(256)); // View > Places
		assertEquals((byte) 1, Phone.field(map, "mode"));
		Phone.key('9'); // stepping me and my friends works in every mode
		waitUntil(() -> Phone.field(overlay(), "selectionIndex").equals(1));
		tilesLoaded();
		Phone.key('2'); // the people around, one by one
		waitUntil(() -> Phone.field(map, "mode").equals((byte) 3));

		option(268); // List: the people around
		Object list = Phone.waitFor("ItemListForm", 5000);
		Vector<?> people = (Vector<?>) Phone.field(mainMenuClass(), "people");
		assertEquals(people, Phone.field(list, "items"));
		assertEquals("Jānis Kalniņš", Phone.call(people.get(0), "getFirstName"));
		option(27); // Map: Jānis, 20 km away, centred
		Phone.waitFor("MapScreen", 5000);
		waitUntil(() -> {
			Object p = Phone.call(tileMap(), "toScreen", Phone.call(Phone.call(people.get(0), "getLocation"), "toGisItem"));
			return p != null && Phone.call(p, "getX").equals(width() / 2);
		});
		assertCentredOn(Phone.call(people.get(0), "getLocation"));
		tilesLoaded();
	}

	@Test
	public void theAddressOfMyPositionAndOfAPlaceToTag() throws Exception {
		Phone.register(server);
		locate("Doma laukums");
		Phone.waitFor("MapScreen", 10000);
		tilesLoaded();
		option(162); // Address: request 15 for the selected item, me
		waitUntil(() -> "Doma laukums, Rīga".equals(Phone.call(here(), "getAddress")));

		option(130); // Tag place: the dialog looks up the address of the map's centre
		Object dialog = Phone.waitFor("BookmarkEditDialog", 5000);
		Object field = Phone.field(dialog, "locationField");
		waitUntil(() -> "Doma laukums, Rīga".equals(Phone.call(field, "getValue")));
		Phone.key(Phone.SOFT1);
		Phone.key(Phone.SOFT1); // Save: request 17
		Phone.waitFor("MapScreen", 5000);
		// The save reaches the server asynchronously, so the place is read only once it is there.
		waitUntil(() -> server.getPlaces(me().getId()).size() == 1);
		Position tagged = server.getPlaces(me().getId()).get(0).getAttachments().get(0).getLocation();
		assertEquals("Doma laukums, Rīga", tagged.getAddress());
		// The tag takes the map's centre rather than the typed point, so the latitude is checked
		// only to 1e-3.
		assertEquals(56.9490, tagged.getLatitude(), 1e-3);
	}

	@Test
	public void theViewSubmenuHighlightsTheCurrentMode() throws Exception {
		Phone.register(server);
		locate("Doma laukums");
		Object map = Phone.waitFor("MapScreen", 10000);
		tilesLoaded();
		Object panel = Phone.call(Phone.field(map, "viewModeButton"), "getSubmenu");
		Vector<?> items = (Vector<?>) Phone.field(panel, "items");
		option(254); // View, in "me" mode (0)
		assertEquals(items.indexOf(find(items, text(255))), Phone.field(panel, "selectedIndex"));
		Phone.key(Phone.SELECT);
		option(254, text(256)); // View > Places (1)
		assertEquals((byte) 1, Phone.field(map, "mode"));
		option(254);
		assertEquals(items.indexOf(find(items, text(256))), Phone.field(panel, "selectedIndex"));
	}

	@Test
	public void withNobodyAroundTheStepKeysAndTheEmptyListLeaveThePhoneWorking() throws Exception {
		// A radius of 0 km leaves the list of people around empty for this phone.
		server.setSetting("peopleRadiusKm", "0"); // nobody around
		Phone.register(server);
		Phone.menu(5); // "Map"
		Object map = Phone.waitFor("MapScreen", 10000);
		tilesLoaded();
		assertEquals(0, ((Vector<?>) Phone.field(mainMenuClass(), "people")).size());
		Phone.key('2'); // the next of the people around: none
		Phone.key('8');
		assertEquals((byte) 3, Phone.field(map, "mode"));

		option(268); // List, empty
		Object list = Phone.waitFor("ItemListForm", 5000);
		Phone.key(Phone.SELECT); // the check box of no one
		option(27); // Map: nobody to show, the list stays
		// With no one checked, Map keeps the list on screen instead of opening the map.
		assertEquals(list, Phone.current());
		option(188); // New message: to nobody
		assertEquals(text(136), Phone.alert(5000)); // "Nothing is selected."
	}

	// ------------------------------------------------------------------ helpers

	/** The server side of an earlier session: this phone's account with Anna as a friend (requests 0, 8). */
	void befriendAnna() throws Exception {
		get("reg-gateway/gateway?rid=0&pn=" + Phone.NUMBER.substring(1) + "&mod=NaN");
		// The gateway replies with "ok;" and the request number on success; any other reply fails
		// here.
		assertTrue(get("fm-server/gateway?sid=8&uid=" + me().getId() + "&frid=p37120000001&frn=416e6e61&prm=NaN&vis=NaN&grp=NaN")
				.startsWith("ok;8;"));
	}

	/** Opens Options (map or list) and runs the button with this message id's label. */
	static void option(int label) throws Exception {
		option(label, null);
	}

	/** The same, then the item of its submenu with this label. */
	static void option(int label, String sub) throws Exception {
		Object busy = Phone.field(screen(), "progressBar");
		// Keys are ignored while tiles load, so Options is opened only after the busy bar goes
		// off.
		waitUntil(() -> !(Boolean) Phone.call(busy, "isVisible")); // keys wait while tiles load
		Object bar = Phone.field(Phone.current(), "buttonBar");
		Phone.key(Phone.SOFT1);
		// SOFT1 is retried at most 5 times, waiting for the busy bar before each try, until the
		// bar expands.
		for (int i = 0; !(Boolean) Phone.call(bar, "isExpanded"); i++) { // a key can come while tiles still load
			assertTrue("Options do not open", i < 5);
			waitUntil(() -> !(Boolean) Phone.call(busy, "isVisible"));
			Phone.key(Phone.SOFT1);
		}
		Object button = find((Vector<?>) Phone.field(bar, "items"), text(label));
		// At most 20 UP presses are made to reach the button, so a label that never gets selected
		// fails instead of looping.
		for (int i = 0; !Phone.field(bar, "selectedIndex").equals(((Vector<?>) Phone.field(bar, "items")).indexOf(button)); i++) {
			assertTrue("no " + text(label) + " in Options", i < 20);
			Phone.key(Phone.UP);
		}
		Phone.key(Phone.SELECT);
		if (sub != null) {
			Object panel = Phone.call(button, "getSubmenu");
			Object item = find((Vector<?>) Phone.field(panel, "items"), sub);
			// This is the same bounded walk, within the submenu.
			for (int i = 0; !Phone.field(panel, "selectedIndex").equals(((Vector<?>) Phone.field(panel, "items")).indexOf(item)); i++) {
				assertTrue("no " + sub + " in " + text(label), i < 20);
				Phone.key(Phone.UP);
			}
			Phone.key(Phone.SELECT);
		}
	}

	static String text(int id) throws Exception {
		return (String) Phone.call(Phone.field(screen(), "strings"),
				"getMessage", id);
	}

	private static Object find(Vector<?> buttons, String text) throws Exception {
		for (Object b : buttons) {
			if (text.equals(Phone.field(b, "label"))) {
				return b;
			}
		}
		// The test fails with the wanted label when no button carries it.
		throw new AssertionError("no option " + text);
	}

	static int width() throws Exception {
		return (Integer) Phone.field(screen(), "screenWidth");
	}

	static int height() throws Exception {
		return (Integer) Phone.field(screen(), "screenHeight");
	}

	static Class<?> screen() throws Exception {
		return Phone.midletClass("lib.com.sp.common.gui.ScreenCanvas");
	}

	static int main(String getter) throws Exception {
		return (Integer) Phone.call(Phone.field(tileMap(), "mainTile"), getter);
	}

	static Object here() throws Exception {
		return Phone.call(app(), "getLocation");
	}

	static Class<?> tileMap() throws Exception {
		return Phone.midletClass("lib.com.sp.common.gis.map.TileMap");
	}

	/** From the main menu: Settings, "My location", the address typed, Options, OK (event 67). */
	static void locate(String address) throws Exception {
		Phone.menu(8);
		Phone.waitFor("SettingsMenu", 5000);
		Phone.menu(4);
		typeAddress(address);
	}

	/** On the address form (LocationForm): the address typed, Options, OK. */
	static void typeAddress(String address) throws Exception {
		Phone.waitFor("LocationForm", 5000);
		Phone.enter(address);
		Phone.key(Phone.SOFT1);
		Phone.key(Phone.SOFT1); // "OK", the first option
	}

	/** Waits until every tile on screen has its image (busy bar off); returns how many there are. */
	static int tilesLoaded() throws Exception {
		Object busy = Phone.field(screen(), "progressBar");
		Object view = Phone.field(Phone.midletClass("com.sp.app.forms.gis.MapScreen"), "mapView");
		// A one-element array is used because the lambda cannot assign a local. It carries the
		// count out of the last poll.
		int[] visible = new int[1];
		waitUntil(() -> {
			// The count is reset on each poll, so it comes from one full pass over the tiles.
			visible[0] = 0;
			for (Object t : (Object[]) Phone.field(view, "tiles")) {
				if ((Boolean) Phone.call(t, "isVisible")) {
					// A visible tile still without its image ends this pass early, and waitUntil
					// polls again.
					if (Phone.call(t, "getImage") == null) {
						return false;
					}
					visible[0]++;
				}
			}
			// Tiles with images are not enough: the busy bar must also be off and the view must
			// have no pending notification.
			return !(Boolean) Phone.call(busy, "isVisible") && !(Boolean) Phone.call(view, "isNotified");
		});
		return visible[0];
	}

	/** Asserts that the location is drawn at the screen's centre, where the crosshair is. */
	static void assertCentredOn(Object location) throws Exception {
		Object p = Phone.call(tileMap(), "toScreen", Phone.call(location, "toGisItem"));
		// One pixel either way allows for rounding in toScreen.
		assertEquals(width() / 2, (Integer) Phone.call(p, "getX"), 1);
		assertEquals(height() / 2, (Integer) Phone.call(p, "getY"), 1);
	}

	static void backToMenu() throws Exception {
		tilesLoaded();
		Phone.key(Phone.SOFT2); // Back
		Phone.waitFor("MainMenu", 5000);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitUntil(Check c) throws Exception {
		// This polls up to 300 times, 50 ms apart (about 15 seconds), then makes a last check
		// whose failure fails the test.
		for (int i = 0; i < 300 && !c.ok(); i++) {
			Thread.sleep(50);
		}
		assertTrue(c.ok());
	}

	static Object app() throws Exception {
		return Phone.field(MIDletBridge.getCurrentMIDlet(), "settings");
	}

	static Object menu() throws Exception {
		return Phone.field(MIDletBridge.getCurrentMIDlet(), "menuForm");
	}

	static Class<?> mainMenuClass() throws Exception {
		return Phone.midletClass("com.sp.app.forms.menu.MainMenu");
	}

	static Object overlay() throws Exception {
		return Phone.field(mainMenuClass(), "overlay");
	}

	/**
	 * The user is looked up by the number without its first character, the same form befriendAnna
	 * sends as pn.
	 */
	User me() {
		return server.findUserByPhone(Phone.NUMBER.substring(1));
	}

	String get(String path) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/" + path).openStream()) {
			// The \A delimiter makes the whole reply one token. An empty reply makes next() throw
			// NoSuchElementException.
			return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
