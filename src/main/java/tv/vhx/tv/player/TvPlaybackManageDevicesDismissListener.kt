package tv.vhx.tv.player

import android.content.DialogInterface
import tv.vhx.tv.showTvManageDevicesDialog

/**
 * Called when the connection error dialog is dismissed.
 *
 * @see TvPlaybackConnectionErrorHandler
 *
 */
internal class TvPlaybackManageDevicesDismissListener(private val fragment: TvPlaybackFragment): (DialogInterface) -> Unit
{
    // Uses the playback fragment's child manager, tying the new dialog to that fragment.
    override fun invoke(it: DialogInterface)
    {
        fragment.childFragmentManager.showTvManageDevicesDialog()
    }
}
