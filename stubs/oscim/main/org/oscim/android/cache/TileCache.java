// Stand-in for the forked VTM library (org.oscim.android.cache.TileCache, vtm-android): the SQLite
// store of fetched remote tiles. The stand-in's remote sources fetch nothing, so only the store's
// place and size limit are kept.
package org.oscim.android.cache;

import android.content.Context;

import java.io.File;

import org.oscim.tiling.ITileCache;

public class TileCache implements ITileCache {
    private final File file;
    private long cacheSize;

    public TileCache(Context context, String cacheDirectory, String dbName) {
        File dir = cacheDirectory != null ? new File(cacheDirectory) : context.getCacheDir();
        this.file = new File(dir, dbName);
    }

    public File getFile() {
        return file;
    }

    @Override
    public void setCacheSize(long size) {
        cacheSize = size;
    }

    public long getCacheSize() {
        return cacheSize;
    }
}
