/*
 * Writes tour start and resume events to the log as one line each, for example "tour_started id=12
 * type=OUTDOOR".
 */
package com.cynovik.guide.manager;

import android.content.Context;

import com.cynovik.guide.util.Log;

/**
 * Usage events, written to the log (no analytics service in this build).
 */
public final class EventUtil {
    private static final String TAG = EventUtil.class.getSimpleName();

    private EventUtil() {
    }

    public static void logTourStarted(Context context, int guideId, GuideType type) {
        Log.i(TAG, "tour_started id=" + guideId + " type=" + type);
    }

    public static void logTourResumed(Context context, int guideId, GuideType type) {
        Log.i(TAG, "tour_resumed id=" + guideId + " type=" + type);
    }

    /**
     * Written into the log lines by its constant name.
     */
    public enum GuideType {
        OUTDOOR, INDOOR
    }
}
