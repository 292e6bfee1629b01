package com.cynovik.sdk.location.beacon.radius;

/**
 * Beacon scan timing in milliseconds, edited in ConfigActivity (beacon ranging itself is not in
 * this project).
 */
public class RadiusManager {
    public static long sScanPeriod = 1000;
    public static long sDefaultSampleExpirationMillis = 3000;
}
