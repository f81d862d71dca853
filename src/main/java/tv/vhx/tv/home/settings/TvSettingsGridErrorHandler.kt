/*
 * Implements (Throwable) -> Unit, so it can be passed wherever an error callback function is
 * expected. The throwable is never inspected, so every failure shows the same connection message.
 */
package tv.vhx.tv.home.settings

import tv.vhx.R
import tv.vhx.tv.home.TvFullScreenDialog

/**
 * Dismisses the loading dialog and shows a connection error dialog.
 */
internal class TvSettingsGridErrorHandler(private val loadingDialog: TvFullScreenDialog,
                                          private val fragment: TvSettingsGridFragment): (Throwable) -> Unit
{
    override fun invoke(it: Throwable)
    {
        loadingDialog.dismiss()

        // Unlike the logout dialog, this passes null for the title.
        TvFullScreenDialog.newInstance(null, R.string.general_errors_generic_check_connection_error)
                .setPositiveButton(R.string.general_ok_button)
                .show(fragment.childFragmentManager)
    }
}
