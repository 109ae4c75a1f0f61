/*
 * Stand-in for the JSR-179 (Location API) exception javax.microedition.location.LocationException;
 * no served artifact has the JSR-179 API. LocationProvider.getInstance declares it.
 */
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException() {
    }

    public LocationException(String message) {
        super(message);
    }
}
