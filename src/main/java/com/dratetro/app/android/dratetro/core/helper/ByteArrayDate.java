package com.dratetro.app.android.dratetro.core.helper;

/**
 * Container for a block of data together with the time it was last updated.
 * There is no functionality for manipulation apart from setting the data.
 */
public final class ByteArrayDate {
    private final byte[] data;
    private final long lastUpdated;

    /**
     * The array is stored and later returned as passed, so callers share it with this object.
     */
    public ByteArrayDate(byte[] data, long lastUpdated) {
        this.data = data;
        this.lastUpdated = lastUpdated;
    }

    public byte[] getData() {
        return data;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * A null data array throws here; e.g. 10 data bytes give 10 + Long.SIZE = 74.
     */
    public int size() {
        return data.length + Long.SIZE;
    }
}
