package lib.com.sp.common.location;

import java.io.IOException;

import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import com.sp.app.forms.menu.MainMenu;

/**
 * Location provider backed by the device location API (JSR-179). Fixes and state changes are
 * handed to the MainMenu given to requestLocation; the state codes 1, 2 and 3 are the API's
 * AVAILABLE, TEMPORARILY_UNAVAILABLE and OUT_OF_SERVICE.
 */
public final class GpsLocator extends PositionProvider implements LocationListener {

	private LocationProvider provider;
	private MainMenu listener;

	/**
	 * -1 until requestLocation stores real values. reconnect returns early before then, so these
	 * defaults are never registered.
	 */
	private int interval = -1;
	private int timeout = -1;
	private int maxAge = -1;

	/**
	 * Only createProvider builds this class, and it passes a non-null provider.
	 */
	private GpsLocator(LocationProvider provider) {
		this.provider = provider;
	}

	/**
	 * Null criteria ask the device for its least restrictive provider. Returns null when the device
	 * has none, and throws when every provider is out of service.
	 */
	public static PositionProvider createProvider() throws LocationException {
		LocationProvider lp = LocationProvider.getInstance(null);

		if (lp == null)
			return null;

		return new GpsLocator(lp);
	}

	public final int getStatus() {
		return provider.getState();
	}

	/**
	 * The three values go to the API unchanged as the update interval, timeout and maximum age in
	 * seconds; -1 asks for the provider's defaults.
	 */
	public final void requestLocation(MainMenu listener, int interval, int timeout, int maxAge) {
		this.listener = listener;
		this.interval = interval;
		this.timeout = timeout;
		this.maxAge = maxAge;

		// The values are stored before registering, so reconnect can register again with the same
		// ones.
		provider.setLocationListener(this, interval, timeout, maxAge);
	}

	/**
	 * Stops the updates and aborts pending requests; reconnect registers again.
	 */
	public final void reset() {
		// Only the registration is removed. The saved listener and values stay, which reconnect
		// relies on.
		provider.setLocationListener(null, -1, -1, -1);
		// Pending getLocation calls on this provider end with InterruptedException.
		provider.reset();
	}

	public final void reconnect() throws IOException {
		if (listener == null)
			return;

		provider.setLocationListener(this, interval, timeout, maxAge);
	}

	public final void locationUpdated(LocationProvider lp, Location location) {
		if (listener != null)
			listener.locationUpdated(this, toGeoLocation(location));
	}

	public final void providerStateChanged(LocationProvider lp, int newState) {
		if (listener != null)
			listener.providerStateChanged(this, newState);
	}

	/**
	 * An invalid location gives null, which MainMenu shows as searching. Unknown altitude,
	 * accuracy, speed and course arrive as NaN, which GeoLocation accepts.
	 */
	private static GeoLocation toGeoLocation(Location location) {
		if (location == null || !location.isValid())
			return null;

		QualifiedCoordinates c = location.getQualifiedCoordinates();
		GeoLocation fix = new GeoLocation(c.getLatitude(), c.getLongitude(), c.getAltitude(),
				c.getHorizontalAccuracy(), c.getVerticalAccuracy());
		fix.setSpeed(location.getSpeed());
		fix.setBearing(location.getCourse());
		// Milliseconds since the epoch, as the location API reports them.
		fix.setTimestamp(location.getTimestamp());

		return fix;
	}
}
