/*
 * Checks the TV app's branches and error paths end to end under Robolectric: signed-out, signed-in
 * and guest details actions, sign-in and purchase flows, settings and QA pages, the stream limit,
 * playback skips and resumes, and microphone refusal. Each test seeds the stub server's state,
 * signs in through AppHost if needed, launches the home through TvScreen, then clicks visible
 * labels and waits on shown text, fragments or server state. Two tests wrap the app's
 * OttApiService in a dynamic proxy to delay or observe chosen requests. The `@After` hook wipes
 * local storage and stored play states, because tests share the app's statics.
 */
package tv.vhx.tv

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.provider.Settings
import android.speech.RecognitionService
import android.view.View
import com.valrebex.player.ott.api.OttApiService
import com.valrebex.player.ott.api.OttClient
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import stubs.server.json
import stubs.server.long
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.tv.TvScreen.click
import tv.vhx.tv.TvScreen.fragment
import tv.vhx.tv.TvScreen.shows
import tv.vhx.tv.TvScreen.string
import tv.vhx.tv.TvScreen.waitFor
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.settings.PreferenceInvalidateTokenCheck
import tv.vhx.tv.home.settings.TvSettingsGridFragment
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInPasswordStepFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInStepFragment
import tv.vhx.ui.subscription.stepviews.signup.SignUpStepFragment
import tv.vhx.ui.subscription.utils.LineEditText
import androidx.leanback.R as LeanbackR

/** The rules, branches and error paths the TV jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvRulesTest {

    /**
     * Waits until the player adapter reports playing and returns the fragment, so that
     * `position()` reads a started player and not one still preparing.
     */
    private fun playing(): TvPlaybackFragment {
        val playback = fragment<TvPlaybackFragment>()!!
        AppHost.waitUntil { playback.playbackControlsGlue?.playerAdapter?.isPlaying == true }
        return playback
    }

    /**
     * The player adapter's current position in milliseconds, which the 300_000 and 60_000 checks
     * below compare against.
     */
    private fun position() = fragment<TvPlaybackFragment>()!!.playbackControlsGlue!!.playerAdapter.currentPosition

    /** The tests of this class share the app's statics: what one watched must not reach the next. */
    @After
    fun forgetWhatWasWatched() {
        // Keeps offline content and clears the rest, so the next test starts signed out with no
        // cached state.
        VimeoOTTApiClient.clearLocalStorage(clearOfflineContent = false)
        // The play-state table is cleared on the io scheduler and awaited, so the deletion has
        // finished before the next test starts.
        Completable.fromAction { VHXApplication.offlineContentDatabase.playStates().deleteAll() }.subscribeOn(Schedulers.io()).blockingAwait()
    }

    private fun back() {
        // Goes through the back dispatcher, as the remote's back key does, then idles so the
        // fragment transaction has finished before the next click.
        TvScreen.activity.onBackPressedDispatcher.onBackPressed()
        AppHost.idle()
    }

    @Test
    fun signedOutDetailsOfferSignInAndAFreeVideoResumesWithinTheSession() {
        AppHost.start()
        TvScreen.launch()
        click("The First Climb")
        waitFor(string(R.string.subscription_sign_in_button))
        assertTrue(shows(string(R.string.subscription_subscribe_button)))
        assertFalse(shows(string(R.string.tv_action_watch_text)) || shows(string(R.string.general_actions_add_to_my_list_button)))
        click(string(R.string.subscription_sign_in_button))
        assertTrue(fragment<SignInStepFragment>()!!.isVisible)
        // One back leaves the sign-in step and one leaves the details, which returns to the home
        // for the next title.
        back()
        back()

        click("River Run")
        click(string(R.string.tv_action_watch_text))
        playing()
        // Fast-forward moves the playhead; the assertion below requires that it reached at least
        // 10_000 ms.
        click(string(LeanbackR.string.lb_playback_controls_fast_forward))
        // Pauses and resumes the activity through the controller, so the check below covers a
        // lifecycle round trip within one session, not a new launch.
        TvScreen.controller.pause()
        val stoppedAt = position()
        TvScreen.controller.resume()
        playing()
        // Resume may land up to one second before the stopped position. For example, stoppedAt
        // 12_000 passes only if the position is at least 11_000.
        assertTrue("$stoppedAt → ${position()}", position() >= stoppedAt - 1000 && stoppedAt >= 10_000)
    }

    @Test
    fun signedInDetailsFollowThePlayStateAndMyListReachesTheLibrary() {
        AppHost.start()
        // Both play states get the current time as their timestamp.
        val now = System.currentTimeMillis()
        // A partial play state for 201 (timecode 300 of duration 1500) is what the Resume and
        // Start over actions below depend on.
        AppHost.server.state.add("play_states", json("customer_id" to 1001L, "video_id" to 201L, "timecode" to 300L, "duration" to 1500L, "completed" to false, "timestamp" to now))
        // A completed play state for 205 turns River Run's action into Play again.
        AppHost.server.state.add("play_states", json("customer_id" to 1001L, "video_id" to 205L, "timecode" to 600L, "duration" to 600L, "completed" to true, "timestamp" to now))
        // media as long as The First Climb's 25 minutes, so that resuming at 5 minutes lands inside
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_500_000, 0) }
        AppHost.signIn()
        TvScreen.launch()

        click("The First Climb")
        waitFor(string(R.string.general_actions_resume_button))
        assertTrue(shows(string(R.string.tv_action_start_over_text)))
        click(string(R.string.general_actions_add_to_my_list_button))
        waitFor(string(R.string.general_actions_remove_from_my_list_button))
        // The watchlist row must exist on the server for this customer and item, not only as a
        // changed button label.
        assertTrue(AppHost.server.state.objects("watchlist").any { it.long("item_id") == 201L && it.long("customer_id") == 1001L })
        click(string(R.string.general_actions_resume_button))
        playing()
        // The timecode of 300 seconds becomes 300_000 ms, so resuming must start at or after that
        // point.
        assertTrue(position() >= 300_000)
        back()
        back()

        click("River Run")
        click(string(R.string.tv_action_play_again_text))
        playing()
        // Play again starts from the beginning even though the stored timecode is at the end. A
        // position under 60_000 ms means it did not resume.
        assertTrue(position() < 60_000)
        back()
        back()

        // Page 2 is the Library header, per TvScreen.page.
        TvScreen.page(2)
        waitFor(string(R.string.library_my_list_tab_title))
        assertTrue(shows("The First Climb"))
        assertTrue(shows(string(R.string.library_tabs_purchases_title_text)))
    }

    @Test
    fun aGuestUnlocksAProductAndMayWatchItsTrailer() {
        AppHost.start()
        // These guest credentials lead to details without a Watch action. The Long Descent shows
        // Unlock, but its trailer is still playable.
        AppHost.signIn("guest@example.com", "guest-1234")
        TvScreen.launch()
        click("The Long Descent")
        waitFor(string(R.string.tv_action_unlock_text))
        assertFalse(shows(string(R.string.tv_action_watch_text)))
        click(string(R.string.browse_featured_trailer_button))
        // The player's title is the trailer's title, not the product's.
        assertEquals("Mountain Stories: Trailer", playing().playbackControlsGlue!!.title)
    }

    @Test
    fun aSignedOutUserOpensAProductsBuyOrRentStepAndSignsInThereAfterARefusedPassword() {
        AppHost.start()
        TvScreen.launch()
        click("The Long Descent")
        click(string(R.string.tv_action_unlock_text))
        // Create account opens the sign-up step, and back returns to the step that offers sign-in.
        click(string(R.string.subscription_create_account_button))
        assertTrue(fragment<SignUpStepFragment>()!!.isVisible)
        back()
        click(string(R.string.subscription_sign_in_button))
        // The sign-in fields are set and pressed through their ids. The email step must be idled
        // before the password field exists.
        TvScreen.activity.findViewById<LineEditText>(R.id.signin_email).editText!!.setText("viewer@example.com")
        TvScreen.activity.findViewById<View>(R.id.signin_login).performClick()
        AppHost.idle()
        val password = TvScreen.activity.findViewById<LineEditText>(R.id.sign_in_password_field).editText!!
        password.setText("wrong-1234")
        TvScreen.activity.findViewById<View>(R.id.sign_in_password_continue).performClick()
        waitFor(string(R.string.subscription_sign_in_password_error_title_text))
        assertTrue(shows(string(R.string.subscription_sign_in_forgot_password_button)))
        // Try again hides the error and keeps the password step, with its field still shown and
        // editable.
        click(string(R.string.general_try_again_button))
        assertFalse(shows(string(R.string.subscription_sign_in_password_error_title_text)))
        assertTrue(fragment<SignInPasswordStepFragment>()!!.isVisible && password.isShown)
        // The same field, now holding the right password, completes sign-in. The gate closes, and
        // back then returns to details that offer Watch.
        password.setText("watch-1234")
        TvScreen.activity.findViewById<View>(R.id.sign_in_password_continue).performClick()
        AppHost.waitUntil { fragment<AuthGateFragment>() == null }
        back()
        waitFor(string(R.string.tv_action_watch_text))
    }

    @Test
    fun aBuyOrRentStepWhoseProductFailsToLoadSaysSo() {
        AppHost.start()
        TvScreen.launch()
        click("The Long Descent")
        waitFor(string(R.string.tv_action_unlock_text))
        // The product is removed only after the details have loaded with Unlock. The details still
        // offer Unlock, but loading the buy or rent step then fails.
        AppHost.server.state.remove("products") { it.long("id") == 300L }
        click(string(R.string.tv_action_unlock_text))
        // The failed load leaves the user on the step with the sign-in button, and a
        // connection-issue toast is shown.
        assertTrue(shows(string(R.string.subscription_sign_in_button)))
        assertEquals(string(R.string.general_errors_connection_issue_message_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onAQaServerTheQaPageInvalidatesTokensAndFailsSubscriptions() {
        AppHost.start()
        AppHost.signIn()
        // The QA entry of the settings appears only once a QA server is stored.
        AppHost.storeQaServer()
        TvScreen.launch()
        TvScreen.page(3)
        // `click` finds only shown views, so the settings grid's selection is moved to position 5
        // before the QA entry is clicked.
        fragment<TvSettingsGridFragment>()!!.setSelectedPosition(5)
        click(string(R.string.tv_settings_qa_text))
        click(string(R.string.qa_settings_invalidate_tokens_text))
        // The invalidate-tokens preference is now set, and the item shows the On text.
        assertTrue(PreferenceInvalidateTokenCheck())
        assertTrue(shows(string(R.string.tv_settings_on_text)))
        click(string(R.string.qa_settings_fail_subscription_text))
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicks the third row (index 2) of the picker's list. The stored value must become
        // "not_found", and its label must show.
        picker.listView.performItemClick(picker.listView.getChildAt(2), 2, 2)
        AppHost.idle()
        assertEquals("not_found", VHXApplication.preferences.failSubscription)
        assertTrue(shows("Not found"))
    }

    @Test
    fun signedOutSettingsOfferSignInAndRestoreAStorePurchase() {
        AppHost.start()
        TvScreen.launch()
        TvScreen.page(3)
        assertFalse(shows(string(R.string.tv_settings_manage_account_text)))
        click(string(R.string.subscription_restore_button))
        // Either message counts, because the restore attempt may end in a failed restore or in an
        // unavailable store.
        AppHost.waitUntil {
            shows(string(R.string.subscription_restore_failed_message_error_google)) || shows(string(R.string.general_errors_store_unavailable_title_error_google))
        }
        click(string(R.string.tv_settings_sign_in_or_subscribe_text))
        assertTrue(fragment<RoadblockGateFragment>()!!.isVisible)
    }

    @Test
    fun subscriberSettingsShowSubscriptionSupportAndLegalDialogs() {
        AppHost.start()
        AppHost.signIn()
        TvScreen.launch()
        TvScreen.page(3)
        click(string(R.string.settings_help_center_title_text))
        waitFor(string(R.string.settings_dialog_support_message_tv_text))
        click(string(R.string.general_ok_button))
        click(string(R.string.tv_settings_legal_text))
        waitFor(string(R.string.settings_terms_of_service_privacy_policy_dialog_title_tv_text))
        click(string(R.string.general_ok_button))

        click(string(R.string.tv_settings_manage_account_text))
        // A subscriber's account menu has no renew item; a guest's has one instead of Manage
        // subscription, as the guest test below checks.
        assertFalse(shows(string(R.string.tv_settings_renew_subscription_text)))
        click(string(R.string.settings_manage_subscription_button))
        waitFor(string(R.string.settings_manage_subscription_web_message_text))
    }

    @Test
    fun aCancelledSignOutOfOtherDevicesMayBeAskedForAgain() {
        AppHost.start()
        AppHost.signIn()
        TvScreen.launch()
        TvScreen.page(3)
        click(string(R.string.tv_settings_manage_account_text))
        click(string(R.string.general_manage_devices_button))
        // the server holds its answer while the user backs out of the progress dialog
        synchronized(AppHost.server.state) {
            click(string(R.string.general_confirm_button))
            ShadowDialog.getLatestDialog().onBackPressed()
            AppHost.idle()
        }
        click(string(R.string.general_manage_devices_button))
        click(string(R.string.general_confirm_button))
        // The second request must still reach the success prompt after the first was cancelled.
        waitFor(string(R.string.general_prompt_logout_success_title_text))
    }

    @Test
    fun aSignedInGuestRenewsTheSubscriptionFromTheAccountMenu() {
        AppHost.start()
        AppHost.signIn("guest@example.com", "guest-1234")
        TvScreen.launch()
        TvScreen.page(3)
        click(string(R.string.tv_settings_manage_account_text))
        assertFalse(shows(string(R.string.settings_manage_subscription_button)))
        click(string(R.string.tv_settings_renew_subscription_text))
        assertTrue(fragment<SubscriptionGateFragment>()!!.isVisible)
    }

    @Test
    fun atTheStreamLimitTryAgainAsksAgainAndCancelLeavesThePlayer() {
        TvScreen.watchWhileTwoOtherDevicesStream()
        // Try again retries the stream request. The other two devices still stream, so the same
        // prompt returns.
        click(string(R.string.general_try_again_button))
        waitFor(string(R.string.general_prompt_too_many_devices_text))

        // Backing out of the prompt cancels it, which removes the player and leaves the user on
        // the details.
        ShadowDialog.getLatestDialog().onBackPressed()
        AppHost.idle()
        assertTrue(fragment<TvPlaybackFragment>() == null)
        assertTrue(fragment<TvItemDetailsFragment>()!!.isVisible)
        assertTrue(shows(string(R.string.tv_action_watch_text)))
    }

    @Test
    fun skipPreviousRestartsAVideoPastItsFirstTenSeconds() {
        AppHost.start()
        AppHost.signIn()
        TvScreen.launch()
        click("The First Climb")
        click(string(R.string.tv_action_watch_text))
        val glue = playing().playbackControlsGlue!!
        // Two fast-forwards must put the playhead past 20_000 ms before skip previous is pressed.
        click(string(LeanbackR.string.lb_playback_controls_fast_forward))
        click(string(LeanbackR.string.lb_playback_controls_fast_forward))
        assertTrue(position() > 20_000)
        click(string(LeanbackR.string.lb_playback_controls_skip_previous))
        // Past ten seconds, skip previous restarts the current video near 0 instead of moving to
        // another one, and the title is unchanged.
        assertTrue(position() < 5_000)
        assertEquals("The First Climb", glue.title)
    }

    @Test
    fun skipNextWhileTheNextVideoIsStillBeingPrefetchedPlaysIt() {
        AppHost.start()
        AppHost.signIn()
        // a slow network: every video but the first one is answered only once the user pressed skip next
        val pressed = CompletableSubject.create()
        // Every call is forwarded to the real service. The result is cast to `Single`, so this
        // proxy expects each method of the interface to return one.
        val api = RestClient.apiServicesV2 as OttApiService
        val slowApi = Proxy.newProxyInstance(api.javaClass.classLoader, arrayOf(OttApiService::class.java)) { _, method, args ->
            val answer = method.invoke(api, *args.orEmpty()) as Single<*>
            // `delaySubscription` holds every `getVideo` request except video 201's until
            // `pressed` completes, so the next video is still pending when skip next is pressed.
            if (method.name == "getVideo" && args[0] != 201L) answer.delaySubscription(pressed) else answer
        } as OttApiService
        // Re-initialises the client with its own token source, site, base URL and header but the
        // proxied service. This must run before launch, so that every screen uses the proxy.
        OttClient.instance.run { OttClient.init(getAccessToken, siteId, baseUrl, slowApi, xOttHeader) }
        TvScreen.launch()
        click("The First Climb")
        click(string(R.string.tv_action_watch_text))
        val playback = playing()
        // Skip next is pressed only after an up-next list exists, and the expected title is read
        // from its first entry.
        AppHost.waitUntil { playback.hasNextMedia() }
        val next = playback.model.upNextVideosLiveData.value!!.first().title
        click(string(LeanbackR.string.lb_playback_controls_skip_next))
        // Completing after the click releases the held requests, so the skip was made while the
        // next video was still being fetched.
        pressed.onComplete()
        val glue = playback.playbackControlsGlue!!
        AppHost.waitUntil { glue.title == next && glue.playerAdapter.isPlaying }
    }

    @Test
    fun theNextVideoDoesNotStartWhereTheLastOneWasPaused() {
        AppHost.start()
        // River Run starts at timecode 0 and is not completed, so any later start position comes
        // from elsewhere.
        AppHost.server.state.add("play_states", json("customer_id" to 1001L, "video_id" to 205L, "timecode" to 0L, "duration" to 600L, "completed" to false, "timestamp" to 1L))
        AppHost.signIn()
        // River Run, next in Featured: its play state is prefetched with it, then its play-state request fails (gone on the server)
        val prefetched = CompletableSubject.create()
        val api = RestClient.apiServicesV2 as OttApiService
        val watchedApi = Proxy.newProxyInstance(api.javaClass.classLoader, arrayOf(OttApiService::class.java)) { _, method, args ->
            val answer = method.invoke(api, *args.orEmpty()) as Single<*>
            // Completes `prefetched` when the play state of 205 is answered, which lets the test
            // know the prefetch is done.
            if (method.name == "getPlayState" && args[0] == 205L) answer.doOnSuccess { prefetched.onComplete() } else answer
        } as OttApiService
        OttClient.instance.run { OttClient.init(getAccessToken, siteId, baseUrl, watchedApi, xOttHeader) }
        TvScreen.launch()
        click("The First Climb")
        click(string(R.string.tv_action_watch_text))
        val glue = playing().playbackControlsGlue!!
        click(string(LeanbackR.string.lb_playback_controls_fast_forward))
        click(string(LeanbackR.string.lb_playback_controls_fast_forward))
        // The pause after two fast-forwards leaves The First Climb paused well past its start,
        // which is the position the next video must not take.
        TvScreen.controller.pause()
        TvScreen.controller.resume()
        playing()
        AppHost.waitUntil { prefetched.hasComplete() }
        // After the prefetch, the play state is deleted on the server, so River Run's own
        // play-state request at skip next fails.
        AppHost.server.state.remove("play_states") { it.long("video_id") == 205L }
        click(string(LeanbackR.string.lb_playback_controls_skip_next))
        AppHost.waitUntil { glue.title == "River Run" && glue.playerAdapter.isPlaying }
        // Under 5_000 ms means River Run started near its beginning, not at the first video's
        // paused position.
        assertTrue("${position()}", position() < 5_000)
    }

    @Test
    fun aRefusedMicrophoneGetsItsDialogs() {
        val app = AppHost.start()
        val recognizer = ComponentName("com.example.voice", "com.example.voice.Recognizer")
        // Registers a service answering `RecognitionService.SERVICE_INTERFACE`, so that a speech
        // recognizer is found and the search orb asks for the microphone.
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val activity = TvScreen.launch()
        TvScreen.page(1)
        val orb = activity.findViewById<android.view.View>(LeanbackR.id.lb_search_bar_speech_orb)

        // Each call taps the orb, checks that only RECORD_AUDIO is requested, sets whether a
        // rationale should show, and then answers the request with a denial.
        fun refuse(rationale: Boolean) {
            orb.performClick()
            AppHost.idle()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, rationale)
            // answered as the system's permission screen does, which also lets the app ask again
            val asked = generateSequence { shadowOf(activity).nextStartedActivity }.last { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
            AppHost.idle()
        }

        // With a rationale, the plain denial dialog shows. Without one, the second refusal is
        // treated as permanent and offers the settings.
        refuse(rationale = true)
        waitFor(string(R.string.search_dialog_record_audio_permission_denied_message_text))
        click(string(R.string.general_cancel_button))
        refuse(rationale = false)
        waitFor(string(R.string.search_dialog_record_audio_permission_denied_permanently_message_text))
        click(string(R.string.search_dialog_record_audio_permission_denied_permanently_settings_button))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent targets the app's details through a "package" URI.
        assertEquals("package", settings.data!!.scheme)
    }
}
