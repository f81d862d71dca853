/*
 * Builds the root settings list from R.xml.settings_root and hooks click actions onto its rows by
 * key. A sub-page replaces this fragment in its own container on the back stack, and each push
 * first sends HIDE_VERSION through the callback. onResume reapplies the rows that depend on login
 * state and the QA server, sends SHOW_VERSION and pads the list for the tab bar. A theme change
 * comes back through onActivityResult and restarts the app. Sign-out is only passed to the
 * callback, not done here.
 */
package tv.vhx.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.getStackTag
import tv.vhx.home.HomeActivity
import tv.vhx.ui.subscription.ManageSubscriptionFragment
import tv.vhx.util.ui.theme.ChangeThemeActivity

/**
 * The settings list of the Profile tab. A sub-page (app settings, manage subscription, QA) replaces it in the same
 * container on the back stack, and the profile hides its version line while one is shown.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Requests sent to the owner through settingsPreferencesActionCallback; the fragment carries
     * out none of them itself.
     */
    enum class SettingsPreferenceAction { SIGN_OUT, HIDE_VERSION, SHOW_VERSION }

    var settingsPreferencesActionCallback: ((SettingsPreferenceAction) -> Unit)? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_root, rootKey)

        // A key missing from the XML yields null, and that row simply gets no listener.
        findPreference<Preference>(PREF_APP_SETTINGS)?.setOnPreferenceClickListener { openSubSettings(AppSettingsFragment()) }
        findPreference<Preference>(PREF_QA_SETTINGS)?.setOnPreferenceClickListener { openSubSettings(QaSettingsFragment()) }
        findPreference<Preference>(PREF_MANAGE_SUBSCRIPTION)?.setOnPreferenceClickListener { openSubSettings(ManageSubscriptionFragment()) }
        findPreference<Preference>(PREF_HELP)?.setOnPreferenceClickListener {
            VHXApplication.openZendeskActivityOrEmail(requireContext())
            true
        }
        findPreference<Preference>(PREF_CHANGE_THEME)?.setOnPreferenceClickListener {
            startActivityForResult(Intent(requireContext(), ChangeThemeActivity::class.java), CHANGE_THEME_REQUEST)
            true
        }
        findPreference<Preference>(PREF_SIGN_OUT)?.setOnPreferenceClickListener {
            settingsPreferencesActionCallback?.invoke(SettingsPreferenceAction.SIGN_OUT)
            true
        }
    }

    /**
     * Also called by the profile after a sign-in or sign-out; it refreshes only while this list
     * is the page shown.
     */
    override fun onResume() {
        super.onResume()
        // Once a sub-page has replaced this list, the list's view is gone, so the early return
        // keeps a call from the profile from sending SHOW_VERSION while the sub-page is shown.
        view ?: return
        val preferences = VHXApplication.preferences
        findPreference<Preference>(PREF_SIGN_OUT)?.apply {
            isVisible = preferences.isLoggedIn
            summary = preferences.userEmail
        }
        findPreference<Preference>(PREF_MANAGE_SUBSCRIPTION)?.isVisible = preferences.isLoggedIn
        findPreference<Preference>(PREF_QA_SETTINGS)?.isVisible = VHXApplication.isUsingQaServer
        findPreference<Preference>(PREF_CHANGE_THEME)?.isVisible = VHXApplication.isUsingQaServer
        settingsPreferencesActionCallback?.invoke(SettingsPreferenceAction.SHOW_VERSION)
        updateBottomPadding()
    }

    /** Keeps the last rows above the tab bar. */
    fun updateBottomPadding() {
        val list = listView ?: return
        list.clipToPadding = false
        // The bottom padding equals the tab bar height, or 0 outside HomeActivity; with
        // clipToPadding off, rows scroll through the padded area instead of being cut at it.
        list.setPadding(list.paddingLeft, list.paddingTop, list.paddingRight, (activity as? HomeActivity)?.getTabBarHeight() ?: 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A new or reset theme takes effect through a restart, like the theme switch.
        if (requestCode == CHANGE_THEME_REQUEST && resultCode == Activity.RESULT_OK) {
            (activity as? HomeActivity)?.let { VHXApplication.restart(it) }
        }
    }

    private fun openSubSettings(page: Fragment): Boolean {
        // HIDE_VERSION goes out before the page is pushed; when back navigation returns to this
        // list, onResume sends SHOW_VERSION again.
        settingsPreferencesActionCallback?.invoke(SettingsPreferenceAction.HIDE_VERSION)
        // id is this fragment's container id, so the page takes this list's place; the same stack
        // tag names the back-stack entry.
        parentFragmentManager.beginTransaction()
            .replace(id, page, getStackTag(page))
            .addToBackStack(getStackTag(page))
            .commit()
        // true marks the click as handled.
        return true
    }

    private companion object {
        const val PREF_APP_SETTINGS = "app_settings"
        const val PREF_QA_SETTINGS = "qa_settings"
        const val PREF_MANAGE_SUBSCRIPTION = "manage_subscription"
        const val PREF_HELP = "help_center"
        const val PREF_CHANGE_THEME = "change_theme"
        const val PREF_SIGN_OUT = "sign_out"
        const val CHANGE_THEME_REQUEST = 1102
    }
}
