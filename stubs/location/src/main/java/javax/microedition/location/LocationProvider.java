/*
 * Stand-in for the JSR-179 (Location API) class javax.microedition.location.LocationProvider; no
 * served artifact has the JSR-179 API. Only the members GpsLocator calls are declared. This
 * stand-in has no position source yet, so getInstance finds no provider and returns null.
 */
package javax.microedition.location;

public abstract class LocationProvider {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    protected LocationProvider() {
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return null;
    }

    public abstract int getState();

    public abstract void reset();

    public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);
}
