// Stand-in for the forked VTM library (org.oscim.backend.canvas.Canvas): draws into a bitmap.
package org.oscim.backend.canvas;

public interface Canvas {
    void setBitmap(Bitmap bitmap);

    void drawText(String string, float x, float y, Paint paint);

    void drawBitmap(Bitmap bitmap, float x, float y);

    void drawCircle(float x, float y, float radius, Paint paint);

    void fillColor(int color);

    int getWidth();

    int getHeight();
}
