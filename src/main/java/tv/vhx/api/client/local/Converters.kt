/*
 * Room calls these functions in pairs, one for each direction between a model type and a column
 * value, and every one maps null to null. Dates become text, durations become whole seconds, and
 * thumbnails and metadata become JSON. Each date call builds its own formatter, because
 * SimpleDateFormat is not thread-safe.
 */
package tv.vhx.api.client.local

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.metadata.Metadata
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import tv.vhx.api.models.ThumbnailsImp

/**
 * Room converters of the local databases. Dates are stored as UTC text 'yyyy-MM-dd HH:mm:ss', the
 * form of SQLite's CURRENT_TIMESTAMP, so SQL can compare them with it; thumbnails and metadata as
 * JSON.
 */
class Converters {
    /**
     * Date fields inside the thumbnails or metadata JSON are written with the same pattern.
     */
    private val gson: Gson = GsonBuilder().setDateFormat(SQL_DATE_FORMAT).create()

    /**
     * Formats in UTC whatever the device's zone, so epoch 0 is always "1970-01-01 00:00:00".
     */
    private fun sqlDateFormat() = SimpleDateFormat(SQL_DATE_FORMAT, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    @TypeConverter
    fun dateToText(date: Date?): String? = date?.let { sqlDateFormat().format(it) }

    /**
     * Milliseconds do not survive: 12:00:00.750 is stored and read back as 12:00:00.000. Text in
     * another form throws ParseException.
     */
    @TypeConverter
    fun textToDate(text: String?): Date? = text?.let { sqlDateFormat().parse(it) }

    /**
     * The column holds the seconds count: Duration(90) is stored as 90 and read back as
     * Duration(90).
     */
    @TypeConverter
    fun durationToSeconds(duration: Duration?): Long? = duration?.seconds

    @TypeConverter
    fun secondsToDuration(seconds: Long?): Duration? = seconds?.let { Duration(it) }

    @TypeConverter
    fun thumbnailsToJson(thumbnails: ThumbnailsImp?): String? = thumbnails?.let { gson.toJson(it) }

    @TypeConverter
    fun jsonToThumbnails(json: String?): ThumbnailsImp? = json?.let { gson.fromJson(it, ThumbnailsImp::class.java) }

    @TypeConverter
    fun metadataToJson(metadata: Metadata?): String? = metadata?.let { gson.toJson(it) }

    @TypeConverter
    fun jsonToMetadata(json: String?): Metadata? = json?.let { gson.fromJson(it, Metadata::class.java) }

    companion object {
        const val SQL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }
}
