// Stand-in for the forked VTM library (org.oscim.android.canvas.AndroidBitmap, vtm-android): an
// android.graphics.Bitmap behind the backend's Bitmap (the fork exposes it as getmBitmap).
package org.oscim.android.canvas;

import java.io.ByteArrayOutputStream;

import org.oscim.backend.canvas.Bitmap;

public class AndroidBitmap implements Bitmap {
    final android.graphics.Bitmap mBitmap;

    public AndroidBitmap(android.graphics.Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * The format argument is ignored: every bitmap made here is ARGB_8888, whereas VTM picks the
     * Android bitmap config from the format.
     */
    public AndroidBitmap(int width, int height, int format) {
        mBitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
    }

    public android.graphics.Bitmap getmBitmap() {
        return mBitmap;
    }

    @Override
    public int getWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void recycle() {
        mBitmap.recycle();
    }

    @Override
    public int[] getPixels() {
        int[] pixels = new int[getWidth() * getHeight()];
        mBitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
        return pixels;
    }

    @Override
    public void eraseColor(int color) {
        mBitmap.eraseColor(color);
    }

    @Override
    public boolean isValid() {
        return !mBitmap.isRecycled();
    }

    @Override
    public byte[] getPngEncodedData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, out);
        return out.toByteArray();
    }
}
