/*
 * Drives the phone's settings area end to end with Robolectric. Each test starts the app host, may
 * sign in or store a QA server, and builds the home screen. It then taps views found by their
 * exact visible text through the SettingsUi helpers. Results are read from preferences, Branded
 * flags, the intents started since the last drain and the stub server's state. Preferences and
 * Branded are process-wide, so anything that should shape a screen (signing in, the QA server,
 * system features) is set before that screen is built.
 */
package tv.vhx.settings

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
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
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadQuality
import tv.vhx.api.models.video.StreamQuality
import tv.vhx.settings.SettingsUi.dialog
import tv.vhx.settings.SettingsUi.fragments
import tv.vhx.settings.SettingsUi.home
import tv.vhx.settings.SettingsUi.profile
import tv.vhx.settings.SettingsUi.shown
import tv.vhx.settings.SettingsUi.started
import tv.vhx.settings.SettingsUi.switchOf
import tv.vhx.settings.SettingsUi.tap
import tv.vhx.support.ZendeskActivity
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.subscription.stepviews.StartStepFragment
import tv.vhx.util.Branded
import tv.vhx.util.ui.theme.ChangeThemeActivity
import zendesk.support.guide.ViewArticleActivity

/** Jobs S1–S8, each from the app's start (a phone whose display is tall enough for the version line). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@LazyApplication(LazyLoad.ON)
class SettingsJobsTest {
    /**
     * A getter rather than a stored value, so every read goes to whatever
     * VHXApplication.preferences holds at that moment, including after sign-in or a restart.
     */
    private val preferences get() = VHXApplication.preferences

    @Test
    fun s1_profileTabShowsSettingsVersionAndSignInOverlay() {
        AppHost.start()
        // A var because signing in later needs a freshly built home screen; the old activity still
        // shows the signed-out state.
        var home = home()
        var screen = profile(home)
        // shown() matches a visible TextView whose whole text equals the argument, so a label that
        // gains extra words fails here.
        assertNotNull(shown(screen, "App settings"))
        assertNotNull(shown(screen, "Help center"))
        // Signed out, so the profile has no Sign out row.
        assertNull(shown(screen, "Sign out"))
        // The version text is searched verbatim and then compared again, so the line must show
        // displayVersion alone, with nothing around it.
        assertEquals(VHXApplication.displayVersion, shown(screen, VHXApplication.displayVersion)?.text.toString())
        // The subscribe overlay sits in the home window and must be visible while signed out.
        val overlay = home.findViewById<View>(R.id.profile_subscribe_container)
        assertEquals(View.VISIBLE, overlay.visibility)
        // Back to the tab from another: the overlay keeps its one start step.
        home.findViewById<View>(R.id.action_browse).performClick()
        // Idling lets the tab switch settle before the profile tab is reopened.
        AppHost.idle()
        profile(home)
        // Exactly one start step: returning to the tab must reuse the overlay's step, not stack a
        // second one.
        assertEquals(1, fragments(home).count { it is StartStepFragment })
        // tap() climbs from the "Sign in" text to its first clickable ancestor, so the overlay's
        // button is pressed even if the label itself isn't clickable.
        tap(overlay, "Sign in")
        assertTrue(fragments(home).any { it is AuthGateFragment })

        // After sign-in a new home activity is built, because the signed-out one is not asserted
        // to update itself.
        AppHost.signIn()
        home = home()
        screen = profile(home)
        assertNotNull(shown(screen, "viewer@example.com"))
        assertNotNull(shown(screen, "Manage subscription"))
        // isShown is false when the container or any ancestor is hidden, so either way of hiding
        // it passes.
        assertFalse(home.findViewById<View>(R.id.profile_subscribe_container).isShown)
    }

    @Test
    fun s2_eachAppSettingChangesItsPreference() {
        // start() returns the application, whose package manager shadow is configured next.
        val app = AppHost.start()
        AppHost.signIn()
        // The feature is declared before the settings page is opened, so any check made while
        // building the page sees picture-in-picture as supported.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val home = home()
        tap(profile(home), "App settings")
        // The settings page opens inside the home activity's window, so its decor view is searched
        // rather than a new activity.
        val screen = home.window.decorView
        // Each toggle checks that the switch mirrors the stored value, taps the row, and expects
        // the stored value inverted. For example, autoplay true shows the switch on, and one tap
        // must leave it false. The lambda re-reads the preference after the tap.
        fun toggle(title: String, value: () -> Boolean) {
            val before = value()
            assertEquals("$title shows its value", before, switchOf(screen, title))
            tap(screen, title)
            assertEquals("$title is stored", !before, value())
        }
        toggle("Notifications") { preferences.receiveNotifications }
        toggle("Hide continue watching") { preferences.hideContinueWatching }
        toggle("Autoplay") { preferences.autoplay }
        toggle("Continuous playback") { preferences.continuousPlayback }
        toggle("Background audio") { preferences.backgroundAudio }
        // Loop videos follows Continuous playback on purpose: turning looping on also turns
        // continuous playback off (see appSettingsRules), which would change the earlier row's
        // starting value if the two were swapped.
        toggle("Loop videos") { preferences.loopVideos }
        toggle("Picture-in-picture") { preferences.isPipModeAllowed }
        toggle("Download over Wi-Fi only") { preferences.syncOverWifiOnly }

        // Quality rows open a list dialog; dialog() searches only the most recent dialog.
        tap(screen, "Streaming quality")
        tap(dialog(), "Standard (SD)")
        assertEquals(StreamQuality.SD, preferences.streamQuality)
        // The chosen label must appear on the settings screen as the row's value.
        assertNotNull(shown(screen, "Standard (SD)"))
        tap(screen, "Download quality")
        tap(dialog(), "Standard (SD)")
        assertEquals(DownloadQuality.SD, preferences.downloadQuality)

        // The theme needs a confirmation. OK stores it and relaunches home: the old home finishes,
        // and the last started intent carries fromSignOut = true.
        tap(screen, "Use the Light theme")
        tap(dialog(), "OK")
        assertTrue(preferences.useLightTheme)
        assertTrue(home.isFinishing)
        assertTrue(started().last().getBooleanExtra("fromSignOut", false))
    }

    @Test
    fun s3_qaSwitchesTakeEffect() {
        // No QA server is stored yet, so the first profile must not offer QA settings.
        AppHost.start()
        AppHost.signIn()
        // The QA rows are offered only on a QA server.
        assertNull(shown(profile(home()), "QA settings"))
        // The QA server is stored before the next home screen is built, so that screen sees it.
        AppHost.storeQaServer()
        val home = home()
        val screen = profile(home)
        tap(screen, "QA settings")

        tap(screen, "Disable password sign-in")
        tap(screen, "Sign-in only")
        tap(screen, "Contact form opt-out")
        // The three QA switches write Branded flags directly; all three must be on after one tap
        // each.
        assertTrue(Branded.disablePassword && Branded.disableSignUp && Branded.zendeskOptOut)
        tap(screen, "Expire rentals in 30 seconds")
        // The forced expiry is measured from now, and a 20 to 30 second window absorbs the time
        // spent between the tap and this read. For example, a deadline set 30_000 ms ahead and
        // read 150 ms later gives 29_850.
        val expiresIn = VimeoOTTApiClient.TvodApiClient.forceExpiresAt!!.time - System.currentTimeMillis()
        assertTrue(expiresIn in 20_000..30_000)
        tap(screen, "Fail subscription")
        // Picking a failure stores its key ("payment_required"); a second dialog then needs OK,
        // which finishes home.
        tap(dialog(), "Payment required")
        assertEquals("payment_required", preferences.failSubscription)
        tap(dialog(), "OK")
        assertTrue(home.isFinishing)
    }

    @Test
    fun s4_helpCentreListsLabelledSectionsAndOpensAnArticle() {
        AppHost.start()
        AppHost.signIn()
        tap(profile(home()), "Help center")
        // Robolectric only records the start request, so the test builds ZendeskActivity itself
        // from the recorded intent.
        val zendesk = Robolectric.buildActivity(ZendeskActivity::class.java, started().last()).setup().get()
        val screen = zendesk.window.decorView
        // Sections load from the stub server asynchronously, so the test polls until the first one
        // is shown.
        AppHost.waitUntil { shown(screen, "Getting started") != null }
        // These titles must be visible and the next three must not, so the list shows only the
        // expected sections.
        listOf("Signing in", "Creating an account", "Watching", "Downloading videos").forEach { assertNotNull(it, shown(screen, it)) }
        listOf("Watching on a TV box", "Paying on the website", "Another help centre").forEach { assertNull(it, shown(screen, it)) }

        tap(screen, "Signing in")
        // Tapping the entry starts the article screen, which is built the same way from its
        // intent.
        val article = Robolectric.buildActivity(ViewArticleActivity::class.java, started().last()).setup().get()
        // shownText joins every TextView in the tree, so the article text is matched as a
        // substring of the whole screen.
        AppHost.waitUntil { "Open the Profile tab" in article.window.decorView.let { shownText(it) } }
    }

    @Test
    fun s5_contactFormSendsATicketAndRefusesAnEmptyMessage() {
        AppHost.start()
        AppHost.signIn()
        tap(profile(home()), "Help center")
        val zendesk = Robolectric.buildActivity(ZendeskActivity::class.java, started().last()).setup().get()
        // Lets the help centre finish loading before its contact button is pressed.
        AppHost.idle()
        zendesk.findViewById<View>(R.id.contact_support_button).performClick()
        AppHost.idle()
        val email = zendesk.findViewById<EditText>(R.id.emailField)
        // Signed in, so the account's e-mail is filled in and the field is locked.
        assertEquals("viewer@example.com", email.text.toString())
        assertFalse(email.isEnabled)
        // The issue picker opens as a dialog; "Playback" is chosen from it.
        zendesk.findViewById<View>(R.id.issueClickArea).performClick()
        AppHost.idle()
        tap(dialog(), "Playback")

        val send = zendesk.findViewById<View>(R.id.sendButton)
        // Sending with empty details shows the field error in the details label, and nothing
        // reaches the server.
        send.performClick()
        AppHost.idle()
        assertEquals(zendesk.getString(R.string.settings_contact_support_details_field_error),
            zendesk.findViewById<TextView>(R.id.detailsLabel).text.toString())
        assertTrue(AppHost.server.state.objects("tickets").isEmpty())

        // With details filled, the send goes through and the activity finishes once the request
        // completes, which is why the test polls.
        zendesk.findViewById<EditText>(R.id.detailsField).setText("The video stops after ten seconds, every time.")
        send.performClick()
        AppHost.waitUntil { zendesk.isFinishing }
        // single() fails on zero tickets or two, so a duplicate submission also fails the test.
        val ticket = AppHost.server.state.objects("tickets").single()
        assertEquals("The video stops after ten seconds, every time.", ticket.get("description").asString)
        assertEquals("viewer@example.com", ticket.getAsJsonObject("requester").get("email").asString)
        // The chosen issue reaches the ticket as a custom field whose value is "playback_issue".
        assertTrue(ticket.getAsJsonArray("custom_fields").any { it.asJsonObject.get("value")?.asString == "playback_issue" })
        assertEquals(zendesk.getString(R.string.settings_contact_support_request_sent_text), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun s6_themePickerResetsTheTheme() {
        AppHost.start()
        // Runs signed out, with a QA server stored before the home screen is built.
        AppHost.storeQaServer()
        val home = home()
        tap(profile(home), "Change theme")
        // The same request is used to build the picker twice and to hand its result back to home.
        val request = started().last()
        var picker = Robolectric.buildActivity(ChangeThemeActivity::class.java, request).setup().get()
        // Choosing Light stores the theme and sets RESULT_OK.
        tap(picker.window.decorView, "Light")
        assertTrue(preferences.useLightTheme)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)

        // A fresh picker from the same request, now starting with the Light theme stored.
        picker = Robolectric.buildActivity(ChangeThemeActivity::class.java, request).setup().get()
        tap(picker.window.decorView, "Reset theme")
        // Reset returns to the brand's default, whatever that is, rather than to a fixed theme.
        assertEquals(Branded.isLightThemeDefault, preferences.useLightTheme)
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Robolectric doesn't route results between activities, so the test delivers RESULT_OK to
        // home, which then finishes.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null)
        AppHost.idle()
        assertTrue(home.isFinishing)
    }

    @Test
    fun s7_reviewPromptLeadsToFeedback() {
        AppHost.start()
        AppHost.signIn()
        val home = home()
        val screen = home.window.decorView
        // The review prompt appears on a signed-in user's first home screen.
        assertNotNull(shown(screen, "Enjoying ${Branded.appName}?"))
        tap(screen, "No")
        assertNotNull(shown(screen, "Sorry to hear that.\nWould you tell us what to improve?"))
        tap(screen, "Sure")
        // "Sure" after "No" opens the contact screen. The current version is stored as answered,
        // and the prompt is removed from the view tree, not just hidden.
        assertEquals(ComponentName(home, ZendeskActivity::class.java), started().last().component)
        assertEquals(VHXApplication.versionName, preferences.appReviewVersion)
        assertNull(home.findViewById<View>(R.id.notification_title_textview))
    }

    @Test
    fun s8_reviewLeadsToTheStorePage() {
        val app = AppHost.start()
        // A store activity that handles market: links is registered, so the review's market intent
        // resolves.
        val store = ComponentName("com.android.vending", "Store")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market") })
        val screen = home().window.decorView
        // Signed out here: the prompt is still shown, and "Yes" then "Sure" opens the store.
        tap(screen, "Yes")
        tap(screen, "Sure")
        val intent = started().last()
        assertEquals("market://details?id=${app.packageName}", intent.dataString)
        // The store intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    /**
     * Recurses through the tree. Views that are neither text nor groups add "", so the joined
     * result can hold runs of spaces, and callers should only match substrings.
     */
    private fun shownText(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is android.view.ViewGroup -> (0 until view.childCount).joinToString(" ") { shownText(view.getChildAt(it)) }
        else -> ""
    }
}
