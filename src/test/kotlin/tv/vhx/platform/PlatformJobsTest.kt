/*
 * Checks the app's account, analytics, crash-reporting and push plumbing from a real start against
 * the local API server, reading outcomes from the server's stored state, from preferences and from
 * Sentry's scope. Shared helpers filter stored analytics events under the state's lock, launch and
 * settle a HomeActivity, and walk the view tree to tap by text. Sentry tests run inside a wrapper
 * that re-initialises Sentry after the app's start with a hook that counts events and drops them,
 * and closes it afterwards. Every test starts the app first, directly or through that wrapper.
 */
package tv.vhx.platform

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceFragmentCompat
import com.google.gson.JsonObject
import io.sentry.NoOpTransportFactory
import io.sentry.Sentry
import io.sentry.protocol.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import stubs.server.LocalApiServer
import stubs.server.long
import stubs.server.str
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.ScreenEvent
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.collection.ExtraFileViewHolder
import tv.vhx.firebase.VHXFirebaseMessagingService
import tv.vhx.home.HomeActivity
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.ui.access.SubscriptionStatus

/** Jobs P3–P5 and P1's push-token registration from the app's start against the local API server. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class PlatformJobsTest {
    /**
     * A getter, so each read goes to VHXApplication's current preferences.
     */
    private val preferences get() = VHXApplication.preferences

    /**
     * The server thread appends events while the test reads them, so the filter runs under the
     * state's lock.
     */
    private fun events(name: String): List<JsonObject> =
        synchronized(AppHost.server.state) { AppHost.server.state.objects("analytics_events").filter { it.str("event") == name } }

    /**
     * Idling up to 20 seconds after setup lets the first screens and their requests settle.
     */
    private fun launchHome(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { AppHost.idle(20) }

    /**
     * Starts the app, then plays the site's Sentry project (after the app's own init, whose DSN is
     * unset): events are counted and dropped, nothing is sent.
     */
    private fun <T> withSentry(block: (captured: () -> Int) -> T): T {
        // The app starts first so this Sentry.init replaces the app's own setup.
        AppHost.start()
        var captured = 0
        // The second argument turns on global hub mode, so the scope and user set on any thread
        // are the ones read here.
        Sentry.init({ options ->
            options.dsn = "https://key@sentry.invalid/1"
            options.setTransportFactory(NoOpTransportFactory.getInstance())
            // Returning null drops each event after it is counted, so nothing is sent.
            options.setBeforeSend { _, _ -> captured++; null }
        }, true)
        try {
            // The block gets a lambda rather than a number, so each call reads the count as it
            // stands then.
            return block { captured }
        } finally {
            // Closing in finally keeps this Sentry setup from reaching the next test even when the
            // block fails.
            Sentry.close()
        }
    }

    private fun sentryUser(): User? {
        var user: User? = null
        // configureScope runs the callback at once, so the scope's user is copied out before
        // returning.
        Sentry.configureScope { user = it.user }
        return user
    }

    @Test
    fun passwordSignInStoresTheTokenAndAnExpiredTokenIsRefreshed() {
        AppHost.start()
        AppHost.signIn()
        // The stored token must match exactly one token the server issued, and that one belongs to
        // customer 1001.
        val token = preferences.privateOAuthToken!!
        val issued = AppHost.server.state.tokens.single { it.access == token.accessToken }
        assertEquals(1001L, issued.customerId)
        assertEquals(SubscriptionStatus.ACTIVE, preferences.subscriptionStatus)

        // Setting the expiry to zero makes the server answer the next call with 401.
        issued.expiresAt = 0
        // the three calls of the permission update meet the 401 together: one refresh serves them all
        assertEquals(SubscriptionStatus.ACTIVE, AppHost.await(AccessApiClient.updateUserPermissions()))
        val refreshed = preferences.privateOAuthToken!!
        assertNotEquals(token.accessToken, refreshed.accessToken)
        // Two tokens for the customer, the original and one new one, show a single refresh served
        // all three calls.
        assertEquals(2, AppHost.server.state.tokens.count { it.customerId == 1001L })
        assertTrue(AppHost.server.state.tokens.single { it.access == refreshed.accessToken }.isValid())
    }

    @Test
    fun aRefusedRefreshTokenEndsTheSession() {
        AppHost.start()
        AppHost.signIn()
        val posted = mutableListOf<String?>()
        // The listener records every value posted after this point.
        RestClient.invalidRefreshTokenLiveData.observeForever { posted += it }
        // Observing delivers the current value at once, so the list is cleared to keep only what
        // this test causes.
        posted.clear()
        // the account's tokens are revoked elsewhere (another device, the site's admin)
        AppHost.server.state.tokens.forEach { it.revoked = true }

        val failure = runCatching { AppHost.await(AccessApiClient.updateUserPermissions()) }.exceptionOrNull()
        // The cast fails if the error is anything but a Retrofit HTTP error.
        assertEquals(401, (failure as retrofit2.HttpException).code())
        AppHost.idle()
        // Exactly one value is posted, even though the permission update makes several calls.
        assertEquals(listOf<String?>("invalid_token"), posted)
        // The stored refresh token now holds the same value that was posted.
        assertEquals("invalid_token", preferences.privateOAuthToken!!.refreshToken)
    }

    @Test
    fun aNewPushTokenIsKeptForTheSignedInCustomer() {
        AppHost.start()
        AppHost.signIn()
        // Firebase hands the app's messaging service a new token
        Robolectric.setupService(VHXFirebaseMessagingService::class.java).onNewToken("push-token-1")
        val state = AppHost.server.state
        // The registration is sent in the background, so the test waits for the row under the
        // state's lock.
        AppHost.waitUntil { synchronized(state) { state.objects("push_tokens").isNotEmpty() } }
        // single() also fails if the token was registered more than once.
        val row = state.objects("push_tokens").single()
        assertEquals("push-token-1" to 1001L, row.str("token") to row.long("customer_id"))
    }

    @Test
    fun anExtraFileOpensFromTheLocationOfTheServersRedirect() {
        AppHost.start()
        AppHost.signIn()
        // single() requires exactly one ExtraFile among the items returned.
        val extra = AppHost.await(VimeoOTTApiClient.TvodApiClient.items(300, 1)).items.filterIsInstance<ExtraFile>().single()
        val row = LayoutInflater.from(VHXApplication.context).inflate(R.layout.row_extra_file, null)
        // The row is bound outside any screen, with a no-op callback, so its click handler is the
        // only thing under test.
        ExtraFileViewHolder(row, Screen.COLLECTION_DETAIL) {}.bind(extra, null)

        row.performClick()
        val app = shadowOf(VHXApplication.context as android.app.Application)
        AppHost.waitUntil { app.peekNextStartedActivity() != null }
        // The activity opens the location the server redirects to, under the server's own URL.
        assertEquals(AppHost.server.url + "files/route-map.txt", app.nextStartedActivity.dataString)
    }

    @Test
    fun screenAndPlatformEventsOfTheWelcomeGateReachTheServerAsBuilt() {
        AppHost.start()
        // Resetting the last screen event makes the welcome gate's screen event be sent as in a
        // fresh process.
        AnalyticsClient.lastScreenEvent = ScreenEvent(Screen.NONE, null, null) // as in a new process
        val home = launchHome()
        // the browse tab behind the gate reports its screen too; each event is sent on an io thread
        AppHost.waitUntil { events("screen").any { it.str("platformLanguage") == "welcome_gate" } }
        // single() also checks the welcome gate's screen is reported only once.
        val screen = events("screen").single { it.str("platformLanguage") == "welcome_gate" }

        home.findViewById<View>(R.id.start_sign_in_button).performClick()
        AppHost.waitUntil { events("sign_in").isNotEmpty() }
        val signIn = events("sign_in").single()

        // The screen event and the sign-in event must carry the same shared fields.
        for (event in listOf(screen, signIn)) {
            assertEquals("platform", event.str("type"))
            assertEquals("welcome_gate", event.str("platformLanguage"))
            assertEquals(1L, event.long("siteId"))
            assertEquals(10L, event.long("productId"))
            assertEquals(6L, event.long("platformId"))
            // the id resolved once per process (here by the JVM's first test), not this test's stored one
            assertEquals(AnalyticsClient.deviceId, event.str("deviceId"))
            assertEquals("v7.602.1", event.str("platformVersion"))
            assertEquals("phone", event.str("deviceType"))
            // whole numbers are sent as such, and the integration's excluded fields not at all (the
            // stored event's id is the server's own)
            assertTrue(event.get("time").asString.matches(Regex("\\d{10}")))
            assertFalse(event.has("collectionTitle") || event.has("videoTitle"))
        }
    }

    @Test
    fun anEventSentWhileTheServerIsDownStaysCachedAndIsSentOnTheNextTry() {
        AppHost.start()
        // The port is read from the server URL so a new server can take the same address the app
        // already uses.
        val port = AppHost.server.url.trimEnd('/').substringAfterLast(':').toInt()
        AppHost.server.stop()
        AnalyticsClient.sendEvent(PlatformEventType.RESTORE, Screen.WELCOME_GATE)
        val cache = VHXApplication.offlineContentDatabase.analyticsPlatformEvents()
        // getLatest fails while the cache is empty, hence runCatching; the wait ends once the
        // restore event is cached.
        AppHost.waitUntil { runCatching { cache.getLatest().blockingGet().event == "restore" }.getOrDefault(false) }
        AppHost.idle() // the failed upload ends

        // A fresh server on the old port has empty state, so only events sent from now on are
        // counted.
        val server = LocalApiServer.start(port = port)
        try {
            // Sending a new event also sends the cached one, the new event first.
            AnalyticsClient.sendEvent(PlatformEventType.SIGN_UP, Screen.WELCOME_GATE)
            AppHost.waitUntil { server.state.objects("analytics_events").size == 2 }
            assertEquals(listOf("sign_up", "restore"), server.state.objects("analytics_events").map { it.str("event") })
            // Once every cached event is sent, the cache is empty and getLatest fails again.
            AppHost.waitUntil { runCatching { cache.getLatest().blockingGet() }.isFailure }
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop()
        }
    }

    /**
     * The Sentry user is set shortly after sign-in, so the test waits for it, while sign-out
     * clears it before returning.
     */
    @Test
    fun signInIdentifiesTheUserAndSignOutResetsTheAnalytics() = withSentry {
        AppHost.signIn()
        AppHost.waitUntil { sentryUser()?.id == "1001" }

        VHXApplication.signOut()
        assertNull(sentryUser())
    }

    @Test
    fun playerEventsGetTheSiteUserDeviceCollectionAndProduct() {
        AppHost.start()
        AppHost.signIn()
        val home = launchHome()
        // Opening the video from the home screen reports its detail screen and then a start event.
        tap(home, "The First Climb")
        AppHost.waitUntil { events("start").isNotEmpty() }

        // The last video detail screen event supplies the collection id the start event must
        // carry.
        val detail = events("screen").last { it.str("platformLanguage") == "video_detail" }
        val start = events("start").single()
        assertEquals("video", start.str("type"))
        assertEquals(201L, start.long("videoId"))
        assertEquals(1L, start.long("siteId"))
        assertEquals("viewer@example.com", start.str("userEmail"))
        // Player events carry the stored random device id from preferences.
        assertEquals(preferences.randomDeviceId, start.str("deviceId"))
        assertEquals(detail.long("collectionId"), start.long("collectionId"))
        assertEquals(10L, start.long("productId"))
    }

    /**
     * Reporting is sampled at random, so the test checks a wide band rather than an exact count.
     */
    @Test
    fun logExceptionReportsAboutOneInTwentyErrors() = withSentry { captured ->
        repeat(2000) { AnalyticsClient.logException(IllegalStateException("failure $it")) }
        // 5 % of 2000: 100 expected, the bounds lie 6 standard deviations away
        assertTrue("${captured()} captured", captured() in 40..160)
    }

    @Test
    fun signOutFromTheProfileIsConfirmedThenRevokesTheTokenAndRestarts() {
        AppHost.start()
        AppHost.signIn()
        val token = preferences.privateOAuthToken!!
        val home = launchHome()
        home.selectTab(HomeTabBarFragment.HomeTabBarItem.PROFILE)
        AppHost.idle()
        // The profile tab's settings screen is the first PreferenceFragmentCompat among the
        // activity's fragments.
        val settings = home.fragments().filterIsInstance<PreferenceFragmentCompat>().first()
        settings.findPreference<androidx.preference.Preference>("sign_out")!!.performClick()
        AppHost.idle()

        // Clicking sign out only opens a confirmation; nothing is revoked before the positive
        // button.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(home.getString(R.string.settings_dialog_sign_out_confirmation_title_text),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The server marks the stored access token revoked once the sign-out request arrives.
        AppHost.waitUntil { AppHost.server.state.tokens.single { it.access == token.accessToken }.revoked }

        assertFalse(preferences.isLoggedIn)
        assertNull(preferences.customer)
        // The customer is cleared while the previous email is kept.
        assertEquals("viewer@example.com", preferences.previousEmail)
        assertTrue(home.isFinishing)
        val restart = shadowOf(home).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, restart.component!!.className)
        // The restart carries the fromSignOut flag set to true.
        assertTrue(restart.getBooleanExtra("fromSignOut", false))
    }

    /**
     * Lists the activity's fragments through AppHost.
     */
    private fun FragmentActivity.fragments() = AppHost.fragments(this)

    /**
     * Depth first, returns the first shown TextView whose text equals text exactly; hidden views
     * never match.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.isShown && view.text.toString() == text -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Taps the nearest ancestor that has a click listener, checked with hasOnClickListeners rather
     * than isClickable, then idles.
     */
    private fun tap(home: HomeActivity, text: String) {
        var view = find(home.window.decorView, text) ?: error("no \"$text\" on screen")
        // If no view up to the window's top has a listener, the cast of its non-View parent
        // throws.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        AppHost.idle()
    }
}
