// Stand-in for the forked VTM library (org.oscim.renderer.BucketRenderer): a renderer holding
// render buckets and the map position they were compiled for; compiling and drawing are no-ops
// here (no GL).
package org.oscim.renderer;

import org.oscim.core.MapPosition;
import org.oscim.renderer.bucket.RenderBuckets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BucketRenderer extends LayerRenderer {
    public static final Logger log = LoggerFactory.getLogger(BucketRenderer.class);

    protected final RenderBuckets buckets = new RenderBuckets();
    protected final MapPosition mMapPosition = new MapPosition();
    protected boolean mInitialized;
    /** Number of compile() calls; what a GL renderer would have uploaded. */
    protected int mCompiled;

    @Override
    public synchronized void update(GLViewport v) {
        if (!mInitialized) {
            mMapPosition.copy(v.pos);
            mInitialized = true;
            setReady(true);
        }
    }

    @Override
    public synchronized void render(GLViewport v) {
    }

    /** Would upload the buckets to the GPU. */
    protected void compile() {
        mCompiled++;
    }

    /** Would set the view matrix for drawing the buckets. */
    protected void setMatrix(GLViewport v, boolean project) {
    }

    public RenderBuckets getBuckets() {
        return buckets;
    }
}
