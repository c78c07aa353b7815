// Stand-in for the forked VTM library (org.oscim.tiling.TileSource): where a tile layer's data
// comes from, its zoom range and cache (the fork names the cache setter setTileCache).
package org.oscim.tiling;

/**
 * Holds only the zoom range and a tile cache. setCache forwards to the fork's setTileCache, so
 * both setters write the one field that getTileCache reads.
 */
public abstract class TileSource {

    public static class OpenResult {
        public static final OpenResult SUCCESS = new OpenResult();

        private final String errorMessage;

        public OpenResult(String errorMessage) {
            if (errorMessage == null || errorMessage.isEmpty())
                throw new IllegalArgumentException("error message must not be empty");
            this.errorMessage = errorMessage;
        }

        private OpenResult() {
            this.errorMessage = null;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isSuccess() {
            return this == SUCCESS;
        }

        @Override
        public String toString() {
            return "OpenResult [success=" + isSuccess() + ", errorMessage=" + errorMessage + "]";
        }
    }

    protected int mZoomMin = 0;
    protected int mZoomMax = 20;
    protected int mOverZoom = 20;
    protected ITileCache tileCache;

    protected TileSource() {
    }

    protected TileSource(int zoomMin, int zoomMax) {
        this(zoomMin, zoomMax, zoomMax);
    }

    protected TileSource(int zoomMin, int zoomMax, int overZoom) {
        mZoomMin = zoomMin;
        mZoomMax = zoomMax;
        mOverZoom = overZoom;
    }

    public abstract ITileDataSource getDataSource();

    public abstract OpenResult open();

    public abstract void close();

    public int getZoomLevelMin() {
        return mZoomMin;
    }

    public int getZoomLevelMax() {
        return mZoomMax;
    }

    public int getOverZoom() {
        return mOverZoom;
    }

    public void setTileCache(ITileCache cache) {
        tileCache = cache;
    }

    public void setCache(ITileCache cache) {
        setTileCache(cache);
    }

    public ITileCache getTileCache() {
        return tileCache;
    }
}
