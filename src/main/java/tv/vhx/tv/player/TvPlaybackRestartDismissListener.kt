package tv.vhx.tv.player

import android.content.DialogInterface

/**
 * Called when the logout success dialog is dismissed; restarts playback of the current video.
 *
 * @see TvPlaybackLogoutHandler
 *
 */
internal class TvPlaybackRestartDismissListener(private val fragment: TvPlaybackFragment): (DialogInterface) -> Unit
{
    // Does nothing when there is no current video info; the trailing let turns the result into
    // Unit.
    override fun invoke(it: DialogInterface) = fragment.model.currentVideoInfo?.also { fragment.startPlayback(it) }.let {}
}
