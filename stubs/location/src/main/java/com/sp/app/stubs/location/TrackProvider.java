/*
 * Stand-in for the phone's built-in GPS behind JSR-179: the LocationProvider that the stand-in
 * LocationProvider.getInstance returns. Its positions are those of the stand-in GPS track
 * (com.sp.app.stubs.device.Track), the same the stand-in Bluetooth GPS receiver streams. It is
 * always AVAILABLE. A listener set with setLocationListener gets, on a thread of the provider's,
 * the position of the moment every interval seconds (every second for the default, -1), until it
 * is replaced or removed (null); interval 0 asks for state changes only, and there are none.
 */
package com.sp.app.stubs.location;

import java.io.IOException;

import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

import com.sp.app.stubs.device.Track;

public final class TrackProvider extends LocationProvider {

    /** Seconds between updates when the listener asks for the default interval (-1). */
    private static final int DEFAULT_INTERVAL = 1;

    private final Track track;

    /** The thread that delivers to the current listener; a new listener gets a new thread. */
    private volatile Thread updates;

    public TrackProvider() throws LocationException {
        try {
            track = Track.get();
        } catch (IOException e) {
            throw new LocationException(e.getMessage());
        }
    }

    public int getState() {
        return AVAILABLE;
    }

    /** Aborts pending getLocation requests; this stand-in has no getLocation, so none are pending. */
    public void reset() {
    }

    public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout,
            int maxAge) {
        // the JSR-179 rule
        if (interval < -1 || (interval != -1 && (timeout > interval || maxAge > interval
                || (timeout < 1 && timeout != -1) || (maxAge < 1 && maxAge != -1)))) {
            throw new IllegalArgumentException("interval " + interval + ", timeout " + timeout + ", maxAge " + maxAge);
        }
        updates = null;
        if (listener == null || interval == 0) {
            return;
        }
        // Unlike JSR-179, timeout and maxAge are only checked, then ignored; each update is a new
        // fix.
        final long period = (interval == -1 ? DEFAULT_INTERVAL : interval) * 1000L;
        Thread thread = new Thread("location-updates") {
            public void run() {
                while (updates == this) {
                    long now = System.currentTimeMillis();
                    try {
                        listener.locationUpdated(TrackProvider.this, new TrackLocation(track.at(now)));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(Math.max(0, now + period - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        updates = thread;
        thread.start();
    }
}
