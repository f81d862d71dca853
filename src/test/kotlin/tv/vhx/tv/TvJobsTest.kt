/*
 * Drives the TV app with Robolectric under television qualifiers, from the TV launcher to each
 * job's result. TvScreen launches the launcher, switches pages, clicks and waits by visible text,
 * and exposes the current leanback fragments. Tests shape content by editing AppHost.server.state
 * before launching or before a reload. They then check results on the screen, in preferences and
 * in the stub server's records of tokens, streams and play states.
 */
package tv.vhx.tv

import android.app.AlertDialog
import android.widget.TextView
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ListRow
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
import stubs.server.long
import stubs.server.str
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.TvScreen.click
import tv.vhx.tv.TvScreen.find
import tv.vhx.tv.TvScreen.fragment
import tv.vhx.tv.TvScreen.shows
import tv.vhx.tv.TvScreen.string
import tv.vhx.tv.TvScreen.waitFor
import tv.vhx.tv.details.TvItemDescriptionDialog
import tv.vhx.tv.details.TvItemsGridFragment
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.ui.access.AuthGateFragment
import androidx.leanback.R as LeanbackR

/** The TV jobs T1–T6, each from the TV launcher's start to its result. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvJobsTest {

    @Test
    fun t1HomeShowsTheServersRowsAndTheEmptyLibrary() {
        AppHost.start()
        TvScreen.launch()
        // waitFor blocks until the title is visible, which means the rows have loaded.
        waitFor("The First Climb")
        val rows = fragment<RowsSupportFragment>()!!.adapter
        // Rows must appear in this exact order, read from each ListRow's header.
        assertEquals(listOf("Featured", "Mountain Stories", "Free to Watch"), (0 until rows.size()).map { (rows.get(it) as ListRow).headerItem.name })
        assertTrue(shows("Featured"))
        // The server's collection changes after home has loaded; "Storm Front" must show after
        // returning from a details page, so home reloads its rows on return.
        AppHost.server.state.find("collections", 101)!!.getAsJsonArray("item_ids").add(202)
        click("The First Climb")
        TvScreen.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("Storm Front")

        // Signed out, so the library page shows its empty state and a sign-in button, which opens
        // the auth gate.
        TvScreen.page(2)
        waitFor(string(R.string.tv_library_empty_title_text))
        assertTrue(shows(string(R.string.library_empty_state_sign_in_text)))
        click(string(R.string.subscription_sign_in_button))
        assertTrue(fragment<AuthGateFragment>() != null)
    }

    @Test
    fun t2CardOpensItsDetailsDescriptionAndMetadataResults() {
        AppHost.start()
        // Four HTML paragraphs are stored before launch; the details body shows them as plain
        // text, from "Day 1" to "Day 4: the guides climb on.".
        val html = (1..4).joinToString("") { "<p>Day $it: the guides climb on.</p>" }
        AppHost.server.state.find("videos", 201)!!.addProperty("description", html)
        // Signed in, so the details page offers Watch and Add to my list, not Sign in.
        AppHost.signIn()
        TvScreen.launch()

        click("The First Climb")
        waitFor(string(R.string.tv_action_watch_text))
        assertTrue(shows(string(R.string.general_actions_add_to_my_list_button)))
        assertFalse(shows(string(R.string.subscription_sign_in_button)))

        val body = TvScreen.activity.findViewById<TextView>(R.id.body)
        // The body is read and clicked only once it has a click listener.
        AppHost.waitUntil { body.hasOnClickListeners() }
        val description = body.text.toString()
        assertTrue(description.startsWith("Day 1") && description.endsWith("Day 4: the guides climb on."))
        // Clicking the body opens the description dialog, which shows the same text.
        click(description)
        assertTrue(ShadowDialog.getLatestDialog() is TvItemDescriptionDialog)
        assertTrue(shows(description))
        ShadowDialog.getLatestDialog().dismiss()

        // More info lists credits and genres; clicking a genre opens a visible grid that includes
        // this video.
        click(string(R.string.tv_action_more_info_text))
        assertTrue(shows("Lea Summit (Director)"))
        click("Documentary")
        val grid = fragment<TvItemsGridFragment>()!!
        assertTrue(grid.isVisible)
        waitFor("The First Climb")
        assertTrue(shows("Documentary"))
    }

    @Test
    fun t3TypedSearchFindsResultsAndSaysWhenThereAreNone() {
        AppHost.start()
        TvScreen.launch()
        // Page 1 holds the search.
        TvScreen.page(1)

        TvScreen.search("mountain")
        waitFor("Mountain Stories: Trailer")
        assertTrue(shows(string(R.string.search_videos_tab_title)))
        assertTrue(shows(string(R.string.search_collections_tab_title)))
        assertTrue(shows("Mountain Stories"))

        // A query of spaces isn't trimmed away: the no-results message is formatted with the raw
        // query.
        TvScreen.search("   ")
        waitFor(string(R.string.tv_search_no_results_text, "   "))
        TvScreen.search("zzzqqq")
        waitFor(string(R.string.tv_search_no_results_text, "zzzqqq"))
        // A new search removes the earlier results.
        assertFalse(shows("Mountain Stories: Trailer"))
    }

    @Test
    fun t4SettingsToggleManageDevicesAndSignOutIntoTheTvLauncher() {
        AppHost.start()
        AppHost.signIn()
        // Another device streams before launch, so managing devices has a token and a stream to
        // clear.
        TvScreen.otherDeviceWatches("living-room", 205)
        val activity = TvScreen.launch()
        TvScreen.page(3)

        // The loop preference is read before the click, and a single click must invert it.
        val loop = VHXApplication.preferences.loopVideos
        click(string(R.string.settings_option_loop_videos_text))
        assertEquals(!loop, VHXApplication.preferences.loopVideos)

        click(string(R.string.tv_settings_manage_account_text))
        click(string(R.string.general_manage_devices_button))
        click(string(R.string.general_confirm_button))
        waitFor(string(R.string.general_prompt_logout_success_title_text))
        // Confirming revokes every token of that device and removes its streams from the server.
        assertTrue(AppHost.server.state.tokens.filter { it.deviceId == "living-room" }.all { it.revoked })
        assertTrue(AppHost.server.state.objects("streams").none { it.str("device_id") == "living-room" })
        click(string(R.string.general_ok_button))

        click(string(R.string.settings_option_sign_out_text))
        assertEquals(string(R.string.settings_dialog_sign_out_confirmation_title_text), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.header).text)
        click(string(R.string.settings_option_sign_out_text)) // the confirmation's button
        assertFalse(VHXApplication.preferences.isLoggedIn)
        assertTrue(activity.isFinishing)
        // Signing out finishes the activity and relaunches the TV home with fromSignOut = true.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TvHomeActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("fromSignOut", false))
    }

    @Test
    fun t5WatchPlaysWithSkipSeekCaptionsAndKeepsThePosition() {
        AppHost.start()
        AppHost.signIn()
        TvScreen.launch()
        click("The First Climb")
        click(string(R.string.tv_action_watch_text))
        val playback = fragment<TvPlaybackFragment>()!!
        val glue = playback.playbackControlsGlue!!
        // Waits until playback runs and seeking is enabled, so the skip buttons act.
        AppHost.waitUntil { glue.playerAdapter.isPlaying && glue.isSeekEnabled }
        assertEquals("The First Climb", glue.title)

        val start = glue.playerAdapter.currentPosition
        click(string(LeanbackR.string.lb_playback_controls_fast_forward))
        val forward = glue.playerAdapter.currentPosition
        // Fast forward must move at least 10_000 ms and rewind must land below forward − 5_000.
        // For example, a start at 2_000 needs at least 12_000 after fast forward and less than
        // 7_000 after rewind.
        assertTrue("$start → $forward", forward >= start + 10_000)
        click(string(LeanbackR.string.lb_playback_controls_rewind))
        assertTrue(glue.playerAdapter.currentPosition < forward - 5_000)

        click(string(LeanbackR.string.lb_playback_controls_closed_captioning_enable))
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks the picker's row at position 1; the only text track becomes selected and is stored
        // for video 201.
        picker.listView.performItemClick(picker.listView.getChildAt(1), 1, 1)
        AppHost.idle()
        val english = glue.textTracks!!.single()
        assertEquals(english.id, glue.playerAdapter.selectedTextTrackId)
        assertEquals(english.id, VHXApplication.preferences.getTextTrackId(201, glue.textTracks, null))

        // Skip next only works once the up-next list exists; its first entry must start playing,
        // and skip previous returns to the first video.
        AppHost.waitUntil { playback.hasNextMedia() }
        val next = playback.model.upNextVideosLiveData.value!!.first()
        click(string(LeanbackR.string.lb_playback_controls_skip_next))
        AppHost.waitUntil { glue.title == next.title && glue.playerAdapter.isPlaying }
        click(string(LeanbackR.string.lb_playback_controls_skip_previous))
        AppHost.waitUntil { glue.title == "The First Climb" && glue.playerAdapter.isPlaying }

        click(string(LeanbackR.string.lb_playback_controls_fast_forward))
        // Pausing the activity stores the play state on the server.
        TvScreen.controller.pause()
        AppHost.idle()
        val saved = AppHost.server.state.objects("play_states").single { it.long("video_id") == 201L }.long("timecode")!!
        // The saved timecode is multiplied by 1000 to compare with the millisecond position, so a
        // save of 12 needs a resumed position of at least 12_000.
        assertTrue(saved >= 10)
        TvScreen.controller.resume()
        AppHost.waitUntil { glue.playerAdapter.isPlaying }
        assertTrue(glue.playerAdapter.currentPosition >= saved * 1000)
    }

    @Test
    fun t6TooManyDevicesDialogOnTheServersLimitAndManageDevicesFreesIt() {
        // The helper has two other devices streaming and then starts watching, so the device-limit
        // dialog appears, formatted with 2.
        TvScreen.watchWhileTwoOtherDevicesStream()
        assertTrue(shows(string(R.string.general_errors_maximum_devices_message_error, 2)))

        // Manage devices, confirm and OK clear the other streams; playback then starts, leaving
        // exactly one stream on the server and no limit message.
        click(string(R.string.general_manage_devices_button))
        click(string(R.string.general_confirm_button))
        click(string(R.string.general_ok_button))
        val glue = fragment<TvPlaybackFragment>()!!.playbackControlsGlue!!
        AppHost.waitUntil { glue.playerAdapter.isPlaying }
        val streams = AppHost.server.state.objects("streams")
        assertEquals(1, streams.size)
        assertFalse(find(string(R.string.general_prompt_too_many_devices_text)) != null)
    }
}
