/*
 * Immutable pair of doubles, built directly or parsed from "x,y" text.
 */
package com.cynovik.sdk.core.model;

public class Coordinate {
    private final double mX;
    private final double mY;

    public Coordinate(double x, double y) {
        mX = x;
        mY = y;
    }

    /**
     * Parses "x,y" with spaces ignored; "64.15, -21.94" gives (64.15, -21.94).
     */
    public Coordinate(String xy) {
        // Text with fewer than two parts throws ArrayIndexOutOfBoundsException, and parts after
        // the second are ignored.
        String[] parts = xy.replace(" ", "").split(",");
        mX = Double.parseDouble(parts[0]);
        mY = Double.parseDouble(parts[1]);
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }
}
