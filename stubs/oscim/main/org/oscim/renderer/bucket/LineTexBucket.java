// Stand-in for the forked VTM library (org.oscim.renderer.bucket.LineTexBucket): stippled or
// textured lines of one style.
package org.oscim.renderer.bucket;

public class LineTexBucket extends LineBucket {
    public LineTexBucket(int level) {
        super(RenderBucket.TEXLINE, level);
    }
}
