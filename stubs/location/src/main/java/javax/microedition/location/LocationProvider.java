/*
 * Stand-in for the JSR-179 (Location API) class javax.microedition.location.LocationProvider; no
 * served artifact has the JSR-179 API. Only the members GpsLocator calls are declared. getInstance
 * gives the stand-in phone GPS, com.sp.app.stubs.location.TrackProvider, which follows the stand-in
 * GPS track; it meets any criteria, GpsLocator's null among them.
 */
package javax.microedition.location;

import com.sp.app.stubs.location.TrackProvider;

public abstract class LocationProvider {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    protected LocationProvider() {
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        // JSR-179 returns null when no provider meets the criteria; this stub always gives a
        // TrackProvider.
        return new TrackProvider();
    }

    public abstract int getState();

    public abstract void reset();

    public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);
}
