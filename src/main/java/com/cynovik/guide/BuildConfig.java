package com.cynovik.guide;

/**
 * Build settings, written by hand (no Gradle here). README lists which branches each value turns on.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String INTRO_VIDEO = "intro.mp4";
    public static final boolean ENABLE_PLAY_SOLO = true;
    public static final boolean SHOW_NICK_NAME_DIALOG = false;
    public static final boolean LOGIN_BEFORE_GAME = true;
    public static final boolean IMMERSIVE_MODE = true;
    public static final boolean SAVE_INDOOR_AUDIO_PROGRESS = true;
    public static final boolean IS_LAUSCHTOUR = false;
}
