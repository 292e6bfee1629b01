package com.cynovik.sdk.location.beacon;

/**
 * Beacon filter tuning, edited in ConfigActivity (beacon ranging itself is not in this project).
 */
public class BeaconFilter {
    public static int sMaxBadData = 0;
    public static int sRecentGoodData = 1;
}
