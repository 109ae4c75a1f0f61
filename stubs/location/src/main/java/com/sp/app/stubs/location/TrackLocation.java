/*
 * Part of the stand-in JSR-179 location provider (TrackProvider): a javax.microedition.location
 * Location filled in from a position of the stand-in GPS track (com.sp.app.stubs.device.Track).
 * JSR-179 leaves the constructor protected for the provider to fill in the fields.
 */
package com.sp.app.stubs.location;

import javax.microedition.location.Location;
import javax.microedition.location.QualifiedCoordinates;

import com.sp.app.stubs.device.Track;

final class TrackLocation extends Location {

    /** Horizontal and vertical accuracy of the fixes, metres (a good consumer GPS). */
    private static final float HORIZONTAL_ACCURACY = 5;
    private static final float VERTICAL_ACCURACY = 10;

    TrackLocation(Track.Fix fix) {
        valid = true;
        coordinates = new QualifiedCoordinates(fix.latitude, fix.longitude, fix.altitude,
                HORIZONTAL_ACCURACY, VERTICAL_ACCURACY);
        speed = fix.speed;
        course = fix.speed > 0 ? fix.course : Float.NaN;
        timestamp = fix.time;
    }
}
