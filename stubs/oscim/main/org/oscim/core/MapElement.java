// Stand-in for the forked VTM library (org.oscim.core.MapElement): a geometry with tags, layer and
// label position; the fork adds empty().
package org.oscim.core;

public class MapElement extends GeometryBuffer {
    public PointF labelPosition;
    public int layer;
    public final TagSet tags = new TagSet();

    public MapElement() {
        super(1024, 16);
    }

    public MapElement(int numPoints, int numIndices) {
        super(numPoints, numIndices);
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setLabelPosition(float x, float y) {
        labelPosition = new PointF(x, y);
    }

    /** True while no coordinate has been added. */
    public boolean empty() {
        return pointNextPos == 0;
    }

    @Override
    public MapElement clear() {
        layer = 5;
        labelPosition = null;
        super.clear();
        return this;
    }
}
