/*
 * Builds the app-level settings screen from an XML resource and binds each switch or list to a
 * field of VHXApplication.preferences, writing the new value whenever the user changes it.
 * onCreatePreferences looks up each preference by key, seeds it from the stored value, hides or
 * disables it according to Branded flags and device support, and installs its listener. Whether
 * notifications are on depends on both the stored flag and the system-level notification setting,
 * so onActivityResult and onResume reconcile the two through updateEnableNotifications. onResume
 * also rewrites the quality list values so they match the stored choices whenever the screen comes
 * back.
 */
package tv.vhx.settings

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.models.video.DownloadQuality
import tv.vhx.api.models.video.StreamQuality
import tv.vhx.home.HomeActivity
import tv.vhx.util.Branded
import tv.vhx.util.download.manager.DLManager

class AppSettingsFragment : SubSettingsFragment() {
    companion object {
        private const val EXTRA_APP_PACKAGE = "android.provider.extra.APP_PACKAGE"
        private const val EXTRA_APP_UID = "app_uid"
        private const val EXTRA_APP_PKG = "app_package"
        private const val ACTION_NOTIFICATION_SETTINGS = "android.settings.APP_NOTIFICATION_SETTINGS"
        private const val PREF_ENABLE_NOTIFICATIONS = "enable_notifications"
        private const val PREF_DEFAULT_THEME = "default_theme"
        private const val PREF_HIDE_CONTINUE_WATCHING = "hide_continue_watching"
        private const val PREF_APP_SETTINGS_HEADING = "app_settings_heading"
        private const val PREF_AUTOPLAY = "autoplay"
        private const val PREF_CONTINUOUS_PLAYBACK = "continuous_playback"
        private const val PREF_BACKGROUND_AUDIO = "background_audio"
        private const val PREF_LOOP_VIDEOS = "loop_videos"
        private const val PREF_STREAM_QUALITY = "stream_quality"
        private const val PREF_PIP_MODE = "pip_mode"
        private const val PREF_DOWNLOAD_QUALITY = "download_quality"
        private const val PREF_BACKGROUND_SYNC = "sync_over_wifi_only"
        /**
         * Request code that lets onActivityResult recognise the return from the system
         * notification settings screen.
         */
        private const val PUSH_NOTIFICATION_REQUEST = 1101
    }

    override fun getTitleResId(): Int = R.string.settings_section_app_title_text

    /**
     * Each lookup is null-checked, so a key missing from the XML resource just skips that
     * preference's setup.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings_app_settings)

        val enableNotificationsPreference = findPreference<SwitchPreferenceCompat?>(PREF_ENABLE_NOTIFICATIONS)
        if (enableNotificationsPreference != null) {
            enableNotificationsPreference.isChecked = VHXApplication.preferences.receiveNotifications
            // A change listener runs before the switch flips, so isChecked still holds the old
            // state and its negation is the new one; returning true lets the switch flip.
            enableNotificationsPreference.setOnPreferenceChangeListener { _, _ ->
                if (NotificationManagerCompat.from(enableNotificationsPreference.context).areNotificationsEnabled()) {
                    VHXApplication.preferences.receiveNotifications = !enableNotificationsPreference.isChecked
                    true
                } else {
                    // The dialog is only shown while the fragment is resumed, but the change is
                    // rejected either way.
                    if (isResumed) {
                        val message = getString(R.string.settings_dialog_push_notifications_disabled_notice_text).format(Branded.appName)

                        AlertDialog.Builder(enableNotificationsPreference.context, R.style.ThemedDialog)
                            .setMessage(message)
                            .setPositiveButton(R.string.general_back_button) { _, _ ->
                                return@setPositiveButton
                            }
                            .setNegativeButton(R.string.settings_dialog_push_notifications_disabled_settings_button) { _, _ ->
                                val intent = Intent()
                                // On API 26 and later the system screen takes the package name
                                // from EXTRA_APP_PACKAGE.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    intent.action = ACTION_NOTIFICATION_SETTINGS
                                    intent.putExtra(EXTRA_APP_PACKAGE, enableNotificationsPreference.context.packageName)
                                } else {
                                    // Older releases read the package and uid from these extras
                                    intent.action = ACTION_NOTIFICATION_SETTINGS
                                    intent.putExtra(EXTRA_APP_PKG, enableNotificationsPreference.context.packageName)
                                    intent.putExtra(EXTRA_APP_UID, enableNotificationsPreference.context.applicationInfo.uid)
                                }
                                // The user's return from the system screen is handled in
                                // onActivityResult under PUSH_NOTIFICATION_REQUEST.
                                startActivityForResult(intent, PUSH_NOTIFICATION_REQUEST)
                            }
                            .create().show()
                    }
                    // Returning false keeps the switch in its old state while system notifications
                    // are off, so the stored flag cannot be turned on here.
                    false
                }
            }
        }
        val enableThemeToggle = findPreference<SwitchPreferenceCompat?>(PREF_DEFAULT_THEME)
        if (enableThemeToggle != null) {
            if (Branded.enableThemeSwitch) {
                val isLightThemeDefault = Branded.isLightThemeDefault
                // The title names the theme opposite to the branded default, so a checked switch
                // means "use the non-default theme".
                val title = getString(
                    R.string.settings_option_enable_theme_text,
                    if (isLightThemeDefault) getString(R.string.general_theme_dark_title_text) else getString(R.string.general_theme_light_title_text)
                )
                enableThemeToggle.title = title
                // For example, with light as default and useLightTheme false the switch is checked
                // (dark enabled); with dark as default and useLightTheme true it is also checked.
                enableThemeToggle.isChecked = if (isLightThemeDefault) {
                    !VHXApplication.preferences.useLightTheme
                } else {
                    VHXApplication.preferences.useLightTheme
                }

                // A click listener runs after the switch has already flipped, so isChecked here is
                // the new state the dialog asks to confirm.
                enableThemeToggle.setOnPreferenceClickListener {
                    AlertDialog.Builder(enableThemeToggle.context, R.style.ThemedDialog)
                        .setMessage(R.string.settings_change_theme_dialog_message_text_google)
                        .setPositiveButton(R.string.general_ok_button) { dialogInterface, _ ->
                            VHXApplication.preferences.useLightTheme = if (isLightThemeDefault)
                                // Inverse of the mapping used to seed the switch: with light as
                                // default, a checked switch stores useLightTheme = false.
                                !enableThemeToggle.isChecked
                            else
                                enableThemeToggle.isChecked
                            dialogInterface.dismiss()
                            (activity as? HomeActivity)?.let { appBarActivity ->
                                VHXApplication.restart(appBarActivity)
                            }
                        }
                        .setOnCancelListener {
                            // Cancelling or pressing the negative button flips the switch back,
                            // undoing the flip made before the dialog opened; nothing is stored in
                            // those cases.
                            enableThemeToggle.isChecked = !enableThemeToggle.isChecked
                        }
                        .setNegativeButton(R.string.general_cancel_button) { _, _ ->
                            enableThemeToggle.isChecked = !enableThemeToggle.isChecked
                        }
                        .show()
                    true
                }
            } else {
                enableThemeToggle.isVisible = false
            }
        }

        val hideHomeVideos = findPreference<CustomSwitchPreferenceCompat?>(PREF_HIDE_CONTINUE_WATCHING)
        if (hideHomeVideos != null) {
            hideHomeVideos.isChecked = VHXApplication.preferences.hideContinueWatching
            hideHomeVideos.setOnPreferenceChangeListener { preference, _ ->
                VHXApplication.preferences.hideContinueWatching = !(preference as SwitchPreferenceCompat).isChecked
                true
            }
        }

        val appSettingsHeading = findPreference<CustomPreferenceCategory?>(PREF_APP_SETTINGS_HEADING)
        if (appSettingsHeading != null) {
            // The heading is shown only if at least one child is visible; it is evaluated after
            // the theme toggle may have been hidden above, so this order matters if that toggle is
            // one of its children.
            appSettingsHeading.isVisible = (0 until appSettingsHeading.preferenceCount).any {
                appSettingsHeading.getPreference(it).isVisible
            }
        }

        val enableAutoplay = findPreference<SwitchPreferenceCompat?>(PREF_AUTOPLAY)
        if (enableAutoplay != null) {
            enableAutoplay.isChecked = VHXApplication.preferences.autoplay
            enableAutoplay.setOnPreferenceChangeListener { _, _ ->
                VHXApplication.preferences.autoplay = !enableAutoplay.isChecked
                true
            }
        }

        // Looping and continuous playback exclude each other: when the looping option is shown and
        // on, continuous playback is greyed out and shown unchecked.
        val isLoopingUiEnabled = Branded.enableLoopPlaybackUi && VHXApplication.preferences.loopVideos
        val enableContinuousPlayback = findPreference<SwitchPreferenceCompat?>(PREF_CONTINUOUS_PLAYBACK)
        if (enableContinuousPlayback != null) {
            enableContinuousPlayback.isEnabled = !isLoopingUiEnabled
            // The stored continuousPlayback value is left as it is here; only the switch shows it
            // as off while looping is active.
            enableContinuousPlayback.isChecked = VHXApplication.preferences.continuousPlayback && !isLoopingUiEnabled
            enableContinuousPlayback.setOnPreferenceChangeListener { _, _ ->
                VHXApplication.preferences.continuousPlayback = !enableContinuousPlayback.isChecked
                true
            }
        }

        val enableBackgroundAudio = findPreference<SwitchPreferenceCompat?>(PREF_BACKGROUND_AUDIO)
        if (enableBackgroundAudio != null) {
            enableBackgroundAudio.isChecked = VHXApplication.preferences.backgroundAudio
            enableBackgroundAudio.setOnPreferenceChangeListener { _, _ ->
                VHXApplication.preferences.backgroundAudio = !enableBackgroundAudio.isChecked
                true
            }
        }

        val enableLoopVideos = findPreference<SwitchPreferenceCompat?>(PREF_LOOP_VIDEOS)
        if (enableLoopVideos != null) {
            enableLoopVideos.isVisible = Branded.enableLoopPlaybackUi
            enableLoopVideos.isChecked = VHXApplication.preferences.loopVideos
            enableLoopVideos.setOnPreferenceChangeListener { _, _ ->
                val isLooping = !enableLoopVideos.isChecked
                VHXApplication.preferences.loopVideos = isLooping
                (activity as? VimeoOttPlayerActivity)?.currentPlayer?.setShouldLoop(isLooping)

                // Looping and continuous playback exclude each other
                enableContinuousPlayback?.isChecked = false
                // Continuous playback is unchecked either way, and re-enabled only when looping is
                // being switched off.
                enableContinuousPlayback?.isEnabled = !isLooping

                // The stored continuous playback flag is cleared whether looping was turned on or
                // off.
                VHXApplication.preferences.continuousPlayback = false
                true
            }
        }

        val streamQuality = findPreference<CustomListPreference?>(PREF_STREAM_QUALITY)
        if (streamQuality != null) {
            // Labels and values are built from the same values() order, so the label at index i
            // belongs to the enum name at index i.
            streamQuality.entries = StreamQuality.values().map {
                getString(it.entryName)
            }.toTypedArray()
            streamQuality.entryValues = StreamQuality.values().map {
                it.toString()
            }.toTypedArray()
            streamQuality.setItemSelectedListener { selectedValue ->
                val quality = StreamQuality.valueOf(selectedValue.toString())
                VHXApplication.preferences.streamQuality = quality
                // value receives the localized label rather than the enum name, matching what
                // updateQualities writes.
                streamQuality.value = getString(quality.entryName)
            }
            // The list takes the current selection from the stored enum name, which matches one of
            // the entryValues.
            streamQuality.setGetSelectedValue { VHXApplication.preferences.streamQuality.toString() }
        }

        // Picture-in-picture is offered only on API 26 and later, on devices with the feature, and
        // only while no PiP error has been recorded in preferences.
        val isPipModeSupported = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VHXApplication.context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) && !VHXApplication.preferences.detectedPipError
        } else {
            false
        }
        val pipModeCheckbox = findPreference<SwitchPreferenceCompat?>(PREF_PIP_MODE)
        if (pipModeCheckbox != null) {
            pipModeCheckbox.isVisible = isPipModeSupported
            pipModeCheckbox.isChecked = VHXApplication.preferences.isPipModeAllowed

            // A click listener sees the already-flipped state, so isChecked is stored directly
            // without negation.
            pipModeCheckbox.setOnPreferenceClickListener {
                VHXApplication.preferences.isPipModeAllowed = pipModeCheckbox.isChecked
                true
            }
        }

        val downloadQuality = findPreference<CustomListPreference?>(PREF_DOWNLOAD_QUALITY)
        if (downloadQuality != null) {
            downloadQuality.entries = DownloadQuality.values().map {
                getString(it.entryName)
            }.toTypedArray()
            downloadQuality.entryValues = DownloadQuality.values().map {
                it.toString()
            }.toTypedArray()
            downloadQuality.setItemSelectedListener { selectedValue ->
                val quality = DownloadQuality.valueOf(selectedValue.toString())
                VHXApplication.preferences.downloadQuality = quality
                downloadQuality.value = getString(quality.entryName)
            }
            downloadQuality.setGetSelectedValue { VHXApplication.preferences.downloadQuality.toString() }
        }

        val backgroundSync = findPreference<SwitchPreferenceCompat?>(PREF_BACKGROUND_SYNC)
        if (backgroundSync != null) {
            backgroundSync.isChecked = VHXApplication.preferences.syncOverWifiOnly
            // Checked means background sync runs only over Wi-Fi.
            backgroundSync.setOnPreferenceChangeListener { preference, _ ->
                val isSet = (preference as SwitchPreferenceCompat).isChecked

                // isSet is the old state, so its negation is the new one.
                VHXApplication.preferences.syncOverWifiOnly = !isSet
                // DLManager is told right away so download handling can apply the new connection
                // rule.
                DLManager.notifyConnectionOrSettingsChanged()

                true
            }
        }
    }

    /**
     * Called when the user returns from the system notification settings opened from the dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            PUSH_NOTIFICATION_REQUEST -> {
                if (context != null) {
                    val isEnabled = NotificationManagerCompat.from(context!!).areNotificationsEnabled()

                    // This only turns the stored flag on, when system notifications are now
                    // enabled; turning it off is left to updateEnableNotifications.
                    if (!VHXApplication.preferences.receiveNotifications && isEnabled) {
                        VHXApplication.preferences.receiveNotifications = true
                    }
                }

                // Runs even when context is null, since updateEnableNotifications checks context
                // itself.
                updateEnableNotifications()
            }
        }
    }

    /**
     * Notification permission or stored qualities may have changed while the screen was in the
     * background, so both are refreshed on every resume.
     */
    override fun onResume() {
        super.onResume()
        updateQualities()
        updateEnableNotifications()
    }

    /**
     * Keeps the stored flag and the switch in line with the system setting, but never turns
     * notifications on by itself.
     */
    private fun updateEnableNotifications() {
        if (context != null) {
            var isEnabled = NotificationManagerCompat.from(context!!).areNotificationsEnabled()

            // For example, a stored true with system notifications off becomes false and is
            // written back; a stored false stays false whatever the system setting is.
            isEnabled = VHXApplication.preferences.receiveNotifications && isEnabled
            VHXApplication.preferences.receiveNotifications = isEnabled
            (findPreference<Preference?>(PREF_ENABLE_NOTIFICATIONS) as? SwitchPreferenceCompat)?.isChecked = isEnabled
        }
    }

    /**
     * Public so callers outside onResume can reset both list values to the localized label of the
     * stored quality; a key missing from the XML is skipped by the safe cast.
     */
    fun updateQualities() {
        (findPreference<Preference?>(PREF_STREAM_QUALITY) as? CustomListPreference)?.let {
            it.value = getString(VHXApplication.preferences.streamQuality.entryName)
        }
        (findPreference<Preference?>(PREF_DOWNLOAD_QUALITY) as? CustomListPreference)?.let {
            it.value = getString(VHXApplication.preferences.downloadQuality.entryName)
        }
    }
}
