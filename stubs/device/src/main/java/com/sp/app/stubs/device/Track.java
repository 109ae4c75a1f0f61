/*
 * Part of the stand-in GPS (stands in for the sky a real receiver sees): the track that both
 * stand-in position sources follow, the Bluetooth GPS receiver (BluetoothGps) and the JSR-179
 * location provider in stubs/location. It reads track.txt, beside this class: waypoints with their
 * time from the start of the loop. The position at a moment is interpolated between the two
 * waypoints around it, with the speed and course of that leg. The loop is timed by the clock, so
 * both sources give the same position at the same moment.
 */
package com.sp.app.stubs.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class Track {

    /** One position of the track. */
    public static final class Fix {
        /** Degrees, north positive. */
        public final double latitude;
        /** Degrees, east positive. */
        public final double longitude;
        /** Metres above sea level. */
        public final float altitude;
        /** Metres per second over ground. */
        public final float speed;
        /** Degrees clockwise from true north. */
        public final float course;
        /** Milliseconds since 1970-01-01 UTC. */
        public final long time;

        Fix(double latitude, double longitude, float altitude, float speed, float course, long time) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.speed = speed;
            this.course = course;
            this.time = time;
        }
    }

    private static final double EARTH_RADIUS = 6371000.0;

    private static Track track;

    private final long[] times;
    private final double[] latitudes;
    private final double[] longitudes;
    private final float[] altitudes;

    private Track(long[] times, double[] latitudes, double[] longitudes, float[] altitudes) {
        this.times = times;
        this.latitudes = latitudes;
        this.longitudes = longitudes;
        this.altitudes = altitudes;
    }

    /** The track of track.txt, read once. */
    public static synchronized Track get() throws IOException {
        if (track == null) {
            InputStream in = Track.class.getResourceAsStream("track.txt");
            if (in == null) {
                throw new IOException("track.txt not found beside " + Track.class.getName());
            }
            try {
                track = read(in);
            } finally {
                in.close();
            }
        }
        return track;
    }

    private static Track read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        List<String[]> rows = new ArrayList<String[]>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                rows.add(line.split("\\s+"));
            }
        }
        int n = rows.size();
        if (n < 2) {
            throw new IOException("track.txt: a loop needs two waypoints at least");
        }
        long[] times = new long[n];
        double[] latitudes = new double[n];
        double[] longitudes = new double[n];
        float[] altitudes = new float[n];
        for (int i = 0; i < n; i++) {
            String[] row = rows.get(i);
            try {
                times[i] = Math.round(Double.parseDouble(row[0]) * 1000);
                latitudes[i] = Double.parseDouble(row[1]);
                longitudes[i] = Double.parseDouble(row[2]);
                altitudes[i] = Float.parseFloat(row[3]);
            } catch (RuntimeException e) {
                throw new IOException("track.txt: bad waypoint " + (i + 1) + ": " + String.join(" ", row));
            }
            if (i > 0 && times[i] <= times[i - 1]) {
                throw new IOException("track.txt: waypoint " + (i + 1) + " is not later than the one before");
            }
        }
        return new Track(times, latitudes, longitudes, altitudes);
    }

    /** Length of the loop in milliseconds. */
    public long length() {
        return times[times.length - 1] - times[0];
    }

    /** The position at the given moment (milliseconds since 1970-01-01 UTC). */
    public Fix at(long time) {
        long t = times[0] + Math.floorMod(time, length());
        int i = 0;
        while (times[i + 1] <= t) {
            i++;
        }
        double f = (double) (t - times[i]) / (times[i + 1] - times[i]);
        double lat = latitudes[i] + f * (latitudes[i + 1] - latitudes[i]);
        double lon = longitudes[i] + f * (longitudes[i + 1] - longitudes[i]);
        float alt = (float) (altitudes[i] + f * (altitudes[i + 1] - altitudes[i]));
        double metres = distance(latitudes[i], longitudes[i], latitudes[i + 1], longitudes[i + 1]);
        float speed = (float) (metres * 1000.0 / (times[i + 1] - times[i]));
        float course = (float) bearing(latitudes[i], longitudes[i], latitudes[i + 1], longitudes[i + 1]);
        return new Fix(lat, lon, alt, speed, course, time);
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Initial bearing in degrees clockwise from north, 0 to 360. */
    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        double deg = Math.toDegrees(Math.atan2(y, x));
        return deg < 0 ? deg + 360 : deg;
    }
}
