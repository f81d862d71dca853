package tv.vhx.video

import android.net.ConnectivityManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.video.PhoneUser.tap
import tv.vhx.video.PhoneUser.tapAction

/** V9: a downloaded video plays from its file with the network down. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class VideoOfflineTest {

    @Test
    fun downloadedVideoPlaysFromItsFileOffline() {
        val home = PhoneUser.launch()
        val sources = mutableListOf<DataSource>()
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
        sources.clear()
        home.tap("The First Climb")
        AppHost.waitUntil { home.currentPlayer?.isPlaying == true }
        assertEquals(listOf(DataSource.toDataSource(records.get(201).blockingGet().path)), sources)
    }
}
