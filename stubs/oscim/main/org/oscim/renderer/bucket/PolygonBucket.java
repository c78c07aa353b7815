// Stand-in for the forked VTM library (org.oscim.renderer.bucket.PolygonBucket): filled areas of
// one style.
package org.oscim.renderer.bucket;

import org.oscim.core.GeometryBuffer;
import org.oscim.theme.styles.AreaStyle;

public class PolygonBucket extends RenderBucket {
    public AreaStyle area;

    public PolygonBucket(int level) {
        super(RenderBucket.POLYGON);
        this.level = level;
    }

    public void addPolygon(GeometryBuffer geom) {
        addVertices(geom);
    }
}
