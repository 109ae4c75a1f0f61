package com.sp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sp.app.stubs.device.BluetoothGps;
import com.sp.app.stubs.device.Track;

import findme.server.FindMeServer;
import findme.server.Position;

/**
 * A Bluetooth GPS receiver (issue 7, job 6): chosen from the device list, its fixes in the status
 * bar, on the map and in the status update; chosen again from the settings.
 */
public class GpsTest {
	private FindMeServer server;

	@Before
	public void startServer() throws Exception {
		server = FindMeServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Routes HTTP through this server, so map tiles load from it.
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void tearDown() throws Exception {
		Phone.stop();
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void chooseTheGpsReceiverAndItsFixesBecomeMyPositionThenChooseItAgain() throws Exception {
		Phone.register(server);
		Phone.menu(8); // Settings > Status: automatic (GPS) updates on
		Phone.waitFor("SettingsMenu", 5000);
		Phone.menu(10);
		Object status = Phone.waitFor("ReportForm", 5000);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT);
		assertEquals(true, Phone.call(Phone.field(status, "autoCheck"), "isChecked"));
		Phone.key(Phone.SOFT1); // OK: no receiver chosen yet, so the device inquiry runs
		chooseReceiver();
		assertEquals(BluetoothGps.ADDRESS, Phone.call(MapTest.app(), "getGpsAddress")); // kept
		assertEquals("Stand-in GPS", Phone.call(MapTest.app(), "getGpsName"));

		Object first = fixes();
		Object indicator = Phone.field(MapTest.mainMenuClass(), "indicator");
		// The (byte) cast makes the expected value a Byte, because an Integer 1 would not equal
		// the boxed Byte.
		assertEquals((byte) 1, Phone.call(indicator, "getLeftState")); // the status bar's GPS sign

		Phone.key(Phone.SOFT2);
		Phone.waitFor("MainMenu", 5000);
		Object busy = Phone.field(MapTest.screen(), "progressBar");
		MapTest.waitUntil(() -> !(Boolean) Phone.call(busy, "isVisible"));
		Phone.menu(5); // the map, on my GPS position
		Object map = Phone.waitFor("MapScreen", 5000);
		MapTest.tilesLoaded();
		assertEquals((byte) 1, Phone.field(map, "firstMark"));
		assertTrue((Boolean) Phone.call(MapTest.tileMap(), "isOnScreen", Phone.call(MapTest.here(), "toGisItem")));

		Phone.call(MapTest.menu(), "handleEvent", 19, null); // the next status update carries it
		MapTest.waitUntil(() -> {
			Position p = server.findUserByPhone("37120000000").getLocation();
			return p != null && onTrack(p.getLatitude(), p.getLongitude());
		});

		// Settings > GPS device: the inquiry again, the same receiver, a new connection
		Phone.key(Phone.SOFT2);
		Phone.waitFor("MainMenu", 5000);
		Phone.menu(8);
		Phone.waitFor("SettingsMenu", 5000);
		Phone.menu(2);
		chooseReceiver();
		// A reference comparison: the second choice must produce a new reader object, not
		// reconnect the first one.
		MapTest.waitUntil(() -> provider() != first); // a second reader in the same run
		// Taken after the new reader exists, so a later fix timestamp must come from it.
		long chosen = System.currentTimeMillis();
		MapTest.waitUntil(() -> (Long) Phone.call(MapTest.here(), "getTimestamp") > chosen);
		fixes();
		MapTest.waitUntil(() -> Phone.field(first, "state").equals(3)); // the first one has stopped
	}

	/** Waits for the device list (the inquiry takes 5 s) and picks the stand-in receiver. */
	private static void chooseReceiver() throws Exception {
		Object list = Phone.waitFor("MapListForm", 20000);
		Vector<?> rows = (Vector<?>) Phone.field(list, "items");
		assertEquals(1, rows.size());
		assertEquals(BluetoothGps.ADDRESS, Phone.call(rows.get(0), "getText"));
		assertEquals("Stand-in GPS", Phone.call(rows.get(0), "getDescription"));
		Phone.key(Phone.SELECT); // event 16: connect, back to the menu it was started from
		MapTest.waitUntil(() -> Phone.screen().startsWith("MainMenu"));
	}

	/** Waits for a GPS fix as my position (quality 0) on the track; returns the reader. */
	private static Object fixes() throws Exception {
		MapTest.waitUntil(() -> {
			Object here = MapTest.here();
			return (Byte) Phone.call(here, "getQuality") == 0 && (Boolean) Phone.call(here, "isFixed")
					&& onTrack((Double) Phone.call(here, "getLatitude"), (Double) Phone.call(here, "getLongitude"));
		});
		return provider();
	}

	private static Object provider() throws Exception {
		return Phone.call(Phone.field(MapTest.menu(), "locator"), "getProvider");
	}

	/** Within 150 m of where the track was in the last few seconds. */
	private static boolean onTrack(double lat, double lon) throws Exception {
		long now = System.currentTimeMillis();
		// Samples the last 10 s every 500 ms, 21 points in all, so a fix that lags the track still
		// matches.
		for (long t = now - 10000; t <= now; t += 500) {
			Track.Fix f = Track.get().at(t);
			// About 111000 m per degree of latitude; a degree of longitude shrinks by cos(lat). At
			// 57°, 0.001° of longitude is about 60 m.
			double dy = (f.latitude - lat) * 111000, dx = (f.longitude - lon) * 111000 * Math.cos(Math.toRadians(lat));
			// Compared squared to skip the square root: 150 m becomes 22500 m².
			if (dx * dx + dy * dy < 150 * 150) {
				return true;
			}
		}
		return false;
	}
}
