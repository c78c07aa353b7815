/*
 * Runs the sharing client under Robolectric against an embedded HTTP server on a free local port.
 * The handler records each posted JSON body in requests and answers with the next string queued in
 * answers, so a test queues the answer first, triggers the client and then reads what was sent
 * with next(). Cases cover live shares, asset deletion, batched unified requests and a
 * long-polling subscription. ClientConfiguration.jobs is static, so it is cleared after every
 * test.
 */
package com.dratetro.locationsharing

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.dratetro.base.data.Location
import com.dratetro.locationsharing.asset.DeleteAsset
import com.dratetro.locationsharing.config.ClientConfiguration
import com.dratetro.locationsharing.model.RawApiRequest
import com.dratetro.locationsharing.model.responses.RequestSharedLocationResponse
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import com.dratetro.locationsharing.model.room.audio.requests.GetRoomAudioAssetRequest
import com.dratetro.locationsharing.model.room.audio.responses.GetRoomAudioAssetUnpacker
import com.dratetro.locationsharing.model.weather.request.GetCurrentWeatherForBuilding
import com.dratetro.locationsharing.model.weather.response.WeatherUnpacker
import com.dratetro.locationsharing.networking.UnifiedRequestCompleted
import com.dratetro.locationsharing.persistence.Persistence
import com.dratetro.locationsharing.sharing.SharedShare
import com.dratetro.locationsharing.subscription.Subscription
import com.dratetro.locationsharing.worker.WorkerLauncher
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sharing client against a local server that answers as the backend protocol says. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationSharingTest {
    /**
     * Filled on the server's handler thread and drained on the test thread; the blocking queues
     * hand bodies and answers across those threads.
     */
    private val requests = LinkedBlockingQueue<JsonObject>()
    private val answers = LinkedBlockingQueue<String>()
    /**
     * Port 0 lets the system pick a free port, read back in setUp; a backlog of 0 means the system
     * default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var sharing: LocationSharing

    @Before
    fun setUp() {
        server.createContext("/unified.php") { exchange ->
            requests += Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            // The handler blocks here for up to 5 s, which is why each test may queue its answer
            // after the client has already sent.
            val body = answers.poll(5, TimeUnit.SECONDS).encodeToByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            // The exact body length is sent in the headers first; closing the body stream through
            // use completes the exchange.
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val app = RuntimeEnvironment.getApplication()
        // These values come back in the requests: "key" as apiKey, 21 as v, "account" as the
        // top-level userToken, "secret" as sharedSecret and "sharer" as the call's userToken.
        val client = ClientConfiguration("http://127.0.0.1:${server.address.port}/unified.php", "key", 21, "account", "secret", "sharer")
        sharing = LocationSharing(Configuration(client), WorkerLauncher(app), Persistence().setContext(app))
    }

    @After
    fun tearDown() {
        server.stop(0)
        ClientConfiguration.jobs.clear()
    }

    /**
     * Waits up to 5 s for the next request; on timeout poll gives null and the !! fails the test.
     */
    private fun next() = requests.poll(5, TimeUnit.SECONDS)!!

    /**
     * Checks every 10 ms for up to 5 s, then asserts once more so a condition that never held
     * fails the test.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(condition())
    }

    @Test
    fun liveShareSendsShareLocationThenUnshareLocation() {
        // The end 30 minutes ahead becomes validForMinutes; 7 is sent as building_id and true as
        // forceRecreate.
        val share = object : SharedShare(null, Clock.System.now() + 30.minutes, 7, 1, true) {
            override val position = Location(51.0, 7.0, 1)
        }
        sharing.beginSharing(share)
        answers += """{"success":true,"response":{"ShareLocation":[{"pintag":"!abcdefghij","alias":"x7"}]}}"""
        share.execute()

        val sent = next()
        // JsonElement.toString keeps the quotes of JSON strings, so string fields are compared
        // with quotes and numbers and booleans without.
        assertEquals("true", sent["strict"].toString())
        assertEquals("\"key\"", sent["apiKey"].toString())
        assertEquals("21", sent["v"].toString())
        assertEquals("\"account\"", sent["userToken"].toString())
        assertEquals("\"ShareLocation\"", sent["functions"].toString())
        // The parameters of the single ShareLocation call sit under key "0".
        val call = sent["0"]!!.jsonObject
        assertEquals(listOf("secret", "sharer", "51.0", "7.0", "1", "7", "true"),
            listOf("sharedSecret", "userToken", "lat", "lon", "floor", "building_id", "forceRecreate").map { call[it].toString().trim('"') })
        // Some time passes between building the end instant and sending, so whole minutes can come
        // out as 29 rather than 30.
        assertTrue(call["validForMinutes"].toString().toInt() in 29..30)
        // The alias is taken from the answer on another thread, hence the wait rather than a
        // direct check.
        await { share.alias == "x7" }
        assertEquals(false, share.forceRecreate)

        // The alias changed after the share was added; ending it still takes it off the jobs.
        answers += """{"success":true,"response":{"UnshareLocation":[{"remainingMinutes":0}]}}"""
        // The unshare request must carry the alias learned from the answer, x7, checked below.
        sharing.endSharing(share)
        assertFalse(ClientConfiguration.jobs.contains(share))
        val unshare = next()
        assertEquals("\"UnshareLocation\"", unshare["functions"].toString())
        assertEquals("\"x7\"", unshare["0"]!!.jsonObject["alias"].toString())
    }

    @Test
    fun aShareWithoutAnEndWaitsForAPositionAndIsSent() {
        var fix: Location? = null
        // A null end time is sent as validForMinutes null, and the getter reads fix afresh on each
        // run.
        val share = object : SharedShare(null, null, 7, 1, true) {
            override val position get() = fix
        }
        sharing.beginSharing(share)
        share.execute()
        // No answer is queued here; the share must send nothing while its position is null.
        assertTrue(share.ready())   // nothing to send yet: the next run tries again

        fix = Location(51.0, 7.0, 1)
        answers += """{"success":true,"response":{"ShareLocation":[{"pintag":"!abcdefghij","alias":"x8"}]}}"""
        share.execute()
        assertEquals("null", next()["0"]!!.jsonObject["validForMinutes"].toString())
        await { share.alias == "x8" }
    }

    @Test
    fun aDeleteIsLockedUntilItsAnswer() {
        val deleted = LinkedBlockingQueue<Boolean>()
        val delete = object : DeleteAsset("a1") {
            override fun onAssetDeleted(asset: String, success: Boolean) { deleted += success }
            override fun onError(msg: String) = throw AssertionError(msg)
        }
        sharing.deleteAsset(delete)
        // The answer is queued only after this check, so the server handler is still waiting and
        // the request is in flight.
        assertFalse(delete.ready())
        answers += """{"success":true,"response":{"DeleteAsset":[true]}}"""
        assertTrue(deleted.poll(5, TimeUnit.SECONDS)!!)
        assertTrue(delete.ready())
    }

    @Test
    fun unifiedAnswersReachTheirRequestsByMethodName() {
        val received = LinkedBlockingQueue<UnifiedResponseModel>()
        // The answer lists the weather first and the audio second, the reverse of the request
        // order below, so matching must go by method name, not position.
        answers += """{"success":true,"response":{"GetCurrentWeatherForBuilding":[{"status":"sunny","temperature_current":21.5}],"GetRoomAudioAsset":["https://host/a.mp3"]}}"""
        sharing.sendUnifiedApiRequest(arrayOf(
            RawApiRequest(GetRoomAudioAssetRequest(7, 3), GetRoomAudioAssetUnpacker::class),
            RawApiRequest(GetCurrentWeatherForBuilding(7), WeatherUnpacker::class)
        ), object : UnifiedRequestCompleted() {
            override fun onRequestCompleted(response: UnifiedResponseModel) { received += response }
            override fun onRequestFailed(parsedResponse: UnifiedResponseModel?, responseCode: Int, responseMessage: String) =
                throw AssertionError("$responseCode $responseMessage")
        })

        // Method names are joined with commas in request order.
        assertEquals("\"GetRoomAudioAsset,GetCurrentWeatherForBuilding\"", next()["functions"].toString())
        // One callback per request; their order is not assumed, so each is picked out by its
        // unpacker type.
        val answered = listOf(received.poll(5, TimeUnit.SECONDS), received.poll(5, TimeUnit.SECONDS))
        assertEquals("https://host/a.mp3", answered.filterIsInstance<GetRoomAudioAssetUnpacker>().single().audioAssetUris!![0]!!.value)
        assertEquals(21.5, answered.filterIsInstance<WeatherUnpacker>().single().weathers!![0]!!.temperature!!, 0.0)
    }

    @Test
    fun subscriptionPollsAgainWhenTheLongPollTimesOut() {
        val locations = LinkedBlockingQueue<RequestSharedLocationResponse>()
        // The first answer carries a location; the second has a null result, which the client
        // treats as a long poll that ran out.
        answers += """{"success":true,"response":{"RequestSharedLocation":[{"remainingMinutes":10,"location":{"lat":51.0,"lon":7.0,"floor":1}}]}}"""
        answers += """{"success":true,"response":{"RequestSharedLocation":null}}"""
        val subscription = object : Subscription("x7", locationType = LocationType.USER) {
            override fun onNewLocationAquired(sharedLocation: RequestSharedLocationResponse) { locations += sharedLocation }
            override fun onLocationSharingDidEnd(alias: String) = throw AssertionError("ended")
            override fun onLocationResolutionDidFail(errorCode: Int, msg: String) = throw AssertionError("$errorCode $msg")
        }
        sharing.subscribe(subscription)

        // Only the first poll asks for the current location without waiting; the ones after it
        // wait for an update.
        assertEquals("false", next()["0"]!!.jsonObject["waitForUpdate"].toString())
        assertEquals(51.0, locations.poll(5, TimeUnit.SECONDS)!!.location!!.latitude, 0.0)
        assertEquals("true", next()["0"]!!.jsonObject["waitForUpdate"].toString())
        // This third request follows the null answer, showing that the client polls again.
        assertEquals("true", next()["0"]!!.jsonObject["waitForUpdate"].toString())
        subscription.unsubscribe()
        // The third request is still blocked in the handler; one more null answer lets it finish
        // before the server stops.
        answers += """{"success":true,"response":{"RequestSharedLocation":null}}"""
    }
}
