package com.dratetro.app.android.dratetro.core.cache;

import android.util.LruCache;

import com.dratetro.app.android.dratetro.core.helper.ByteArrayDate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds a LRUCache for the bitmaps. It uses the path to the
 * bitmaps in local storage as keys and the file content with its
 * modification date as value.
 *
 */
public class BitmapLRUCache extends LruCache<String, ByteArrayDate> {

    private static final Logger logger = LoggerFactory.getLogger(BitmapLRUCache.class);

    /**
     * Constructor, creates the LRUCache with the given size
     *
     * @param maxSize max size of the LRUCache in kilobytes
     */
    public BitmapLRUCache(int maxSize) {
        // maxSize is in kilobytes, the same unit sizeOf returns.
        super(maxSize);
    }

    /**
     * Constructor, creates a LRUCache with 1/8 of the available memory size
     */
    public BitmapLRUCache() {
        // Get max. available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        // Use 1/8th of the available memory for this memory cache.
        super((int) (Runtime.getRuntime().maxMemory() / 8192));
    }

    /**
     * Gets called if there is no entry in the cache. We are not decoding the bitmap
     * in this method, we just retrieve the stored byte array from the file.
     *
     * @param path image file path
     * @return ByteArrayDate or null if file at path does not exist
     */
    @Override
    protected final ByteArrayDate create(String path) {
        File f = new File(path);
        // Returning null makes LruCache store nothing, so get() for a missing file returns null.
        if (!f.exists())
            return null;

        FileInputStream fis = null;
        ByteArrayDate result = null;
        try {
            // Read errors are logged and also yield null; the stream is closed in every case.
            fis = new FileInputStream(path);
            byte[] data = CacheUtils.inputStreamToByteArray(fis);
            // Keeps the file's modification time next to its bytes.
            result = new ByteArrayDate(data, f.lastModified());
        } catch (IOException e) {
            logger.warn("Failed to create image bitmap for ", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return result;
    }

    /**
     * Implements the size method to store the size of the cache entry in kilobytes
     *
     * @param key String containing the path to the image
     * @param value ByteArrayDate which stores the compressed image data
     * @return int, the size of the given ByteArrayDate in kilobytes
     */
    @Override
    protected final int sizeOf(String key, ByteArrayDate value) {
        // Integer division: 1023 bytes count as 0 KB, 3000 bytes as 2 KB.
        return value.size() / 1024;
    }

}
