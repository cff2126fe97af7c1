package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl: the emulator has no backlight, so setLights only
 * records the last request.
 */
public final class DeviceControl {

    private static int lastLevel = -1;

    private DeviceControl() {
    }

    /** light 0 is the display backlight; level 0..100. */
    public static void setLights(int light, int level) {
        if (light == 0) {
            lastLevel = level;
        }
    }
}
