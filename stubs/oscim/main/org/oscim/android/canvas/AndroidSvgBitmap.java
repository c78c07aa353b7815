// Stand-in for the forked VTM library (org.oscim.android.canvas.AndroidSvgBitmap, vtm-android):
// renders an SVG (AndroidSVG) into a bitmap.
package org.oscim.android.canvas;

import android.graphics.Picture;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

public final class AndroidSvgBitmap {
    private AndroidSvgBitmap() {
    }

    /**
     * The SVG at width x height pixels; a missing side follows the other by the SVG's aspect, both
     * missing give defaultSize times scaleFactor. percent scales the result (100 = as given).
     */
    public static android.graphics.Bitmap getResourceBitmap(InputStream inputStream, float scaleFactor, float defaultSize,
                                                            int width, int height, int percent) throws IOException {
        SVG svg;
        try {
            svg = SVG.getFromInputStream(inputStream);
        } catch (SVGParseException e) {
            throw new IOException(e);
        }
        float aspect = svg.getDocumentAspectRatio() > 0 ? svg.getDocumentAspectRatio() : 1;
        float w = width, h = height;
        if (w <= 0 && h <= 0) {
            w = defaultSize * scaleFactor;
            h = w / aspect;
        } else if (w <= 0) {
            w = h * aspect;
        } else if (h <= 0) {
            h = w / aspect;
        }
        int bw = Math.max(1, (int) Math.ceil(w * percent / 100f));
        int bh = Math.max(1, (int) Math.ceil(h * percent / 100f));
        Picture picture = svg.renderToPicture(bw, bh);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(bw, bh, android.graphics.Bitmap.Config.ARGB_8888);
        new android.graphics.Canvas(bitmap).drawPicture(picture);
        return bitmap;
    }
}
