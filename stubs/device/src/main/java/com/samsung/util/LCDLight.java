/*
 * Stand-in for the Samsung vendor class com.samsung.util.LCDLight (backlight control on Samsung
 * handsets), which is not available here. ScreenCanvas only asks isSupported() while it probes the
 * platform; this stand-in reports no support, so the platform is not taken for a Samsung one.
 */
package com.samsung.util;

public class LCDLight {

    public static boolean isSupported() {
        return false;
    }
}
