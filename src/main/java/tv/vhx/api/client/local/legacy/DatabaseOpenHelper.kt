/*
 * Wraps SQLiteOpenHelper so that openDatabase returns the database and keeps it in db. Getting the
 * readable or writable database runs onCreate or onUpgrade whenever the file is missing or older
 * than the given version. Both callbacks run the same CREATE TABLE IF NOT EXISTS pass over TABLES.
 * Existing tables and their rows stay as they are, and columns missing from an existing table are
 * not added.
 */
package tv.vhx.api.client.local.legacy

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the legacy SQLite database (schema version 15) that the app used before Room. Creating
 * or upgrading it adds the tables the migration reads that the file lacks.
 */
class DatabaseOpenHelper(context: Context, name: String, version: Int) : SQLiteOpenHelper(context, name, null, version) {

    /**
     * Assigned only by openDatabase. Reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var db: SQLiteDatabase
        private set

    /** Opens the database read-only when [flags] has [SQLiteDatabase.OPEN_READONLY], else writable. */
    fun openDatabase(flags: Int): SQLiteDatabase =
        (if (flags and SQLiteDatabase.OPEN_READONLY != 0) readableDatabase else writableDatabase).also { db = it }

    override fun onCreate(db: SQLiteDatabase) = createTables(db)

    /**
     * Whatever oldVersion is, the step is the same and does nothing the second time. A version 12
     * file, for example, gains only the tables it lacks, and SQLiteOpenHelper then stamps it with
     * the new version.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = createTables(db)

    /** A newer file is read as it is. */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    private fun createTables(db: SQLiteDatabase) {
        // For example, it runs "CREATE TABLE IF NOT EXISTS tags (parentId INTEGER, name TEXT)".
        // Table and column text come only from the constant map.
        TABLES.forEach { (table, columns) -> db.execSQL("CREATE TABLE IF NOT EXISTS $table ($columns)") }
    }

    companion object {
        /**
         * Four ratios times five sizes gives 20 columns, such as
         * "additional_aspect_ratio_1_1_small TEXT", joined with ", " so the result can be spliced
         * into the videos column list.
         */
        private val THUMBNAIL_COLUMNS = listOf("1_1", "2_3", "16_6", "16_14").flatMap { ratio ->
            listOf("small", "medium", "large", "source", "blurred").map { "additional_aspect_ratio_${ratio}_$it TEXT" }
        }.joinToString()

        /**
         * The columns shared by video_events and platform_events; each table appends its own
         * columns after these.
         */
        private const val EVENT_COLUMNS = "id INTEGER PRIMARY KEY, timestamp INTEGER, name TEXT, type TEXT, platformId INTEGER, " +
            "userId TEXT, userEmail TEXT, deviceId TEXT, sessionId TEXT, device TEXT, platform TEXT, platformVersion TEXT, " +
            "productId INTEGER, siteId INTEGER, videoId INTEGER, collectionId INTEGER"

        /** The legacy tables with the columns that LegacyDatabaseMigration reads. */
        val TABLES = mapOf(
            "play_states" to "videoId INTEGER PRIMARY KEY, timeCodeInSeconds INTEGER, durationInSeconds INTEGER, platform TEXT, timestamp INTEGER, completed INTEGER",
            "videos" to "id INTEGER PRIMARY KEY, videoTitle TEXT, parentName TEXT, description TEXT, shortDescription TEXT, slug TEXT, " +
                "video_linksvideoPage TEXT, isCommentingEnabled INTEGER, seconds INTEGER, isFree INTEGER, thumbnailUrl TEXT, " +
                "small TEXT, medium TEXT, large TEXT, source TEXT, blurred TEXT, $THUMBNAIL_COLUMNS",
            "offline_videos" to "id INTEGER PRIMARY KEY, licenseUrl TEXT, offlineLicenseId BLOB, drmExpirationDate INTEGER, path TEXT, " +
                "downloadId INTEGER, downloadOrder INTEGER, totalBytes INTEGER, currentBytes INTEGER, status INTEGER",
            "offline_subtitles" to "id INTEGER PRIMARY KEY, offlineVideoId INTEGER, label TEXT, language TEXT, languageCode TEXT, kind TEXT, " +
                "_linkssrt TEXT, _linksvtt TEXT, srtDownloadStatus INTEGER, vttDownloadStatus INTEGER, srtPath TEXT, vttPath TEXT",
            "video_events" to "$EVENT_COLUMNS, seconds INTEGER, currentSrc TEXT, currentType TEXT, currentSubtitle TEXT, timecode INTEGER, " +
                "duration INTEGER, isDrm INTEGER, isFullscreen INTEGER, isLive INTEGER, isTrailer INTEGER, isChromecast INTEGER, isAirplay INTEGER",
            "platform_events" to "$EVENT_COLUMNS, screenName TEXT",
            "cast_members" to "parentId INTEGER, actor TEXT, character TEXT",
            "crew_members" to "parentId INTEGER, name TEXT, role TEXT",
            "release_dates" to "parentId INTEGER, date INTEGER, location TEXT",
            "video_ratings" to "parentId INTEGER, rating TEXT, location TEXT",
            "genres" to "parentId INTEGER, name TEXT, keyword TEXT",
            "tags" to "parentId INTEGER, name TEXT"
        )
    }
}
