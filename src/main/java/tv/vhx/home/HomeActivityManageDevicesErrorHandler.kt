/*
 * On error, hides the loading state of the ManageDevicesDialog found by its stack tag, if there is
 * one, then shows a generic connection-error toast whether or not a dialog was found.
 */
package tv.vhx.home

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.getStackTag
import tv.vhx.video.ManageDevicesDialog

internal class HomeActivityManageDevicesErrorHandler(
    private val activity: HomeActivity
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        val manageDevicesDialog = activity.supportFragmentManager.findFragmentByTag(ManageDevicesDialog.getStackTag()) as? ManageDevicesDialog
        manageDevicesDialog?.hideLoading()
        VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
    }
}
