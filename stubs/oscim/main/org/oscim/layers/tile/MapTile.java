// Stand-in for the forked VTM library (org.oscim.layers.tile.MapTile): a tile with its node in
// the tile manager's quad tree, its load state and the data loaders attach to it (a list of
// TileData keyed by an id; the first entry is the tile's render buckets).
package org.oscim.layers.tile;

import org.oscim.core.Box;
import org.oscim.core.Tile;

public class MapTile extends Tile {

    public static final class State {
        public static final byte NONE = 1;
        public static final byte LOADING = 1 << 1;
        public static final byte NEW_DATA = 1 << 2;
        public static final byte READY = 1 << 3;
        public static final byte CANCEL = 1 << 4;
        public static final byte DEADBEEF = 1 << 6;
    }

    /** Data a loader or layer attaches to a tile. */
    public abstract static class TileData {
        public Object id;
        public TileData next;

        protected abstract void dispose();
    }

    public final TileNode node;
    /** Mercator position of the tile's top-left corner. */
    public final double x;
    public final double y;
    public TileData data;
    private byte state = State.NONE;

    public MapTile(TileNode node, int tileX, int tileY, byte zoomLevel) {
        super(tileX, tileY, zoomLevel);
        this.node = node;
        this.x = tileX / (double) (1L << zoomLevel);
        this.y = tileY / (double) (1L << zoomLevel);
    }

    public boolean state(int testState) {
        return (state & testState) != 0;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte newState) {
        state = newState;
    }

    public boolean isLoading() {
        return state == State.LOADING;
    }

    public boolean isReady() {
        return state == State.READY || state == State.NEW_DATA;
    }

    /** The tile's area with x as latitude and y as longitude, as the marker index keys items. */
    public Box getBox() {
        return getBoundingBox().toBox();
    }

    public TileData getData(Object id) {
        for (TileData d = data; d != null; d = d.next)
            if (id.equals(d.id)) return d;
        return null;
    }

    /** Attaches data under the id, replacing what was there under it. */
    public void addData(Object id, TileData td) {
        td.id = id;
        if (data == null || data == td) {
            data = td;
            return;
        }
        TileData prev = null;
        for (TileData d = data; d != null; prev = d, d = d.next) {
            if (d == td) return;
            if (id.equals(d.id)) {
                td.next = d.next;
                if (prev == null) data = td;
                else prev.next = td;
                return;
            }
        }
        prev.next = td;
    }

    /** Drops the attached data. */
    public void clear() {
        for (TileData d = data; d != null; d = d.next)
            d.dispose();
        data = null;
        state = State.NONE;
    }
}
