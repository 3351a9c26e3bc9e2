// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: MicroEmulator has no
// backlight, so the level asked for is only kept.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lightLevel;

    /**
     * num is ignored here, unlike on Nokia phones, where it picks the light.
     */
    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
