package com.valrebex.player.ott.models.video

import java.util.concurrent.TimeUnit

/**
 * A length of media in whole seconds; JSON `{"seconds": 125}`. [UNKNOWN] is told apart by
 * identity (`===`), as a zero length is a valid value.
 */
data class Duration(val seconds: Long) {
    /**
     * Seconds times 1000: a duration of 125 seconds gives 125000 ms.
     */
    val millis: Long
        get() = TimeUnit.SECONDS.toMillis(seconds)

    companion object {
        @JvmField
        val UNKNOWN = Duration(0)

        // Truncates toward zero: 1999 ms gives 1 second.
        fun fromMillis(millis: Long) = Duration(TimeUnit.MILLISECONDS.toSeconds(millis))

        fun fromSeconds(seconds: Long) = Duration(seconds)
    }
}
