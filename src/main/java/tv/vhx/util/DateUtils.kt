package tv.vhx.util

import java.text.DateFormat
import java.util.Date

object DateUtils {
    private const val CALENDAR_ICON = "\uD83D\uDCC5"

    /** The date and time in the device's locale, e.g. "Mar 3, 2024 8:00 PM", after a calendar icon if [withIcon]. */
    fun getFormattedDateTime(date: Date, withIcon: Boolean): String {
        // Medium date and short time, in the default locale and time zone.
        val text = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date)
        return if (withIcon) "$CALENDAR_ICON $text" else text
    }
}
