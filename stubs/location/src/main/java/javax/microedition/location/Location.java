/*
 * Stand-in for the JSR-179 (Location API) class javax.microedition.location.Location; no served
 * artifact has the JSR-179 API. Only the getters GpsLocator calls are declared; as in JSR-179 the
 * constructor is protected, for a provider to fill in the fields.
 */
package javax.microedition.location;

/**
 * JSR-179 also declares getLocationMethod, getAddressInfo and getExtraInfo; this stub leaves them
 * out.
 */
public class Location {

    protected boolean valid;
    protected QualifiedCoordinates coordinates;
    protected float speed = Float.NaN;
    protected float course = Float.NaN;
    protected long timestamp;

    protected Location() {
    }

    public boolean isValid() {
        return valid;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
