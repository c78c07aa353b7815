// Stand-in for the forked VTM library (org.oscim.utils.LatLongUtils, fork-only): rotation of a
// point around a pivot.
package org.oscim.utils;

public final class LatLongUtils {
    private LatLongUtils() {
    }

    /** The point turned around the pivot by the angle (radians, counter-clockwise), as {x, y}. */
    public static double[] rotatePoint(double pivotX, double pivotY, double pointX, double pointY, double angleRad) {
        double s = Math.sin(angleRad), c = Math.cos(angleRad);
        double dx = pointX - pivotX, dy = pointY - pivotY;
        return new double[]{pivotX + dx * c - dy * s, pivotY + dx * s + dy * c};
    }
}
