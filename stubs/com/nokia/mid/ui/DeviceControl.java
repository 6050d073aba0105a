// Stand-in for the phone's Nokia UI API (no registry serves it): there is no backlight or
// vibrator here, so it keeps the light level and the vibration that were asked for.
package com.nokia.mid.ui;

public class DeviceControl {

    private static final int[] lights = new int[4];

    private static long vibraUntil;

    public static void setLights(int num, int level) {
        lights[num] = level;
    }

    public static int getLights(int num) {
        return lights[num];
    }

    public static void startVibra(int freq, long duration) {
        // Ignores freq and checks no range, where Nokia's API throws IllegalArgumentException.
        vibraUntil = System.currentTimeMillis() + duration;
    }

    public static void stopVibra() {
        vibraUntil = 0L;
    }

    public static boolean isVibrating() {
        return System.currentTimeMillis() < vibraUntil;
    }
}
