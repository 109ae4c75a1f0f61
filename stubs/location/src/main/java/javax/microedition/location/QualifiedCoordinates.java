/*
 * Stand-in for the JSR-179 (Location API) class javax.microedition.location.QualifiedCoordinates;
 * no served artifact has the JSR-179 API. In JSR-179 it extends Coordinates, which declares the
 * latitude, longitude and altitude getters; Coordinates is left out, so they are declared here.
 */
package javax.microedition.location;

public class QualifiedCoordinates {

    private double latitude;
    private double longitude;
    private float altitude;
    private float horizontalAccuracy;
    private float verticalAccuracy;

    public QualifiedCoordinates(double latitude, double longitude, float altitude,
            float horizontalAccuracy, float verticalAccuracy) {
        // No range checks here; JSR-179 throws IllegalArgumentException for out-of-range
        // coordinates or accuracy.
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }
}
