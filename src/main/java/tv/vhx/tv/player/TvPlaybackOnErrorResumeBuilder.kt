package tv.vhx.tv.player

import com.valrebex.player.core.PlaybackInfo

/**
 * Helper class used to resume playback from the current position after a playback error.
 */
internal class TvPlaybackOnErrorResumeBuilder(private val fragment: TvPlaybackFragment): (PlaybackInfo.Builder) -> Unit
{
    // Falls back to 0 when the controls glue is null, so playback then restarts from the
    // beginning.
    override fun invoke(playbackInfoBuilder: PlaybackInfo.Builder) = playbackInfoBuilder.setInitialTime(fragment.playbackControlsGlue?.currentPosition ?: 0L).let {}
}
