package com.cynovik.museum.navigation;

/**
 * Settings of the NTT navigation link, held in memory. ConfigActivity edits and persists them.
 */
public final class NttSettings {
    private static int sNttPort = 8080;
    private static boolean sAutoDirMode;
    private static int sStimPattern = 1;

    private NttSettings() {
    }

    public static int getNttPort() {
        return sNttPort;
    }

    public static void setNttPort(int port) {
        sNttPort = port;
    }

    public static boolean isAutoDirMode() {
        return sAutoDirMode;
    }

    public static void setAutoDirMode(boolean autoDirMode) {
        sAutoDirMode = autoDirMode;
    }

    /**
     * The stimulation pattern, 1 to 3.
     */
    public static int getStimPattern() {
        return sStimPattern;
    }

    /**
     * Values outside 1 to 3 are clamped to the nearest pattern.
     */
    public static void setStimPattern(int pattern) {
        sStimPattern = Math.max(1, Math.min(3, pattern));
    }
}
