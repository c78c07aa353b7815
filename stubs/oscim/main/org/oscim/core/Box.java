// Stand-in for the forked VTM library (org.oscim.core.Box): an axis-aligned box (spatial index
// key), with the fork's point-box and two-corner constructors.
package org.oscim.core;

public class Box {
    public double xmin;
    public double ymin;
    public double xmax;
    public double ymax;

    public Box() {
    }

    /** A box of one point. */
    public Box(double x, double y) {
        this(x, y, x, y);
    }

    public Box(double xmin, double ymin, double xmax, double ymax) {
        if (xmin > xmax || ymin > ymax)
            throw new IllegalArgumentException("min > max !");
        this.xmin = xmin;
        this.ymin = ymin;
        this.xmax = xmax;
        this.ymax = ymax;
    }

    public Box(Point min, Point max) {
        this(min.x, min.y, max.x, max.y);
    }

    public Box(Box box) {
        this(box.xmin, box.ymin, box.xmax, box.ymax);
    }

    /** Orders the corners, so any two opposite corners give a valid box. */
    public static Box createSafe(double x1, double y1, double x2, double y2) {
        return new Box(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
    }

    public boolean contains(double x, double y) {
        return x >= xmin && x <= xmax && y >= ymin && y <= ymax;
    }

    public boolean contains(Point p) {
        return contains(p.x, p.y);
    }

    public boolean overlap(Box other) {
        return !(xmin > other.xmax || xmax < other.xmin || ymin > other.ymax || ymax < other.ymin);
    }

    public double getWidth() {
        return xmax - xmin;
    }

    public double getHeight() {
        return ymax - ymin;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Box)) return false;
        Box b = (Box) o;
        return b.xmin == xmin && b.ymin == ymin && b.xmax == xmax && b.ymax == ymax;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(xmin, ymin, xmax, ymax);
    }

    @Override
    public String toString() {
        return "[" + xmin + ',' + ymin + ',' + xmax + ',' + ymax + ']';
    }
}
