package tv.vhx.tv.player

import tv.vhx.R
import tv.vhx.tv.home.TvFullScreenDialog

/**
 * Dismisses the loading dialog and shows a connection error dialog that opens device management when dismissed.
 */
internal class TvPlaybackConnectionErrorHandler(private val loadingDialog: TvFullScreenDialog,
                                                private val fragment: TvPlaybackFragment): (Throwable) -> Unit
{
    // The throwable is not inspected; the loading dialog is dismissed before the error dialog
    // appears.
    override fun invoke(it: Throwable)
    {
        loadingDialog.dismiss()

        val dialog = TvFullScreenDialog.newInstance(null, R.string.general_errors_generic_check_connection_error)
                .setPositiveButton(R.string.general_ok_button)
                .setOnDismissListener(TvPlaybackManageDevicesDismissListener(fragment))

        dialog.show(fragment.childFragmentManager)
    }
}
