/*
 * Builds a two-button alert for a refused password. The positive button has no listener, so it
 * only closes the dialog and the user can try again. The negative button closes it and runs the
 * host's callback.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import tv.vhx.R

/** Shown when the password was refused: try again, or recover the password. */
class PasswordRecoveryDialog : DialogFragment() {

    /**
     * Read only when the forgot-password button is pressed, so it may be set after the dialog is
     * shown. While it is null, that button just closes the dialog.
     */
    var onSecondaryButtonPressed: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.subscription_sign_in_password_error_title_text)
            .setMessage(R.string.subscription_sign_in_password_error_message_text)
            .setPositiveButton(R.string.general_try_again_button, null)
            .setNegativeButton(R.string.subscription_sign_in_forgot_password_button) { _, _ -> onSecondaryButtonPressed?.invoke() }
            .create()
}
