/*
 * Covers the branches and failure paths beneath the settings jobs: cancelled confirmations,
 * blocked notifications, QA token and welcome-gate switches, help-centre load and send failures,
 * lifecycle timing, the review prompt's dismissal, and tablet fallbacks. Each test builds its
 * state through AppHost before opening the screen that should reflect it, then drives the UI
 * through SettingsUi. Several tests stop the stub server to force a failure, and one restarts a
 * server on the same port so the app's stored URL still works.
 */
package tv.vhx.settings

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowToast
import stubs.server.LocalApiServer
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.settings.SettingsUi.dialog
import tv.vhx.settings.SettingsUi.home
import tv.vhx.settings.SettingsUi.profile
import tv.vhx.settings.SettingsUi.shown
import tv.vhx.settings.SettingsUi.started
import tv.vhx.settings.SettingsUi.switchOf
import tv.vhx.settings.SettingsUi.tap
import tv.vhx.support.ZendeskActivity
import tv.vhx.support.ZendeskTabletActivity
import tv.vhx.util.Branded
import java.net.URI

/** The rules, branches and error paths that jobs S1–S8 rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@LazyApplication(LazyLoad.ON)
class SettingsRulesTest {
    /**
     * Read on every use, so it always reflects the current preferences object.
     */
    private val preferences get() = VHXApplication.preferences

    /** The version line leaves while a settings page is open; a cancelled theme change, looping and blocked notifications. */
    @Test
    fun appSettingsRules() {
        val app = AppHost.start()
        AppHost.signIn()
        // Notifications are blocked at system level before home is built, so the settings page
        // sees them blocked.
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        val home = home()
        val screen = profile(home)
        // Captured once; the later checks read this same view's visibility.
        val version = home.findViewById<View>(R.id.tv_version)
        assertTrue(version.isShown)
        tap(screen, "App settings")
        assertFalse(version.isShown)

        tap(screen, "Use the Light theme")
        // Cancel must leave the switch, the stored theme and the home screen untouched.
        tap(dialog(), "Cancel")
        assertFalse(switchOf(screen, "Use the Light theme"))
        assertFalse(preferences.useLightTheme)
        assertFalse(home.isFinishing)

        // After Loop videos is tapped, continuous playback is stored off, its switch is off and
        // its row is disabled.
        tap(screen, "Loop videos")
        assertFalse(switchOf(screen, "Continuous playback"))
        assertFalse(shown(screen, "Continuous playback")!!.isEnabled)
        assertFalse(preferences.continuousPlayback)

        // Notifications blocked by the system: the stored choice is lowered and the switch stays off.
        assertFalse(preferences.receiveNotifications)
        // Tapping while blocked leaves the switch off and opens a dialog whose Settings button
        // starts the app's notification settings for this package.
        tap(screen, "Notifications")
        assertFalse(switchOf(screen, "Notifications"))
        tap(dialog(), "Settings")
        val intent = started().last()
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.action)
        assertEquals(app.packageName, intent.getStringExtra("android.provider.extra.APP_PACKAGE"))

        // Back closes the settings page, and the version line returns.
        home.onBackPressed()
        AppHost.idle()
        assertTrue(version.isShown)
    }

    /** Invalidating the tokens expires the session's token on the server; hiding the welcome gate signs out only on OK. */
    @Test
    fun qaTokensAndWelcomeGate() {
        AppHost.start()
        AppHost.signIn()
        // The QA server is stored after sign-in but before home is built; either order works as
        // long as it comes before home().
        AppHost.storeQaServer()
        val home = home()
        val screen = profile(home)
        tap(screen, "QA settings")

        // The token is captured before invalidation so it can be found in the server's records
        // afterwards.
        val token = preferences.privateOAuthToken!!.accessToken
        tap(screen, "Invalidate tokens")
        // Invalidation is asynchronous; the restart dialog appears once the server has expired the
        // token.
        AppHost.waitUntil { shown(dialog(), "The app restarts to apply this change.") != null }
        // single() fails if the token is missing or duplicated on the server.
        assertFalse(AppHost.server.state.tokens.single { it.access == token }.isValid())
        tap(dialog(), "Cancel")

        // Cancelling the gate switch keeps the gate, the switch off, and the user signed in.
        tap(screen, "Hide welcome gate")
        tap(dialog(), "Cancel")
        assertFalse(switchOf(screen, "Hide welcome gate"))
        assertFalse(Branded.disableWelcomeGate)
        assertTrue(preferences.isLoggedIn)

        tap(screen, "Hide welcome gate")
        // OK hides the gate, signs the user out and finishes home.
        tap(dialog(), "OK")
        assertTrue(Branded.disableWelcomeGate)
        assertFalse(preferences.isLoggedIn)
        assertTrue(home.isFinishing)
    }

    /** The list's load fails while the server is away and loads on retry; an opted-out site's contact button writes an e-mail. */
    @Test
    fun helpCentreRetryAndEmailFallback() {
        AppHost.start()
        AppHost.signIn()
        // The opt-out is forced before the help centre opens, so its contact button writes an
        // e-mail instead of showing the form.
        preferences.forceZendeskOptOut(true)
        tap(profile(home()), "Help center")
        // The port is kept so the replacement server answers at the URL the app already uses.
        val port = URI(AppHost.server.url).port
        // Stopped before the activity is built, so the first list load fails and the retry button
        // appears.
        AppHost.server.stop()
        val zendesk = Robolectric.buildActivity(ZendeskActivity::class.java, started().last()).setup().get()
        // The safe call covers the moment before the retry button exists.
        AppHost.waitUntil { zendesk.findViewById<View>(R.id.network_error_retry_button)?.isShown == true }
        val server = LocalApiServer.start(port = port)
        // finally stops the replacement server even when an assertion fails, so it doesn't outlive
        // the test.
        try {
            zendesk.findViewById<View>(R.id.network_error_retry_button).performClick()
            AppHost.waitUntil { shown(zendesk.window.decorView, "Getting started") != null }
            AppHost.idle()
            // After a successful retry, the error view is removed from the tree.
            assertNull(zendesk.findViewById<View>(R.id.network_error_retry_button))
        } finally {
            server.stop()
        }

        zendesk.findViewById<View>(R.id.contact_support_button).performClick()
        val chooser = started().last()
        // The opt-out path starts a chooser wrapping a SENDTO intent addressed to the brand's
        // support e-mail.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertArrayEquals(arrayOf(Branded.supportEmail), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    /** A signed-out sender (come from the review prompt) is checked before sending; a failed send keeps the form and says so. */
    @Test
    fun contactFormRefusalsAndSendFailure() {
        AppHost.start()
        // Never signed in: the form is reached through the review prompt's No, then Sure, so name
        // and e-mail must be typed.
        val home = home()
        tap(home.window.decorView, "No")
        tap(home.window.decorView, "Sure")
        val zendesk = Robolectric.buildActivity(ZendeskActivity::class.java, started().last()).setup().get()
        AppHost.idle()
        zendesk.findViewById<View>(R.id.contact_support_button).performClick()
        AppHost.idle()
        fun field(id: Int) = zendesk.findViewById<EditText>(id)
        fun error(id: Int) = zendesk.findViewById<TextInputLayout>(id).error?.toString()
        val send = zendesk.findViewById<View>(R.id.sendButton)
        field(R.id.nameField).setText("Ann")
        // An address without "@" is refused; with a valid address that error clears, and the
        // missing issue is reported instead.
        field(R.id.emailField).setText("ann-at-example")
        field(R.id.detailsField).setText("Nothing plays after the update to the new version.")
        send.performClick()
        assertEquals("Please enter a valid e-mail address.", error(R.id.emailLayout))
        field(R.id.emailField).setText("ann@example.com")
        send.performClick()
        assertNull(error(R.id.emailLayout))
        assertEquals("What do you need help with?", error(R.id.issueLayout))

        zendesk.findViewById<View>(R.id.issueClickArea).performClick()
        AppHost.idle()
        tap(dialog(), "Playback")
        // The server is stopped before sending. The failure shows a toast, hides the loading view,
        // keeps the form open and creates no ticket.
        AppHost.server.stop()
        send.performClick()
        AppHost.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, zendesk.findViewById<View>(R.id.loadingView).visibility)
        assertFalse(zendesk.isFinishing)
        assertTrue(AppHost.server.state.objects("tickets").isEmpty())

        // The user leaves the form before a send fails: the help centre stays and says so.
        val toasts = ShadowToast.shownToastCount()
        send.performClick()
        // Leaving at once and running pending transactions pops the form before the failed send
        // returns.
        zendesk.onBackPressed()
        zendesk.supportFragmentManager.executePendingTransactions()
        AppHost.waitUntil { ShadowToast.shownToastCount() > toasts }
        assertNotNull(zendesk.findViewById<View>(R.id.help_center_article_list))
    }

    /** The list that comes while the app is in the background shows when the user returns. */
    @Test
    fun helpCentreListLoadedInTheBackground() {
        AppHost.start()
        AppHost.signIn()
        tap(profile(home()), "Help center")
        // Stepping the lifecycle by hand lets the activity be stopped while the list is still
        // loading.
        val controller = Robolectric.buildActivity(ZendeskActivity::class.java, started().last()).create().start().postCreate(null).resume()
        controller.pause().stop()
        // Idling while stopped lets the load finish in the background.
        AppHost.idle()
        // Restarted and resumed, the screen must show the list that arrived while it was stopped.
        val screen = controller.restart().resume().visible().get().window.decorView
        AppHost.waitUntil { shown(screen, "Getting started") != null }
    }

    /** Dismissing the review prompt answers it for this version: nothing opens and the next start shows none. */
    @Test
    fun reviewPromptDismissedForThisVersion() {
        AppHost.start()
        val home = home()
        assertNotNull(shown(home.window.decorView, "Enjoying ${Branded.appName}?"))
        // The dismiss button answers the prompt without starting anything, stores this version,
        // and a new home shows no prompt.
        home.findViewById<View>(R.id.notification_dismiss_button).performClick()
        AppHost.idle()
        assertTrue(started().isEmpty())
        assertEquals(VHXApplication.versionName, preferences.appReviewVersion)
        assertNull(home().findViewById<View>(R.id.notification_title_textview))
    }

    /** On a tablet without a store app: the review opens the store's web page, the help centre its tablet screen. */
    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-xhdpi")
    fun tabletWithoutStoreApp() {
        // The tablet qualifier on this test replaces the class's phone qualifier.
        val app = AppHost.start()
        AppHost.signIn()
        // With checkActivities on, starting an intent that no activity handles throws. No market:
        // handler is registered, so the store page that does start is the http one.
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("org.example.browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        // The browser needs the DEFAULT category and the http scheme to resolve the store's web
        // link.
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        val home = home()
        tap(home.window.decorView, "Yes")
        tap(home.window.decorView, "Sure")
        assertEquals("http://play.google.com/store/apps/details?id=${app.packageName}", started().last().dataString)

        tap(profile(home), "Help center")
        // On this screen size the help centre starts its tablet activity.
        assertEquals(ComponentName(app, ZendeskTabletActivity::class.java), started().last().component)
    }
}
