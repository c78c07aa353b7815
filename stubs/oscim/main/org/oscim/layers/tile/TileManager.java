// Stand-in for the forked VTM library (org.oscim.layers.tile.TileManager): which tiles cover the
// view, their quad-tree index, the queue of tiles to load and the TILE_LOADED / TILE_REMOVED
// events; the fork's static tileLock, dropIndex and addJobs included. Tiles that leave the view
// are removed at once.
package org.oscim.layers.tile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.event.Event;
import org.oscim.event.EventDispatcher;
import org.oscim.event.EventListener;
import org.oscim.map.Map;

public class TileManager {
    public static final Event TILE_LOADED = new Event();
    public static final Event TILE_REMOVED = new Event();
    /** Most tiles kept for one view. */
    static final int MAX_TILES = 256;

    /** Fork: held while the tile set is rebuilt. */
    public static final ReentrantLock tileLock = new ReentrantLock();

    public interface Listener extends EventListener {
        void onTileManagerEvent(Event event, MapTile tile);
    }

    public final EventDispatcher<Listener, MapTile> events = new EventDispatcher<Listener, MapTile>() {
        @Override
        public void tell(Listener l, Event event, MapTile tile) {
            l.onTileManagerEvent(event, tile);
        }
    };

    private final Map mMap;
    private final int mCacheLimit;
    private final LinkedHashMap<Long, MapTile> mTiles = new LinkedHashMap<>();
    private final ArrayDeque<MapTile> mJobs = new ArrayDeque<>();
    private TileNode mRoot = newRoot();
    private int mMinZoom = 0;
    private int mMaxZoom = 20;

    public TileManager(Map map, int cacheLimit) {
        mMap = map;
        mCacheLimit = cacheLimit;
    }

    private static TileNode newRoot() {
        TileNode root = new TileNode();
        root.parent = root;
        return root;
    }

    public void setZoomLevel(int zoomLevelMin, int zoomLevelMax) {
        mMinZoom = zoomLevelMin;
        mMaxZoom = zoomLevelMax;
    }

    public int getCacheLimit() {
        return mCacheLimit;
    }

    private static long key(int x, int y, int z) {
        return ((long) z << 56) | ((long) x << 28) | y;
    }

    /** The node of a tile address, creating the path to it. */
    private TileNode node(int x, int y, int z) {
        TileNode n = mRoot;
        for (int level = z - 1; level >= 0; level--) {
            int bx = (x >> level) & 1, by = (y >> level) & 1;
            TileNode c = bx == 0 ? (by == 0 ? n.child00 : n.child01) : (by == 0 ? n.child10 : n.child11);
            if (c == null) {
                c = new TileNode();
                c.parent = n;
                if (bx == 0 && by == 0) n.child00 = c;
                else if (bx == 0) n.child01 = c;
                else if (by == 0) n.child10 = c;
                else n.child11 = c;
            }
            n = c;
        }
        return n;
    }

    /**
     * Brings the tile set in line with the view: new tiles are queued for loading, tiles out of
     * view are removed. True when jobs are waiting.
     */
    public synchronized boolean update(MapPosition pos) {
        int z = Math.max(mMinZoom, Math.min(mMaxZoom, pos.zoomLevel));
        BoundingBox bb = mMap.viewport().getBBox(0);
        int n = 1 << z;
        int x0 = clamp((int) Math.floor(MercatorProjection.longitudeToX(bb.getMinLongitude()) * n), n);
        int x1 = clamp((int) Math.floor(MercatorProjection.longitudeToX(bb.getMaxLongitude()) * n), n);
        int y0 = clamp((int) Math.floor(MercatorProjection.latitudeToY(bb.getMaxLatitude()) * n), n);
        int y1 = clamp((int) Math.floor(MercatorProjection.latitudeToY(bb.getMinLatitude()) * n), n);

        List<Long> visible = new ArrayList<>();
        if (mMap.viewport().getWidth() > 0 && mMap.viewport().getHeight() > 0) {
            for (int x = x0; x <= x1; x++)
                for (int y = y0; y <= y1 && visible.size() < MAX_TILES; y++) {
                    long k = key(x, y, z);
                    visible.add(k);
                    MapTile t = mTiles.get(k);
                    if (t == null) {
                        TileNode node = node(x, y, z);
                        t = new MapTile(node, x, y, (byte) z);
                        node.item = t;
                        mTiles.put(k, t);
                    }
                    if (t.state(MapTile.State.NONE | MapTile.State.CANCEL)) {
                        t.setState(MapTile.State.LOADING);
                        mJobs.add(t);
                    }
                }
        }
        List<MapTile> removed = new ArrayList<>();
        for (java.util.Map.Entry<Long, MapTile> e : new ArrayList<>(mTiles.entrySet())) {
            if (!visible.contains(e.getKey())) {
                mTiles.remove(e.getKey());
                mJobs.remove(e.getValue());
                removed.add(e.getValue());
            }
        }
        for (MapTile t : removed) {
            if (t.node != null && t.node.item == t) t.node.item = null;
            events.fire(TILE_REMOVED, t);
            t.clear();
        }
        return !mJobs.isEmpty();
    }

    private static int clamp(int v, int n) {
        return Math.max(0, Math.min(n - 1, v));
    }

    /** Fills the set with the loaded tiles; true when there are any. */
    public synchronized boolean getActiveTiles(TileSet tileSet) {
        List<MapTile> ready = new ArrayList<>();
        for (MapTile t : mTiles.values())
            if (t.isReady()) ready.add(t);
        tileSet.tiles = ready.toArray(new MapTile[0]);
        tileSet.cnt = tileSet.tiles.length;
        return tileSet.cnt > 0;
    }

    public synchronized MapTile getTile(int x, int y, int z) {
        return mTiles.get(key(x, y, z));
    }

    /** Drops the queued loads; their tiles will be queued again by the next update. */
    public synchronized void clearJobs() {
        for (MapTile t : mJobs)
            t.setState(MapTile.State.NONE);
        mJobs.clear();
    }

    /** Fork: forgets every tile without events, so tiles are built anew. */
    public synchronized void dropIndex() {
        mTiles.clear();
        mJobs.clear();
        mRoot = newRoot();
    }

    /** Fork: queues the tiles for loading, taking them into the index. */
    public synchronized void addJobs(MapTile[] tiles) {
        for (MapTile t : tiles) {
            if (t == null) continue;
            long k = key(t.tileX, t.tileY, t.zoomLevel);
            MapTile own = mTiles.get(k);
            if (own == null) {
                mTiles.put(k, t);
                own = t;
            }
            own.clear();
            own.setState(MapTile.State.LOADING);
            if (!mJobs.contains(own)) mJobs.add(own);
        }
    }

    public synchronized boolean hasJobs() {
        return !mJobs.isEmpty();
    }

    synchronized MapTile getTileJob() {
        return mJobs.poll();
    }

    /** A loader finished a tile: ready and TILE_LOADED on success, else back to NONE. */
    public void jobCompleted(MapTile tile, boolean success) {
        synchronized (this) {
            if (!success) {
                tile.clear();
                return;
            }
            tile.setState(MapTile.State.READY);
        }
        events.fire(TILE_LOADED, tile);
    }

    public synchronized int numTiles() {
        return mTiles.size();
    }
}
