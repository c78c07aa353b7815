// Stand-in for the forked VTM library (org.oscim.utils.geom.GeometryUtils): point-in-polygon.
package org.oscim.utils.geom;

public final class GeometryUtils {
    private GeometryUtils() {
    }

    /**
     * Crossing test of the point against the polygon held as x,y pairs in
     * points[offset .. offset + length).
     */
    public static boolean pointInPoly(double x, double y, float[] points, int length, int offset) {
        int n = length / 2;
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = points[offset + i * 2], yi = points[offset + i * 2 + 1];
            double xj = points[offset + j * 2], yj = points[offset + j * 2 + 1];
            if (((yi > y) != (yj > y)) && (x < (xj - xi) * (y - yi) / (yj - yi) + xi))
                inside = !inside;
        }
        return inside;
    }
}
