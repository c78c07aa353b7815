// Stand-in for the forked VTM library (org.oscim.android.canvas.AndroidCanvas, vtm-android): an
// android.graphics.Canvas behind the backend's Canvas.
package org.oscim.android.canvas;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;

class AndroidCanvas implements Canvas {
    private final android.graphics.Canvas canvas = new android.graphics.Canvas();

    @Override
    public void setBitmap(Bitmap bitmap) {
        canvas.setBitmap(((AndroidBitmap) bitmap).mBitmap);
    }

    @Override
    public void drawText(String string, float x, float y, Paint paint) {
        canvas.drawText(string, x, y, ((AndroidPaint) paint).mPaint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float x, float y) {
        canvas.drawBitmap(((AndroidBitmap) bitmap).mBitmap, x, y, null);
    }

    @Override
    public void drawCircle(float x, float y, float radius, Paint paint) {
        canvas.drawCircle(x, y, radius, ((AndroidPaint) paint).mPaint);
    }

    @Override
    public void fillColor(int color) {
        canvas.drawColor(color);
    }

    @Override
    public int getWidth() {
        return canvas.getWidth();
    }

    @Override
    public int getHeight() {
        return canvas.getHeight();
    }
}
