/*
 * Feeds NMEA sentences to NmeaParser's shared instance as the Bluetooth reader does, and checks
 * the fix it keeps. A sentence whose checksum fails is never parsed, so the same fix object comes
 * back.
 */
package lib.com.sp.common.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import lib.com.sp.common.location.GeoLocation;

import org.junit.Test;

public class NmeaParserTest {

	private static final String RIGA = "$GPRMC,123519,A,5656.792,N,02406.291,E,022.4,084.4,230394,003.1,W*6E";

	/** What BluetoothGpsReader does with each line. */
	private static GeoLocation feed(String sentence) {
		if (NmeaParser.isValidChecksum(sentence)) {
			NmeaParser.getInstance().parseSentence(sentence);
		}
		return NmeaParser.getInstance().getFix();
	}

	@Test
	public void goodSentencesGiveAFixAndBadChecksumsAreDropped() {
		// GGA goes first so that its altitude, which RMC lacks, is already in the fix.
		feed("$GPGGA,123519,5656.792,N,02406.291,E,1,08,0.9,545.4,M,46.9,M,,*43");
		GeoLocation fix = feed(RIGA);
		assertEquals(56.946533, fix.getLatitude(), 1e-6);
		assertEquals(24.10485, fix.getLongitude(), 1e-6);
		assertEquals(545.4f, fix.getAltitude(), 1e-3);
		assertEquals(11f, fix.getSpeed(), 0); // 22.4 kn = 11.5 m/s, whole m/s
		assertEquals(84f, fix.getBearing(), 0);

		fix = feed("$GPRMC,123519,A,3351.000,S,15112.558,W,010.0,270.0,230394,003.1,W*65");
		// South and west make both values negative: 33 + 51.000/60 gives -33.85, and 151 +
		// 12.558/60 gives 151.2093.
		assertEquals(-33.85, fix.getLatitude(), 1e-6);
		assertEquals(-151.2093, fix.getLongitude(), 1e-6);
		assertEquals(5f, fix.getSpeed(), 0);

		assertSame(fix, feed(RIGA.replace("5656.792", "5756.792")));
		assertSame(fix, feed(RIGA.replace("*6E", "*EE"))); // a checksum of 80 hex or more is compared too
	}
}
