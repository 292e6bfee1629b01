package com.cynovik.museum.fragment;

/**
 * Holds the floor plan's tuning value that ConfigActivity edits. The floor plan itself is not part
 * of this project.
 */
public final class FloorPlanFrag {
    /**
     * Seconds a newly located region stays pending before it becomes active.
     */
    public static int sMaxPendingActiveSeconds = 2;

    private FloorPlanFrag() {
    }
}
