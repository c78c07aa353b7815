/*
 * Tests the project's map layers on a MapView built under Robolectric. Each test starts with the
 * map centred on LAT/LON at scale 2^19, with the main looper drained. Geometry and markers are
 * placed around that centre, so a tap at the middle of the view hits them and a tap near the
 * corner misses. Asynchronous work, such as tile updates after a style change and clustering, is
 * driven by idling the main looper for a set time before checking the results. One test also
 * queries a LocalVectorTileSource directly for the tile under the centre to check how a polygon
 * with a hole is delivered.
 */
package org.oscim.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Geometry;
import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapElement;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.event.customevents.MarkerClusteringReady;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.markercluster.ClusteredItemizedLayer;
import org.oscim.layers.markercluster.ClusteredMarkerItem;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.TileSet;
import org.oscim.layers.vector.local.LocalVectorTileLayer;
import org.oscim.layers.vector.local.LocalVectorTileSource;
import org.oscim.map.Map;
import org.oscim.renderer.bucket.PolygonBucket;
import org.oscim.renderer.bucket.RenderBucket;
import org.oscim.renderer.bucket.RenderBuckets;
import org.oscim.theme.styles.AreaStyle;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The project's map layers (rooms, clustered markers) on a map, through taps and frames. */
@RunWith(RobolectricTestRunner.class)
public class MapLayersTest {
    /**
     * The map centre; every test item is placed relative to it, so the view's middle maps onto it.
     */
    private static final double LAT = 49.4938, LON = 8.4659;
    private Map map;

    /**
     * A minimal clustered item: the uid is passed as both of the first two constructor arguments.
     * The hidden field backs isHidden and setHidden, so the layer's hiding is stored on the item
     * itself.
     */
    static class Marker extends ClusteredMarkerItem {
        boolean hidden;

        Marker(String uid, GeoPoint p) {
            super(uid, uid, "", p, false, false, 0);
        }

        @Override
        public boolean isHidden() {
            return hidden;
        }

        @Override
        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }
    }

    @Before
    public void setUp() {
        map = new MapView(RuntimeEnvironment.getApplication()).map();
        // The scale 1 << 19 is 524288.
        map.setMapPosition(new MapPosition(LAT, LON, 1 << 19));
        // Runs the work posted during construction, so the map has its size and position before a
        // test taps it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an ACTION_UP event at view coordinates (x, y), with down time and event time both set
     * to now, wrapped for the map's gesture handling.
     */
    private MotionEvent touch(float x, float y) {
        long t = SystemClock.uptimeMillis();
        return new AndroidMotionEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Returns the four corners of a square of side 2d degrees around the centre (SW, SE, NE, NW),
     * with the first point not repeated at the end.
     */
    private static List<GeoPoint> square(double d) {
        return Arrays.asList(new GeoPoint(LAT - d, LON - d), new GeoPoint(LAT - d, LON + d),
                new GeoPoint(LAT + d, LON + d), new GeoPoint(LAT + d, LON - d));
    }

    @Test
    public void tapOnRoomReachesItsListenerAndAStyleChangeReachesTheTiles() {
        List<Geometry> tapped = new ArrayList<>();
        LocalVectorTileLayer rooms = new LocalVectorTileLayer(map, new LocalVectorTileSource(map),
                new ItemizedLayer.OnItemGestureListener<Geometry>() {
                    public boolean onItemSingleTapUp(int i, Geometry g) {
                        // Returning the result of add (true) marks the tap as handled.
                        return tapped.add(g);
                    }

                    public boolean onItemLongPress(int i, Geometry g) {
                        return false;
                    }

                    public boolean onItemHover(int i, Geometry g) {
                        return false;
                    }
                });
        map.layers().add(rooms);
        // A square 0.0001 degrees on each side of the centre lies under the view's middle.
        Geometry room = rooms.add(square(0.0001), "room-1", new AreaStyle(0xff00ff00)).getGeometry();

        assertTrue(map.handleGesture(Gesture.TAP, touch(map.getWidth() / 2f, map.getHeight() / 2f)));
        assertEquals(Arrays.asList(room), tapped);
        // A tap near the top-left corner hits no room, so the gesture goes unhandled.
        assertFalse(map.handleGesture(Gesture.TAP, touch(1, 1)));

        rooms.updateStyle("room-1", new AreaStyle(0xffff0000));
        // The style change reaches the tiles asynchronously; a second of looper time lets it land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TileSet tiles = new TileSet();
        assertTrue(rooms.getManager().getActiveTiles(tiles));
        // Walks each active tile's linked list of render buckets and counts the polygon buckets
        // now drawn in the new red.
        int red = 0;
        for (int i = 0; i < tiles.cnt; i++)
            for (RenderBucket b = ((RenderBuckets) tiles.tiles[i].data).get(); b != null; b = b.next)
                if (b instanceof PolygonBucket && ((PolygonBucket) b).area.color == 0xffff0000) red++;
        assertTrue(red > 0);

        // A room with a hole reaches its tile as an outline and a hole, not as one ring of both
        LocalVectorTileSource source = new LocalVectorTileSource(map);
        // The outer square is twice the size of the inner one, which is passed as the hole.
        source.add(square(0.0002), square(0.0001), "hall", new AreaStyle(0xff0000ff));
        byte zoom = 16;
        // longitudeToX and latitudeToY give fractions in 0..1; multiplied by 2^16 (65536) they
        // give the column and row of the zoom-16 tile under the centre.
        MapTile tile = new MapTile(null, (int) (MercatorProjection.longitudeToX(LON) * (1 << zoom)),
                (int) (MercatorProjection.latitudeToY(LAT) * (1 << zoom)), zoom);
        List<Integer> parts = new ArrayList<>();
        source.query(tile, new ITileDataSink() {
            public void process(MapElement element, MapElement pixel) {
                // Collects each ring's index entry, stopping at the first non-positive entry or at
                // the end of the array.
                for (int i = 0; i < element.index.length && element.index[i] > 0; i++) parts.add(element.index[i]);
            }

            public void completed(QueryResult result) {
            }
        });
        // Two equal entries, one for the outline and one for the hole, rather than a single entry
        // for both rings.
        assertEquals(Arrays.asList(10, 10), parts);
    }

    @Test
    public void tappedMarkerLeavesClusteringAndClusteringReportsReady() {
        List<Object> tapped = new ArrayList<>();
        // The 40 by 40 bitmap with a centred hotspot gives the markers a hit area around their
        // point.
        ClusteredItemizedLayer<Marker> markers = new ClusteredItemizedLayer<>(map, new ArrayList<>(),
                new MarkerSymbol(new AndroidBitmap(android.graphics.Bitmap.createBitmap(40, 40,
                        android.graphics.Bitmap.Config.ARGB_8888)), MarkerSymbol.HotspotPlace.CENTER),
                new ClusteredItemizedLayer.OnItemGestureListener<Marker>() {
                    public boolean onItemSingleTapUp(Marker m) {
                        return tapped.add(m);
                    }

                    public boolean onItemLongPress(Marker m) {
                        return false;
                    }

                    public boolean onItemHoverIn(Marker m, MotionEvent e) {
                        return false;
                    }

                    public boolean onItemHoverOut(MotionEvent e) {
                        return false;
                    }
                });
        map.layers().add(markers);
        List<Object> ready = new ArrayList<>();
        // Collects every MarkerClusteringReady event that the map fires.
        map.events.bind((e, p) -> {
            if (e instanceof MarkerClusteringReady) ready.add(e);
        });
        Marker centre = new Marker("a", new GeoPoint(LAT, LON));
        markers.addItems(Arrays.asList(centre, new Marker("b", new GeoPoint(LAT + 0.001, LON))));

        // Two seconds of looper time let clustering run and report that it is ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ready.isEmpty());

        // Marker "a" sits at the centre, so a tap at the view's middle reaches it, while "b" lies
        // 0.001 degrees north.
        assertTrue(map.handleGesture(Gesture.TAP, touch(map.getWidth() / 2f, map.getHeight() / 2f)));
        assertSame(centre, tapped.get(0));
        // The tapped marker is kept out of clustering, with the highest possible cluster priority.
        assertTrue(centre.avoidCluster);
        assertEquals(Integer.MAX_VALUE, centre.getClusterPriority());

        // Markers without a uid are told apart: the second is added, not taken for the first
        assertTrue(markers.addItem(new Marker(null, new GeoPoint(LAT - 0.001, LON)), true));
        assertTrue(markers.addItem(new Marker(null, new GeoPoint(LAT - 0.002, LON)), true));
    }
}
