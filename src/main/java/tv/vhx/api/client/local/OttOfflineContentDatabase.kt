package tv.vhx.api.client.local

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import io.reactivex.Flowable
import io.reactivex.Single
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.api.models.StringListTypeConverter
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.playstate.PlayState

/**
 * What must survive without a network: downloaded videos with their subtitles and play states, and
 * the analytics events not sent yet.
 */
@Database(
    entities = [PlayState::class, OfflineVideo::class, ApiTextTrack::class, AnalyticsVideoEvent::class, AnalyticsPlatformEvent::class],
    version = 1,
    exportSchema = false
)
/**
 * The same converters as OttCacheDatabase, so dates and JSON are stored alike in both files.
 */
@TypeConverters(Converters::class, StringListTypeConverter::class)
abstract class OttOfflineContentDatabase : RoomDatabase() {
    abstract fun playStates(): PlayStateDao

    abstract fun offlineVideos(): OfflineVideoDao

    abstract fun apiTextTracks(): ApiTextTrackDao

    abstract fun analyticsVideoEvents(): AnalyticsVideoEventDao

    abstract fun analyticsPlatformEvents(): AnalyticsPlatformEventDao

    companion object {
        const val NAME = "ott-offline-content.db"

        /**
         * No migrations are given, so raising the version while this file exists makes Room fail
         * on open.
         */
        fun create(context: Context): OttOfflineContentDatabase =
            Room.databaseBuilder(context.applicationContext, OttOfflineContentDatabase::class.java, NAME).build()
    }
}

interface BaseDao<T> {
    /** A row with the same primary key is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg items: T)

    /**
     * Rows are matched by primary key; items with no stored row are skipped.
     */
    @Delete
    fun delete(vararg items: T)
}

@Dao
interface PlayStateDao : BaseDao<PlayState> {
    /** Errors with EmptyResultSetException when the video has no play state. */
    @Query("SELECT * FROM play_states WHERE videoId = :videoId")
    fun get(videoId: Long): Single<PlayState>

    /**
     * Clears the play states of every video, not only the downloaded ones.
     */
    @Query("DELETE FROM play_states")
    fun deleteAll()
}

@Dao
interface OfflineVideoDao : BaseDao<OfflineVideo> {
    /** Errors with EmptyResultSetException when the video was not downloaded. */
    @Query("SELECT * FROM offline_videos WHERE id = :videoId")
    fun get(videoId: Long): Single<OfflineVideo>

    /**
     * Emits again each time offline_videos changes, lowest downloadOrder first.
     */
    @Query("SELECT * FROM offline_videos ORDER BY downloadOrder")
    fun getAll(): Flowable<List<OfflineVideo>>

    /**
     * Deletes by id alone, without loading the row first.
     */
    @Query("DELETE FROM offline_videos WHERE id = :videoId")
    fun delete(videoId: Long)

    @Query("DELETE FROM offline_videos")
    fun deleteAll()
}

@Dao
interface ApiTextTrackDao : BaseDao<ApiTextTrack> {
    /**
     * An empty list, not an error, when the video has no tracks.
     */
    @Query("SELECT * FROM api_text_tracks WHERE videoId = :videoId")
    fun getForVideo(videoId: Long): Single<List<ApiTextTrack>>

    @Query("DELETE FROM api_text_tracks WHERE videoId = :videoId")
    fun deleteForVideo(videoId: Long)

    @Query("DELETE FROM api_text_tracks")
    fun deleteAll()
}

/**
 * Events stay stored until removed through BaseDao.delete.
 */
@Dao
interface AnalyticsVideoEventDao : BaseDao<AnalyticsVideoEvent> {
    /** The newest event; errors with EmptyResultSetException when none is stored. */
    @Query("SELECT * FROM analytics_video_events ORDER BY id DESC LIMIT 1")
    fun getLatest(): Single<AnalyticsVideoEvent>
}

@Dao
interface AnalyticsPlatformEventDao : BaseDao<AnalyticsPlatformEvent> {
    /** The newest event; errors with EmptyResultSetException when none is stored. */
    @Query("SELECT * FROM analytics_platform_events ORDER BY id DESC LIMIT 1")
    fun getLatest(): Single<AnalyticsPlatformEvent>
}
