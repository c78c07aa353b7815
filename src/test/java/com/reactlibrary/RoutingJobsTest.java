package com.reactlibrary;

import com.dratetro.start.RunningApp;
import com.facebook.react.jsbridge.JsPromise;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Routing, navigation and positioning, run as the start command runs them: the sample
 * guide open and its map view shown (the map view is the routing's map data provider).
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingJobsTest {
    private static final String BEACON = "beacon 6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d 100 ";
    private RunningApp app;

    @BeforeClass
    public static void startServer() throws Exception {
        RunningApp.server();
    }

    @Before
    public void openSampleGuideOnTheMap() throws Exception {
        app = RunningApp.start(System.out);
        app.run("DratetroCore.start false {\"locationFallback\":\"GUIDE\"}");
        app.run("DratetroCore.openGuide \"DEMO0001\"");
        app.run("render DratetroMapview {\"zoom\":17}");
    }

    @After
    public void closeApp() throws Exception {
        app.close();
    }

    /**
     * Routes between tags (over the stairs, or without them in the barrier-free flavour), from
     * the user's GNSS fix to a tag and to a location, and the sample tour; an unknown destination
     * tag is refused.
     */
    @Test
    public void routesBetweenTagsFromTheUserAndAlongTheTour() throws Exception {
        app.run("gps 51.96 7.6266 5");
        String between = app.run("DratetroCore.getRouteBetweenTags \"DEMO0002\" \"DEMO0007\"").getJson();
        assertTrue(between, between.startsWith("{\"waypoints\":[{\"tag\":\"DEMO0002\"") && between.contains("\"name\":\"Library\""));
        assertTrue(between, between.contains("\"isStairs\":true"));
        assertTrue(app.got("event ROUTE_CALCULATED {\"waypoints\":[{\"tag\":\"DEMO0002\""));

        assertTrue(app.run("DratetroCore.getRoutingFlavour \"standard\"").getJson().contains("\"name\":\"Barrier-free\""));
        app.run("DratetroCore.setRoutingFlavor 1");
        assertFalse(app.run("DratetroCore.getRouteBetweenTags \"DEMO0002\" \"DEMO0007\"").getJson().contains("\"isStairs\":true"));
        app.run("DratetroCore.setRoutingFlavor 0");

        // from the user's fix in the east corridor
        assertTrue(app.run("DratetroCore.getRoute2Tag \"DEMO0002\"").getJson().startsWith("{\"waypoints\":[{\"tag\":\"DEMO0011\""));
        String toLocation = app.run("DratetroCore.getRoute2Location 51.96015 7.6266 1").getJson();
        assertTrue(toLocation, toLocation.startsWith("{\"waypoints\":[{\"tag\":\"DEMO0011\"") && toLocation.contains("\"name\":\"Lecture hall\""));

        assertTrue(app.run("DratetroCore.loadMultiRoutes").getJson().contains("\"name\":\"Discovery tour\""));
        app.run("DratetroCore.getMultiRoute 1");
        assertTrue(app.got("event MULTI_ROUTE_CALCULATED {\"0\":[{\"tag\":null,\"id\":3,"));   // from the user's node

        JsPromise unknown = app.run("DratetroCore.getRoute2Tag \"NOPE9999\"");
        assertFalse(unknown.isResolved());
        assertTrue(unknown.getJson().contains("The destination Tag must have a Guide"));
        assertTrue(app.got("event ROUTING_FAILED"));
    }

    /**
     * Navigation of the route JavaScript started follows the user's fixes: each waypoint reached is sent
     * by its index on the route, up to the destination's; a fix off the route is rerouted to the destination;
     * once JavaScript finishes the route, fixes no longer move the navigation.
     */
    @Test
    public void navigationReachesTheRoutesWaypoints() throws Exception {
        app.run("gps 51.96 7.6265 5");
        app.run("wait 500");
        assertTrue(app.run("DratetroCore.getMultiRoute 1").isResolved());   // a tour, cancelled: its legs are not navigated
        app.run("event ROUTING_CANCELED {}");
        assertTrue(app.run("DratetroCore.getRoute2Tag \"DEMO0002\"").isResolved());   // Corridor east, Corridor west, Reception
        app.run("event ROUTE_STARTED {}");
        app.run("event ROUTE_STARTED {}");  // started again without a cancel: events still come once
        app.run("gps 51.96 7.6263 5");      // Corridor west
        app.run("wait 3500");
        app.run("gps 51.96015 7.6263 5");   // Reception
        app.run("wait 3500");
        assertEquals("[0, 1, 2]", app.lines().stream().filter(l -> l.startsWith("event ROUTING_WAYPOINT_REACHED"))
                .map(l -> l.replaceAll(".*\"wayPoint\":(\\d+).*", "$1")).toList().toString());

        app.run("gps 51.9598 7.6269 5");    // by the cafe, 30 m off the route
        app.run("wait 5000");
        assertTrue(app.got("event REROUTE_ISSUED"));
        String rerouted = app.lines().stream().filter(l -> l.startsWith("event ROUTE_UPDATED")).findFirst().orElse("");
        assertTrue(rerouted, rerouted.contains("\"location\":{\"latitude\":51.9598,\"longitude\":7.6269,")
                && rerouted.contains("\"name\":\"Cafe\"") && rerouted.contains("\"tag\":\"DEMO0002\""));

        app.run("event ROUTING_FINISHED {}");
        int finished = app.lines().size();
        app.run("gps 51.96 7.6263 5");
        app.run("wait 1000");
        assertTrue(app.lines().subList(finished, app.lines().size()).stream()
                .noneMatch(l -> l.contains("\"type\":\"IS_GPS_LOCATION\"") || l.startsWith("event ROUTING_WAYPOINT_REACHED")));
    }

    /**
     * A GNSS fix is the user's position. Once positioning's start window is over (30 s), beacons of
     * two floors at like distances, with a barometer that saw no climb, make the floor ambiguous:
     * JavaScript is asked, and its answer (setFloor) is the user's floor. There, on the first floor,
     * GNSS is off (the guide's gnss_enabled_floors: 0): a fix is ignored.
     */
    @Test
    public void positionFollowsGnssAndBeaconsAcrossFloors() throws Exception {
        assertEquals("{\"gnss\":true}", app.run("DratetroCore.isGnssEnabled").getJson());
        app.run("gps 51.96 7.6265 5");
        app.run("wait 500");
        assertEquals("{\"location\":{\"latitude\":51.96,\"longitude\":7.6265,\"floor\":0},\"rotation\":0}",
                app.run("DratetroCore.getUserPosition").getJson());

        app.run("wait 30000");
        for (int i = 0; i < 30 && !app.got("event AMBIGUOUS_FLOOR"); i++) {
            if (i % 2 == 0) app.run("sensor pressure 1013.25");
            app.run(BEACON + "4 -66");   // library, first floor, 2.3 m
            app.run(BEACON + "1 -68");   // reception, ground floor, 2.8 m
            app.run(BEACON + "2 -80");   // cafe, ground floor, 9.5 m
        }
        assertTrue(app.got("event AMBIGUOUS_FLOOR {\"estimate\":1,\"current\":0}"));
        app.run("DratetroCore.setFloor 1");
        app.run("wait 1000");
        assertTrue(app.got("event USER_FLOOR_CHANGED {\"floor\":1}"));
        app.run("wait 8000");   // the beacons out of sight
        String onFirstFloor = app.run("DratetroCore.getUserPosition").getJson();
        assertTrue(onFirstFloor, onFirstFloor.contains("\"floor\":1}"));
        app.run("gps 51.9601 7.6268 5");
        app.run("wait 500");
        assertEquals(onFirstFloor, app.run("DratetroCore.getUserPosition").getJson());
    }
}
