// Stand-in for the forked VTM library (org.oscim.core.PointF): a float x/y pair (marker hotspots).
package org.oscim.core;

public class PointF {
    public float x;
    public float y;

    public PointF() {
    }

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return x + " " + y;
    }
}
