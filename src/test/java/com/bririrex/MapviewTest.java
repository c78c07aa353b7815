package com.bririrex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.bririrex.components.TransientPoiLayer;
import com.bririrex.components.VTMMarker;
import com.dratetro.app.android.dratetro.core.cache.CacheUtils;
import com.dratetro.start.RunningApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.layers.GroupLayer;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationLayer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.markercluster.ClusteredItemizedLayer;
import org.oscim.layers.tile.building.JtsBuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.vector.local.LocalVectorTileLayer;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The map view's jobs from the program's start: the app boots, JavaScript opens the sample
 * guide and renders DratetroMapview, then calls its module or sends events; the test reads back what
 * the view manager computed and what JavaScript got.
 */
@RunWith(RobolectricTestRunner.class)
public class MapviewTest {
    private RunningApp app;
    private MapviewManager manager;
    private MapView view;

    @BeforeClass
    public static void startServer() throws Exception {
        RunningApp.server();
    }

    /**
     * A new process: the singletons an earlier test's app made (with its context, whose cache
     * directory is gone) are let go.
     */
    @Before
    public void openGuideAndRenderMap() throws Exception {
        app = RunningApp.start(null);
        app.run("DratetroCore.start false {\"locationFallback\":\"GUIDE\"}");
        app.run("DratetroCore.openGuide \"DEMO0001\"");
        app.run("render DratetroMapview {\"zoom\":19,\"zoomMin\":15,\"zoomMax\":20,\"complexExtrusion\":false}");
        app.run("wait 1500");
        manager = ReflectionHelpers.getField(app.bridge().getModule("DratetroMapview"), "mapviewManager");
        view = manager.mapView;
    }

    /** JavaScript unmounts the map before the app goes; no singleton of it stays for later tests. */
    @After
    public void closeApp() throws Exception {
        app.bridge().unmount(view);
        app.close();
    }


    private String result(String call) throws Exception {
        return app.run(call).getJson();
    }

    private boolean got(String line) {
        return app.lines().contains(line);
    }

    /** The payload of the last event of that name JavaScript got. */
    private JSONObject lastEvent(String name) throws Exception {
        String last = null;
        for (String line : app.lines()) if (line.startsWith("event " + name + " ")) last = line;
        assertNotNull(name + " in " + app.lines(), last);
        return new JSONObject(last.substring(name.length() + 7));
    }

    /** A finger on the map at the point, lifted after the given time. */
    private void touch(double latitude, double longitude, long holdMillis) throws Exception {
        Point at = view.map().viewport().toScreenPoint(new GeoPoint(latitude, longitude));
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (float) at.x, (float) at.y, 0));
        app.run("wait " + holdMillis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) at.x, (float) at.y, 0));
        app.run("wait 500");
    }

    private <T> T field(String name) {
        return ReflectionHelpers.getField(manager, name);
    }

    /** Markers of one of the manager's marker layers, by dratetro id. */
    private Map<String, VTMMarker> markers(String layer) {
        Map<String, VTMMarker> byId = new TreeMap<>();
        for (VTMMarker marker : this.<ClusteredItemizedLayer<VTMMarker>>field(layer).getmItemList()) byId.put(marker.getDratetroId(), marker);
        return byId;
    }

    /** The floor maps among the map's layers. */
    private List<MapFileTileSource> floorMaps() {
        List<MapFileTileSource> maps = new ArrayList<>();
        for (Layer layer : view.map().layers()) {
            if (layer instanceof VectorTileLayer && ((VectorTileLayer) layer).getTileSource() instanceof MapFileTileSource)
                maps.add((MapFileTileSource) ((VectorTileLayer) layer).getTileSource());
        }
        return maps;
    }

    /**
     * The view takes its props, loads the guide's ground floor map and switches floors on the
     * event; a floor without a map file keeps the ground floor's map and shows no POIs.
     */
    @Test
    public void mapViewLoadsTheFloorMapsWithItsProps() throws Exception {
        assertEquals(15, view.map().viewport().getMinZoomLevel());
        assertEquals(20, view.map().viewport().getMaxZoomLevel());
        assertTrue(got("event MAP_COMPLETE {}"));
        assertTrue(got("event DISPLAYED_FLOOR_CHANGED {\"floor\":0}"));
        BoundingBox building = floorMaps().get(0).getMapInfo().boundingBox;
        assertEquals(new BoundingBox(51.9597, 7.6259, 51.9604, 7.627), building);
        assertTrue(building.contains(view.map().getMapPosition().getGeoPoint()));

        app.run("event DISPLAYED_FLOOR_CHANGED {\"floor\":1}");
        assertEquals(1, manager.getFloor());
        List<MapFileTileSource> maps = floorMaps();
        assertEquals(2, maps.size()); // the ground floor stays, inactive, below the upper floor
        assertTrue(maps.get(1).getMapFile().endsWith(CacheUtils.getMapFileName(1L, 1)));
        for (Layer layer : view.map().layers()) assertFalse(layer instanceof JtsBuildingLayer); // extrusion off by its prop

        app.run("event DISPLAYED_FLOOR_CHANGED {\"floor\":5}");
        assertEquals(5, manager.getFloor());
        assertEquals(1, floorMaps().size());
        assertTrue(markers("poiLayer").isEmpty());
    }

    /**
     * POIs and rooms of the floor, the category filter, highlight (an unknown id changes nothing),
     * room colour, named and default markers, a tracked asset, a followed live share without an account.
     */
    @Test
    public void mapShowsPoisRoomsAndMarkers() throws Exception {
        Map<String, VTMMarker> pois = markers("poiLayer");
        assertEquals("[DEMO0002, DEMO0003]", pois.keySet().toString());
        LocalVectorTileLayer rooms = field("roomLayer");
        assertEquals(0xff90caf9, rooms.getStyleForElement("DEMO0002").color); // the reception's colour from the guide

        app.run("DratetroMapview.filterPOIsByCategory \"#food\"");
        assertTrue(pois.get("DEMO0002").isHidden());
        assertFalse(pois.get("DEMO0003").isHidden());
        app.run("DratetroMapview.filterPOIsByCategory null");
        assertFalse(pois.get("DEMO0002").isHidden());

        app.run("DratetroMapview.highlightMarker \"NOPE\"");
        for (VTMMarker marker : pois.values()) assertFalse(marker.avoidCluster);
        app.run("DratetroMapview.highlightMarker \"DEMO0003\"");
        assertTrue(pois.get("DEMO0003").avoidCluster);
        app.run("DratetroMapview.unhighlightMarker");
        assertFalse(pois.get("DEMO0003").avoidCluster);

        app.run("DratetroMapview.setRoomColor \"DEMO0003\" \"#FF0000FF\"");
        assertEquals(0xff0000ff, rooms.getStyleForElement("DEMO0003").color);

        app.run("DratetroMapview.showMarker {\"latitude\":51.96,\"longitude\":7.6265,\"floor\":0} \"flag\" \"Ticket\" \"T1\"");
        app.run("DratetroMapview.addDefaultMarker {\"latitude\":51.9599,\"longitude\":7.6264,\"floor\":0}");
        Map<String, VTMMarker> shown = markers("defaultMarkerLayer");
        assertEquals(new GeoPoint(51.96, 7.6265), shown.get("T1").getPoint());
        assertEquals(new GeoPoint(51.9599, 7.6264), shown.get("").getPoint());
        assertNotNull(shown.get("").getMarker());

        // the guide's tracked asset on this floor, its image from the server (tracked from 5 s after openGuide)
        app.run("wait 6000");
        assertTrue(app.got("event ASSET_UPDATED {\"asset\":{\"assetAlias\":\"trolley-7\""));
        TransientPoiLayer transientPois = field("transientPoiLayer");
        assertEquals(new GeoPoint(51.96015, 7.6263), transientPois.getByUid("trolley-7").getPoint());

        // a followed live share without an account: its marker with the app's pin image
        app.run("DratetroCore.liveLocationShareStart 5 \"ada\"");
        app.run("services");
        app.run("DratetroCore.subscribeTo \"ada\"");
        app.run("wait 1000");
        JSONObject shared = lastEvent("LOCATION_SHARE_UPDATED");
        assertEquals("ada", shared.getJSONObject("share").getString("alias"));
        JSONObject at = shared.getJSONObject("location");
        assertEquals(new GeoPoint(at.getDouble("latitude"), at.getDouble("longitude")), transientPois.getByUid("ada").getPoint());
        assertNotNull(transientPois.getByUid("ada").getMarker());
    }

    /** Taps and a long press reach JavaScript; the camera calls move the map. */
    @Test
    public void tapsAndCameraCalls() throws Exception {
        touch(51.95985, 7.6266, 0);
        assertTrue(got("event POI_TAPPED {\"poiTag\":\"DEMO0003\"}"));
        touch(51.9601, 7.6262, 800);
        JSONObject press = lastEvent("MAP_LONGPRESS");
        assertEquals(51.9601, press.getDouble("latitude"), 1e-6);
        assertEquals(7.6262, press.getDouble("longitude"), 1e-6);
        app.run("DratetroMapview.showMarker {\"latitude\":51.9598,\"longitude\":7.6268,\"floor\":0} \"flag\" \"Ticket\" \"T1\"");
        touch(51.9598, 7.6268, 0);
        assertTrue(got("event TICKET_TAPPED {\"uid\":\"T1\"}"));

        app.run("DratetroMapview.moveTo {\"latitude\":51.9598,\"longitude\":7.6262,\"floor\":0} false");
        app.run("DratetroMapview.setRotation 45");
        app.run("wait 1000"); // the camera animates
        JSONObject position = new JSONObject(result("DratetroMapview.getPosition"));
        assertEquals(51.9598, position.getJSONObject("location").getDouble("latitude"), 1e-9);
        assertEquals(7.6262, position.getJSONObject("location").getDouble("longitude"), 1e-9);
        assertEquals(45, position.getDouble("rotation"), 1e-9);
        app.run("DratetroMapview.limitToLocalBounds true");
        BoundingBox limit = view.map().viewport().getMapLimit();
        assertEquals(51.9597, limit.getMinLatitude(), 1e-9);
        assertEquals(7.6259, limit.getMinLongitude(), 1e-9);
        assertEquals(51.9604, limit.getMaxLatitude(), 1e-9);
        assertEquals(7.627, limit.getMaxLongitude(), 1e-9);
        app.run("DratetroMapview.limitToLocalBounds false");
        limit = view.map().viewport().getMapLimit(); // the world, its latitude within the map's projection
        assertEquals(-180, limit.getMinLongitude(), 1e-9);
        assertEquals(180, limit.getMaxLongitude(), 1e-9);
        assertEquals(85.05, limit.getMaxLatitude(), 0.01);
        assertEquals("true", result("DratetroMapview.isReady"));
        assertTrue(result("DratetroMapview.requestScreenshot").startsWith("\"\\/9j\\/")); // a JPEG
    }

    /** The blue dot at the user's position, and the route drawn on the route events. */
    @Test
    public void userLocationAndRouteOnTheMap() throws Exception {
        assertEquals(51.96, lastEvent("USER_POSITION_UPDATED").getJSONObject("location").getDouble("latitude"), 1e-4);
        LocationLayer blueDot = ReflectionHelpers.getField(manager.getUserLocationController(), "userLocationLayer");
        assertTrue(view.map().layers().contains(blueDot));
        assertEquals(51.96, blueDot.getPositionSync().getLatitude(), 1e-4);

        app.run("DratetroCore.getRouteBetweenTags \"DEMO0002\" \"DEMO0006\"");
        assertTrue(manager.isRoutingActive());
        assertEquals("[lat=51.96015,lon=7.6263], [lat=51.96,lon=7.6263], [lat=51.9599,lon=7.62615]", routeLine());
        app.run("event DISPLAYED_FLOOR_CHANGED {\"floor\":1}"); // up the stairs: the route's part on that floor
        assertEquals("[lat=51.9599,lon=7.6262], [lat=51.96,lon=7.6263], [lat=51.96,lon=7.6266], [lat=51.96015,lon=7.6266]", routeLine());
        app.run("event ROUTING_FINISHED {}");
        assertFalse(manager.isRoutingActive());
        assertEquals("", routeLine());
    }

    /** The route line drawn on the shown floor. */
    private String routeLine() {
        for (Layer layer : this.<GroupLayer>field("routingGroup").layers)
            if (layer instanceof PathLayer && !((PathLayer) layer).getPoints().isEmpty()) {
                String points = ((PathLayer) layer).getPoints().toString();
                return points.substring(1, points.length() - 1);
            }
        return "";
    }
}
