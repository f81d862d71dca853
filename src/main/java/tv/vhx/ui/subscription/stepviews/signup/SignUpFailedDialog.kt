/*
 * A single-button alert reporting a refused sign-up. The fragment tag is fixed, so callers need
 * only a FragmentManager to show it.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R

/** Shown when the server refused the new account (e.g. the e-mail has an account already). */
class SignUpFailedDialog : DialogFragment() {

    /**
     * The OK button has a null listener; AlertDialog dismisses itself on any button press, so
     * nothing more is needed.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.registration_account_creation_title_error)
            .setMessage(R.string.registration_account_creation_message_error)
            .setPositiveButton(R.string.general_ok_button, null)
            .create()

    /**
     * Every instance is added under the same tag, so the manager can find a shown one with
     * findFragmentByTag.
     */
    fun show(manager: FragmentManager) = show(manager, TAG)

    companion object {
        private const val TAG = "SignUpFailedDialog"
    }
}
