package tv.vhx.util.time

import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication

/** A span of time in words, e.g. "3 days" or "5 hours". */
object ReadableRelativeTimeSpan {

    /** The smallest unit a span is told in. */
    enum class TimeSpanUnit { MINUTES, HOURS, DAYS }

    /**
     * [milliseconds] in whole days when it is a day or more (and [smallestUnit] allows), else in
     * [smallestUnit], rounded up so that time left never reads as zero: 90 minutes give "2 hours".
     */
    fun fromMilliseconds(milliseconds: Long, smallestUnit: TimeSpanUnit): String {
        val days = TimeUnit.MILLISECONDS.toDays(milliseconds)
        val (count, plurals) = when {
            // Days are truncated, so 47 hours give 1 day; with DAYS as the smallest unit, less
            // than a day still reads 1 day.
            days >= 1 || smallestUnit == TimeSpanUnit.DAYS ->
                maxOf(days, 1L) to R.plurals.core_time_span_days
            smallestUnit == TimeSpanUnit.HOURS ->
                roundUp(milliseconds, TimeUnit.HOURS) to R.plurals.core_time_span_hours
            else ->
                roundUp(milliseconds, TimeUnit.MINUTES) to R.plurals.core_time_span_minutes
        }
        return VHXApplication.res.getQuantityString(plurals, count.toInt(), count.toInt())
    }

    private fun roundUp(milliseconds: Long, unit: TimeUnit): Long {
        val unitMillis = unit.toMillis(1)
        // Ceiling division: 61 minutes in hours gives (61 + 59) / 60 = 2, and zero or less becomes
        // 1.
        return maxOf(1L, (milliseconds + unitMillis - 1) / unitMillis)
    }
}
