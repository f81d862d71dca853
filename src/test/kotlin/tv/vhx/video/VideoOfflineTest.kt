/*
 * Downloads The First Climb over Wi-Fi, turns the network off, reopens the video and checks that
 * the media player's only source is the downloaded file's path. It then deletes that file while
 * its database record stays, and reopens the video. The test expects the file-not-found dialog,
 * presses its positive button and checks that the record becomes WAITING_CONNECTION, since the
 * network is still down.
 */
package tv.vhx.video

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.video.PhoneUser.tap
import tv.vhx.video.PhoneUser.tapAction
import java.io.File

/** V9: a downloaded video plays from its file with the network down; once the file is gone, the app offers to download it again. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class VideoOfflineTest {

    @Test
    fun downloadedVideoPlaysFromItsFileOffline_andTellsWhenTheFileIsGone() {
        val home = PhoneUser.launch()
        val sources = mutableListOf<DataSource>()
        // Records every data source handed to a media player and gives each one 60 s of media with
        // a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider { sources += it; ShadowMediaPlayer.MediaInfo(60_000, 0) }
        PhoneUser.network(ConnectivityManager.TYPE_WIFI)
        home.tap("The First Climb")
        AppHost.idle(20)
        home.tapAction(R.id.menu_sync)
        val records = VHXApplication.offlineContentDatabase.offlineVideos()
        AppHost.waitUntil { runCatching { records.get(201).blockingGet().status }.getOrNull() == DownloadStatus.COMPLETED }
        home.onBackPressed()
        AppHost.idle()

        PhoneUser.network(null)
        // The featured row has turned on meanwhile: back to its first video.
        home.findViewById<RecyclerView>(R.id.featured_collection_view).scrollToPosition(0)
        AppHost.idle()
        // Sources from the online playback are cleared, so the assertion below sees only what the
        // offline reopen used.
        sources.clear()
        home.tap("The First Climb")
        AppHost.waitUntil { home.currentPlayer?.isPlaying == true }
        // The only source must be the local file path from the record, not a server URL.
        assertEquals(listOf(DataSource.toDataSource(records.get(201).blockingGet().path)), sources)

        // The file is gone: opening the video tells so, and OK downloads it again.
        home.onBackPressed()
        // Only the file is deleted; the database record still gives the same path, which is what
        // makes the app report a missing file.
        File(records.get(201).blockingGet().path).delete()
        home.findViewById<RecyclerView>(R.id.featured_collection_view).scrollToPosition(0)
        AppHost.idle()
        home.tap("The First Climb")
        val message = home.getString(R.string.video_player_dialog_offline_file_not_found_error)
        // When no dialog exists yet, ?.text.toString() yields the string "null", which never
        // equals the message, so the condition stays false.
        AppHost.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text.toString() == message }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // With the network still null, the download that OK asks for waits for a connection
        // instead of finishing.
        AppHost.waitUntil { records.get(201).blockingGet().status == DownloadStatus.WAITING_CONNECTION }
    }
}
