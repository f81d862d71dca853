package tv.vhx.tv.player

import androidx.leanback.widget.PlaybackSeekDataProvider

/**
 * The positions the seek bar steps through: every ten seconds of a video [duration] milliseconds
 * long, and its end. No thumbnails are shown.
 */
class TvPlaybackSeekProvider(private val duration: Long) : PlaybackSeekDataProvider() {

    /**
     * One position per 10 s from 0: 30_000 ms gives 0, 10_000, 20_000 and 30_000; 25_000 ms gives
     * 0, 10_000 and 20_000.
     */
    private val positions = LongArray((duration / SEEK_INTERVAL_MS + 1).toInt()) { index -> minOf(index * SEEK_INTERVAL_MS, duration) }

    override fun getSeekPositions(): LongArray = positions

    companion object {
        private const val SEEK_INTERVAL_MS = 10_000L
    }
}
