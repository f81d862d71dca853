/*
 * Builds a pre-Room SQLite database by hand where the app keeps its databases, starts the app, and
 * checks that the legacy rows reappear in the Room offline-content database and that the legacy
 * file is deleted. Order matters: the file must exist before AppHost.start(), and the test waits
 * for the file to vanish before reading any DAO. It then opens the cache database and fetches
 * video info through OttClient from the local server.
 */
package tv.vhx.platform

import android.database.sqlite.SQLiteCompatibilityWalFlags
import android.database.sqlite.SQLiteDatabase
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.api.OttClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import tv.vhx.AppHost
import tv.vhx.VHXApplication
import tv.vhx.api.client.local.LegacyVimeoOttDatabase
import tv.vhx.api.client.local.OttCacheDatabase
import tv.vhx.api.client.local.OttOfflineContentDatabase
import tv.vhx.api.client.local.legacy.DatabaseOpenHelper
import tv.vhx.api.models.video.DownloadStatus
import java.io.File

/**
 * P1 and P2: the app's first start in a process, on a device that still has the database of the
 * app's version before Room.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppStartTest {

    @Test
    fun firstStartMigratesTheLegacyDatabaseAndSetsUpTheApp() {
        // The legacy file goes under databases/ in this data directory, next to the Room databases
        // checked below.
        val dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("tv.vhx-dataDir").toFile()
        val legacy = File(dataDir, "databases/${LegacyVimeoOttDatabase.NAME}").apply { parentFile!!.mkdirs() }
        // Opening a database reads the WAL compatibility setting through the application, which
        // would start the app before the file exists; read as unset (all Robolectric has), it
        // leaves the start to AppHost.start().
        SQLiteCompatibilityWalFlags.init(null)
        SQLiteDatabase.openOrCreateDatabase(legacy, null).apply {
            // Each table is created from DatabaseOpenHelper.TABLES, so the schema matches what the
            // legacy helper defined.
            DatabaseOpenHelper.TABLES.forEach { (table, columns) -> execSQL("CREATE TABLE $table ($columns)") }
            // The legacy version number marks the file as the old database.
            version = LegacyVimeoOttDatabase.VERSION
            // Rows cover play states, videos, offline videos and subtitles, cast, tags and
            // platform events, each read back below.
            execSQL("INSERT INTO play_states VALUES (201, 300, 1500, 'android', 1700000000000, 0)")
            execSQL("INSERT INTO videos (id, videoTitle, parentName, slug, seconds, medium) VALUES (202, 'Base Camp', 'Mountain Stories', 'base-camp', 1200, 'm.jpg')")
            execSQL("INSERT INTO offline_videos (id, path, downloadOrder, totalBytes, currentBytes, status) VALUES (202, '/sdcard/Movies/202.mp4', 1, 10, 10, 7)")
            execSQL("INSERT INTO offline_subtitles (id, offlineVideoId, label, languageCode, kind, _linkssrt, _linksvtt, srtDownloadStatus, vttDownloadStatus, srtPath, vttPath) " +
                "VALUES (1, 202, 'English', 'en', 'subtitles', 'http://x/en.srt', 'http://x/en.vtt', 1, 2, '/s/en.srt', '/s/en.vtt')")
            execSQL("INSERT INTO cast_members VALUES (202, 'Ana Ridge', 'Guide')")
            execSQL("INSERT INTO tags VALUES (202, 'alpine')")
            execSQL("INSERT INTO platform_events (id, timestamp, name, type, siteId, screenName) VALUES (3, 1700000000, 'screen', 'platform', 1, 'browse')")
            close()
        }

        AppHost.start()
        // The legacy file is deleted once the migration is done, so waiting for that avoids
        // reading Room before the rows arrive.
        AppHost.waitUntil { !legacy.exists() }

        assertTrue(VHXApplication.context.getDatabasePath(OttOfflineContentDatabase.NAME).exists())
        val offline = VHXApplication.offlineContentDatabase
        assertEquals(300L, offline.playStates().get(201).blockingGet().position)
        val video = offline.offlineVideos().get(202).blockingGet()
        assertEquals("Base Camp" to "base-camp", video.title to video.slug)
        assertEquals(DownloadStatus.COMPLETED, video.status)
        // The stored path is expected to come back under a different directory.
        assertEquals("/sdcard/Download/202.mp4", video.path)
        assertEquals("m.jpg", video.thumbnails.thumbnail16x9?.medium)
        assertEquals("Guide", video.metadata.castMembers!!.single().character)
        assertEquals("alpine", video.metadata.tags!!.single().name)
        val track = offline.apiTextTracks().getForVideo(202).blockingGet().single()
        // Both srt and vtt links are stored; the single migrated track keeps the vtt link, path
        // and status.
        assertEquals("http://x/en.vtt" to TextTrack.MimeType.VTT, track.url to track.sampleMimeType)
        assertEquals("/s/en.vtt" to 2, track.path to track.downloadStatus)
        // The legacy screenName column is read back as platformLanguage.
        assertEquals("browse", offline.analyticsPlatformEvents().getLatest().blockingGet().platformLanguage)

        // Calling any DAO opens the cache database, which creates the file checked next.
        VHXApplication.database.tvodDao().count().blockingGet()
        assertTrue(VHXApplication.context.getDatabasePath(OttCacheDatabase.NAME).exists())

        // OttClient serves the player from the local server, as the site's app
        val info = AppHost.await(OttClient.getInstance().getOttVideoInfo(201))
        // The title comes from the local server, not from the migrated rows.
        assertEquals("The First Climb", info.video.title)
    }
}
