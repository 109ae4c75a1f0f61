/*
 * Each setter only parses its text as a float, throws on bad input and keeps nothing.
 */
package lib.com.sp.common.bluetooth;

public final class Dop {

	public final void setPdop(String dop) {
		Float.parseFloat(dop);
	}

	public final void setHdop(String dop) {
		Float.parseFloat(dop);
	}

	public final void setVdop(String dop) {
		Float.parseFloat(dop);
	}
}
