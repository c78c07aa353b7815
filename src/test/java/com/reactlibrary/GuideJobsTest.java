/*
 * Tests guide handling as JavaScript would drive DratetroCore: opening guides by tag, link, NFC
 * and password, listing and searching guides, reading a guide's content, finding and sharing
 * destinations, and editing saved places. The mock server starts once for the class, and each test
 * gets a fresh RunningApp with the core started. Most tests open DEMO0001 (guide 1) themselves.
 * The two helpers require a promise to be resolved or to be rejected, and they return its JSON.
 * Their failure messages carry the command and every output line, so a wrong settlement shows what
 * the app printed.
 */
package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.start.RunningApp;
import com.facebook.react.jsbridge.JsPromise;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Guides, their content, destinations and saved places through DratetroCore as JavaScript calls it, from the app's start, on the sample guides. */
@RunWith(RobolectricTestRunner.class)
public class GuideJobsTest {
    private RunningApp app;

    @BeforeClass
    public static void startServer() throws Exception {
        RunningApp.server();
    }

    @Before
    public void startCore() throws Exception {
        app = RunningApp.start(null);
        app.run("DratetroCore.start false {\"locationFallback\":\"GUIDE\"}");
    }

    @After
    public void closeApp() throws Exception {
        app.close();
    }

    /**
     * Fails unless the promise has resolved, then returns its JSON for substring checks.
     */
    private String resolved(String line) throws Exception {
        JsPromise promise = app.run(line);
        assertTrue(line + " " + app.lines(), promise.isResolved());
        return promise.getJson();
    }

    private String rejected(String line) throws Exception {
        JsPromise promise = app.run(line);
        // Requires the promise to be settled and not resolved, so a promise still pending fails as
        // well.
        assertTrue(line + " " + app.lines(), promise.isSettled() && !promise.isResolved());
        return promise.getJson();
    }

    /** A tag opens its guide (as the Guide map and GUIDE_CHANGED), a parking tag too; unknown, invalid, pin-less and null tags are refused. */
    @Test
    public void aTagOpensItsGuide() throws Exception {
        // With no guide open, isGuideActive reports false and getGuideId rejects.
        assertEquals("{\"active\":false}", resolved("DratetroCore.isGuideActive"));
        rejected("DratetroCore.getGuideId");
        // An unknown tag is rejected with the server's code 404 inside the rejection JSON.
        assertTrue(rejected("DratetroCore.openGuide \"NOPE0000\"").contains("\"code\":\"404\""));
        rejected("DratetroCore.openGuide null");
        assertTrue(rejected("DratetroCore.openGuide \"!abcdefghij\"").contains("Pintag could not be resolved"));
        // A link on a host the core doesn't accept is refused as INVALID, while the links.example
        // host below yields STANDARD.
        assertTrue(rejected("DratetroCore.processTag \"https://nothing.example/DEMO0001\"").contains("INVALID"));

        assertTrue(resolved("DratetroCore.processTag \"https://links.example/DEMO0003\"").contains("STANDARD"));
        assertTrue(resolved("DratetroCore.openGuide \"DEMO0001\"").contains("\"guideName\":\"Sample Tower\""));
        // The expected text ends after guideId 1, so only the start of the event payload is
        // checked.
        assertTrue(app.got("event GUIDE_CHANGED {\"guideId\":1"));
        assertEquals("{\"guideId\":1}", resolved("DratetroCore.getGuideId"));
        assertEquals("{\"active\":true}", resolved("DratetroCore.isGuideActive"));
        // A parking tag of the open guide tells where the car is, the guide stays
        assertTrue(resolved("DratetroCore.openGuide \"DEMO0002p\"").contains("\"guideId\":1"));
        assertTrue(app.got("event TAG_PROCESSED {\"latitude\":51.96015,\"longitude\":7.6263,\"floor\":0}"));
        // The parking tag must not switch guides, so no GUIDE_CHANGED with an empty payload may
        // appear.
        assertFalse(app.lines().toString(), app.got("event GUIDE_CHANGED {}"));
    }

    /** A link that starts the app opens its guide, and JavaScript reads the link; a scanned NFC tag opens its guide. */
    @Test
    public void aStartingLinkOrNfcTagOpensItsGuide() throws Exception {
        // The intent line simulates the link that launches the app; the wait gives the guide time
        // to open.
        app.run("intent https://links.example/DEMO0001");
        app.run("wait 3000");
        // The initial URL comes back as a JSON string with escaped slashes.
        assertEquals("\"https:\\/\\/links.example\\/DEMO0001\"", resolved("DratetroCore.getInitialURL"));
        assertEquals("{\"guideId\":1}", resolved("DratetroCore.getGuideId"));

        // The reply is queued before the scan, so the password prompt of the NFC tag's guide gets
        // the right password.
        app.run("answer annex");
        app.run("nfc http://cn.gt/PRIV0001");
        app.run("wait 3000");
        assertEquals("{\"guideId\":2}", resolved("DratetroCore.getGuideId"));
    }

    /** A password guide asks for its password (Authenticate) and opens only with the right one. */
    @Test
    public void aPasswordGuideOpensWithItsPassword() throws Exception {
        // A wrong password queued before openGuide makes the open reject.
        app.run("answer wrong");
        rejected("DratetroCore.openGuide \"PRIV0001\"");
        app.run("answer annex");
        assertTrue(resolved("DratetroCore.openGuide \"PRIV0001\"").contains("\"guideId\":2"));
        assertEquals("{\"guideId\":2}", resolved("DratetroCore.getGuideId"));
        // Read straight from the DratetroManager singleton rather than through the bridge.
        assertEquals(Long.valueOf(1), DratetroManager.getInstance().getCurrentTag().getParentBuildingID());   // the annex's parent guide
    }

    /** The guide list and the guide search come from the backend; a term that no guide matches finds none. */
    @Test
    public void guidesAreListedAndSearched() throws Exception {
        String guides = resolved("DratetroCore.loadGuidesList 0 25 false");
        assertTrue(guides, guides.contains("\"guideName\":\"Sample Tower\"") && guides.contains("\"guideName\":\"Private Annex\""));
        String found = resolved("DratetroCore.searchListOfBuildings \"annex\"");
        assertTrue(found, found.contains("\"rootTag\":\"PRIV0001\"") && !found.contains("Sample Tower"));
        // A search with no match resolves with an empty array, not a rejection.
        assertEquals("[]", resolved("DratetroCore.searchListOfBuildings \"nowhere\""));
    }

    /** The opened guide's floors, map file, areas, modules, POIs, rooms, room content, galleries, audio and images. */
    @Test
    public void theGuideShowsItsContent() throws Exception {
        resolved("DratetroCore.openGuide \"DEMO0001\"");
        assertEquals("[{\"numeric\":0,\"name\":\"Ground floor\"},{\"numeric\":1,\"name\":\"First floor\"}]", resolved("DratetroCore.loadFloors"));
        String map = resolved("DratetroCore.loadMapFilePath 0");
        // The path arrives as a JSON string; removing the escapes and quotes leaves a file path. A
        // missing file has length 0, so this checks that the map file was written.
        assertTrue(map, new java.io.File(map.replace("\\/", "/").replace("\"", "")).length() > 0);
        assertTrue(resolved("DratetroCore.loadVirtualBuildings").contains("\"regionName\":\"Ground floor west\""));
        assertTrue(resolved("DratetroCore.loadGuideModules").contains("\"moduleTitle\":\"Information\""));
        String pois = resolved("DratetroCore.loadPois 0");
        // Library appears among the rooms of loadRooms 1 but not among the POIs of loadPois 0, and
        // Cafe the other way round.
        assertTrue(pois, pois.contains("\"name\":\"Reception\"") && pois.contains("\"name\":\"Cafe\"") && !pois.contains("Library"));
        String rooms = resolved("DratetroCore.loadRooms 1");
        assertTrue(rooms, rooms.contains("\"name\":\"Lecture hall\"") && rooms.contains("\"name\":\"Library\"") && !rooms.contains("Cafe"));
        assertTrue(resolved("DratetroCore.loadRoomContent \"DEMO0006\"").contains("\"value\":\"Projector, microphones\""));
        assertTrue(resolved("DratetroCore.loadRoomGalleries \"DEMO0006\"").contains("\"title\":\"Seats\""));
        assertTrue(resolved("DratetroCore.loadRoomAudioAsset \"DEMO0006\"").endsWith("room-3.wav\""));
        assertTrue(resolved("DratetroCore.loadImage \"CATEGORY\" {\"categoryHandle\":\"#food\"}").contains("\"format\":\"PNG\""));

        // An image request of type PINTAG with an empty payload rejects with code "3".
        assertTrue(rejected("DratetroCore.loadImage \"PINTAG\" {}").contains("\"code\":\"3\""));
        // An unknown room resolves with null, whereas loadDestination rejects an unknown tag
        // (below).
        assertEquals("null", resolved("DratetroCore.loadRoomContent \"NOPE0000\""));
    }

    /** Destinations by search (local, limited, online), quick search, categories, quick destinations, id and sharing. */
    @Test
    public void destinationsAreFoundAndShared() throws Exception {
        resolved("DratetroCore.openGuide \"DEMO0001\"");
        String cafe = resolved("DratetroCore.search \"coffee\"");
        // The best match comes first: the cafe's entry must open the array.
        assertTrue(cafe, cafe.startsWith("[{\"tag\":\"DEMO0003\",\"name\":\"Cafe\"") && !cafe.contains("Reception"));
        // Only two results come back even though "e" appears in several destination names.
        assertEquals(2, resolved("DratetroCore.searchWithLimit \"e\" 2").split("\"tag\"").length - 1);
        assertTrue(resolved("DratetroCore.searchOnline \"coffee\"").contains("\"name\":\"Cafe\""));
        assertTrue(resolved("DratetroCore.loadQuickSearch").contains("\"query\":\"coffee\""));
        assertTrue(resolved("DratetroCore.loadCategories").contains("\"key\":\"#food\""));
        assertTrue(resolved("DratetroCore.loadQuickDestinations \"DEMO0001\"").contains("\"name\":\"Lecture hall\""));
        // Selecting region 1 narrows the quick destinations: Reception stays and Lecture hall
        // drops out.
        app.run("DratetroCore.setVirtualBuilding 1");
        String west = resolved("DratetroCore.loadQuickDestinations \"DEMO0001\"");
        assertTrue(west, west.contains("\"name\":\"Reception\"") && !west.contains("Lecture hall"));
        assertTrue(resolved("DratetroCore.loadDestination \"DEMO0003\"").contains("\"name\":\"Cafe\""));
        assertTrue(resolved("DratetroCore.getDestinationByExternalIdentifier \"R-1.01\"").contains("\"tag\":\"DEMO0006\""));
        assertEquals("true", resolved("DratetroCore.shareDestination {\"name\":\"Cafe\",\"tag\":\"DEMO0003\"}"));
        // Sharing starts a chooser; the text to share sits in the Intent wrapped as its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://links.example/DEMO0003", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        rejected("DratetroCore.loadDestination \"NOPE0000\"");
        rejected("DratetroCore.getDestinationByExternalIdentifier \"R-9.99\"");
    }

    /** Saved destinations and locations are listed, renamed and deleted; an unknown one is not deleted. */
    @Test
    public void placesAreSavedEditedAndDeleted() throws Exception {
        resolved("DratetroCore.openGuide \"DEMO0001\"");
        // The returned JSON is reused as-is as the id argument of later commands.
        String cafe = resolved("DratetroCore.saveDestination \"DEMO0003\"");
        String spot = resolved("DratetroCore.saveLocation {\"latitude\":51.96,\"longitude\":7.6265,\"floor\":0}");
        assertEquals("true", resolved("DratetroCore.editLocation " + spot + " \"My spot\""));
        String saved = resolved("DratetroCore.loadSavedDestinations");
        assertTrue(saved, saved.contains("\"name\":\"Cafe\"") && saved.contains("\"name\":\"My spot\"") && saved.contains("\"latitude\":51.96,\"longitude\":7.6265"));
        assertEquals("true", resolved("DratetroCore.deleteLocation " + cafe));
        assertFalse(resolved("DratetroCore.loadSavedDestinations").contains("Cafe"));

        // Deleting or editing an unknown id resolves "false" instead of rejecting.
        assertEquals("false", resolved("DratetroCore.deleteLocation 99"));
        assertEquals("false", resolved("DratetroCore.editLocation 99 \"Nowhere\""));
    }
}
