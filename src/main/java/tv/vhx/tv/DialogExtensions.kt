/*
 * Builds and shows two full-screen TV dialogs for the device-limit flow. Each reports the user's
 * choice as a fragment result under the request key "concurrent_view", with an action string
 * stored under "concurrent_action_key". Each function sets the buttons and cancel handler, then
 * calls show on the receiving FragmentManager and returns the dialog.
 */
package tv.vhx.tv

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.tv.home.TvFullScreenDialog

fun FragmentManager.showTvConcurrentViewingDialog(
    deviceCount: Int
): TvFullScreenDialog {
    return TvFullScreenDialog.newInstance(
        titleRes = R.string.general_prompt_too_many_devices_text,
        screen = Screen.CONCURRENT_LIMIT,
    ).apply {
        // Fills the format string with deviceCount, so 3 puts the number 3 into the placeholder.
        setTitle(VHXApplication.context.getString(R.string.general_errors_maximum_devices_message_error, deviceCount))
        setNegativeButton(R.string.general_manage_devices_button) {
            // The result is sent through the dialog's parent fragment manager, so a listener must
            // be registered there under "concurrent_view".
            setFragmentResult(
                "concurrent_view",
                bundleOf("concurrent_action_key" to "action_manage_devices")
            )
        }

        setPositiveButton(R.string.general_try_again_button) {
            setFragmentResult(
                "concurrent_view",
                bundleOf("concurrent_action_key" to "action_try_again")
            )
        }

        // Dismissing the dialog without a button reports "action_cancel", which keeps it apart
        // from both buttons.
        setOnCancelListener {
            setFragmentResult(
                "concurrent_view",
                bundleOf("concurrent_action_key" to "action_cancel")
            )
        }

        // The tag lets the dialog be found later with findFragmentByTag.
        show(this@showTvConcurrentViewingDialog, "TvFullScreenDialog.ConcurrentViewingDialog")
    }
}

fun FragmentManager.showTvManageDevicesDialog(): TvFullScreenDialog {
    return TvFullScreenDialog.newInstance(
        titleRes = R.string.general_prompt_manage_devices_title_text,
        messageRes = R.string.general_prompt_manage_devices_message_text,
        style = R.style.TvFullScreenDialog_Destructive,
    ).apply {
        setNegativeButton(R.string.general_cancel_button) {
            setFragmentResult(
                "concurrent_view",
                bundleOf("concurrent_action_key" to "manage_devices_cancel")
            )
        }

        // Confirming reports "manage_devices_signed_out", and the listener decides what follows.
        setPositiveButton(R.string.general_confirm_button) {
            setFragmentResult(
                "concurrent_view",
                bundleOf("concurrent_action_key" to "manage_devices_signed_out")
            )
        }

        // Cancelling reports the same action as the Cancel button, so a listener cannot tell the
        // two apart.
        setOnCancelListener {
            setFragmentResult(
                "concurrent_view",
                bundleOf("concurrent_action_key" to "manage_devices_cancel")
            )
        }

        show(this@showTvManageDevicesDialog, "TvFullScreenDialog.ManageDevicesDialog")
    }
}
