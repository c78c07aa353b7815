// Stand-in for the forked VTM library (org.oscim.renderer.bucket.MeshBucket): triangulated areas of
// one style.
package org.oscim.renderer.bucket;

import org.oscim.core.GeometryBuffer;
import org.oscim.theme.styles.AreaStyle;

public class MeshBucket extends RenderBucket {
    public AreaStyle area;

    public MeshBucket(int level) {
        super(RenderBucket.MESH);
        this.level = level;
    }

    public void addMesh(GeometryBuffer geom) {
        addVertices(geom);
    }
}
