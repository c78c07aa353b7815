// Stand-in for the forked VTM library (org.oscim.tiling.source.oscimap4.OSciMap4TileSource): the
// remote OpenScienceMap vector tile source of the outdoor base map. Nothing is drawn here, so no
// tile is fetched: every query completes with no elements.
package org.oscim.tiling.source.oscimap4;

import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.HttpEngine;

/**
 * Extends TileSource directly, not VTM's UrlTileSource, so the url and HTTP factory are only
 * stored and handed back; no engine or request is ever made from them.
 */
public class OSciMap4TileSource extends TileSource {
    public static final String DEFAULT_URL = "http://opensciencemap.org/tiles/vtm";

    public static class Builder {
        private String url = DEFAULT_URL;
        private HttpEngine.Factory httpFactory;
        private int zoomMin = 0;
        private int zoomMax = 17;
        private int overZoom = 17;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder httpFactory(HttpEngine.Factory factory) {
            this.httpFactory = factory;
            return this;
        }

        public Builder zoomMin(int zoomMin) {
            this.zoomMin = zoomMin;
            return this;
        }

        public Builder zoomMax(int zoomMax) {
            this.zoomMax = zoomMax;
            return this;
        }

        public Builder overZoom(int overZoom) {
            this.overZoom = overZoom;
            return this;
        }

        public OSciMap4TileSource build() {
            return new OSciMap4TileSource(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private final String mUrl;
    private final HttpEngine.Factory mHttpFactory;
    private boolean mOpen;

    protected OSciMap4TileSource(Builder b) {
        super(b.zoomMin, b.zoomMax, b.overZoom);
        mUrl = b.url;
        // A factory left unset stays null here, where VTM falls back to its built-in HTTP engine.
        mHttpFactory = b.httpFactory;
    }

    public String getUrl() {
        return mUrl;
    }

    public HttpEngine.Factory getHttpFactory() {
        return mHttpFactory;
    }

    @Override
    public ITileDataSource getDataSource() {
        return new ITileDataSource() {
            @Override
            public void query(MapTile tile, ITileDataSink sink) {
                sink.completed(QueryResult.SUCCESS);
            }

            @Override
            public void dispose() {
            }

            @Override
            public void cancel() {
            }
        };
    }

    @Override
    public OpenResult open() {
        mOpen = true;
        return OpenResult.SUCCESS;
    }

    @Override
    public void close() {
        mOpen = false;
    }

    public boolean isOpen() {
        return mOpen;
    }
}
