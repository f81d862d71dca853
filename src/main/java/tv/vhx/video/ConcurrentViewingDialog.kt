/*
 * A dialog fragment that reads its device count, video id and trailer flag from the arguments that
 * newInstance writes. Each of its three buttons posts an action string under RESULT_KEY and
 * ACTION_KEY on the parent fragment manager. Cancelling the dialog posts the same cancel action as
 * the cancel button. videoId and isTrailer are exposed so the receiver of the result can read them
 * from the fragment.
 */
package tv.vhx.video

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import tv.vhx.R

/**
 * Tells the user that too many devices stream at once. Its choice goes back to HomeActivity as a
 * "concurrent_view" fragment result: try again, manage devices, or cancel.
 */
class ConcurrentViewingDialog : DialogFragment() {

    /**
     * Reads 0 when the fragment has no arguments.
     */
    val videoId: Long
        get() = arguments?.getLong(VIDEO_ID_ARG) ?: 0L

    val isTrailer: Boolean
        get() = arguments?.getBoolean(IS_TRAILER_ARG) ?: false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // -1 means no count, since newInstance stores a null count as -1. That case, and missing
        // arguments, show the general message. A count of 3 instead gives the limit message
        // formatted with 3.
        val deviceCount = arguments?.getInt(DEVICE_COUNT_ARG, -1)?.takeIf { it >= 0 }
        val message = deviceCount?.let { getString(R.string.concurrent_viewing_dialog_limit_message_text, it) }
            ?: getString(R.string.concurrent_viewing_dialog_message_text)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.concurrent_viewing_dialog_title_text)
            .setMessage(message)
            .setPositiveButton(R.string.general_retry_button) { _, _ -> sendAction("action_try_again") }
            .setNeutralButton(R.string.concurrent_viewing_dialog_manage_devices_button) { _, _ -> sendAction("action_manage_devices") }
            .setNegativeButton(R.string.general_cancel_button) { _, _ -> sendAction("action_cancel") }
            .create()
    }

    /**
     * Back presses and outside taps end the same way as the cancel button, so the receiver needs
     * to handle only one cancel action.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        sendAction("action_cancel")
    }

    private fun sendAction(action: String) {
        parentFragmentManager.setFragmentResult(RESULT_KEY, bundleOf(ACTION_KEY to action))
    }

    companion object {
        /**
         * ManageDevicesDialog posts under the same two keys, so a single listener receives the
         * actions of both dialogs.
         */
        const val RESULT_KEY = "concurrent_view"
        const val ACTION_KEY = "concurrent_action_key"

        private const val DEVICE_COUNT_ARG = "ConcurrentViewingDialog.deviceCount"
        private const val VIDEO_ID_ARG = "ConcurrentViewingDialog.videoId"
        private const val IS_TRAILER_ARG = "ConcurrentViewingDialog.isTrailer"

        /**
         * Stores a null device count as -1, which onCreateDialog reads as no count.
         */
        fun newInstance(deviceCount: Int?, videoId: Long, isTrailer: Boolean) = ConcurrentViewingDialog().apply {
            arguments = bundleOf(DEVICE_COUNT_ARG to (deviceCount ?: -1), VIDEO_ID_ARG to videoId, IS_TRAILER_ARG to isTrailer)
        }
    }
}
