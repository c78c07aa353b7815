// Stand-in for the forked VTM library (org.oscim.renderer.bucket.TextureBucket): base of the
// symbol and text buckets; its Renderer steps through a bucket list without drawing (no GL).
package org.oscim.renderer.bucket;

import org.oscim.renderer.GLViewport;
import org.oscim.renderer.RendererProperties;

public abstract class TextureBucket extends RenderBucket {

    protected TextureBucket(byte type) {
        super(type);
    }

    public static final class Renderer {
        private Renderer() {
        }

        /** Would draw the bucket at the renderer's height; returns the next bucket. */
        public static RenderBucket draw(RenderBucket b, GLViewport v, RendererProperties properties, float scale) {
            return b.next;
        }
    }
}
