// Stand-in for the forked VTM library (org.oscim.core.GeometryBuffer): points, lines and polygons
// as a flat coordinate array with a part index (coordinate counts, a negative value ends the
// list); getPoint returns the fork's Point.
package org.oscim.core;

import java.util.Arrays;

public class GeometryBuffer {
    public enum GeometryType {
        NONE, POINT, LINE, POLY, TRIS
    }

    public float[] points;
    public int[] index;
    public int indexCurrentPos;
    public int pointNextPos;
    public GeometryType type = GeometryType.NONE;

    public GeometryBuffer(int numPoints, int numIndices) {
        points = new float[Math.max(2, numPoints * 2)];
        index = new int[Math.max(2, numIndices)];
        clear();
    }

    public GeometryBuffer() {
        this(32, 4);
    }

    public GeometryBuffer clear() {
        index[0] = 0;
        if (index.length > 1) index[1] = -1;
        indexCurrentPos = 0;
        pointNextPos = 0;
        type = GeometryType.NONE;
        return this;
    }

    public boolean isPoly() {
        return type == GeometryType.POLY;
    }

    public boolean isLine() {
        return type == GeometryType.LINE;
    }

    public boolean isPoint() {
        return type == GeometryType.POINT;
    }

    public int getNumPoints() {
        return pointNextPos >> 1;
    }

    /** Number of parts (rings or lines) in the index. */
    public int getNumStructures() {
        int n = 0;
        for (int i = 0; i < index.length && index[i] > 0; i++) n++;
        return n;
    }

    public Point getPoint(int i) {
        return new Point(points[i << 1], points[(i << 1) + 1]);
    }

    public float getPointX(int i) {
        return points[i << 1];
    }

    public float getPointY(int i) {
        return points[(i << 1) + 1];
    }

    public GeometryBuffer startPoints() {
        setOrCheckMode(GeometryType.POINT);
        return this;
    }

    public GeometryBuffer startLine() {
        setOrCheckMode(GeometryType.LINE);
        startPart();
        return this;
    }

    public GeometryBuffer startPolygon() {
        boolean start = (type == GeometryType.NONE);
        setOrCheckMode(GeometryType.POLY);
        if (!start) {
            // a further polygon is separated by a zero entry
            ensureIndex(indexCurrentPos + 3);
            indexCurrentPos++;
            index[indexCurrentPos] = 0;
        }
        startPart();
        return this;
    }

    public void startHole() {
        startPart();
    }

    private void startPart() {
        if (index[indexCurrentPos] > 0) {
            ensureIndex(indexCurrentPos + 2);
            indexCurrentPos++;
            index[indexCurrentPos] = 0;
        }
        if (indexCurrentPos + 1 < index.length) index[indexCurrentPos + 1] = -1;
    }

    public GeometryBuffer addPoint(float x, float y) {
        ensurePoints(pointNextPos + 2);
        points[pointNextPos++] = x;
        points[pointNextPos++] = y;
        index[indexCurrentPos] += 2;
        return this;
    }

    public GeometryBuffer addPoint(double x, double y) {
        return addPoint((float) x, (float) y);
    }

    public GeometryBuffer addPoint(Point p) {
        return addPoint(p.x, p.y);
    }

    private void setOrCheckMode(GeometryType m) {
        if (type == m) return;
        if (type != GeometryType.NONE)
            throw new IllegalArgumentException("not cleared " + m + "<>" + type);
        type = m;
    }

    private void ensurePoints(int size) {
        if (size > points.length) points = Arrays.copyOf(points, Math.max(size, points.length * 2));
    }

    private void ensureIndex(int size) {
        if (size >= index.length) {
            int old = index.length;
            index = Arrays.copyOf(index, Math.max(size + 1, old * 2));
            Arrays.fill(index, old, index.length, -1);
        }
    }
}
