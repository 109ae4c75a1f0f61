package lib.com.sp.common.gis.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import lib.com.sp.common.gis.items.LatLon;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.draw.Point;
import lib.com.sp.common.gui.forms.FormHost;

import org.junit.Test;

import com.sp.app.AppSettings;

/** The map's Web-Mercator tile maths (MapTile), TileMap's on-screen test and its layout. */
public class MapTileTest {

	static {
		// Runs once before any test, so the screen size and tables are set before any tile or map
		// exists.
		System.setProperty("microedition.platform", "MicroEmulator-2.0"); // read by ScreenCanvas
		ScreenCanvas.screenWidth = 176; // the default device
		ScreenCanvas.screenHeight = 220;
		MapTile.initTables();
	}

	/** {lat, lon}: Riga, Sydney, Rio, near the antimeridian and the poles' clamp. */
	private static final double[][] PLACES = { { 56.9496, 24.1052 }, { -33.8688, 151.2093 }, { -22.9068, -43.1729 },
			{ 64.8378, -147.7164 }, { 78.2232, 15.6267 } };

	private static MapTile tileAt(double lat, double lon, int level) {
		MapTile t = new MapTile();
		t.setCenter(lat, lon, level, 0);
		return t;
	}

	/** The standard XYZ tile of a point at zoom z, as every slippy-map server numbers them. */
	private static int[] xyz(double lat, double lon, int z) {
		// n is the number of tiles along each side at zoom z. Riga at z=9: 204.1048 / 360 × 512 =
		// 290.3, so x = 290.
		double n = 1 << z;
		double phi = Math.toRadians(lat);
		return new int[] { (int) Math.floor((lon + 180) / 360 * n),
				(int) Math.floor((1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * n) };
	}

	@Test
	public void aPositionFallsInTheXyzTileOfZoom17MinusTheLevel() {
		MapTile.initTables(); // again, as each new map screen does: the projection stays the same
		for (double[] p : PLACES) {
			// Levels 0 to 15 cover zooms 17 down to 2.
			for (int level = 0; level <= 15; level += 3) {
				Point index = tileAt(p[0], p[1], level).getTileIndex();
				int[] expected = xyz(p[0], p[1], 17 - level);
				assertEquals("x at level " + level, expected[0], index.getX());
				assertEquals("y at level " + level, expected[1], index.getY());
			}
		}
		// the worked example of the notes: Riga at level 8 is z=9 (290,156)
		Point riga = tileAt(56.9465378, 24.1048495, 8).getTileIndex();
		assertEquals(290, riga.getX());
		assertEquals(156, riga.getY());
	}

	@Test
	public void aTilesCentreAndScreenPointsMapBackToTheirPositions() {
		for (double[] p : PLACES) {
			for (int level = 1; level <= 13; level += 4) {
				MapTile t = tileAt(p[0], p[1], level);
				// the tile's centre (what the map service is asked for) lies in that same tile
				LatLon c = t.getCenterLatLon();
				Point back = tileAt(c.getLatitude(), c.getLongitude(), level).getTileIndex();
				assertEquals(t.getTileIndex().getX(), back.getX());
				assertEquals(t.getTileIndex().getY(), back.getY());
				// position -> screen -> position, within the size of one pixel at that level
				t.setScreenPosition(-37, 12);
				// LatLon takes longitude first, then latitude.
				Point s = MapTile.latLonToScreen(t, new LatLon(p[1], p[0]));
				LatLon q = MapTile.screenToLatLon(t, s);
				// Degrees of longitude in one pixel: 360 / (256 × 2^z), with z = 17 - level.
				double pixel = 360.0 / (256 << (17 - level));
				assertEquals(p[1], q.getLongitude(), pixel);
				assertEquals(p[0], q.getLatitude(), 2 * pixel);
			}
		}
	}

	@Test
	public void onScreenMeansOnScreenOnBothAxes() throws Exception {
		MapTile main = tileAt(56.9496, 24.1052, 8);
		// Puts the point at 88,110, the middle of the 176 × 220 screen.
		main.setScreenPosition(88 - main.getTileOffset().getX(), 110 - main.getTileOffset().getY());
		Field f = TileMap.class.getDeclaredField("mainTile");
		f.setAccessible(true);
		// mainTile is static, so it is cleared in finally to keep other tests from seeing this
		// tile.
		f.set(null, main);
		try {
			Point centre = TileMap.toScreen(new LatLon(24.1052, 56.9496));
			assertEquals(88, centre.getX(), 1);
			assertEquals(110, centre.getY(), 1);
			assertTrue(TileMap.isOnScreen(new LatLon(24.1052, 56.9496)));
			// at level 8 a degree of longitude is about 364 px: far right, same height
			assertFalse(TileMap.isOnScreen(new LatLon(25.1052, 56.9496)));
			assertFalse(TileMap.isOnScreen(new LatLon(24.1052, 55.9496))); // far below
		} finally {
			f.set(null, null);
		}
	}

	/** A TileMap as the map screen makes one; of the settings it only reads the first zoom and layer. */
	private static TileMap tileMap() throws Exception {
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		// allocateInstance builds AppSettings without running a constructor, so every field keeps
		// its default.
		AppSettings app = (AppSettings) ((sun.misc.Unsafe) f.get(null)).allocateInstance(AppSettings.class);
		// Every FormHost call on the proxy returns null.
		return new TileMap((FormHost) Proxy.newProxyInstance(MapTileTest.class.getClassLoader(),
				new Class<?>[] { FormHost.class }, (p, m, a) -> null), app);
	}

	@Test
	public void theMapCoversTheScreenAfterItsSizeChangedAndADragBeforeAnyItemMovesNothing() throws Exception {
		TileMap map = tileMap(); // made at 176 x 220
		LatLon riga = new LatLon(24.1052, 56.9496);
		map.move(1, 0); // an arrow key before any item is shown
		// Nothing has been shown yet, so there is no tile to place the point on, and the move must
		// not create one.
		assertNull(TileMap.toScreen(riga));

		ScreenCanvas.screenWidth = 240; // as ScreenCanvas.sizeChanged snaps a new width
		ScreenCanvas.screenHeight = 320;
		Field f = TileMap.class.getDeclaredField("mainTile");
		f.setAccessible(true);
		try {
			map.showItem(riga, 8, 0);
			// The tiles must cover all 240 × 320 = 76800 pixels of the new size.
			assertEquals(240 * 320, map.coveredArea);
		} finally {
			// The default size comes back for the tests that follow.
			ScreenCanvas.screenWidth = 176;
			ScreenCanvas.screenHeight = 220;
			f.set(null, null);
		}
	}
}
