/*
 * Forms a closed tree of TV settings entries. Main.SignedIn and Main.SignedOut are roots, each
 * Group lists its children through options, and Actions are leaves the caller handles by identity.
 * Every Option builds a fresh Preference on each read. Titles are fetched from resources on every
 * read, and the BooleanPreference lambdas read and write VHXApplication.preferences at the moment
 * they are called, so a card always shows the stored value. QaOption marks the entries of the QA
 * group.
 */
package tv.vhx.tv.home.settings

import java.io.Serializable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.settings.FailSubscription

/**
 * The entries of the TV settings: groups that open a submenu of entries, actions, and options
 * that change a [Preference]. Entries are objects without state, so a group survives being put
 * in a fragment's arguments.
 */
sealed class Settings : Serializable {

    /**
     * Empty by default. Each subclass shown here overrides it.
     */
    open val title: CharSequence get() = ""

    /**
     * Only the resource id is stored, so a serialized group carries an Int rather than a resolved
     * string.
     */
    abstract class Group(private val titleRes: Int) : Settings() {
        override val title: CharSequence get() = VHXApplication.getString(titleRes)
        /**
         * The getters below build a new list on each read.
         */
        abstract val options: Collection<Settings>
    }

    abstract class Action(private val titleRes: Int) : Settings() {
        override val title: CharSequence get() = VHXApplication.getString(titleRes)
    }

    abstract class Option : Settings() {
        abstract val preference: Preference
        override val title: CharSequence get() = preference.name
    }

    abstract class QaOption : Option()

    object Main {
        data object SignedIn : Group(R.string.tv_settings_title_text) {
            override val options get() = listOf(ManageAccount, ContinuousPlayback, LoopVideos, Support, Legal)
        }

        data object SignedOut : Group(R.string.tv_settings_title_text) {
            /**
             * Signed out, LoginOrSubscribe and RestorePurchase take the place of ManageAccount.
             * The playback options, Support and Legal appear in both roots.
             */
            override val options get() = listOf(LoginOrSubscribe, RestorePurchase, ContinuousPlayback, LoopVideos, Support, Legal)
        }
    }

    /** ManageSubscription or RenewSubscription are added to it by the grid, as the access allows. */
    data object ManageAccount : Group(R.string.tv_settings_manage_account_text) {
        override val options get() = listOf(ManageDevices, Logout)
    }

    /**
     * Listed in neither Main root.
     */
    data object QA : Group(R.string.tv_settings_qa_text) {
        override val options get() = listOf(InvalidateTokens, FailSubscriptionOption)
    }

    data object LoginOrSubscribe : Action(R.string.tv_settings_sign_in_or_subscribe_text)
    data object Logout : Action(R.string.settings_option_sign_out_text)
    data object ManageDevices : Action(R.string.general_manage_devices_button)
    data object ManageSubscription : Action(R.string.settings_manage_subscription_button)
    data object Support : Action(R.string.settings_help_center_title_text)
    data object Legal : Action(R.string.tv_settings_legal_text)
    data object RestorePurchase : Action(R.string.subscription_restore_button)
    data object RenewSubscription : Action(R.string.tv_settings_renew_subscription_text)

    data object ContinuousPlayback : Option() {
        /**
         * Each read makes a new BooleanPreference whose lambdas go straight to
         * preferences.continuousPlayback.
         */
        override val preference: Preference
            get() = Preference.BooleanPreference(VHXApplication.getString(R.string.settings_option_continuous_playback_text),
                { VHXApplication.preferences.continuousPlayback }, { VHXApplication.preferences.continuousPlayback = it })
    }

    data object LoopVideos : Option() {
        override val preference: Preference
            get() = Preference.BooleanPreference(VHXApplication.getString(R.string.settings_option_loop_videos_text),
                { VHXApplication.preferences.loopVideos }, { VHXApplication.preferences.loopVideos = it })
    }

    data object InvalidateTokens : QaOption() {
        /**
         * PreferenceInvalidateTokenCheck serves as the read function and
         * PreferenceInvalidateTokenApply as the write function.
         */
        override val preference: Preference
            get() = Preference.BooleanPreference(VHXApplication.getString(R.string.qa_settings_invalidate_tokens_text),
                PreferenceInvalidateTokenCheck, PreferenceInvalidateTokenApply)
    }

    data object FailSubscriptionOption : QaOption() {
        override val preference: Preference
            get() {
                val resources = VHXApplication.context.resources
                // Labels and values are paired by index. values must hold at least as many entries
                // as labels, or values[index] throws.
                val labels = resources.getStringArray(R.array.fail_subscription_errors)
                val values = resources.getStringArray(R.array.fail_subscription_values)
                // Each choice shows its label, writes its value through
                // FailSubscription.isExpectedError, and counts as selected when getExpectedError
                // equals that value.
                return Preference.ListPreference(VHXApplication.getString(R.string.qa_settings_fail_subscription_text), labels.indices.map { index ->
                    Preference.StringPreference(labels[index], values[index],
                        { FailSubscription.isExpectedError(VHXApplication.context, it) }, { FailSubscription.getExpectedError() })
                })
            }
    }
}
