/*
 * Runs the core's guide providers against one StandInServer shared by every test in the class.
 * setUp clears each provider singleton and initializes DratetroManager against that server for the
 * new application, then each test opens the guide of tag DEMO0001, guide 1, either directly or
 * through processTagID, before asking the providers for floors, destinations, routes, campaigns,
 * saved places or images. The providers report through observers; Results queues whatever they
 * deliver so the test thread can take it with a 20-second wait, and a delivered error becomes a
 * failed assertion.
 */
package com.dratetro.app.android.dratetro.core

import android.app.Activity
import android.app.Application
import android.content.pm.Signature
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.Dratetro
import com.dratetro.base.data.Campaign
import com.dratetro.base.data.ConTag
import com.dratetro.base.data.FrontEndCampaign
import com.dratetro.base.data.Event
import com.dratetro.base.data.Image
import com.dratetro.base.data.Location
import com.dratetro.cps.interfaces.ICpsConnector
import com.dratetro.cps.interfaces.IDebuggable
import com.dratetro.cps.interfaces.IOnPositionCallback
import com.dratetro.cps.Cps
import com.dratetro.cps.helper.LatLong
import com.dratetro.app.android.dratetro.core.data.Tag
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.app.android.dratetro.core.ui.ADratetroLifecycleController
import android.net.Uri
import com.dratetro.standin.StandInServer
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The core's guide jobs against the stand-in backend: opening a guide from a tag, its content,
 * destinations, search, saved places and images.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreGuideTest {

    companion object {
        /**
         * Started once before the first test and closed after the last, so all tests talk to the
         * same server.
         */
        private lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandInServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.close()
    }

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Each test has an application of its own; the providers are made for it
        GuideContentProvider.instance = null
        DestinationsListProvider.instance = null
        SearchProvider.instance = null
        RouteEngine.instance = null
        CampaignProvider.instance = null
        // The encrypted preferences are keyed by the APK signature, which an installed app has
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0123"))
        // The UI hooks do nothing, decline the floor dialog and cancel any password request, so no
        // test waits for user input.
        DratetroManager.initialize(app, object : IDratetroManagerUIO {
            override fun hideDownloadNotification(id: Long) {}
            override fun showAmbiguousFloorDialog(ambiguousFloorDialogCallback: ICpsConnector.AmbigiousFloorDialogCallback?, guessedFloor: Int) = false
            override fun showDownloadNotification(tag: ConTag?) {}
            override fun getAuthenticationPassword(consumer: AuthenticationConsumer, type: Backend.Authentication.Type, attempt: Int) =
                    consumer.cancelAuthentication()
        }, Configuration(server.unifiedBase(), server.apiKey(), server.apiUser(), server.apiPassword(), "", "", emptyList()))
    }

    /** Opening a guide starts the positioning, which outlives the test's application otherwise. */
    @After
    fun tearDown() = DratetroManager.getInstance().cps.shutdownCPS()

    /** What an observer receives: values, then null when complete, or the error. */
    private class Results<T> : Observer<T>, SingleObserver<T> {
        // Holds values, the Unit that onComplete adds, and errors, in arrival order; the blocking
        // queue hands items from the providers' threads to the waiting test thread.
        val values = LinkedBlockingQueue<Any>()
        override fun onSubscribe(d: Disposable) {}
        // Both onNext and onSuccess enqueue, so one collector serves Observable and Single calls
        // alike.
        override fun onNext(t: T & Any) { values += t }
        override fun onSuccess(t: T & Any) { values += t }
        override fun onError(e: Throwable) { values += e }
        override fun onComplete() { values += Unit }

        @Suppress("UNCHECKED_CAST")
        fun next(): T = values.poll(20, TimeUnit.SECONDS).also { if (it is Throwable) throw AssertionError(it) } as T
    }

    private fun openGuide(): Frontend.Guide =
            GuideContentProvider.getInstance(app).openGuideObservable("DEMO0001").blockingGet()

    @Test
    fun openingATagDownloadsItsGuideWithFloorsAndPois() {
        val guide = openGuide()
        assertEquals(1, guide.id)
        assertEquals("DEMO0001", guide.rootTag)

        val floors = Results<List<Frontend.Floor>>()
        FloorListProvider(app).loadFloorList(floors, 1)
        // The guide has floors numbered 0 and 1, in that order.
        assertEquals(listOf(0, 1), floors.next().map { it.numeric })

        val map = Results<String>()
        FloorListProvider(app).loadMapFilePath(map, 1, 1)
        // The map path must name a file already written to disk.
        assertTrue(File(map.next()).isFile)

        // POIs carry the category images that came with the guide's image bundle
        val pois = PoiListProvider(app).poiList(1, 0).blockingFirst()
        // first throws if no POI has tag DEMO0003, so a missing POI fails the test here.
        val cafe = pois.first { it.tag == "DEMO0003" }
        assertEquals("Cafe", cafe.name)
        // Both !! fail the test when the POI has no imagery or no square image.
        assertTrue(File(cafe.imagery!!.square!!).isFile)
    }

    /** The host's part of the lifecycle (the app's is the React Native one), doing nothing. */
    private class Host : ADratetroLifecycleController(null) {
        /**
         * Every callback is empty and isNavigationActive reports false, so the host never acts on
         * what the core tells it.
         */
        override fun bearingChanged(heading: Double) {}
        override fun relativeHeightChanged(relativeHeight: Double) {}
        override fun applyCustomisation(tag: Tag) {}
        override fun onScannedNFCTag(data: ConTag) {}
        override fun onScannedNFCTag() {}
        override fun atPinTagScanned(data: Uri) {}
        override fun atUnknownTagScanned() {}
        override fun atMarkLocation() {}
        override fun atSetDestination() {}
        override fun onFloorChanged(newFloor: Int) {}
        override fun onGuideChange(page: Tag) {}
        override fun clearTagsFromPreferences() {}
        override fun tryTriggerFloorUpdateEvent() {}
        override fun onDebuggableObject(debuggable: IDebuggable) {}
        override fun onTagScanned(success: Boolean) {}
        override fun forceNewPosition(forcePosition: LatLong, floor: Int) {}
        override fun atAuthenticationFailed() {}
        override fun onAccountActivation() {}
        override fun onAccountActivated(success: Boolean) {}
        override fun stopNavigation() {}
        override fun isNavigationActive() = false
        override fun onTagResolved(tag: ConTag?) {}
        override fun selectItem(position: Int) {}
        override fun onPositionChanged(position: LatLong, inaccuracy: Double, speed: Cps.UpdateSpeed, radius: Double, type: IOnPositionCallback.PositionType) {}
    }

    /** Opens the guide as the app does from a tag, with the host's lifecycle controller in place. */
    private fun openCurrentGuide(): Frontend.Guide {
        Host()
        // setup() takes the activity through creation to resumed, giving processTagID a running
        // Activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val opened = Results<Frontend.Guide>()
        // processTagID is called on a separate thread; the test thread waits for the guide in
        // next().
        Thread { GuideContentProvider.getInstance(app).processTagID(activity, opened, "DEMO0001") }.start()
        return opened.next()
    }

    @Test
    fun aGuideOpenedFromItsTagBecomesTheCurrentAndLastGuide() {
        assertEquals(1, openCurrentGuide().id)
        // Opening records the tag as the last tag in preferences, publishes the guide through
        // Dratetro.guide and sets the manager's current tag, whose building id is 1.
        assertEquals("DEMO0001", Preferences.APP_STATE_LAST_TAG.getString(app))
        assertEquals(1, Dratetro.guide.value?.id)
        assertEquals(1L, DratetroManager.getInstance().currentTag?.buildingID)
    }

    @Test
    fun categoriesSearchAndQuickSearchFindTheGuidesDestinations() {
        openGuide()
        val categories = Results<List<Frontend.Category>>()
        DestinationsListProvider.getInstance(app).loadCategories(categories, 1, null, null)
        // Keys the categories by their key; getValue throws when a key such as #food is missing.
        val byKey = categories.next().associateBy { it.key }
        // Only the Cafe tag DEMO0003 is listed under the food category.
        assertEquals(listOf("DEMO0003"), byKey.getValue("#food").destinations.map { it.tag })

        // A keyword finds its tag; tags hidden from search (the elevators) are not found
        val found = Results<List<Frontend.Destination>>()
        SearchProvider.getInstance(app).searchDestination(found, 1, "coffee", null, null)
        // The keyword coffee matches the Cafe tag and nothing else.
        assertEquals(listOf("DEMO0003"), found.next().map { it.tag })
        val hidden = Results<List<Frontend.Destination>>()
        SearchProvider.getInstance(app).searchDestination(hidden, 1, "Elevator", null, null)
        // A hidden tag gives an empty list, not an error.
        assertEquals(emptyList<String>(), hidden.next().map { it.tag })

        val quick = Results<List<Frontend.QuickSearch>>()
        SearchProvider.getInstance(app).loadQuickSearch(quick, 1)
        // Quick searches come in this order: a keyword, then a category key.
        assertEquals(listOf("coffee", "#rooms"), quick.next().map { it.query })
    }

    @Test
    fun theGuidesListComesFromTheBackendNearestFirst() {
        val guides = Results<List<Backend.GuideAbstract>>()
        // Asked from a point close to the guides with forceRefresh set; guide 1 must come before
        // guide 2.
        GuidesListProvider(app).loadGuidesList(guides, 0, 5, Location(51.96, 7.6265, 0), forceRefresh = true)
        assertEquals(listOf(1, 2), guides.next().map { it.guideID })

        // A guide listed without a position stands at its address
        val listed = UnifiedBackendRequest.Builder.getGson().fromJson("""[{"id": 7, "name": "Hall", "address": {"id": 7,
            "city": "C", "thoroughfare": "T", "thoroughfare_no": "1", "postalcode": "P", "lat": 51.9, "lon": 7.6}}]""",
                UnifiedBackendRequest.GuidesListFunction.Result::class.java)
        // The JSON has no position, so the position must come from the address's lat 51.9 and lon
        // 7.6.
        assertEquals(Backend.LatLong(51.9, 7.6), listed[0].position)
    }

    @Test
    fun aRouteBetweenTwoTagsOfTheGuideIsCalculated() {
        // The guide is opened through processTagID here, not openGuide.
        openCurrentGuide()
        val events = Results<Event>()
        RouteEngine.getInstance(app).route(events, "DEMO0002", "DEMO0006")
        var event = events.next()
        // Any number of ROUTE_CALCULATING events may come first; the loop skips them to reach the
        // event that follows.
        while (event.key == Event.Key.ROUTE_CALCULATING) event = events.next()
        assertEquals(Event.Key.ROUTE_CALCULATED, event.key)
        val waypoints = (event.payload as Frontend.Route).waypoints
        // The route from DEMO0002 to DEMO0006 has waypoints on floors 0 and 1, so it changes
        // floor.
        assertEquals(setOf(0, 1), waypoints.map { it.location.floor }.toSet())
    }

    @Test
    fun newsAndInfoCampaignsOfTheGuideAreLoaded() {
        openGuide()
        val campaigns = Results<List<FrontEndCampaign>>()
        // Only NEWS and INFO campaigns are asked for; the names are compared as a set, so their
        // order does not matter.
        CampaignProvider.getInstance(app).get(campaigns, guideID = 1, kinds = arrayOf(Campaign.Type.NEWS, Campaign.Type.INFO))
        assertEquals(setOf("Morning lecture", "House rules"), campaigns.next().map { it.event.name }.toSet())
    }

    @Test
    fun savedPlacesAreSavedRenamedAndDeleted() {
        openGuide()
        val provider = DestinationsListProvider.getInstance(app)
        val saved = Results<Int>()
        // A destination given by tag only; the Int delivered for it is kept to rename and delete
        // that saved place.
        provider.saveDestination(saved, Frontend.Destination("DEMO0002", null, null, null, null, 1))
        val reception = saved.next()
        // A destination with an empty tag but a name and location; its Int is read and discarded.
        provider.saveDestination(saved, Frontend.Destination("", "Meeting point", null, Location(51.9598, 7.6266, 1), null, 1))
        saved.next()

        val renamed = Results<Boolean>()
        // Renaming goes by the Int that saving delivered.
        provider.editSavedDestination(renamed, reception, "Front desk")
        assertTrue(renamed.next())
        val list = Results<List<Frontend.Favourite>>()
        provider.loadSavedDestinations(list, 1)
        // The renamed place and the place saved by location both appear.
        assertEquals(setOf("Front desk", "Meeting point"), list.next().map { it.destination.name }.toSet())

        val deleted = Results<Boolean>()
        provider.deleteSavedDestinations(deleted, reception)
        assertTrue(deleted.next())
        // The same collector is read again, now for the list after deletion.
        provider.loadSavedDestinations(list, 1)
        // Only the place saved by location remains.
        assertEquals(listOf("Meeting point"), list.next().map { it.destination.name })
    }

    @Test
    fun imagesAreDownloadedOnceAndThenComeFromTheCache() {
        openGuide()
        val images = ImageProvider(app)
        // The first request downloads the tag image of DEMO0002 to a file.
        val tour = images.getImageObservable(Image.Type.TAG, 1, Frontend.TagImageTypeWrapper("DEMO0002")).blockingFirst()
        assertTrue(File(tour.uri!!).isFile)

        val loaded = Results<Frontend.ImageResource>()
        images.loadImage(loaded, Image.Type.TAG, 1, Frontend.TagImageTypeWrapper("DEMO0002"))
        // Loading the same image again gives the same file path as the download.
        assertEquals(tour.uri, loaded.next().uri)
        // A second item must arrive within the poll time; its content is not checked.
        assertNotNull(loaded.next())
    }
}
