// Stand-in for the forked VTM library (org.oscim.renderer.bucket.CircleBucket): circles of one
// style.
package org.oscim.renderer.bucket;

import org.oscim.core.GeometryBuffer;
import org.oscim.theme.styles.CircleStyle;

public class CircleBucket extends RenderBucket {
    public CircleStyle circle;

    public CircleBucket(int level) {
        super(RenderBucket.CIRCLE);
        this.level = level;
    }

    public void addCircle(GeometryBuffer geom) {
        addVertices(geom);
    }
}
