/*
 * Loads images from disk into VTM AndroidBitmaps. For SVG sources, getBitmap first looks for a
 * sibling PNG newer than the source and decodes it. Otherwise it renders the SVG with AndroidSVG
 * at the requested size, or decodes and scales a raster image, then passes the result through a
 * circular crop or corner rounding. cacheBitmap writes that PNG sibling, so later getBitmap calls
 * for the same path can skip SVG rendering. getFileExtension supplies the extension that both
 * steps swap for "png".
 */
package com.bririrex.util;

import android.graphics.BitmapFactory;
import android.graphics.Picture;

import androidx.annotation.Nullable;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Optional;

import org.oscim.android.canvas.AndroidBitmap;

import timber.log.Timber;

public class ImageFactory {

    private static boolean hasDot(String fileName) {
        return fileName.contains(".");
    }

    /**
     * Writes the bitmap's PNG encoding next to the source with the extension replaced, so
     * /maps/icon.svg with "svg" becomes /maps/icon.png. createNewFile returns false when that file
     * already exists, so an existing cache is never overwritten. IO failures are only logged.
     */
    public static void cacheBitmap(AndroidBitmap bitmap, String filePath, String extension) {
        File cacheFile = new File(filePath.replace(extension, "png"));

        try {
            if (!cacheFile.createNewFile()) return;
            if (!cacheFile.canWrite()) return;
            try (FileOutputStream fileOutputStream = new FileOutputStream(cacheFile)) {
                fileOutputStream.write(bitmap.getPngEncodedData());
            }
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    /**
     * Takes everything after the last dot: "logo.final.svg" gives "svg" and "icon." gives an empty
     * string. fileName and name are the same string when called from getFileExtension.
     */
    private static String extractExtension(String fileName, String name) {
        int lastIndexOfDot = fileName.lastIndexOf(".");
        return name.substring(lastIndexOfDot + 1);
    }

    /**
     * Returns null for a null path, a missing file or an image that fails to decode. Width and
     * height set the SVG render size or the raster scaling target. cropSquare sends the result
     * through cropCircle, otherwise its corners are rounded with radius. Exceptions from opening
     * streams or parsing the SVG propagate to the caller.
     */
    public static @Nullable
    AndroidBitmap getBitmap(String filePath, int width, int height, boolean cropSquare, int radius) throws Exception {
        AndroidBitmap bitmap = null;

        if (filePath != null) {
            File file = new File(filePath);
            Optional<String> fileExtension = getFileExtension(file);

            if (fileExtension.isPresent()) {
                if (fileExtension.get().contains("svg")) {
                    File cacheFile = new File(filePath.replace(fileExtension.get(), "png"));

                    // The cached PNG counts only when it is newer than the source, so editing the
                    // SVG invalidates it. A decoded cache is returned as is, skipping the scaling,
                    // cropping and rounding below. A failed decode falls through to rendering.
                    if (cacheFile.exists() && cacheFile.lastModified() > file.lastModified()) {
                        try (FileInputStream fileInputStream = new FileInputStream(filePath.replace(fileExtension.get(), "png"))) {
                            android.graphics.Bitmap nativeBitmap = BitmapFactory.decodeStream(fileInputStream);
                            if (nativeBitmap != null) return new AndroidBitmap(nativeBitmap);
                        }
                    }
                }
            }

            if (file.exists()) {
                android.graphics.Bitmap nativeBitmap = null;

                if (fileExtension.isPresent() && fileExtension.get().contains("svg")) {
                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        SVG originalSvg = SVG.getFromInputStream(fileInputStream);
                        // The picture is rendered at the requested width and height, and the
                        // ARGB_8888 bitmap takes the picture's own dimensions.
                        Picture picture = originalSvg.renderToPicture(width, height);
                        nativeBitmap = android.graphics.Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                        android.graphics.Canvas canvas = new android.graphics.Canvas(nativeBitmap);
                        canvas.drawPicture(picture);
                    }
                } else {
                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        nativeBitmap = BitmapFactory.decodeStream(fileInputStream);

                        if (nativeBitmap != null) {
                            nativeBitmap = com.dratetro.app.android.dratetro.core.utils.Images.scaleBitmap(nativeBitmap, width, height);
                        }
                    }
                }

                if (nativeBitmap != null) {
                    if (cropSquare) {
                        bitmap = new AndroidBitmap(com.dratetro.app.android.dratetro.core.utils.Images.cropCircle(nativeBitmap));
                    } else {
                        bitmap = new AndroidBitmap(com.dratetro.app.android.dratetro.core.utils.Images.getRoundedCornerBitmap(nativeBitmap, radius));
                    }
                }

                return bitmap;
            }
        }

        return null;
    }

    /**
     * Empty when the name has no dot, for example "README".
     */
    public static Optional<String> getFileExtension(File file) {
        String fileName = file.getName();
        return Optional.of(fileName)
                .filter(name -> hasDot(name))
                .map(name -> extractExtension(fileName, name));
    }

    /**
     * The convenience overloads fix the size at 80 by 80; this one rounds the corners with the
     * given radius.
     */
    public static AndroidBitmap getBitmap(String filePath, int radius) throws Exception {
        return getBitmap(filePath, 80, 80, false, radius);
    }

    /**
     * When cropSquare is false, rounding uses radius 0.
     */
    public static AndroidBitmap getBitmap(String filePath, boolean cropSquare) throws Exception {
        return getBitmap(filePath, 80, 80, cropSquare, 0);
    }

    /**
     * Defaults to the cropCircle path.
     */
    public static AndroidBitmap getBitmap(String filePath) throws Exception {
        return getBitmap(filePath, 80, 80, true, 0);
    }
}
