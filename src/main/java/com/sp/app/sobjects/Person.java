/*
 * Holds one person record and turns it to and from "$"-separated text in three layouts: the full
 * one written by serialize and read back by parseFull, a legacy one read by fromLegacy, and a
 * short one read by createPerson. The legacy and short layouts decode some fields with TextCodec
 * and read a number starting with "NaN" as 0. The stateCode read by parseFull or the legacy parser
 * is also set as the type of the track key, and setTrack keeps the two aligned from the other
 * side. Parse failures are printed, and the fields read before the failure keep their new values.
 */
package com.sp.app.sobjects;

import lib.com.sp.common.location.GeoLocation;
import lib.com.sp.common.utils.DelimiterTokenizer;
import lib.com.sp.common.utils.GeneralUtils;
import lib.com.sp.common.utils.TextCodec;

public final class Person implements Icons {
	/**
	 * Read by the label initializer each time a Person is built, so changing it affects only
	 * Persons created afterwards; the copy constructor replaces it with the source's label.
	 */
	public static String defaultLabel = null;

	protected long serialNumber = -1;
	protected long baseNumber = -1;
	protected int stateCode = 2;
	protected int rank = -1;
	protected byte typeCode = -1;
	protected byte flag = 0;
	protected byte gender = 0;
	protected String firstName = ".";
	protected String birthDate = "01-01-1974";
	protected String lastName;
	protected String nickname;
	protected String phoneNumber = ".";
	protected String password;
	protected String dateEntered = "01-01-2008";
	protected String code = "16";
	protected String email = ".";
	protected GeoLocation location = null;

	/**
	 * Its type mirrors stateCode, cast to a byte, so a stateCode above 127 wraps when stored here.
	 */
	protected Key track = new Key();
	protected String label = defaultLabel;

	// non-persisted
	private boolean verified = false;
	private boolean childFlag = false;
	private boolean selected = false;

	/**
	 * Used only by the two static factories, which always build non-child persons.
	 */
	private Person(boolean childFlag) {
		this.childFlag = childFlag;
	}

	/**
	 * Copies every persisted field except track, which stays a fresh Key whose type is set from
	 * the copied stateCode; verified and selected start false, and location is the same object as
	 * the source's.
	 */
	public Person(Person t, boolean childFlag) {
		this.childFlag = childFlag;

		firstName = t.firstName;
		birthDate = t.birthDate;
		rank = t.rank;
		serialNumber = t.serialNumber;
		lastName = t.lastName;
		nickname = t.nickname;
		phoneNumber = t.phoneNumber;
		password = t.password;
		gender = t.gender;
		stateCode = t.stateCode;
		typeCode = t.typeCode;
		flag = t.flag;
		dateEntered = t.dateEntered;
		email = t.email;
		code = t.code;
		baseNumber = t.baseNumber;
		location = t.location;
		label = t.label;
		track.setType((byte) stateCode);
	}

	public Person() {
	}

	/**
	 * Tokens must come in the order serialize writes them. A missing token or a bad number throws,
	 * so the fields set before it keep their new values and the track type is left unchanged. A
	 * field written as null comes back as the text "null".
	 */
	public final void parseFull(String line) {
		try {
			DelimiterTokenizer tok = new DelimiterTokenizer(line, "$");

			// person
			serialNumber = Long.parseLong(tok.nextToken());
			typeCode = Byte.parseByte(tok.nextToken());
			flag = Byte.parseByte(tok.nextToken());

			phoneNumber = tok.nextToken();
			firstName = tok.nextToken();
			birthDate = tok.nextToken();
			gender = Byte.parseByte(tok.nextToken());
			stateCode = Integer.parseInt(tok.nextToken());

			lastName = tok.nextToken();
			nickname = tok.nextToken();
			password = tok.nextToken();

			dateEntered = tok.nextToken();
			email = tok.nextToken();
			code = tok.nextToken();

			// Runs only after every token has parsed, so the key's type matches the stateCode just
			// read.
			track.setType((byte) stateCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the fields parseFull reads, in the same order with the same "$" separator; reordering
	 * one side breaks the round trip. A null lastName, nickname or password is written as the text
	 * "null".
	 */
	public final String serialize() {
		return new StringBuffer().append(serialNumber).append("$").append(typeCode).append("$").append(flag).append("$").append(
				phoneNumber).append("$").append(firstName).append("$").append(birthDate).append("$").append(gender)
				.append("$").append(stateCode).append("$").append(lastName).append("$").append(nickname).append("$")
				.append(password).append("$").append(dateEntered).append("$").append(email).append("$").append(code)
				.toString();
	}

	/**
	 * The legacy layout is serial, typeCode, phone, encoded firstName, gender, baseNumber, rank,
	 * stateCode, birthDate and code. It has no flag, names, password or email, so those fields
	 * keep their defaults.
	 */
	private void loadLegacyFields(String line) {
		try {
			DelimiterTokenizer tok = new DelimiterTokenizer(line, "$");

			// person
			serialNumber = Long.parseLong(tok.nextToken());
			typeCode = Byte.parseByte(tok.nextToken());
			phoneNumber = tok.nextToken();
			firstName = TextCodec.decode(tok.nextToken());
			gender = Byte.parseByte(tok.nextToken());
			String baseNumberStr = tok.nextToken();
			String rankStr = tok.nextToken();
			String stateCodeStr = tok.nextToken();
			// A numeric field written as "NaN" becomes 0, so "NaN" for baseNumber gives 0; any
			// other non-numeric text still throws.
			if (baseNumberStr.startsWith("NaN"))
				baseNumberStr = "0";
			if (rankStr.startsWith("NaN"))
				rankStr = "0";
			if (stateCodeStr.startsWith("NaN"))
				stateCodeStr = "0";

			baseNumber = Long.parseLong(baseNumberStr);
			rank = Integer.parseInt(rankStr);
			stateCode = Integer.parseInt(stateCodeStr);
			birthDate = tok.nextToken();
			code = tok.nextToken();

			track.setType((byte) stateCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always returns a Person, even for malformed text, in which case the fields after the failure
	 * keep their defaults.
	 */
	public static Person fromLegacy(String line) {
		Person p = new Person(false);
		p.loadLegacyFields(line);
		return p;
	}

	/**
	 * The short layout is serial, encoded firstName, phone, gender, rank and an encoded location.
	 * Any failure returns null, and the printed dLog value gives the last step reached: "0" means
	 * serial, name or phone failed, "1" gender, "2" rank, "3" the location or label.
	 */
	public static Person createPerson(String line) {
		Person p = new Person(false);

		// last step reached, printed on failure
		String dLog = "0";

		try {
			DelimiterTokenizer tok = new DelimiterTokenizer(line, "$");

			p.setSerialNumber(Long.parseLong(tok.nextToken()));
			p.setFirstName(TextCodec.decode(tok.nextToken()));
			p.setPhoneNumber(tok.nextToken());
			dLog = "1";
			p.setGender(Byte.parseByte(tok.nextToken()));
			dLog = "2";
			String rankStr = null;
			if ((rankStr = tok.nextToken()).startsWith("NaN"))
				rankStr = "0";
			p.setRank(Integer.parseInt(rankStr));
			dLog = "3";

			String strLoc = TextCodec.decode(tok.nextToken());
			// A fresh Person has no location yet, so the new GeoLocation keeps its own address.
			p.setLocation(new GeoLocation(strLoc));
			// The label is the location's time.
			p.setLabel(GeneralUtils.formatTime(p.getLocation().getTimestamp()));
			// Only this parser marks the person as selected and verified.
			p.setSelected(true);
			p.setVerified(true);

			return p;
		} catch (Exception e) {
			System.out.println("createPeople(line)->" + dLog);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * TextCodec is applied to the whole serialize output, not to single fields.
	 */
	public final String encode() {
		return TextCodec.encode(serialize());
	}

	public final Key getTrack() {
		return track;
	}

	public final int getRank() {
		return rank;
	}

	public final void setRank(int rank) {
		this.rank = rank;
	}

	/**
	 * The key is copied. A non-negative type on it becomes the stateCode; otherwise the copy takes
	 * the current stateCode, so a type of -1 with stateCode 2 leaves the copy with type 2.
	 */
	public final void setTrack(Key t) {
		track = new Key(t);
		if (t.getType() > -1) {
			stateCode = t.getType();
		} else {
			track.setType((byte) stateCode);
		}
	}

	// 0 for an active account
	public final byte getStatus() {
		return flag;
	}

	public final int getStateCode() {
		return stateCode;
	}

	public final void setCode(String code) {
		this.code = code;
	}

	public final String getEmail() {
		return email;
	}

	public final void setEmail(String email) {
		this.email = email;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String s) {
		label = s;
	}

	public final GeoLocation getLocation() {
		return location;
	}

	/**
	 * The previous location's address is carried over to the new one; with none, the new one keeps
	 * its own. A null loc throws here.
	 */
	public final void setLocation(GeoLocation loc) {
		// The address is read before location is replaced, so the old address can be carried over.
		String addr = loc.getAddress();
		if (location != null)
			addr = location.getAddress();

		location = loc;
		location.setAddress(addr);
	}

	public final boolean getSelected() {
		return selected;
	}

	public final void setSelected(boolean b) {
		selected = b;
	}

	// 0/1 for a child, 2/3 for an adult; the lower value for gender 0
	public final byte getCategory() {
		if (childFlag) {
			if (gender == 0)
				return 0;
			else
				return 1;
		} else if (gender == 0) {
			return 2;
		} else
			return 3;
	}

	public final boolean getVerified() {
		return verified;
	}

	public final void setVerified(boolean verified) {
		this.verified = verified;
	}

	/**
	 * Takes the text before the first '-', so "01-01-1974" gives 1. A null date, a date without
	 * '-' or a date that starts with '-' gives 1, and a non-numeric day throws
	 * NumberFormatException.
	 */
	public final Integer getBirthDay() {
		if (birthDate == null) {
			return Integer.valueOf("01");
		} else if (birthDate.indexOf("-") <= 0) {
			return Integer.valueOf("01");
		} else {
			return Integer.valueOf(birthDate.substring(0, birthDate.indexOf('-')));
		}
	}

	public final Integer getBirthMonth() {
		if (birthDate == null) {
			return Integer.valueOf("01");
		} else if (birthDate.indexOf("-") <= 0) {
			return Integer.valueOf("01");
		} else {
			// Takes the text between the first and the last '-', so "12-07-1990" gives 7.
			return Integer.valueOf(birthDate.substring(birthDate.indexOf('-') + 1, birthDate.lastIndexOf('-')));
		}
	}

	public final Integer getBirthYear() {
		if (birthDate == null) {
			return Integer.valueOf("1985");
		} else if (birthDate.indexOf("-") <= 0) {
			return Integer.valueOf("1985");
		} else {
			// Takes the text after the last '-', so "12-07-1990" gives 1990; the fallback year is
			// 1985.
			return Integer.valueOf(birthDate.substring(birthDate.lastIndexOf('-') + 1, birthDate.length()));
		}
	}

	public final void setChildFlag(boolean childFlag) {
		this.childFlag = childFlag;
	}

	public final byte getGender() {
		return gender;
	}

	public final void setFirstName(String name) {
		this.firstName = name;
	}

	public final void setBirthDate(String time) {
		this.birthDate = time;
	}

	public final void setSerialNumber(long serialNumber) {
		this.serialNumber = serialNumber;
	}

	public final void setLastName(String name) {
		this.lastName = name;
	}

	public final void setPhoneNumber(String name) {
		this.phoneNumber = name;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setBaseNumber(long number) {
		this.baseNumber = number;
	}

	public final void setGender(byte gender) {
		this.gender = gender;
	}

	public final String getPassword() {
		return password;
	}

	public final String getPhoneNumber() {
		return phoneNumber;
	}

	public final String getFirstName() {
		return firstName;
	}

	public final long getSerialNumber() {
		return serialNumber;
	}

	public final byte getTypeCode() {
		return typeCode;
	}

	public final void setTypeCode(byte type) {
		this.typeCode = type;
	}

	public final long getBaseNumber() {
		return baseNumber;
	}
}
