package com.dratetro.app.android.dratetro.core.helper;

/**
 * A point of two doubles (as latitude + 90 and longitude + 180 in the region hit test).
 */
public class PointD {
    public final double x;
    public final double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
