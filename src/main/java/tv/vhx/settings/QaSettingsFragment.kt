/*
 * Builds a QA settings screen from an XML resource and wires each preference to a debug override.
 * The overrides force a rental expiry, toggle brand flags kept in app preferences, invalidate the
 * OAuth access token, pick a simulated subscription error, hide the welcome gate and copy the
 * messaging token. Each switch starts from the current Branded value and, on click, stores the
 * switch's new checked state through VHXApplication.preferences. Several actions end in
 * showRestartRequiredDialog, whose OK button runs a callback, dismisses the dialog and then
 * restarts the app from the hosting activity.
 */
package tv.vhx.settings

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Date
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.firebase.VHXFirebaseMessagingService
import tv.vhx.util.Branded

class QaSettingsFragment : SubSettingsFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings_qa)

        (findPreference<Preference>("force_tvod_expire") as? CustomPreference)?.setOnPreferenceClickListener {
            // Sets the forced expiry to 30000 ms past the current epoch time, so a tap at time T
            // makes rentals report expiring at T plus 30 seconds.
            VimeoOTTApiClient.TvodApiClient.forceExpiresAt = Date(Date().time + 30000)
            true
        }

        findPreference<SwitchPreferenceCompat>("disable_password")?.let { preference ->
            preference.isChecked = Branded.disablePassword

            // A switch toggles itself before its click listener runs, so isChecked here is already
            // the new state; returning true marks the click handled.
            preference.setOnPreferenceClickListener {
                VHXApplication.preferences.forceDisablePassword(preference.isChecked)
                true
            }
        }

        findPreference<SwitchPreferenceCompat>("sign_in_only")?.let { preference ->
            preference.isChecked = Branded.disableSignUp

            preference.setOnPreferenceClickListener {
                VHXApplication.preferences.forceDisableSignUp(preference.isChecked)
                true
            }
        }

        findPreference<SwitchPreferenceCompat>("contact_form_opt_out")?.let { preference ->
            preference.isChecked = Branded.zendeskOptOut

            preference.setOnPreferenceClickListener {
                VHXApplication.preferences.forceZendeskOptOut(preference.isChecked)
                true
            }
        }

        findPreference<CustomPreference>("invalidate_tokens")?.setOnPreferenceClickListener {
            // Clears only the stored access token, keeping the rest of the token object, then asks
            // the server to expire the old value; nothing happens when no token is stored.
            VHXApplication.preferences.privateOAuthToken?.let { token ->
                VHXApplication.preferences.privateOAuthToken = token.copy(accessToken = null)

                // The result is observed on the main thread so that the dialog or toast can touch
                // the UI.
                RestClient.apiServices.expireToken(token.accessToken)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { _, e ->
                        if (e == null) {
                            showRestartRequiredDialog()
                        } else {
                            VHXApplication.showToast("Invalidate tokens failed")
                        }
                    }
            }
            true
        }

        findPreference<CustomListPreference>("fail_subscription")?.let { preference ->
            with(preference) {
                // Entries and values pair up by index, so both array resources need the same
                // length and order.
                entries = context.resources.getStringArray(R.array.fail_subscription_errors) as Array<CharSequence>
                entryValues = context.resources.getStringArray(R.array.fail_subscription_values) as Array<CharSequence>
                // When FailSubscription.isExpectedError accepts the choice a restart is requested;
                // otherwise the shown value is reset to whatever getSelectedValue reports.
                setItemSelectedListener { newValue ->
                    context?.let {  context ->
                        if (FailSubscription.isExpectedError(context, newValue)) {
                            showRestartRequiredDialog()
                        } else {
                            getSelectedValue()?.let {
                                value = it
                            }
                        }
                    }
                }
                // The current selection is read from FailSubscription.getExpectedError each time
                // it is queried.
                setGetSelectedValue { FailSubscription.getExpectedError() }
            }
        }

        findPreference<SwitchPreferenceCompat>("hide_subscription_welcome_gate")?.let { preference ->
            preference.isChecked = Branded.disableWelcomeGate

            preference.setOnPreferenceClickListener {
                // OK stores the new state and signs out before the restart; cancel flips the
                // switch back, so the UI matches the unchanged preference.
                showRestartRequiredDialog(
                    message = R.string.qa_settings_hide_gate_dialog_message_text,
                    okPressed = {
                        VHXApplication.preferences.forceDisableWelcomeGate(preference.isChecked)
                        VHXApplication.signOut()
                    },
                    cancelPressed = {
                        preference.isChecked = !preference.isChecked
                    }
                )

                true
            }
        }

        findPreference<CustomPreference>("copy_firebase_token")?.setOnPreferenceClickListener {
            VHXFirebaseMessagingService.copyTokenToClipboard()
            true
        }
    }

    private fun showRestartRequiredDialog(
        @StringRes message: Int = R.string.qa_settings_restart_dialog_message_text,
        okPressed: () -> Unit = {},
        cancelPressed: () -> Unit = {}
    ) = context.showDialogIfNotFinishing {
        setMessage(message)
        // okPressed runs before the dismissal and restart, so its writes happen first; the restart
        // is skipped if the fragment has no activity.
        setPositiveButton(R.string.general_ok_button) { dialog, _ ->
            okPressed()

            dialog.dismiss()

            activity?.let {
                VHXApplication.restart(it)
            }
        }
        setNegativeButton(R.string.general_cancel_button, null)
        // Cancelling by back press or by tapping outside also runs cancelPressed, so the
        // welcome-gate switch is reverted however the dialog closes without OK.
        setOnCancelListener { cancelPressed() }
        setNegativeButton(R.string.general_cancel_button) { _, _ ->
            cancelPressed()
        }
    }

    @StringRes
    override fun getTitleResId(): Int = R.string.qa_settings
}
