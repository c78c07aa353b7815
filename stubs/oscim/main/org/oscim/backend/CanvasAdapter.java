// Stand-in for the forked VTM library (org.oscim.backend.CanvasAdapter): the platform's paints,
// bitmaps and canvases, and the screen density (the fork adds getDpi). Android's backend
// (org.oscim.android.canvas.AndroidGraphics) is the only one here and is taken when none was set.
package org.oscim.backend;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;

public abstract class CanvasAdapter {
    public static final float DEFAULT_DPI = 160;

    /** Screen density in dots per inch. */
    public static float dpi = DEFAULT_DPI;

    private static CanvasAdapter g;

    protected static void init(CanvasAdapter adapter) {
        g = adapter;
    }

    private static CanvasAdapter g() {
        if (g == null) org.oscim.android.canvas.AndroidGraphics.init();
        return g;
    }

    public static float getDpi() {
        return dpi;
    }

    /** Density relative to the default, 1 at 160 dpi. */
    public static float getScale() {
        return dpi / DEFAULT_DPI;
    }

    public static Paint newPaint() {
        return g().newPaintImpl();
    }

    public static Bitmap newBitmap(int width, int height, int format) {
        return g().newBitmapImpl(width, height, format);
    }

    public static Canvas newCanvas() {
        return g().newCanvasImpl();
    }

    protected abstract Paint newPaintImpl();

    protected abstract Bitmap newBitmapImpl(int width, int height, int format);

    protected abstract Canvas newCanvasImpl();
}
