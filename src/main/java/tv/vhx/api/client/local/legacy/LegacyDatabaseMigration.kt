/*
 * Moves offline content from a legacy SQLite database file into
 * VHXApplication.offlineContentDatabase, and deletes the legacy file once every table has copied.
 * migrate checks that the file exists, then on a background thread opens it and runs
 * migrateOfflineContent. That step first gathers cast, crew, release dates, ratings, genres and
 * tags into shared per-video maps, then copies play states, offline videos, subtitles and two
 * kinds of analytics events. Every copy goes through the generic migrateTable, which turns each
 * cursor row into an entity through a column-index map and the safeGet helpers, so absent columns
 * become default values. A failed run keeps the file and retries with a smaller count, and each
 * attempt posts its result to the main thread.
 */
package tv.vhx.api.client.local.legacy

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.Thumbnail
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.Genre
import com.valrebex.player.ott.models.video.metadata.Metadata
import com.valrebex.player.ott.models.video.metadata.Rating
import com.valrebex.player.ott.models.video.metadata.ReleaseDate
import com.valrebex.player.ott.models.video.metadata.Tag
import kotlin.concurrent.thread
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.api.client.local.LegacyVimeoOttDatabase
import tv.vhx.api.models.ThumbnailsImp
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.extension.debugLog

object LegacyDatabaseMigration {

    /**
     * Number of extra attempts after the first failure. With 5, migrate runs at most 6 times, the
     * count going 5, 4, 3, 2, 1, 0 and stopping at 0.
     */
    private const val DEFAULT_RETRY_COUNT = 5
    /**
     * Target database, read from VHXApplication when this object is first used; every save lambda
     * below writes into it.
     */
    private val offlineDb = VHXApplication.offlineContentDatabase

    /**
     * Java thread priority on the 1 to 10 scale, where 5 is normal, so the worker runs slightly
     * above normal priority.
     */
    private const val THREAD_PRIORITY = 7

    /**
     * These six maps are keyed by parent video id. migrateOfflineContent fills them before videos
     * are copied, and migrateOfflineVideos reads them to build each Metadata. They stay set after
     * a run and are replaced on the next one.
     */
    private var castMembers: Map<Long, Set<CastMember>> = emptyMap()
    private var crewMembers: Map<Long, Set<CrewMember>> = emptyMap()
    private var releaseDates: Map<Long, Set<ReleaseDate>> = emptyMap()
    private var ratings: Map<Long, Set<Rating>> = emptyMap()
    private var genres: Map<Long, Set<Genre>> = emptyMap()
    private var tags: Map<Long, Set<Tag>> = emptyMap()

    /**
     * Returns at once when no legacy file exists, otherwise starts one worker thread per attempt.
     * The callback runs on the main thread once per attempt, so with retries left a caller may
     * first get false and later true.
     */
    fun migrate(
        retries: Int = DEFAULT_RETRY_COUNT,
        callback: (success: Boolean) -> Unit = {}
    ) {
        // A database name saved in preferences wins; LegacyVimeoOttDatabase.NAME is used only when
        // none is stored.
        val legacyDatabaseName = VHXApplication.preferences.databaseName ?: LegacyVimeoOttDatabase.NAME
        val legacyDatabaseExists = VHXApplication.context.getDatabasePath(legacyDatabaseName).exists()
        // Nothing to migrate: no thread is started and the callback is never invoked, so callers
        // must not wait on it in this case.
        if (!legacyDatabaseExists) return

        debugLog("[MIGRATION] - INFO: Starting VimeoOttDatabase migration to Room database...")
        val context = VHXApplication.context
        // Set only by the worker after migrateOfflineContent returns without throwing; the finally
        // block and the posted callback read it on that same thread.
        var success = false

        // Creates and closes a LegacyVimeoOttDatabase instance on the calling thread, before the
        // worker opens the same file by name through the Context API.
        LegacyVimeoOttDatabase.create(context).close()

        thread(
            name = "LegacyDatabaseMigrationThread",
            priority = THREAD_PRIORITY
        ) {
            try {
                debugLog("!!! INFO: Migrating old database[${legacyDatabaseName}]...")
                val database = context.openOrCreateDatabase(legacyDatabaseName, Context.MODE_PRIVATE, null)
                // use closes the handle even when a table fails, and that close happens before
                // deleteDatabase removes the file below.
                database.use { migrateOfflineContent(it) }
                success = true
            } catch (exception: Exception) {
                // Any table failure lands here, leaving success false so the legacy file is kept
                // for the next attempt.
                debugLog("[MIGRATION] - ERROR: Unable to migrate $legacyDatabaseName to Room database.", exception)
            } finally {
                // Deletion is tried only after a full copy. A failed deletion is logged but does
                // not change success, so the callback still reports true.
                if (success) {
                    try {
                        debugLog("[MIGRATION] - INFO: Deleting old database: $legacyDatabaseName")
                        // deleteDatabase reports failure through its Boolean result, which is only
                        // logged here.
                        val deletionSuccess = context.deleteDatabase(legacyDatabaseName)
                        debugLog("[MIGRATION] - INFO: Old database deleted. Success = $deletionSuccess")
                    } catch (exception: Exception) {
                        debugLog("[MIGRATION] - ERROR: Unable to delete $legacyDatabaseName", exception)
                    }

                    debugLog("[MIGRATION] - INFO: Migration succeeded!")
                } else {
                    // With retries at 0 the file stays and no further attempt happens until
                    // migrate is called again.
                    debugLog("[MIGRATION] - INFO: Migration failed. Retries count: $retries")
                    if (retries > 0) {
                        // The retry calls migrate again, which rechecks the file and starts a new
                        // thread, while this thread goes on and posts its own false result.
                        // Example: migrate(2) failing every time gives attempts with 2, 1 and 0,
                        // and three false callbacks.
                        migrate(retries - 1, callback)
                    }
                }
            }

            // Posting through the main Looper runs the callback on the UI thread after the finally
            // block, whatever the outcome.
            Handler(Looper.getMainLooper()).post {
                callback(success)
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread. The collect steps must come first because
     * migrateOfflineVideos reads the maps they fill, and an exception from any step propagates to
     * migrate.
     */
    internal fun migrateOfflineContent(database: SQLiteDatabase) {
        /** Metadata is saved into a different entities than a video. We'll need to load it first **/
        castMembers = collectCastMembers(database)
        crewMembers = collectCrewMembers(database)
        releaseDates = collectReleaseDates(database)
        ratings = collectVideoRatings(database)
        genres = collectGenres(database)
        tags = collectTags(database)

        // Each table is migrated on its own; migrateTable logs and rethrows its errors, so a failing
        // table stops the run and migrate counts it as failed, keeping the legacy file for a retry.
        migratePlayStates(database)
        // The collect queries joined with offline_videos, so lookups here find metadata only for
        // downloaded videos.
        migrateOfflineVideos(database)
        migrateOfflineSubtitles(database)
        migrateAnalyticsVideoEvents(database)
        migrateAnalyticsPlatformEvents(database)
    }

    /**
     * Generic copy of one table: reads every row through the cursor, builds entities with
     * instanceCreator, and hands them to save in one batch. An empty table only logs. Any
     * exception is logged and rethrown, and the cursor is always closed, including the default
     * SELECT * cursor.
     */
    private inline fun <T> SQLiteDatabase.migrateTable(
        tableName: String,
        cursor: Cursor = rawQuery("SELECT * FROM $tableName", null),
        mapColumns: (Cursor) -> Map<String, Int>,
        instanceCreator: (cursor: Cursor, columnMapping: Map<String, Int>) -> T,
        save: (input: List<T>) -> Unit
    ) {
        // Cursor arguments, including the default rawQuery, are evaluated before this try. If the
        // query itself throws, there is no cursor to close and the exception goes straight to the
        // caller.
        try {
            if (cursor.moveToFirst()) {
                // Column indices are the same for every row of a cursor, so the name-to-index map
                // is built once on the first row and reused.
                val columnMapping: Map<String, Int> = mapColumns(cursor)
                // cursor.count sizes the list up front to the number of rows the do-while loop
                // visits.
                val entities: MutableList<T> = ArrayList(cursor.count)
                do {
                    // instanceCreator must only read the current row and leave the cursor position
                    // alone, since moveToNext drives the loop. For the collect functions the value
                    // added is just the Boolean from Set.add, and save discards it.
                    entities.add(instanceCreator(cursor, columnMapping))
                } while (cursor.moveToNext())

                // save receives the whole table at once, so every entity of the table is held in
                // memory together before one batch write.
                save(entities)
            } else {
                // An empty table still counts as migrated; save is not called, so nothing is
                // written for it.
                this.debugLog("Empty table $tableName")
            }
        } catch (exception: Exception) {
            this.debugLog("Failed to migrate $tableName", exception)
            throw exception
        } finally {
            cursor.close()
        }
    }

    /**
     * Copies play_states through the default SELECT * cursor. The legacy timeCodeInSeconds column
     * feeds position, and completed is true only when it holds exactly 1.
     */
    private fun migratePlayStates(database: SQLiteDatabase) {
        // A column absent from the legacy table yields 0, an empty string or false. A schema
        // without durationInSeconds, for example, still copies every row, with duration 0.
        database.migrateTable(
            tableName = "play_states",
            mapColumns = {
                mapOf(
                    "videoId" to it.getColumnIndex("videoId"),
                    "timeCodeInSeconds" to it.getColumnIndex("timeCodeInSeconds"),
                    "durationInSeconds" to it.getColumnIndex("durationInSeconds"),
                    "platform" to it.getColumnIndex("platform"),
                    "timestamp" to it.getColumnIndex("timestamp"),
                    "completed" to it.getColumnIndex("completed")
                )
            },
            instanceCreator = { cursor, columnMapping ->
                PlayState(
                    videoId = cursor.safeGetLong(columnMapping["videoId"], 0),
                    position = cursor.safeGetLong(columnMapping["timeCodeInSeconds"], 0),
                    durationInSeconds = cursor.safeGetLong(columnMapping["durationInSeconds"], 0),
                    platform = cursor.safeGetString(columnMapping["platform"]),
                    timestamp = cursor.safeGetLong(columnMapping["timestamp"], 0),
                    completed = cursor.safeGetBoolean(columnMapping["completed"])
                )
            },
            save = { offlineDb.playStates().save(*it.toTypedArray()) }
        )
    }

    /**
     * Copies each downloaded video together with its row from the videos table; the inner join
     * skips an offline_videos row that has no matching videos row. The status_offline_video alias
     * pins the status from offline_videos, because SELECT * over a join can return several columns
     * with the same name. The plain id needs no alias, since the join makes both id columns equal.
     */
    private fun migrateOfflineVideos(database: SQLiteDatabase) {
        // Metadata lists come from the maps filled earlier, and are null rather than empty when a
        // video has none. The path swaps the first occurrence of Movies for Download, so
        // ".../Movies/v1.mp4" becomes ".../Download/v1.mp4". A code DownloadStatus.fromCode does
        // not recognize becomes QUEUED. The 16:9 medium thumbnail falls back to thumbnailUrl when
        // its own column is absent or getString returns null, and categories always starts empty.
        database.migrateTable(
            tableName = "offline_videos",
            cursor = database.rawQuery(
                """
                    SELECT offline_videos.status as status_offline_video, * FROM 
                    offline_videos INNER JOIN videos ON offline_videos.id = videos.id
                """,
                null
            ),
            mapColumns = {
                mapOf(
                    "id" to it.getColumnIndex("id"),
                    "title" to it.getColumnIndex("videoTitle"),
                    "slug" to it.getColumnIndex("slug"),
                    "parentName" to it.getColumnIndex("parentName"),
                    "licenseUrl" to it.getColumnIndex("licenseUrl"),
                    "offlineLicenseId" to it.getColumnIndex("offlineLicenseId"),
                    "drmExpirationDate" to it.getColumnIndex("drmExpirationDate"),
                    "path" to it.getColumnIndex("path"),
                    "downloadId" to it.getColumnIndex("downloadId"),
                    "downloadOrder" to it.getColumnIndex("downloadOrder"),
                    "totalBytes" to it.getColumnIndex("totalBytes"),
                    "currentBytes" to it.getColumnIndex("currentBytes"),
                    "status" to it.getColumnIndex("status_offline_video"),

                    // de-nest
                    "description" to it.getColumnIndex("description"),
                    "shortDescription" to it.getColumnIndex("shortDescription"),
                    "pageUrl" to it.getColumnIndex("video_linksvideoPage"),
                    "commentsEnabled" to it.getColumnIndex("isCommentingEnabled"),
                    "durationInSeconds" to it.getColumnIndex("seconds"),
                    "isFree" to it.getColumnIndex("isFree"),
                    "thumbnailUrl" to it.getColumnIndex("thumbnailUrl"),

                    // thumbnails
                    "thumbnails_16_9_small" to it.getColumnIndex("small"),
                    "thumbnails_16_9_medium" to it.getColumnIndex("medium"),
                    "thumbnails_16_9_large" to it.getColumnIndex("large"),
                    "thumbnails_16_9_source" to it.getColumnIndex("source"),
                    "thumbnails_16_9_blurred" to it.getColumnIndex("blurred"),

                    "thumbnails_1_1_small" to it.getColumnIndex("additional_aspect_ratio_1_1_small"),
                    "thumbnails_1_1_medium" to it.getColumnIndex("additional_aspect_ratio_1_1_medium"),
                    "thumbnails_1_1_large" to it.getColumnIndex("additional_aspect_ratio_1_1_large"),
                    "thumbnails_1_1_source" to it.getColumnIndex("additional_aspect_ratio_1_1_source"),
                    "thumbnails_1_1_blurred" to it.getColumnIndex("additional_aspect_ratio_1_1_blurred"),

                    "thumbnails_2_3_small" to it.getColumnIndex("additional_aspect_ratio_2_3_small"),
                    "thumbnails_2_3_medium" to it.getColumnIndex("additional_aspect_ratio_2_3_medium"),
                    "thumbnails_2_3_large" to it.getColumnIndex("additional_aspect_ratio_2_3_large"),
                    "thumbnails_2_3_source" to it.getColumnIndex("additional_aspect_ratio_2_3_source"),
                    "thumbnails_2_3_blurred" to it.getColumnIndex("additional_aspect_ratio_2_3_blurred"),

                    "thumbnails_16_6_small" to it.getColumnIndex("additional_aspect_ratio_16_6_small"),
                    "thumbnails_16_6_medium" to it.getColumnIndex("additional_aspect_ratio_16_6_medium"),
                    "thumbnails_16_6_large" to it.getColumnIndex("additional_aspect_ratio_16_6_large"),
                    "thumbnails_16_6_source" to it.getColumnIndex("additional_aspect_ratio_16_6_source"),
                    "thumbnails_16_6_blurred" to it.getColumnIndex("additional_aspect_ratio_16_6_blurred"),

                    "thumbnails_16_14_small" to it.getColumnIndex("additional_aspect_ratio_16_14_small"),
                    "thumbnails_16_14_medium" to it.getColumnIndex("additional_aspect_ratio_16_14_medium"),
                    "thumbnails_16_14_large" to it.getColumnIndex("additional_aspect_ratio_16_14_large"),
                    "thumbnails_16_14_source" to it.getColumnIndex("additional_aspect_ratio_16_14_source"),
                    "thumbnails_16_14_blurred" to it.getColumnIndex("additional_aspect_ratio_16_14_blurred"),
                )
            },
            instanceCreator = { cursor, columnMapping ->
                val id = cursor.safeGetLong(columnMapping["id"], 0L)
                val metadata = Metadata(
                    castMembers = castMembers[id]?.toList(),
                    crewMembers = crewMembers[id]?.toList(),
                    releaseDates = releaseDates[id]?.toList(),
                    ratings = ratings[id]?.toList(),
                    genres = genres[id]?.toList(),
                    tags = tags[id]?.toList()
                )

                OfflineVideo(
                    id = id,
                    parentName = cursor.safeGetString(columnMapping["parentName"]),
                    licenseUrl = cursor.safeGetString(columnMapping["licenseUrl"]),
                    offlineLicenseId = cursor.safeGetBlob(columnMapping["offlineLicenseId"]),
                    drmExpirationDate = cursor.safeGetLong(columnMapping["drmExpirationDate"], 0),
                    path = cursor
                        .safeGetString(columnMapping["path"])
                        .replaceFirst(Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS),
                    downloadId = cursor.safeGetLong(columnMapping["downloadId"], 0),
                    downloadOrder = cursor.safeGetInt(columnMapping["downloadOrder"], 0),
                    totalBytes = cursor.safeGetLong(columnMapping["totalBytes"], 0),
                    currentBytes = cursor.safeGetLong(columnMapping["currentBytes"], 0),
                    status = DownloadStatus.fromCode(cursor.safeGetInt(columnMapping["status"], 0)) ?: DownloadStatus.QUEUED,
                    description = cursor.safeGetString(columnMapping["description"]),
                    shortDescription = cursor.safeGetString(columnMapping["shortDescription"]),
                    pageUrl = cursor.safeGetString(columnMapping["pageUrl"]),
                    title = cursor.safeGetString(columnMapping["title"]),
                    commentsEnabled = cursor.safeGetBoolean(columnMapping["commentsEnabled"]),
                    isFree = cursor.safeGetBoolean(columnMapping["isFree"]),
                    slug = cursor.safeGetString(columnMapping["slug"]),
                    duration = Duration(cursor.safeGetLong(columnMapping["durationInSeconds"], 0)),
                    categories = emptyList(),
                    thumbnails = ThumbnailsImp(
                        thumbnail16x9 = Thumbnail(
                            small = cursor.safeGetString(columnMapping["thumbnails_16_9_small"]),
                            medium = cursor.safeGetString(columnMapping["thumbnails_16_9_medium"], cursor.safeGetString(columnMapping["thumbnailUrl"])),
                            large = cursor.safeGetString(columnMapping["thumbnails_16_9_large"]),
                            source = cursor.safeGetString(columnMapping["thumbnails_16_9_source"]),
                            blurred = cursor.safeGetString(columnMapping["thumbnails_16_9_blurred"])
                        ),
                        thumbnail1x1 = Thumbnail(
                            small = cursor.safeGetString(columnMapping["thumbnails_1_1_small"]),
                            medium = cursor.safeGetString(columnMapping["thumbnails_1_1_medium"]),
                            large = cursor.safeGetString(columnMapping["thumbnails_1_1_large"]),
                            source = cursor.safeGetString(columnMapping["thumbnails_1_1_source"]),
                            blurred = cursor.safeGetString(columnMapping["thumbnails_1_1_blurred"]),
                        ),
                        thumbnail2x3 = Thumbnail(
                            small = cursor.safeGetString(columnMapping["thumbnails_2_3_small"]),
                            medium = cursor.safeGetString(columnMapping["thumbnails_2_3_medium"]),
                            large = cursor.safeGetString(columnMapping["thumbnails_2_3_large"]),
                            source = cursor.safeGetString(columnMapping["thumbnails_2_3_source"]),
                            blurred = cursor.safeGetString(columnMapping["thumbnails_2_3_blurred"]),
                        ),
                        thumbnail16x6 = Thumbnail(
                            small = cursor.safeGetString(columnMapping["thumbnails_16_6_small"]),
                            medium = cursor.safeGetString(columnMapping["thumbnails_16_6_medium"]),
                            large = cursor.safeGetString(columnMapping["thumbnails_16_6_large"]),
                            source = cursor.safeGetString(columnMapping["thumbnails_16_6_source"]),
                            blurred = cursor.safeGetString(columnMapping["thumbnails_16_6_blurred"])
                        ),
                        thumbnail16x14 = Thumbnail(
                            small = cursor.safeGetString(columnMapping["thumbnails_16_14_small"]),
                            medium = cursor.safeGetString(columnMapping["thumbnails_16_14_medium"]),
                            large = cursor.safeGetString(columnMapping["thumbnails_16_14_large"]),
                            source = cursor.safeGetString(columnMapping["thumbnails_16_14_source"]),
                            blurred = cursor.safeGetString(columnMapping["thumbnails_16_14_blurred"])
                        )
                    ),
                    metadata = metadata
                )
            },
            save = { offlineDb.offlineVideos().save(*it.toTypedArray()) }
        )
    }

    /**
     * Copies subtitle tracks of downloaded videos. The join brings in offline_videos.id as a
     * second id column, and the id_offline_sub alias keeps the subtitle's own id apart from it.
     */
    private fun migrateOfflineSubtitles(database: SQLiteDatabase) {
        // The inner join leaves out subtitles whose offlineVideoId has no offline_videos row.
        // kindEnum is null when kind matches no TextTrack.Type value.
        database.migrateTable(
            tableName = "offline_subtitles",
            cursor = database.rawQuery(
                """
                    SELECT
                     offline_subtitles.id as id_offline_sub, *                     
                     FROM offline_subtitles INNER JOIN offline_videos ON offline_videos.id = offlineVideoId
                """,
                null
            ),
            mapColumns = {
                mapOf(
                    "id" to it.getColumnIndex("id_offline_sub"),
                    "videoId" to it.getColumnIndex("offlineVideoId"),
                    "label" to it.getColumnIndex("label"),
                    "language" to it.getColumnIndex("language"),
                    "languageCode" to it.getColumnIndex("languageCode"),
                    "kind" to it.getColumnIndex("kind"),
                    "srtLink" to it.getColumnIndex("_linkssrt"),
                    "vttLink" to it.getColumnIndex("_linksvtt"),
                    "srtDownloadStatus" to it.getColumnIndex("srtDownloadStatus"),
                    "vttDownloadStatus" to it.getColumnIndex("vttDownloadStatus"),
                    "srtPath" to it.getColumnIndex("srtPath"),
                    "vttPath" to it.getColumnIndex("vttPath")
                )
            },
            instanceCreator = { cursor, columnMapping ->
                val kind = cursor.safeGetString(columnMapping["kind"])
                val vttLink = cursor.safeGetString(columnMapping["vttLink"]).let {
                    // An empty VTT value counts as absent, so the SRT link becomes the url.
                    // Example: an empty vtt column with srt link a.srt gives url a.srt and takes
                    // the SRT branch below.
                    if (it.isNotEmpty()) it else null
                }
                val srtLink = cursor.safeGetString(columnMapping["srtLink"])

                val url = vttLink ?: srtLink
                val label = cursor.safeGetString(columnMapping["label"])
                val languageCode = cursor.safeGetString(columnMapping["languageCode"])
                val kindEnum = TextTrack.Type.values().firstOrNull { it.value == kind }
                val videoId = cursor.safeGetLong(columnMapping["videoId"], 0L)

                // The VTT link is preferred; tracks without any link are dropped when saving
                ApiTextTrack(url, label, languageCode, kindEnum, videoId).apply {
                    // Download status and local path come from the same format as the chosen url,
                    // so a track with a VTT link gets VTT status and path, and otherwise SRT ones.
                    if (vttLink != null) {
                        sampleMimeType = TextTrack.MimeType.VTT
                        downloadStatus = cursor.safeGetInt(columnMapping["vttDownloadStatus"], 0)
                        path = cursor.safeGetString(columnMapping["vttPath"])
                    } else {
                        sampleMimeType = TextTrack.MimeType.SRT
                        downloadStatus = cursor.safeGetInt(columnMapping["srtDownloadStatus"], 0)
                        path = cursor.safeGetString(columnMapping["srtPath"])
                    }
                }
            },
            save = { input ->
                offlineDb.apiTextTracks().save(*input.filter { it.url.isNotEmpty() }.toTypedArray())
            }
        )
    }

    /**
     * Copies video_events with SELECT *. Flag columns such as isDrm and isLive stay integers
     * copied as stored, unlike the booleans in play states and videos, which go through
     * safeGetBoolean.
     */
    private fun migrateAnalyticsVideoEvents(database: SQLiteDatabase) {
        // A column absent from the legacy table maps to index -1 and yields 0 or an empty string,
        // so every row still copies.
        database.migrateTable(
            tableName = "video_events",
            mapColumns = {
                mapOf(
                    "id" to it.getColumnIndex("id"),
                    "timestamp" to it.getColumnIndex("timestamp"),
                    "name" to it.getColumnIndex("name"),
                    "type" to it.getColumnIndex("type"),
                    "platformId" to it.getColumnIndex("platformId"),
                    "userId" to it.getColumnIndex("userId"),
                    "userEmail" to it.getColumnIndex("userEmail"),
                    "deviceId" to it.getColumnIndex("deviceId"),
                    "sessionId" to it.getColumnIndex("sessionId"),
                    "device" to it.getColumnIndex("device"),
                    "platform" to it.getColumnIndex("platform"),
                    "platformVersion" to it.getColumnIndex("platformVersion"),
                    "seconds" to it.getColumnIndex("seconds"),
                    "videoId" to it.getColumnIndex("videoId"),
                    "collectionId" to it.getColumnIndex("collectionId"),
                    "currentSrc" to it.getColumnIndex("currentSrc"),
                    "currentType" to it.getColumnIndex("currentType"),
                    "currentSubtitle" to it.getColumnIndex("currentSubtitle"),
                    "timecode" to it.getColumnIndex("timecode"),
                    "duration" to it.getColumnIndex("duration"),
                    "isDrm" to it.getColumnIndex("isDrm"),
                    "isFullscreen" to it.getColumnIndex("isFullscreen"),
                    "isLive" to it.getColumnIndex("isLive"),
                    "isTrailer" to it.getColumnIndex("isTrailer"),
                    "isChromecast" to it.getColumnIndex("isChromecast"),
                    "isAirplay" to it.getColumnIndex("isAirplay"),
                    "productId" to it.getColumnIndex("productId"),
                    "siteId" to it.getColumnIndex("siteId")
                )
            },
            instanceCreator = { cursor, columnMapping ->
                AnalyticsVideoEvent(
                    id = cursor.safeGetLong(columnMapping["id"], 0),
                    name = cursor.safeGetString(columnMapping["name"]),
                    platformId = cursor.safeGetInt(columnMapping["platformId"], 0),
                    device = cursor.safeGetString(columnMapping["device"]),
                    timestamp = cursor.safeGetLong(columnMapping["timestamp"], 0),
                    type = cursor.safeGetString(columnMapping["type"]),
                    userId = cursor.safeGetString(columnMapping["userId"]),
                    userEmail = cursor.safeGetString(columnMapping["userEmail"]),
                    deviceId = cursor.safeGetString(columnMapping["deviceId"]),
                    sessionId = cursor.safeGetString(columnMapping["sessionId"]),
                    platform = cursor.safeGetString(columnMapping["platform"]),
                    platformVersion = cursor.safeGetString(columnMapping["platformVersion"]),
                    seconds = cursor.safeGetInt(columnMapping["seconds"], 0),
                    videoId = cursor.safeGetLong(columnMapping["videoId"], 0),
                    collectionId = cursor.safeGetLong(columnMapping["collectionId"], 0),
                    currentSrc = cursor.safeGetString(columnMapping["currentSrc"]),
                    currentType = cursor.safeGetString(columnMapping["currentType"]),
                    currentSubtitle = cursor.safeGetString(columnMapping["currentSubtitle"]),
                    timecode = cursor.safeGetInt(columnMapping["timecode"], 0),
                    duration = cursor.safeGetInt(columnMapping["duration"], 0),
                    isDrm = cursor.safeGetInt(columnMapping["isDrm"], 0),
                    isFullscreen = cursor.safeGetInt(columnMapping["isFullscreen"], 0),
                    isLive = cursor.safeGetInt(columnMapping["isLive"], 0),
                    isTrailer = cursor.safeGetInt(columnMapping["isTrailer"], 0),
                    isChromecast = cursor.safeGetInt(columnMapping["isChromecast"], 0),
                    isAirplay = cursor.safeGetInt(columnMapping["isAirplay"], 0),
                    productId = cursor.safeGetLong(columnMapping["productId"], 0),
                    siteId = cursor.safeGetLong(columnMapping["siteId"], 0)
                )
            },
            save = { offlineDb.analyticsVideoEvents().save(*it.toTypedArray()) }
        )
    }

    /**
     * Copies platform_events the same way as video events, with the shared event columns plus
     * screenName; there is no seconds, timecode or flag column here.
     */
    private fun migrateAnalyticsPlatformEvents(database: SQLiteDatabase) {
        database.migrateTable(
            tableName = "platform_events",
            mapColumns = {
                mapOf(
                    "id" to it.getColumnIndex("id"),
                    "timestamp" to it.getColumnIndex("timestamp"),
                    "name" to it.getColumnIndex("name"),
                    "type" to it.getColumnIndex("type"),
                    "platformId" to it.getColumnIndex("platformId"),
                    "userId" to it.getColumnIndex("userId"),
                    "userEmail" to it.getColumnIndex("userEmail"),
                    "deviceId" to it.getColumnIndex("deviceId"),
                    "sessionId" to it.getColumnIndex("sessionId"),
                    "device" to it.getColumnIndex("device"),
                    "platform" to it.getColumnIndex("platform"),
                    "platformVersion" to it.getColumnIndex("platformVersion"),
                    "screenName" to it.getColumnIndex("screenName"),
                    "productId" to it.getColumnIndex("productId"),
                    "siteId" to it.getColumnIndex("siteId"),
                    "videoId" to it.getColumnIndex("videoId"),
                    "collectionId" to it.getColumnIndex("collectionId")
                )
            },
            instanceCreator = { cursor, columnMapping ->
                AnalyticsPlatformEvent(
                    id = cursor.safeGetLong(columnMapping["id"], 0L),
                    name = cursor.safeGetString(columnMapping["name"]),
                    platformId = cursor.safeGetInt(columnMapping["platformId"], 0),
                    device = cursor.safeGetString(columnMapping["device"]),
                    timestamp = cursor.safeGetLong(columnMapping["timestamp"], 0),
                    type = cursor.safeGetString(columnMapping["type"]),
                    userId = cursor.safeGetString(columnMapping["userId"]),
                    userEmail = cursor.safeGetString(columnMapping["userEmail"]),
                    deviceId = cursor.safeGetString(columnMapping["deviceId"]),
                    sessionId = cursor.safeGetString(columnMapping["sessionId"]),
                    platform = cursor.safeGetString(columnMapping["platform"]),
                    platformVersion = cursor.safeGetString(columnMapping["platformVersion"]),
                    siteId = cursor.safeGetLong(columnMapping["siteId"], 0),
                    productId = cursor.safeGetLong(columnMapping["productId"], 0),

                    screenName = cursor.safeGetString(columnMapping["screenName"]),
                    videoId = cursor.safeGetLong(columnMapping["videoId"], 0),
                    collectionId = cursor.safeGetLong(columnMapping["collectionId"], 0)
                )
            },
            save = { offlineDb.analyticsPlatformEvents().save(*it.toTypedArray()) }
        )
    }

    /**
     * Groups cast entries into one set per parentId, limited by the join to videos present in
     * offline_videos. migrateTable is used only to walk the cursor: the grouping happens inside
     * instanceCreator, and save does nothing.
     */
    private fun collectCastMembers(database: SQLiteDatabase): Map<Long, MutableSet<CastMember>> {
        // Starts at capacity 20 and grows as needed.
        val map: MutableMap<Long, MutableSet<CastMember>> = HashMap(20)
        database.migrateTable(
            tableName = "cast_members",
            cursor = database.rawQuery(
                """
                    SELECT
                    cast_members.parentId as parent_id_cast_member,  
                    cast_members.actor as actor_cast_member,
                    cast_members.character as character_cast_member
                    FROM cast_members JOIN offline_videos ON offline_videos.id = parentId
                """, null
            ),
            mapColumns = {
                mapOf(
                    "parentId" to it.getColumnIndex("parent_id_cast_member"),
                    "actor" to it.getColumnIndex("actor_cast_member"),
                    "character" to it.getColumnIndex("character_cast_member")
                )
            },
            instanceCreator = { cursor, columnMapping ->
                val actor = cursor.safeGetString(columnMapping["actor"])
                val character = cursor.safeGetString(columnMapping["character"])
                map.getOrPut(cursor.safeGetLong(columnMapping["parentId"], 0), ::mutableSetOf).add(
                    CastMember(character = character, name = actor)
                )
            },
            save = {}
        )

        // If the parentId column is absent, every entry is grouped under key 0.
        return map
    }

    /**
     * Same grouping as collectCastMembers, for crew name and role, with its own aliases and an
     * empty save.
     */
    private fun collectCrewMembers(database: SQLiteDatabase): Map<Long, MutableSet<CrewMember>> {
        val map: MutableMap<Long, MutableSet<CrewMember>> = HashMap(20)
        database.migrateTable(
            tableName = "crew_members",
            cursor = database.rawQuery(
                """
                    SELECT 
                    crew_members.parentId as parent_id_crew,
                    crew_members.name as name_crew,
                    crew_members.role as role_crew
                    FROM crew_members JOIN offline_videos ON offline_videos.id = parentId
                """, null
            ),
            mapColumns = {
                mapOf(
                    "parentId" to it.getColumnIndex("parent_id_crew"),
                    "name" to it.getColumnIndex("name_crew"),
                    "role" to it.getColumnIndex("role_crew")
                )
            },
            instanceCreator = { cursor, columnMapping ->
                map.getOrPut(
                    cursor.safeGetLong(columnMapping["parentId"], 0),
                    ::mutableSetOf
                ).add(
                    CrewMember(
                        name = cursor.safeGetString(columnMapping["name"]),
                        role = cursor.safeGetString(columnMapping["role"])
                    )
                )
            },
            save = {},
        )
        return map
    }

    /**
     * Release dates per video. The stored long goes to java.sql.Date, which reads it as
     * milliseconds since the epoch, so an absent date column gives the epoch itself.
     */
    private fun collectReleaseDates(database: SQLiteDatabase): Map<Long, MutableSet<ReleaseDate>> {
        val map = HashMap<Long, MutableSet<ReleaseDate>>(20)
        database.migrateTable(
            tableName = "release_dates",
            cursor = database.rawQuery(
                """
                    SELECT 
                    release_dates.parentId as parent_id_release_date, 
                    release_dates.date as date_release_date,
                    release_dates.location as location_release_date
                    FROM release_dates JOIN offline_videos ON offline_videos.id = parentId
                """,
                null
            ),
            mapColumns = {
                mapOf(
                    "parentId" to it.getColumnIndex("parent_id_release_date"),
                    "date" to it.getColumnIndex("date_release_date"),
                    "location" to it.getColumnIndex("location_release_date")
                )
            },
            instanceCreator = { cursor, columnMapping ->
                val date = java.sql.Date(cursor.safeGetLong(columnMapping["date"], 0))
                map.getOrPut(
                    cursor.safeGetLong(columnMapping["parentId"], 0),
                    ::mutableSetOf
                ).add(
                    ReleaseDate(
                        date = date,
                        location = cursor.safeGetString(columnMapping["location"])
                    )
                )
            },
            save = {}
        )
        return map
    }

    /**
     * Ratings per video. The query joins with WHERE instead of ON, which keeps the same matching
     * rows as the inner joins above. No system column is read, so each Rating gets a constant
     * system value.
     */
    private fun collectVideoRatings(database: SQLiteDatabase): MutableMap<Long, MutableSet<Rating>> {
        val map: MutableMap<Long, MutableSet<Rating>> = HashMap(20)
        database.migrateTable(
            tableName = "video_ratings",
            cursor = database.rawQuery(
                """
                    SELECT
                    video_ratings.parentId as parent_id_rating,
                    video_ratings.rating as rating_rating,
                    video_ratings.location as location_rating
                    FROM video_ratings JOIN offline_videos WHERE offline_videos.id = parentId
                 """,
                null
            ),
            mapColumns = {
                mapOf(
                    "parentId" to it.getColumnIndex("parent_id_rating"),
                    "rating" to it.getColumnIndex("rating_rating"),
                    "location" to it.getColumnIndex("location_rating")
                )
            },
            instanceCreator = { cursor, columnMapping ->
                val rating = cursor.safeGetString(columnMapping["rating"])
                val location = cursor.safeGetString(columnMapping["location"])
                map.getOrPut(
                    cursor.safeGetLong(columnMapping["parentId"], 0),
                    ::mutableSetOf
                ).add(
                    Rating(location = location, rating = rating, system = "")
                )
            },
            save = {}
        )
        return map
    }

    /**
     * Genres per video, each with name and keyword, grouped like the other collect functions.
     */
    private fun collectGenres(database: SQLiteDatabase): Map<Long, MutableSet<Genre>> {
        val map: MutableMap<Long, MutableSet<Genre>> = HashMap(20)
        database.migrateTable(
            tableName = "genres",
            cursor = database.rawQuery(
                """
                    SELECT
                    genres.parentId as parent_id_genre,
                    genres.name as name_genre,
                    genres.keyword as keyword_genre 
                    FROM genres JOIN offline_videos ON offline_videos.id = parentId
                """,
                null
            ),
            mapColumns = {
                mapOf(
                    "parentId" to it.getColumnIndex("parent_id_genre"),
                    "name" to it.getColumnIndex("name_genre"),
                    "keyword" to it.getColumnIndex("keyword_genre")
                )
            },
            instanceCreator = { cursor, columnMapping ->
                map.getOrPut(
                    cursor.safeGetLong(columnMapping["parentId"], 0),
                    ::mutableSetOf
                ).add(
                    Genre(
                        name = cursor.safeGetString(columnMapping["name"]),
                        keyword = cursor.safeGetString(columnMapping["keyword"]),
                    )
                )
            },
            save = {}
        )
        return map
    }

    /**
     * Tags per video, name only. Like ratings, it joins through a WHERE clause with the same
     * effect as ON.
     */
    private fun collectTags(database: SQLiteDatabase): Map<Long, MutableSet<Tag>> {
        val map: MutableMap<Long, MutableSet<Tag>> = HashMap(20)
        database.migrateTable(
            tableName = "tags",
            cursor = database.rawQuery(
                """
                    SELECT 
                    tags.parentId as parent_id_tag,
                    tags.name as name_tag
                    FROM tags JOIN offline_videos WHERE offline_videos.id = parentId
                """,
                null
            ),
            mapColumns = {
                mapOf(
                    "parentId" to it.getColumnIndex("parent_id_tag"),
                    "name" to it.getColumnIndex("name_tag")
                )
            },
            instanceCreator = { cursor, columnMapping ->
                map.getOrPut(
                    cursor.safeGetLong(columnMapping["parentId"], 0),
                    ::mutableSetOf
                ).add(
                    Tag(name = cursor.safeGetString(columnMapping["name"]))
                )
            },
            save = {}
        )
        return map
    }

    /**
     * getColumnIndex gives -1 for an absent column, and the mapping gives null for an unknown key;
     * both return default instead of calling the cursor.
     */
    private fun Cursor.safeGetInt(columnIndex: Int?, default: Int = 0) =
        if (columnIndex != null && columnIndex > -1) getInt(columnIndex) else default

    /**
     * Only a stored value of exactly 1 is true; 0, 2 or an absent column give false.
     */
    private fun Cursor.safeGetBoolean(columnIndex: Int?) =
        safeGetInt(columnIndex) == 1

    /**
     * Also returns default when the column exists but getString returns null for the cell.
     */
    private fun Cursor.safeGetString(columnIndex: Int?, default: String = "") =
        if (columnIndex != null && columnIndex > -1) getString(columnIndex) ?: default else default

    /**
     * Unlike safeGetString, a present column is read directly, so this default only covers absent
     * columns.
     */
    private fun Cursor.safeGetLong(columnIndex: Int?, default: Long = 0) =
        if (columnIndex != null && columnIndex > -1) getLong(columnIndex) else default

    /**
     * Defaults to null, so offlineLicenseId stays null when the column is absent or getBlob
     * returns null.
     */
    private fun Cursor.safeGetBlob(columnIndex: Int?, default: ByteArray? = null): ByteArray? =
        if (columnIndex != null && columnIndex > -1) getBlob(columnIndex) ?: default else default
}
