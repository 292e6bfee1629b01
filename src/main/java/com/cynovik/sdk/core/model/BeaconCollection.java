/*
 * Interface for an area of given width and height holding beacons, each with an x/y position,
 * maximum distance, major and minor numbers and a settable used flag.
 */
package com.cynovik.sdk.core.model;

import java.util.List;

public interface BeaconCollection {
    public double getWidth();
    public double getHeight();
    public List<? extends Beacon> getBeacons();
    public boolean showUserLocation();

    public interface Beacon{
        public double getPositionX();
        public double getPositionY();
        public double getMaxDistance();
        public int getMajor();
        public int getMinor();
        public void setUsed(boolean used);
    }
}
