package lib.com.sp.common.bluetooth;

public final class Satellite {
	/**
	 * Nothing from the arguments is kept.
	 */
	public Satellite(int prnNumber, int snr, int elevation, int azimuth) {
	}
}
