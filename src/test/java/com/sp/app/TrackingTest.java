package com.sp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import findme.server.FindMeServer;
import findme.server.Report;
import findme.server.User;

/** My status and tracking reports (issue 5, jobs 8 and 9), from the settings' Status dialog. */
public class TrackingTest {
	private FindMeServer server;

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
	public void myStatusIsKeptInTheProfileAndSentWithTheStatusUpdate() throws Exception {
		Phone.register(server);
		Object dialog = status();
		choose(dialog, "categoryChoice", 1); // Visibility: Invisible
		Phone.key(Phone.DOWN); // Automatic updates: left off (manual location)
		Phone.key(Phone.DOWN);
		// One step right sets 5 min; the interval moves in steps of 5.
		Phone.key(Phone.RIGHT); // Update every 5 min (steps of 5)
		Phone.key(Phone.SOFT1); // OK: event 12
		Phone.waitFor("LocationForm", 5000); // manual: asks where I am

		Object key = Phone.call(Phone.call(Phone.field(MIDletBridge.getCurrentMIDlet(), "settings"), "getProfile"),
				"getTrack");
		// Type 1 is the Invisible choice, subtype -1 means no automatic updates, and level 5 is
		// the minutes.
		assertEquals("1 -1 5", Phone.call(key, "getType") + " " + Phone.call(key, "getSubtype") + " "
				+ Phone.call(key, "getLevel"));
		// The server sees the same visibility 1 and subtype -1 in the status key.
		FriendsTest.waitUntil(() -> "1$-1$.".equals(me().getStatusKey())); // request 3, s=
		assertEquals(1, me().getStatusType());

		// 5 min = 300 s = 1200 ticks of 250 ms, 240 ticks a minute.
		assertEquals(240 * 5, Phone.field(FriendsTest.menu(), "updateInterval")); // ticks of 250 ms

		Phone.stop(); // the visibility is saved with the profile: the next start's dialog shows it
		Phone.start(false, server.getRegGatewayUrl());
		// The status dialog comes back on its own at start, so no menu keys are needed.
		dialog = Phone.waitFor("ReportForm", 15000);
		assertEquals(1, Phone.call(Phone.field(dialog, "categoryChoice"), "getSelectedIndex"));
	}

	@Test
	public void aTrackingReportStartsRunsAndStops() throws Exception {
		Phone.register(server);
		status();
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT); // Automatic updates: GPS
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT); // Start a report: title and access appear
		Phone.key(Phone.DOWN);
		Phone.enter("Evening walk");
		Phone.key(Phone.SOFT1); // OK: events 9 (request 4) and 12 (GPS on)
		Phone.waitFor("MapListForm", 20000); // the Bluetooth GPS found
		Phone.key(Phone.SOFT1); // OK
		Phone.waitFor("MainMenu", 10000);

		FriendsTest.waitUntil(() -> reports().size() == 1);
		Report report = reports().get(0);
		assertTrue(report.getToken(), report.getToken().startsWith("Evening walk$"));
		// More than one sample shows the updates keep coming, not just the first.
		FriendsTest.waitUntil(() -> report.getSamples().size() > 1); // request 3 with rid=<its id>

		Phone.key('*'); // brings the report's form back
		Object form = Phone.waitFor("TrackingForm", 5000);
		assertEquals("Evening walk", value(form, "nameItem"));
		FriendsTest.waitUntil(() -> "Active".equals(value(form, "statusItem"))
				&& !"-1".equals(value(form, "altitudeItem"))); // GPS figures
		assertTrue(Integer.parseInt(value(form, "countItem")) >= 1);

		// The count before Send is the index of the first sample Send adds.
		int sent = report.getSamples().size();
		Phone.key(Phone.SOFT1); // Send: a status update now
		FriendsTest.waitUntil(() -> report.getSamples().size() > sent);
		String figures = report.getSamples().get(sent).getProvider(); // the report's figures ride along
		assertTrue(figures, figures.startsWith("rp-ms-") && figures.endsWith("-gps-1"));
		// Visibility is now 2 and subtype 1, the GPS choice.
		assertEquals("2$1$.", me().getStatusKey()); // visible, GPS fix

		Phone.key(Phone.SOFT2); // back, then stop it in the status dialog
		Phone.waitFor("MainMenu", 5000);
		focus(status(), "enableToggle");
		Phone.key(Phone.SELECT); // Start a report: off
		int running = report.getSamples().size();
		Phone.key(Phone.SOFT1); // event 10, and the session ends after one more update
		Class<?> menu = Phone.midletClass("com.sp.app.forms.menu.MainMenu");
		// Waits for both the end of reporting and the one last sample sent for the report.
		FriendsTest.waitUntil(() -> !(Boolean) Phone.call(menu, "isReporting") && report.getSamples().size() > running);
		int last = report.getSamples().size();
		Object before = me().getLocation();
		// Event 19 asks for an update; the changed location object proves it reached the server.
		Phone.call(FriendsTest.menu(), "handleEvent", 19, null); // another update: no rid any more
		FriendsTest.waitUntil(() -> me().getLocation() != before);
		// After the session ends, an update adds no sample to the report.
		assertEquals(last, report.getSamples().size());
	}

	// ------------------------------------------------------------------ helpers

	User me() {
		return server.findUserByPhone(Phone.NUMBER);
	}

	List<Report> reports() {
		return server.getReports(me().getId());
	}

	/** Settings, Status: the status dialog (ReportForm) with the visibility choice selected. */
	static Object status() throws Exception {
		FriendsTest.open(8, "SettingsMenu");
		return FriendsTest.open(10, "ReportForm");
	}

	/** Moves the selection of a dialog to the named item. */
	static void focus(Object dialog, String name) throws Exception {
		int target = ((java.util.Vector<?>) Phone.field(dialog, "items")).indexOf(Phone.field(dialog, name));
		// selectedIndex is read again after each key, so the loop stops at the target from either
		// side.
		while ((Integer) Phone.field(dialog, "selectedIndex") != target) {
			Phone.key((Integer) Phone.field(dialog, "selectedIndex") < target ? Phone.DOWN : Phone.UP);
		}
	}

	static void choose(Object dialog, String name, int index) throws Exception {
		Object choice = Phone.field(dialog, name);
		// Only RIGHT is pressed, so the choice is stepped forward until it shows the index.
		while ((Integer) Phone.call(choice, "getSelectedIndex") != index) {
			Phone.key(Phone.RIGHT);
		}
	}

	static String value(Object form, String item) throws Exception {
		return (String) Phone.call(Phone.field(form, item), "getValue");
	}
}
