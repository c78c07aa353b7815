// Stand-in for the forked VTM library (org.oscim.utils.geom.OBB2D): an oriented box (centre,
// baseline direction, width along it, height across), tested for overlap on the separating axes.
package org.oscim.utils.geom;

public class OBB2D {
    /** Corners x0,y0 .. x3,y3. */
    public final double[] corner = new double[8];
    private final double ux, uy;
    private final double halfW, halfH;
    private final double cx, cy;

    public OBB2D(double cx, double cy, double dx, double dy, double width, double height) {
        double len = Math.hypot(dx, dy);
        if (len == 0) {
            dx = 1;
            dy = 0;
            len = 1;
        }
        this.ux = dx / len;
        this.uy = dy / len;
        this.cx = cx;
        this.cy = cy;
        this.halfW = width / 2;
        this.halfH = height / 2;
        double ax = ux * halfW, ay = uy * halfW;
        double bx = -uy * halfH, by = ux * halfH;
        set(0, cx - ax - bx, cy - ay - by);
        set(1, cx + ax - bx, cy + ay - by);
        set(2, cx + ax + bx, cy + ay + by);
        set(3, cx - ax + bx, cy - ay + by);
    }

    private void set(int i, double x, double y) {
        corner[i * 2] = x;
        corner[i * 2 + 1] = y;
    }

    public boolean overlaps(OBB2D other) {
        return overlaps(other, 0);
    }

    /** True when the boxes overlap or come closer than margin. */
    public boolean overlaps(OBB2D other, float margin) {
        return !separated(this, other, margin) && !separated(other, this, margin);
    }

    private static boolean separated(OBB2D a, OBB2D b, float margin) {
        double[][] axes = {{a.ux, a.uy}, {-a.uy, a.ux}};
        double[] half = {a.halfW, a.halfH};
        for (int i = 0; i < 2; i++) {
            double ax = axes[i][0], ay = axes[i][1];
            double c = a.cx * ax + a.cy * ay;
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                double p = b.corner[k * 2] * ax + b.corner[k * 2 + 1] * ay;
                min = Math.min(min, p);
                max = Math.max(max, p);
            }
            if (min > c + half[i] + margin || max < c - half[i] - margin) return true;
        }
        return false;
    }
}
