/*
 * Drives the video screen's action bar in a launched app and checks the results in four places:
 * the local server's watchlist rows, the share chooser intent, the offline video database and the
 * toasts shown. The first test taps watchlist, share and sync in turn on one opened video, so each
 * step works on the screen the step before it left. The second test empties the server's watchlist
 * table between taps, so the app still treats the video as listed. It then expects the
 * remove-error toast on two taps in a row.
 */
package tv.vhx.video

import android.content.Intent
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowToast
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.util.download.ui.VideoSyncButton
import tv.vhx.video.PhoneUser.videoBar
import tv.vhx.video.PhoneUser.tap
import tv.vhx.video.PhoneUser.tapAction
import java.io.File

/** V6: the video screen's action bar. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class VideoActionsTest {
    /**
     * Keeps only customer 1001's rows of the server's watchlist table and returns their item ids,
     * so other viewers' entries never affect the comparisons below.
     */
    private fun watchlist() = AppHost.server.state.objects("watchlist").filter { it.get("customer_id").asLong == 1001L }.map { it.get("item_id").asLong }

    @Test
    fun watchlistShareAndDownloadButtons() {
        val home = PhoneUser.launch()
        // Wi-Fi is set before any download is asked for; the offline test shows that a download
        // requested with no network stays at WAITING_CONNECTION instead of completing.
        PhoneUser.network(ConnectivityManager.TYPE_WIFI)
        home.tap("The First Climb")
        AppHost.idle(20)

        home.tapAction(R.id.menu_watchlist)
        // 201 is the id the other tests stream as The First Climb; the first tap must leave
        // exactly that one item on the list.
        AppHost.waitUntil { watchlist() == listOf(201L) }
        AppHost.idle()
        assertEquals(home.getString(R.string.general_my_list_added_message_text), ShadowToast.getTextOfLatestToast())
        // The second tap on the same video takes it off again, and the list must end empty, not
        // just without 201.
        home.tapAction(R.id.menu_watchlist)
        AppHost.waitUntil { watchlist().isEmpty() }

        home.tapAction(R.id.menu_share)
        // The share tap must have started a chooser activity; the intent actually shared travels
        // wrapped inside it as EXTRA_INTENT.
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the title, a newline, then the video's URL on the streaming site.
        assertEquals("The First Climb\nhttps://streaming.vhx.tv/videos/the-first-climb", share.getStringExtra(Intent.EXTRA_TEXT))

        home.tapAction(R.id.menu_sync)
        val records = VHXApplication.offlineContentDatabase.offlineVideos()
        // get(201) can fail while no record exists yet; runCatching turns that failure into null,
        // so the condition stays false until the record exists and reads COMPLETED.
        AppHost.waitUntil { runCatching { records.get(201).blockingGet().status }.getOrNull() == DownloadStatus.COMPLETED }
        // The downloaded file must be 256 × 1024 = 262,144 bytes long.
        assertEquals(256 * 1024L, File(records.get(201).blockingGet().path).length())
        AppHost.idle()
        // The sync action's view is a VideoSyncButton, and once the download is done its label
        // must read the completed status text.
        val button = home.videoBar.menu.findItem(R.id.menu_sync).actionView as VideoSyncButton
        assertEquals(home.getString(R.string.download_status_completed), button.text.toString())
    }

    /** A watchlist call that fails (the video was taken off the list on another device) leaves the button sending calls. */
    @Test
    fun watchlistButtonKeepsWorkingAfterAFailedCall() {
        val home = PhoneUser.launch()
        home.tap("The First Climb")
        AppHost.idle(20)
        // Counts the toasts shown so far before tapping and waits for that count to grow, so it
        // returns this tap's toast even when its text matches the previous one.
        fun tapForToast(): String {
            val shown = ShadowToast.shownToastCount()
            home.tapAction(R.id.menu_watchlist)
            AppHost.waitUntil { ShadowToast.shownToastCount() > shown }
            return ShadowToast.getTextOfLatestToast()
        }

        assertEquals(home.getString(R.string.general_my_list_added_message_text), tapForToast())
        // Every watchlist row is deleted under the state's lock. The screen still shows the video
        // as listed, so the next tap tries a removal that the server can no longer match.
        synchronized(AppHost.server.state) { AppHost.server.state.remove("watchlist") { true } }
        assertEquals(home.getString(R.string.general_actions_my_list_remove_error), tapForToast())
        // A second tap gives the same error, which shows that the failed call left the button
        // still sending requests.
        assertEquals(home.getString(R.string.general_actions_my_list_remove_error), tapForToast())
    }
}
