/*
 * Holds one position fix: latitude and longitude in degrees, altitude, accuracies, speed, bearing
 * and a millisecond timestamp, plus a provider label, a quality byte and an address. serialize
 * writes eleven "$"-separated fields, and the String constructor parses them back in the same
 * order. bearingTo and distanceTo compute bearing and distance on a sphere of radius 6,371,000 m.
 * Constructors that go through setLatitude and setLongitude reject out-of-range coordinates, while
 * the private, copy and parsing constructors assign fields directly.
 */
package lib.com.sp.common.location;

import java.util.Date;

import lib.com.sp.common.gis.items.LatLon;
import lib.com.sp.common.utils.DelimiterTokenizer;
import lib.com.sp.common.utils.MathFunctions;

/**
 * This is a representation of a physical location (typically on earth). The
 * location is defined by using the Geographic Coordinate System, that is, the
 * location of the object is defined by its Latitude, Longitude and Altitude
 * attributes.
 * 
 */
public final class GeoLocation {
    private double latitude = 0.0D;
    private double longitude = 0.0D;

    private float altitude = 0.0F;
    private float horizontalAccuracy = 0.0F;
    private float verticalAccuracy = 0.0F;
    private float speed = 0.0F;
    private float bearing = 0.0F;
    /**
     * Set true by the coordinate and named constructors and false by the no-argument one. The copy
     * takes the source's value, and the String constructor sets it only after all eleven fields
     * parse.
     */
    private boolean fixed;
    private long timestamp;
   
    /**
     * serialize writes these defaults verbatim, so an unset provider or address round-trips as the
     * text "NaN".
     */
    private String provider = "NaN"; 
    private String address = "NaN";
    private byte quality = 1;

    /**
     * Set only by the named and copy constructors, and left out of serialize.
     */
    public String name;
    
    /**
     * Null or empty input is ignored and the previous address kept.
     */
    public final void setAddress(String addr) {
	if (addr==null || addr.length()==0) 
	    return;
	
	address = addr;
    }

    public final String getAddress() { 
	return address; 
    }
    
    public final byte getQuality() { 
	return quality; 
    }
    
    public final void setQuality(byte qual) { 
	quality = qual; 
    }

    public final String getProvider() { 
	return provider; 
    }
    
    public final void setProvider(String pdr) { 
	provider = pdr; 
    }

    /**
     * NaN altitude and speed are written as 0 and a NaN bearing as -1. With timestamp 1000,
     * latitude 32.0, longitude 34.5, NaN altitude and bearing, speed 2.0 and other defaults, the
     * result is "1000$32.0$34.5$0$-1$2.0$0.0$0.0$NaN$1$NaN".
     */
    public final String serialize() {
	StringBuffer sb = new StringBuffer();
	sb.append(timestamp);
	sb.append("$");
	sb.append(latitude);
	sb.append("$");
	sb.append(longitude);
	sb.append("$");

	// String.valueOf gives "NaN" for a NaN float, so the prefix test spots it.
	String s = String.valueOf(altitude);
	if (s.startsWith("NaN"))
	    sb.append("0");
	else
	    sb.append(altitude);
	
	sb.append("$");

	s = String.valueOf(bearing);
	if (s.startsWith("NaN"))
	    sb.append("-1");
	else
	    sb.append(bearing);

	sb.append("$");

	s = String.valueOf(speed);
	if (s.startsWith("NaN"))
	    sb.append("0");
	else
	    sb.append(speed);

	sb.append("$");
	sb.append(horizontalAccuracy);
	sb.append("$");
	sb.append(verticalAccuracy);
	sb.append("$");
	
	// A null provider is written as "NaN" so the record keeps its eleven fields.
	if (provider!=null) { 
	    sb.append(provider);
	} else sb.append("NaN");
	
	sb.append("$");
	sb.append(quality);
	sb.append("$");
	sb.append(address);

  	return sb.toString();
    }
    
    /**
     * On a missing token or bad number the trace is printed, and the object keeps the fields
     * parsed so far, defaults for the rest and fixed false. Coordinates are assigned without range
     * checks.
     */
    public GeoLocation(String serialized) {
	try {
	    DelimiterTokenizer dt = new DelimiterTokenizer(serialized, "$");
	    timestamp = Long.parseLong(dt.nextToken());
	    latitude = Double.parseDouble(dt.nextToken());
	    longitude = Double.parseDouble(dt.nextToken());
	    altitude = Float.parseFloat(dt.nextToken());
	    bearing = Float.parseFloat(dt.nextToken());
	    speed = Float.parseFloat(dt.nextToken());
	    horizontalAccuracy = Float.parseFloat(dt.nextToken());
	    verticalAccuracy = Float.parseFloat(dt.nextToken());
	    provider = dt.nextToken();
	    quality = Byte.parseByte(dt.nextToken());
	    address = dt.nextToken();
	    fixed = true;
	} catch (Exception wtf) {
	    wtf.printStackTrace();
	}
    }

    public GeoLocation(GeoLocation location) {
	name = location.name;
	altitude = location.altitude;
	latitude = location.latitude;
	longitude = location.longitude;
	horizontalAccuracy = location.horizontalAccuracy;
	verticalAccuracy = location.verticalAccuracy;
	speed = location.speed;
	bearing = location.bearing;
	fixed = location.fixed;
	timestamp = location.timestamp;
	quality = location.quality;
	address = location.address;
    }

    /**
     * Out-of-range latitude or longitude throws IllegalArgumentException from the setters; the
     * timestamp is the current time.
     */
    public GeoLocation(double latitude, double longitude, float altitude) {
	setLatitude(latitude);
	setLongitude(longitude);
	this.altitude = altitude;
	fixed = true;
	timestamp = System.currentTimeMillis();
    }

    /**
     * The address is assigned directly, so, unlike with setAddress, a null or empty value is
     * stored.
     */
    public GeoLocation(double latitude, double longitude, float altitude, String addr) {
	setLatitude(latitude);
	setLongitude(longitude);
	this.altitude = altitude;
	fixed = true;
	timestamp = System.currentTimeMillis();
	address   = addr;
    }

    /**
     * The timestamp stays 0 here; negative accuracies throw, while NaN ones are accepted.
     */
    public GeoLocation(double latitude, double longitude, float altitude,
		       float horizontalAccuracy, float verticalAccuracy) {
	fixed = true;
	setLatitude(latitude);
	setLongitude(longitude);
	this.altitude = altitude;
	setHorizontalAccuracy(horizontalAccuracy);
	setVerticalAccuracy(verticalAccuracy);
    }

    /**
     * Takes longitude before latitude and stores both unchecked. A speed at or below -1 becomes 0,
     * and a null ts means the current time.
     */
    private GeoLocation(String name, short bearing, double longitude,
		 double latitude, float speed, float altitude, Date ts) {
	this.name = name;
	this.bearing = bearing;
	this.longitude = longitude;
	this.latitude = latitude;	
	
	if (speed>-1.0f) 
	    this.speed = speed;
	else
	    this.speed = 0.0f;
	
	this.altitude = altitude;
	if (ts == null) { 
	    this.timestamp = System.currentTimeMillis();
	} else
	    this.timestamp = ts.getTime();
	
	fixed = true;
    }

    public GeoLocation(LatLon item) {
	// LatLon coordinates go through setLatitude and setLongitude, so out-of-range values throw.
	this(item.getLatitude(), item.getLongitude(), 0.0f);
    }

    public GeoLocation(String name, short bearing, double longitude,
		 double latitude, float speed, float altitude) {
	this(name, bearing, longitude, latitude, speed, altitude, null);
    }

    /**
     * Unfixed placeholder at 0,0, stamped with the current time.
     */
    public GeoLocation() {
	fixed = false;
	timestamp = System.currentTimeMillis();
	speed = 0.0f;
	bearing = 0.0f;
    }

    /**
     * Passes longitude first, then latitude.
     */
    public final LatLon toGisItem() {
	return new LatLon(longitude, latitude);
    }

    public final double getLatitude() {
	return latitude;
    }

    public final double getLongitude() {
	return longitude;
    }

    public final float getAltitude() {
	return altitude;
    }

    /**
     * Accepts [-90, 90): -90 passes, while 90 and NaN throw.
     */
    private void setLatitude(double latitude) {
	if ((Double.isNaN(latitude)) || ((latitude < -90.0D)
					  || (latitude >= 90.0D)))
	    throw new IllegalArgumentException(
		"Latitude (" + latitude + ") is invalid.");

	this.latitude = latitude;
    }

    /**
     * Accepts [-180, 180): -180 passes, while 180 and NaN throw.
     */
    private void setLongitude(double longitude) {
	if ((Double.isNaN(longitude)) || ((longitude < -180.0D)
					   || (longitude >= 180.0D)))
	    throw new IllegalArgumentException(
		"Longitude (" + longitude + ") is invalid.");

	this.longitude = longitude;
    }

    /**
     * Computes the initial great-circle bearing as the atan2 of y and x in degrees. Adding 360 and
     * taking the remainder maps it into [0, 360), so -90 becomes 270.
     */
    public final float bearingTo(GeoLocation destination) {
	if (destination == null)
	    throw new IllegalArgumentException("azimuthTo does not accept a null parameter.");
	
	double currLat = Math.toRadians(this.latitude);
	double currLong = Math.toRadians(this.longitude);
	double destLat = Math.toRadians(destination.latitude);
	double destLong = Math.toRadians(destination.longitude);

	double y = Math.sin(destLong - currLong) * Math.cos(destLat);
	double x = Math.cos(currLat) * Math.sin(destLat) -
	    Math.sin(currLat) * Math.cos(destLat) * 
	    Math.cos(destLong - currLong);

	return (float)((Math.toDegrees(MathFunctions.atan2(y, x)) + 360) % 360);
    }

    /**
     * Haversine formula: the central angle 2·asin(√a) in radians times 6,371,000 gives metres, so
     * 0.001 rad is 6,371 m.
     */
    public final float distanceTo(GeoLocation dest) {
	if (dest == null) 
	    throw new IllegalArgumentException("distance does not accept a null parameter.");
	
	double fromLat = Math.toRadians(this.latitude);
	double fromLong = Math.toRadians(this.longitude);
	double toLat = Math.toRadians(dest.latitude);
	double toLong = Math.toRadians(dest.longitude);

	double tempA = Math.sin((fromLat - toLat) / 2);
	double distanceRad = 2 * MathFunctions.asin(Math.sqrt(tempA * tempA +
					   Math.cos(fromLat) * Math.cos(toLat) *	
	    (Math.sin((fromLong - toLong) / 2) *
	     Math.sin((fromLong - toLong) / 2))));

	return (float)(distanceRad * 6371000);
    }

   /**
    * Compares only latitude, longitude and altitude, each within ±0.000001 inclusive. Two NaN
    * altitudes count as equal and a single NaN as unequal; timestamp, speed and the other fields
    * are ignored.
    */
   public final boolean equals(Object obj) {
	if (obj == null) {
            return false;
	}
	
	if (!(obj instanceof GeoLocation)) {
            return false;
	}
	
	GeoLocation other = (GeoLocation)obj;
	if ((this.latitude < other.latitude - 0.000001D)
	    || (this.latitude > other.latitude + 0.000001D)) {
	    return false;
	}
	
	if ((this.longitude < other.longitude - 0.000001D)
	    || (this.longitude > other.longitude + 0.000001D)) {
	    return false;
	}

	if ((Double.isNaN(this.altitude)) && (!Double.isNaN(other.altitude))) {
            return false;
	}
	
	if ((!Double.isNaN(this.altitude)) && (Double.isNaN(other.altitude))) {
            return false;
	}
	
	if ((Double.isNaN(this.altitude)) && (Double.isNaN(other.altitude))) {
            return true;
	}
	
	if ((this.altitude < other.altitude - 0.000001D)
	    || (this.altitude > other.altitude + 0.000001D)) {
	    return false;
	}
	
	return true;
    }

    /**
     * Zero counts as N or E and negative values are flipped: -33.5, 151.2 with altitude 10 gives
     * "33.5S 151.2E 10.0m". A NaN altitude is left off.
     */
    public final String toString() { 
	String latLongAlt = "";
	
	if (latitude >= 0) {
            latLongAlt = new StringBuffer().append(latLongAlt).append(String.valueOf(latitude))
		.append("N ").toString();
	} else {
            latLongAlt = new StringBuffer().append(latLongAlt).append(String.valueOf(-1 * latitude))
		.append("S ").toString();
	}
	
	if (longitude >= 0) {
            latLongAlt = new StringBuffer().append(latLongAlt).append(String.valueOf(longitude))
		.append("E").toString();
	} else {
            latLongAlt = new StringBuffer().append(latLongAlt).append(String.valueOf(-1 * longitude))
		.append("W").toString();
	}
	
	if (!Double.isNaN(altitude)) {
            latLongAlt = new StringBuffer().append(latLongAlt).append(" ").append(altitude)
		.append("m").toString();
	}
	
	return latLongAlt;
    }

    /**
     * Negative values throw; NaN is accepted and stored.
     */
    private void setHorizontalAccuracy(float horizontalAccuracy) {
	if ((!Float.isNaN(horizontalAccuracy)) && ((horizontalAccuracy < 0.0F))) {
            throw new IllegalArgumentException(
		new StringBuffer().append("Horizontal accuracy (").append(horizontalAccuracy)
		.append(") is invalid.").toString());
	}
	
	this.horizontalAccuracy = horizontalAccuracy;
    }

    private void setVerticalAccuracy(float verticalAccuracy) {
	if ((!Float.isNaN(verticalAccuracy)) && ((verticalAccuracy < 0.0F))) {
            throw new IllegalArgumentException(
		new StringBuffer().append("Vertical accuracy (").append(verticalAccuracy)
		.append(") is invalid.").toString());
	}
	
	this.verticalAccuracy = verticalAccuracy;
    }

    public final float getSpeed() {
	return speed;
    }

    public final float getBearing() {
	return bearing;
    }

    public final long getTimestamp() {
	return timestamp;
    }

    public final boolean isFixed() {
	return fixed;
    }

    /**
     * No range check or normalisation of the angle.
     */
    public final void setBearing(float bearing) {
	this.bearing = bearing;
    }

    /**
     * Values at or below -1 become 0: -1 gives 0, while -0.5 is kept.
     */
    public final void setSpeed(float speed) {
	if (speed>-1.0f) {
	    this.speed = speed;
	    return;
	}
	
	this.speed = 0.0f;
    }

    public final void setTimestamp(long ts) {
	this.timestamp = ts;
    }
}
