/*
 * A stand-in for the FindMe back-end (not the real server): a position as the client's
 * lib.com.sp.common.location.GeoLocation writes it,
 * time$lat$lon$alt$bearing$speed$hAcc$vAcc$provider$quality$address.
 */
package findme.server;

import java.util.List;

/** A reported or seeded position, kept in the client's serialized layout. */
public final class Position {
    final long time;
    final double latitude;
    final double longitude;
    final float altitude;
    final float bearing;
    final float speed;
    final float horizontalAccuracy;
    final float verticalAccuracy;
    final String provider;
    final byte quality;
    final String address;

    Position(long time, double latitude, double longitude, float altitude, float bearing, float speed,
            float horizontalAccuracy, float verticalAccuracy, String provider, byte quality, String address) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.bearing = bearing;
        this.speed = speed;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        this.provider = provider;
        this.quality = quality;
        this.address = address;
    }

    Position(long time, double latitude, double longitude, String provider, String address) {
        this(time, latitude, longitude, 0f, -1f, 0f, 0f, 0f, provider, (byte) 1, address);
    }

    /** Reads GeoLocation.serialize(); throws on anything shorter or malformed. */
    static Position parse(String s) {
        List<String> t = Backend.tokens(s, '$');
        if (t.size() < 11) {
            throw new IllegalArgumentException("location needs 11 fields: " + s);
        }
        return new Position(Long.parseLong(t.get(0)), Double.parseDouble(t.get(1)), Double.parseDouble(t.get(2)),
                Float.parseFloat(t.get(3)), Float.parseFloat(t.get(4)), Float.parseFloat(t.get(5)),
                Float.parseFloat(t.get(6)), Float.parseFloat(t.get(7)), t.get(8), Byte.parseByte(t.get(9)),
                t.get(10));
    }

    /** The same text GeoLocation.serialize() writes. */
    public String serialize() {
        return time + "$" + latitude + "$" + longitude + "$" + altitude + "$" + bearing + "$" + speed + "$"
                + horizontalAccuracy + "$" + verticalAccuracy + "$" + provider + "$" + quality + "$" + address;
    }

    public long getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvider() {
        return provider;
    }

    public String getAddress() {
        return address;
    }

    /** Great-circle distance in kilometres. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public String toString() {
        return serialize();
    }
}
