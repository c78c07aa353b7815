// Stand-in for the forked VTM library (org.oscim.android.canvas.AndroidGraphics, vtm-android): the
// Android backend of CanvasAdapter, and Android's uptime clock for DateTimeAdapter.
package org.oscim.android.canvas;

import android.os.SystemClock;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.DateTimeAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;

public final class AndroidGraphics extends CanvasAdapter {

    public static void init() {
        CanvasAdapter.init(new AndroidGraphics());
        DateTimeAdapter.init(new DateTimeAdapter() {
            @Override
            public long getCurrentMillis() {
                return SystemClock.uptimeMillis();
            }
        });
    }

    private AndroidGraphics() {
    }

    @Override
    protected Paint newPaintImpl() {
        return new AndroidPaint();
    }

    @Override
    protected Bitmap newBitmapImpl(int width, int height, int format) {
        return new AndroidBitmap(width, height, format);
    }

    @Override
    protected Canvas newCanvasImpl() {
        return new AndroidCanvas();
    }
}
