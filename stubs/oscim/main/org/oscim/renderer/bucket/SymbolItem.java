// Stand-in for the forked VTM library (org.oscim.renderer.bucket.SymbolItem): one marker bitmap to
// draw, with the fork's alpha and unscaled flags.
package org.oscim.renderer.bucket;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.PointF;

public class SymbolItem {
    public static final Pool pool = new Pool();

    /** Hands out items; the JVM's allocator does the pooling. */
    public static final class Pool {
        public SymbolItem get() {
            return new SymbolItem();
        }
    }

    public float x;
    public float y;
    public Bitmap bitmap;
    public boolean billboard;
    public PointF offset;
    public float rotation;
    public float alpha = 1;
    public boolean unscaled;

    public SymbolItem set(float x, float y, Bitmap bitmap, boolean billboard) {
        this.x = x;
        this.y = y;
        this.bitmap = bitmap;
        this.billboard = billboard;
        return this;
    }
}
