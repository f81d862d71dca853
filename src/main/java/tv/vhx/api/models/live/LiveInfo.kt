package tv.vhx.api.models.live

import android.content.Intent
import android.provider.CalendarContract
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import com.valrebex.player.ott.models.video.LiveStatus
import tv.vhx.api.models.video.Video

/**
 * The state of a live video: its [status], when it is [scheduledAt], and a line telling the user
 * about it (the start date of a pending event, or that it has ended).
 */
class LiveInfo(val status: LiveStatus, val scheduledAt: Date?, val description: String?) {

    /** An intent that adds the event to the user's calendar, one hour long. */
    fun createCalendarIntent(title: String, description: String): Intent {
        // With no schedule the entry starts now, so the calendar always gets a valid begin and end
        // time.
        val start = scheduledAt?.time ?: System.currentTimeMillis()
        return Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, start + TimeUnit.HOURS.toMillis(1))
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.Events.DESCRIPTION, description)
    }
}

/** The live state of a live video, or null for a video on demand. */
val Video.liveInfo: LiveInfo?
    get() {
        if (!isLiveVideo) return null
        // A live video whose status has not been sent yet counts as pending.
        val status = liveStatus ?: LiveStatus.PENDING
        // STARTED and DISCONNECTED get no line (null).
        val description = when (status) {
            LiveStatus.ENDED -> VHXApplication.getString(R.string.video_player_live_event_ended_text)
            // The date is formatted in the device locale as a medium date with a short time, after
            // the scheduled text.
            LiveStatus.PENDING -> scheduledAt?.let {
                "${VHXApplication.getString(R.string.video_player_live_event_scheduled_text)} ${DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it)}"
            } ?: VHXApplication.getString(R.string.video_player_live_event_scheduled_no_date_text)
            else -> null
        }
        return LiveInfo(status, scheduledAt, description)
    }

@JvmName("liveInfoOf")
fun Video.getLiveInfo(): LiveInfo? = liveInfo
