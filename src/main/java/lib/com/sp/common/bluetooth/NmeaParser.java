/*
 * Shared instance that turns NMEA sentences into the latest GPS fix. parseSentence counts each
 * sentence by its first six characters, cuts off the checksum and dispatches on the prefix. An RMC
 * sentence with active status builds the fix using the altitude from the last GGA sentence that
 * had a fix. GSV satellites gather in a pending list that replaces the current list when the next
 * cycle's first message arrives. getFix returns null until the first such RMC sentence.
 */
package lib.com.sp.common.bluetooth;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lib.com.sp.common.location.GeoLocation;
import lib.com.sp.common.utils.GeneralUtils;

/**
 * The NmeaParser class parses National Marine Electronics Association NMEA 0183 sentences. It is currently limited in
 * scope to extracting GPS navigation fix data.
 */
public final class NmeaParser {

	private static NmeaParser instance;

	private GeoLocation lastFix;
	private float altitude;
	private double maxSpeed;

	private final Vector satellites;
	private final Vector pendingSatellites = new Vector();
	/**
	 * Maps a six-character prefix such as "$GPRMC" to the number of times it has been seen.
	 */
	private final Hashtable sentenceCounts = new Hashtable(); 

	public static NmeaParser getInstance() {
		if (instance == null)
			instance = new NmeaParser();

		return instance;
	}

	private NmeaParser() {
		satellites = new Vector();
		lastFix = null;
		altitude = 0.0f;
	}

	public final synchronized GeoLocation getFix() {
		return lastFix;
	}

	/**
	 * A sentence shorter than six characters is not counted.
	 */
	private void countSentence(String sentence) {
		try {
			String sType = sentence.substring(0, 6);
			int count = 0;

			if (sentenceCounts.containsKey(sType)) {
				count = ((Integer) sentenceCounts.get(sType)).intValue();
				count++;
			} else count = 1;

			Integer iCount = new Integer(count);

			sentenceCounts.put(sType, iCount);
		} catch (IndexOutOfBoundsException IOOB) { 
			return; 
		}
	}

	public final synchronized void parseSentence(String sentence) {
		countSentence(sentence);

		// Callers pass sentences that have passed isValidChecksum, which requires a '*'; without
		// one, substring(0, -1) throws out of this method.
		sentence = sentence.substring(0, sentence.indexOf('*'));

		if (sentence.startsWith("$GPRMC")) {
			try {
				parseRmc(sentence);
			} catch (IndexOutOfBoundsException IOOB) {
				
			}
		} else if (sentence.startsWith("$GPGSA")) {
			try {
				parseGsa(sentence);
			} catch (IndexOutOfBoundsException IOOB) {
				
			}
		} else if (sentence.startsWith("$GPGGA")) {
			try {
				parseGga(sentence);
			} catch (IndexOutOfBoundsException IOOB) {
				
			}
		} else if (sentence.startsWith("$GPGSV")) {
			try {
				parseGsv(sentence);
			} catch (IndexOutOfBoundsException IOOB) {
				
			}
		} else if (sentence.startsWith("$GPVTG")) {
			try {
				parseVtg(sentence);
			} catch (IndexOutOfBoundsException IOOB) {
				
			}
		}
	}

	/**
	 * Field 2 is the status, 3 and 4 the latitude and N/S, 5 and 6 the longitude and E/W, 7 the
	 * speed in knots and 8 the course. If either coordinate is empty, the fix is not changed.
	 */
	private void parseRmc(String sentence) {
		String sFields[] = null;
		String status = null;
		String latStr = null;
		String latDir = null;
		String lonStr = null;
		String lonDir = null;
		double distLast = 0.0;
		double distAvg = 0.0;
		float speed = -2.0f;

		sFields = GeneralUtils.split(sentence, ",");

		status = sFields[2];
		latStr = sFields[3];
		latDir = sFields[4];
		lonStr = sFields[5];
		lonDir = sFields[6];
		double knots = GeneralUtils.parseDoubleOrDefault(sFields[7], 0D);
		String bearingStr = null;
		bearingStr = sFields[8];

		if (lonStr.length() > 0 && latStr.length() > 0) {
			double lon = parseCoordinate(lonStr, true);
			if (!lonDir.equals("E"))
				lon = -lon;

			double lat = parseCoordinate(latStr, false);
			if (!latDir.equals("N"))
				lat = -lat;

			int bearing = 0;
			if (bearingStr.length() > 0) {
				try {
					// The value 180 is passed as the default and is also used if parsing throws;
					// an empty course leaves the bearing at 0.
					bearing = (int) GeneralUtils.parseDoubleOrDefault(bearingStr, 180);
				} catch (Exception e) {	
					bearing = 180;
				}
			}

			if (knots > 0)
				speed = (int) (knots * 1.852 / 3.6);

			if (speed > maxSpeed) {
				maxSpeed = speed;
			}

			// A speed of zero or below (the starting value -2 when knots is 0) is stored as 0.
			if (speed < 0)
				speed = 0;

			// Only status "A" replaces the fix, so any other status leaves the previous fix in
			// place.
			if (status.equals("A"))
				lastFix = new GeoLocation(sentence, (short) bearing, lon, lat, speed, altitude);

		}
	}

	/**
	 * Field 6 is the fix quality and field 9 the altitude; the altitude changes only while quality
	 * is above 0 and is used by the next RMC fix.
	 */
	private synchronized void parseGga(String sentence) {
		String[] sFields = GeneralUtils.split(sentence, ",");

		short fixQuality = GeneralUtils.parseShortOrDefault(sFields[6], (short) 0);
		short satsInUse = GeneralUtils.parseShortOrDefault(sFields[7], (short) 0);

		if (fixQuality > 0) {
			altitude = GeneralUtils.parseFloatOrDefault(sFields[9], 0);
		}
	}

	/**
	 * Message number 1 starts a new cycle, so the previous cycle's satellites are committed first.
	 * The satellites follow in groups of four from index 4: number, elevation, azimuth and SNR.
	 * With 20 fields the groups start at 4, 8, 12 and 16, giving four satellites. A blank number
	 * reads as -1 and is skipped.
	 */
	private synchronized void parseGsv(String sentence) {
		String[] sFields = GeneralUtils.split(sentence, ",");

		short messageNumber = GeneralUtils.parseShortOrDefault(sFields[2], (short) 0);

		if (messageNumber == 1) {
			commitSatellites();
		}

		for (int i = 4; i + 3 < sFields.length; /* increment happens within the loop */) {
			int satelliteNumber = GeneralUtils.parseShortOrDefault(sFields[i++], (short) -1);
			short elevation = GeneralUtils.parseShortOrDefault(sFields[i++], (short) -1);
			short azimuth = GeneralUtils.parseShortOrDefault(sFields[i++], (short) -1);
			short snr = GeneralUtils.parseShortOrDefault(sFields[i++], (short) -1);

			if (satelliteNumber != -1) {
				Satellite s = new Satellite(satelliteNumber, snr, elevation, azimuth);

				pendingSatellites.addElement(s);
			}
		}
	}

	/**
	 * Only fix types above 1, meaning 2D or 3D, are read. The values are parsed and then dropped.
	 * A DOP field that is empty or not a number throws NumberFormatException, which parseSentence
	 * does not catch, so it reaches the caller.
	 */
	private void parseGsa(String sentence) {
		int svNum;
		String[] sFields = GeneralUtils.split(sentence, ",");

		short fixType = GeneralUtils.parseShortOrDefault(sFields[2], (short) 0);

		if (fixType > 1) {
			int prnNumbers[] = new int[13];
			for (int i = 2; i < 15; i++) {
				try {
					svNum = GeneralUtils.parseShortOrDefault(sFields[i], (short) 0);
					prnNumbers[i - 2] = svNum;
				} catch (NumberFormatException NFE) {
					prnNumbers[i - 2] = 0;
				}
			}

			Dop dop = new Dop();

			dop.setHdop(sFields[15]);
			dop.setPdop(sFields[16]);
			dop.setVdop(sFields[17]);
		}
	}

	private static synchronized void parseVtg(String sentence) {
		GeneralUtils.split(sentence, ",");
	}

	/**
	 * Swaps in the pending satellites as the current list and clears the pending list for the next
	 * cycle.
	 */
	private void commitSatellites() {
		if (pendingSatellites == null)
			return;

		Enumeration satellites = pendingSatellites.elements();

		this.satellites.removeAllElements();

		while (satellites.hasMoreElements()) {
			this.satellites.addElement(satellites.nextElement());
		}

		pendingSatellites.removeAllElements();
	}

	/**
	 * Longitude has three degree digits and latitude two; the rest is minutes. Latitude "4807.038"
	 * gives 48 + 7.038/60, about 48.1173.
	 */
	private static double parseCoordinate(String coord, boolean lon) {
		int deg = 0;
		double min = 0.0;
		double coordinate = 0.0;

		if (lon) {
			deg = Integer.parseInt(coord.substring(0, 3));
			min = Double.parseDouble(coord.substring(3));
		} else {
			deg = Integer.parseInt(coord.substring(0, 2));
			min = Double.parseDouble(coord.substring(2));
		}

		coordinate = deg + (min / 60.0);

		return coordinate;
	}

	/**
	 * XOR of the bytes between '$' and '*' must equal the two hex digits after '*'. A null
	 * sentence throws at getBytes before the null check.
	 */
	public static boolean isValidChecksum(String sentence) {
		byte checksum = 0;
		byte calculatedChecksum = 0;
		boolean valid = false;
		int begIdx = 1;
		byte b[] = sentence.getBytes();

		if (sentence != null && sentence.length() > 0 && sentence.charAt(0) == '$') {
			// Requires exactly two hex digits after '*'. The loop then XORs every byte after '$'
			// up to the '*', so "$A*41" is valid because 'A' is hex 41.
			if (sentence.charAt(sentence.length() - 3) == '*') {
				String checksumHex = sentence.substring(sentence.indexOf('*') + 1, sentence.length());
				checksum = (byte) Integer.parseInt(checksumHex, 16);

				for (int i = begIdx; i < b.length - 3; i++) {
					calculatedChecksum = (byte) (calculatedChecksum ^ b[i]);
				}

				if (calculatedChecksum == checksum) {
					valid = true;
				}
			}
		}

		return valid;
	}

}
