/*
 * Checks ShareProvider's location sharing against a StandInServer started and closed around each
 * test. setUp initializes DratetroManager for the test's application with that server and clears
 * the ShareProvider singleton; loggedIn then logs in through UnifiedBackendRequest and builds the
 * provider with the returned user token. Results arrive through callbacks, so each test collects
 * them in a LinkedBlockingQueue and waits up to 10 seconds.
 */
package com.dratetro.app.android.dratetro.core

import android.app.Application
import android.content.pm.Signature
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.base.data.ConTag
import com.dratetro.base.data.GuideLocation
import com.dratetro.base.data.Location
import com.dratetro.cps.interfaces.ICpsConnector
import com.dratetro.locationsharing.model.responses.RequestSharedLocationResponse
import com.dratetro.standin.StandInServer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Location sharing as the app reaches it, against the stand-in backend: pins made and resolved. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareProviderTest {
    private lateinit var server: StandInServer
    private lateinit var app: Application

    @Before
    fun setUp() {
        server = StandInServer.start()
        app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0123"))
        DratetroManager.initialize(app, object : IDratetroManagerUIO {
            override fun hideDownloadNotification(id: Long) {}
            override fun showAmbiguousFloorDialog(ambiguousFloorDialogCallback: ICpsConnector.AmbigiousFloorDialogCallback?, guessedFloor: Int) = false
            override fun showDownloadNotification(tag: ConTag?) {}
            // Password requests are left unanswered.
            override fun getAuthenticationPassword(consumer: AuthenticationConsumer, type: Backend.Authentication.Type, attempt: Int) {}
        }, Configuration(server.unifiedBase(), server.apiKey(), server.apiUser(), server.apiPassword(), "", "", emptyList()))
        // Cleared after initialize, so getInstance in loggedIn builds a provider for this test's
        // application and token.
        ShareProvider.instance = null
    }

    @After
    fun tearDown() = server.close()

    /** The provider for a user logged in to the API, as TagProvider makes it. */
    private fun loggedIn(): ShareProvider {
        // Runs the login synchronously; a null response or body, or a missing LOGIN result, fails
        // the test before any share is made.
        val login = UnifiedBackendRequest.Builder().add(UnifiedBackendRequest.LoginFunction(server.apiUser(), server.apiPassword()))
                .execute(app)!!.body()!!.get(UnifiedBackendRequest.Builder.Function.LOGIN).first() as UnifiedBackendRequest.LoginFunction.Result
        return ShareProvider.getInstance(ShareProvider.CreationParameter(app, login.userToken))
    }

    @Test
    fun aSharedLocationGivesAPinThatResolvesToIt() {
        val provider = loggedIn()
        val pins = LinkedBlockingQueue<String>()
        // The pin comes through the callback; if none arrives in time, poll returns null and !!
        // fails the test.
        provider.shareLocation(1, Location(51.9598, 7.6266, 1)) { pins += it }
        val pin = pins.poll(10, TimeUnit.SECONDS)!!
        // Pins start with an exclamation mark, the same form resolveSharedLocationOnce is then
        // given.
        assertTrue(pin.startsWith("!"))

        val resolved = LinkedBlockingQueue<Any>()
        // A null location is queued as Unit, since LinkedBlockingQueue rejects null; the cast
        // below then fails at once instead of the wait running out.
        provider.resolveSharedLocationOnce({ location -> resolved += location ?: Unit }, pin)
        val location = resolved.poll(10, TimeUnit.SECONDS) as GuideLocation
        assertEquals(1, location.guideID)
        assertEquals(1, location.floor)
        // The resolved point has the shared guide and floor and the shared latitude to within 1e-6
        // degrees.
        assertEquals(51.9598, location.latitude, 1e-6)
    }

    @Test
    fun anUnknownShareIsReportedAsAnError() {
        val provider = loggedIn()
        val outcome = LinkedBlockingQueue<Any>()
        provider.resolveSharedLocationOnce(object : SingleObserver<RequestSharedLocationResponse> {
            override fun onSubscribe(d: Disposable) {}
            override fun onSuccess(response: RequestSharedLocationResponse) { outcome += response }
            override fun onError(e: Throwable) { outcome += e }
        }, "!unknown0000")
        // The pin the server does not know must reach onError, not onSuccess.
        assertTrue(outcome.poll(10, TimeUnit.SECONDS) is Throwable)
    }

    /** A share met without a token logs in first; when the login cannot be made, the share is reported invalid. */
    @Test
    fun aShareWhoseLoginFailsIsReportedInvalid() {
        // Closing the server first makes the login fail; tearDown closes it a second time.
        server.close()
        val resolved = LinkedBlockingQueue<Any>()
        // A null result is queued as Unit, which fails the is-check below.
        TagProvider({ resolved += it ?: Unit }, ShareProvider.CreationParameter(app)).resolve(ConTag.Share("!abcdefghij"))
        assertTrue(resolved.poll(10, TimeUnit.SECONDS) is ConTag.Invalid)
    }
}
