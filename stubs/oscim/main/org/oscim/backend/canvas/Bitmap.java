// Stand-in for the forked VTM library (org.oscim.backend.canvas.Bitmap): a platform bitmap.
package org.oscim.backend.canvas;

public interface Bitmap {
    int getWidth();

    int getHeight();

    void recycle();

    int[] getPixels();

    void eraseColor(int color);

    boolean isValid();

    byte[] getPngEncodedData();
}
