// Stand-in for the forked VTM library (org.oscim.renderer.bucket.LineBucket): lines of one style.
package org.oscim.renderer.bucket;

import org.oscim.core.GeometryBuffer;
import org.oscim.theme.styles.LineStyle;

public class LineBucket extends RenderBucket {
    public LineStyle line;
    public float scale = 1;
    protected int minX, maxX;

    public LineBucket(int level) {
        this(RenderBucket.LINE, level);
    }

    protected LineBucket(byte type, int level) {
        super(type);
        this.level = level;
    }

    /** Lines are clipped to [min, max] tile units. */
    public void setExtents(int min, int max) {
        minX = min;
        maxX = max;
    }

    public void addLine(GeometryBuffer geom) {
        addVertices(geom);
    }
}
