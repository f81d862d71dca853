package tv.vhx.video

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import tv.vhx.R

/**
 * Offers to sign out every other device of the account. The request is HomeActivity's: it gets
 * "manage_devices_signed_out" (or "manage_devices_cancel") as a "concurrent_view" fragment result,
 * dismisses this dialog once the devices are signed out and calls [hideLoading] when that fails.
 */
class ManageDevicesDialog : DialogFragment() {

    private var loadingView: ProgressBar? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // No parent is given, as the dialog attaches the view itself.
        val content = layoutInflater.inflate(R.layout.dialog_manage_devices, null)
        loadingView = content.findViewById(R.id.manage_devices_loading)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.manage_devices_dialog_title_text)
            .setView(content)
            .setPositiveButton(R.string.manage_devices_dialog_sign_out_button, null)
            .setNegativeButton(R.string.general_cancel_button) { _, _ -> sendAction("manage_devices_cancel") }
            .create()
            .apply {
                setOnShowListener {
                    // Stays open while the other devices are signed out.
                    getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { button ->
                        button.isEnabled = false
                        loadingView?.visibility = View.VISIBLE
                        sendAction("manage_devices_signed_out")
                    }
                }
            }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Back or a tap outside reports cancel, just as the Cancel button does.
        sendAction("manage_devices_cancel")
    }

    /**
     * Does nothing to the button once the dialog is gone.
     */
    fun hideLoading() {
        loadingView?.visibility = View.GONE
        (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
    }

    private fun sendAction(action: String) {
        // Uses the same key as ConcurrentViewingDialog, so one listener receives the actions of
        // both dialogs.
        parentFragmentManager.setFragmentResult(ConcurrentViewingDialog.RESULT_KEY, bundleOf(ConcurrentViewingDialog.ACTION_KEY to action))
    }

    /** Lets the dialog's tag be read from the class: `ManageDevicesDialog.getStackTag()`. */
    companion object
}
