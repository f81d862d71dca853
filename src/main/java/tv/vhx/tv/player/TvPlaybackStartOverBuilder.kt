package tv.vhx.tv.player

import com.valrebex.player.core.PlaybackInfo

/**
 * Helper class used to start a video from the beginning if the argument is supplied.
 * The argument is removed once consumed.
 */
internal class TvPlaybackStartOverBuilder(private val fragment: TvPlaybackFragment): (PlaybackInfo.Builder) -> Unit
{
    override fun invoke(playbackInfoBuilder: PlaybackInfo.Builder)
    {
        // A missing argument bundle or missing key reads as false, leaving the initial time
        // unchanged.
        if (fragment.arguments?.getBoolean("TvPlaybackFragment.PlaybackStartOver") == true)
        {
            // Removed before use so a later rebuild resumes instead of starting over again.
            fragment.arguments?.remove("TvPlaybackFragment.PlaybackStartOver")

            playbackInfoBuilder.setInitialTime(0L)
        }
    }
}
