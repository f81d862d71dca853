package tv.vhx.tv.player

import com.valrebex.player.core.PlaybackInfo

/**
 * Sets the initial time to the current playback position, or 0 if there is no controls glue.
 */
internal class TvPlaybackOnErrorFallbackResumeBuilder(private val fragment: TvPlaybackFragment): (PlaybackInfo.Builder) -> Unit
{
    // The trailing let discards the builder returned by setInitialTime, giving the Unit this
    // function type needs.
    override fun invoke(playbackInfoBuilder: PlaybackInfo.Builder) = playbackInfoBuilder.setInitialTime(fragment.playbackControlsGlue?.currentPosition ?: 0L).let {}
}
