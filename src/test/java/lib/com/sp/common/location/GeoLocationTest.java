package lib.com.sp.common.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeoLocationTest {

	/** The record stored in the settings and sent to and from the server. */
	@Test
	public void serializedLocationParsesBack() {
		// Every optional field is set as well, so the round trip covers them.
		GeoLocation g = new GeoLocation("fix", (short) 270, -151.2093, -33.85, 5f, 545.4f);
		g.setProvider("gps");
		g.setQuality((byte) 3);
		g.setAddress("R\u012bga, Br\u012bv\u012bbas iela 1");
		String s = g.serialize();
		GeoLocation back = new GeoLocation(s);
		assertTrue(back.isFixed());
		assertEquals(s, back.serialize());

		// unknown altitude and bearing still give a record that parses
		GeoLocation u = new GeoLocation(56.95, 24.1, Float.NaN);
		u.setBearing(Float.NaN);
		back = new GeoLocation(u.serialize());
		assertTrue(back.isFixed());
		// An unknown altitude parses back as 0 and an unknown bearing as -1.
		assertEquals(0f, back.getAltitude(), 0);
		assertEquals(-1f, back.getBearing(), 0);
		assertEquals(u.getTimestamp(), back.getTimestamp());
	}

	@Test
	public void theBearingToTheSamePlaceIsNorth() {
		GeoLocation riga = new GeoLocation(56.9496, 24.1052, 0f);
		// Between two equal points the bearing is 0, not NaN.
		assertEquals(0f, riga.bearingTo(new GeoLocation(56.9496, 24.1052, 0f)), 0);
	}
}
