package tv.vhx.ui.access

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * Shown when the server refused the stored refresh token: the session is over, so the user is
 * signed out and the app restarts at its signed-out start.
 */
class SessionEndedDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Not cancelable: back and an outside tap do nothing, so the only way on is the button,
        // which signs out.
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.session_ended_dialog_title_text)
            .setMessage(R.string.session_ended_dialog_message_text)
            .setPositiveButton(R.string.session_ended_dialog_sign_in_button) { _, _ ->
                VHXApplication.signOut()
                // A detached dialog has no activity to restart; the sign-out has already happened.
                activity?.let { VHXApplication.restart(it) }
            }
            .create()
    }
}
