/*
 * Checks that Person records round-trip. A full profile serialised, parsed by parseFull and
 * serialised again gives the same string. The '$'-separated list entries are read into the right
 * fields by createPerson and fromLegacy.
 */
package com.sp.app.sobjects;

import static org.junit.Assert.assertEquals;

import lib.com.sp.common.location.GeoLocation;
import lib.com.sp.common.utils.TextCodec;

import org.junit.Test;

public class PersonTest {

	/** The profile as stored in the settings record and returned by request 1. */
	@Test
	public void profileRecordParsesBack() {
		Person p = new Person();
		p.setSerialNumber(12345);
		p.setTypeCode((byte) 1);
		p.setPhoneNumber("+37120000000");
		p.setFirstName("J\u0101nis B\u0113rzi\u0146\u0161");
		p.setBirthDate("07-03-1990");
		p.setGender((byte) 1);
		p.setLastName("Ozols");
		p.setPassword("s3cret");
		p.setEmail("janis@example.lv");
		p.setCode("371");
		String s = p.serialize();
		Person back = new Person();
		back.parseFull(s);
		// Comparing the two serialised strings checks every field at once, in the record's own
		// order, rather than one getter at a time.
		assertEquals(s, back.serialize());
	}

	/** The friend and people lists of the start-up reply (request 10). */
	@Test
	public void serverListEntriesParse() {
		GeoLocation loc = new GeoLocation(56.95, 24.1, 0f);
		// The name holds '$', ';' and ',', so it is encoded to keep them from splitting this
		// record. The location is a serialised record of its own and is encoded for the same
		// reason.
		Person p = Person.createPerson("77$" + TextCodec.encode("\u0410\u043d\u043d\u0430 $;,") + "$+37120000001$1$NaN$"
				+ TextCodec.encode(loc.serialize()));
		assertEquals(77, p.getSerialNumber());
		assertEquals("\u0410\u043d\u043d\u0430 $;,", p.getFirstName());
		assertEquals("+37120000001", p.getPhoneNumber());
		assertEquals(1, p.getGender());
		assertEquals(0, p.getRank());
		assertEquals(loc, p.getLocation());
		assertEquals(loc.getTimestamp(), p.getLocation().getTimestamp());

		// fromLegacy reads a ten-field layout with the type code second and the birth date ninth.
		// Of 07-03-1990 only the year is checked.
		Person f = Person.fromLegacy("78$3$+37120000002$" + TextCodec.encode("R\u016bta") + "$1$NaN$4$0$07-03-1990$16");
		assertEquals(78, f.getSerialNumber());
		assertEquals(3, f.getTypeCode());
		assertEquals("+37120000002", f.getPhoneNumber());
		assertEquals("R\u016bta", f.getFirstName());
		assertEquals(1, f.getGender());
		assertEquals(0, f.getBaseNumber());
		assertEquals(4, f.getRank());
		assertEquals(0, f.getStateCode());
		assertEquals(1990, f.getBirthYear().intValue());
	}
}
