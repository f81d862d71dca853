/*
 * Shows a single-column Leanback list of settings cards for one settings group, taken from the
 * fragment arguments or, if none, the signed-in or signed-out main group. Clicking a card opens a
 * subgroup in a new instance, toggles a preference, starts a gate screen or shows a full-screen
 * dialog. Two LiveData observers rebuild or refresh the cards whenever the sign-in or subscription
 * status changes. The "concurrent_view" fragment result starts a request that revokes other
 * devices' tokens while a progress dialog is shown. That request is tracked in a disposable set
 * that is cleared when the fragment is destroyed.
 */
package tv.vhx.tv.home.settings

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.extension.removeHttp
import tv.vhx.permission.PermissionManager
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.showTvManageDevicesDialog
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.util.Branded

class TvSettingsGridFragment : VerticalGridSupportFragment(),
    OnItemViewClickedListener {

    /**
     * Holds the revoke-devices request so that destroying the fragment or cancelling its progress
     * dialog stops it.
     */
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * Assigned in onCreate and read by later callbacks. For main groups the sign-in observer
     * replaces it with the current main group.
     */
    private lateinit var settings: Settings.Group

    /**
     * Assigned in onViewCreated, so setTitle must not be called before then, or Kotlin throws for
     * the uninitialized lateinit property.
     */
    private lateinit var titleTextView: TextView

    /**
     * Returns the parent activity casted to [TvHomeActivity] or null if the fragment is not attached to an activity
     * of that type.
     */
    private val homeActivity: TvHomeActivity?
        get() = activity as? TvHomeActivity

    /**
     * Sends the fragment title to the custom TextView from fragment_settings_grid instead of the
     * default title view.
     */
    override fun setTitle(title: CharSequence?) {
        titleTextView.text = title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Select the settings to display. If none were provided just show the main ones.
        settings = arguments?.getSerializable(KEY_SETTINGS) as? Settings.Group ?: mainSettings

        // Configure the adapter.
        adapter = Adapter<Settings>(TvSettingsCardPresenter()).also { adapter ->
            adapter.addAll(settings.options)
        }

        /*
         * Configure the grid to be fixed to a single column and no complicated animations.
         */
        gridPresenter = object : VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false) {
            init {
                // A single column makes the grid behave like a vertical list of cards.
                numberOfColumns = 1
            }

            override fun createGridViewHolder(parent: ViewGroup): ViewHolder {
                return super.createGridViewHolder(parent).also { holder ->
                    holder.gridView.apply {
                        // Both-edge alignment with the offset percent disabled keeps the list
                        // against the grid's edges instead of moving the focused card to a fixed
                        // keyline.
                        windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
                        windowAlignmentOffsetPercent = BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED
                        // Spacing is applied only while a context is available; otherwise the
                        // presenter's default spacing stays.
                        this@TvSettingsGridFragment.context?.let {
                            verticalSpacing = it.resources.getDimensionPixelSize(R.dimen.tv_settings_grid_vertical_spacing)
                        }
                    }
                }
            }
        }

        /*
         * Register our item click listener
         */
        onItemViewClickedListener = this

        /*
         * Listen for app signed out action
         */
        childFragmentManager.setFragmentResultListener("concurrent_view", this) { _, bundle ->
            when (bundle.getString("concurrent_action_key")) {
                "manage_devices_signed_out" -> {
                    // Cancelling this dialog clears every subscription in compositeDisposable, not
                    // just this request; the composite stays usable for the next one.
                    val dialog = TvFullScreenDialog.newInstance()
                        .showProgress()
                        .setOnCancelListener { compositeDisposable.clear() }

                    // doOnSubscribe shows the progress dialog only once the request is subscribed.
                    // observeOn delivers the result on the main thread, so both handlers can touch
                    // the dialog and the fragment.
                    AccessApiClient.revokeOtherDevicesToken()
                        .doOnSubscribe { dialog.show(childFragmentManager) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onError = TvSettingsGridErrorHandler(dialog, this),
                            onSuccess = TvSettingsGridLogoutHandler(dialog, this),
                        )
                        .addTo(compositeDisposable)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes a revoke request that may still be running, so its handlers never run against a
        // destroyed fragment.
        compositeDisposable.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Create and return the view, but first get a modified layout for it so it supports a custom title.
        val groupView = inflater.inflate(R.layout.fragment_settings_grid, container, false) as ViewGroup
        // The standard grid view is built by the superclass and nested inside the custom layout,
        // which also holds the title TextView.
        val contentView = super.onCreateView(inflater, container, savedInstanceState)
        groupView.addView(contentView)
        return groupView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the title assignment below, because setTitle writes to this view.
        titleTextView = view.findViewById(R.id.title)

        // Set an initial title
        title = settings.title

        // Sign in observer
        // if main settings and sign in status changes update settings
        AccessApiClient.getAuthenticatedLiveData()
            .observe(viewLifecycleOwner) {
                // The adapter set in onCreate is an Adapter<Settings>, so this cast holds for the
                // fragment's lifetime.
                val adapter = adapter as Adapter<Settings>

                // Only main-group screens are rebuilt, because their options differ between
                // signed-in and signed-out users. Subgroup screens keep their options and only
                // update the subscription entries.
                if (settings is Settings.Main.SignedIn || settings is Settings.Main.SignedOut) {
                    settings = mainSettings
                    adapter.clear()
                    adapter.addAll(settings.options)
                    // The QA entry is appended after the main options only when the app points to
                    // the QA server.
                    if (VHXApplication.isUsingQaServer) adapter.add(Settings.QA)
                    setupSubscriptionAction()

                    // Rebinds every card so labels and values reflect the new sign-in state.
                    adapter.notifyItemRangeChanged(0, adapter.size())
                } else {
                    setupSubscriptionAction()

                    adapter.notifyItemRangeChanged(0, adapter.size())
                }
            }

        // Subscription status observer
        // currently only used for making the manage subscription page show/hide
        // based on api subscription status changes
        AccessApiClient.subscriptionStatusLiveData
            .observe(viewLifecycleOwner) {
                // The adapter can be null before onCreate assigns it. Observing on
                // viewLifecycleOwner stops these updates once the view is destroyed.
                adapter?.let {
                    setupSubscriptionAction()
                    it.notifyItemRangeChanged(0, it.size())
                }
            }
    }

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        // Every item comes from an adapter filled with Settings values, so the cast relies on
        // that. Items that match no branch below are ignored.
        val setting: Settings = item as Settings
        when {
            // Opening a subgroup pushes a new instance of this fragment with that group as its
            // argument.
            setting is Settings.Group -> {
                homeActivity?.navigateToFragment(newInstance(setting))
            }
            setting is Settings.LoginOrSubscribe -> {
                homeActivity?.navigateToFragment(RoadblockGateFragment())
            }
            setting is Settings.Logout -> {
                showLogoutDialog()
            }
            setting is Settings.ManageDevices -> {
                childFragmentManager.showTvManageDevicesDialog()
            }
            setting is Settings.ManageSubscription -> {
                showManageSubscriptionDialog()
            }
            setting is Settings.Support -> {
                showSupportDialog()
            }
            setting is Settings.Legal -> {
                showLegalDialog()
            }
            setting is Settings.ContinuousPlayback -> {
                handlePreferenceClick(setting)
            }
            setting is Settings.LoopVideos -> {
                handlePreferenceClick(setting)
            }
            // Restoring only happens when this grid is hosted inside a TvSettingsFragment;
            // otherwise the click does nothing.
            setting is Settings.RestorePurchase -> {
                (parentFragment as? TvSettingsFragment)?.restorePurchase()
            }
            setting is Settings.RenewSubscription -> {
                homeActivity?.navigateToFragment(SubscriptionGateFragment())
            }
            setting is Settings.QaOption -> {
                handleQaPreferenceClick(setting)
            }
        }
    }

    /**
     * The mainSettings for the application. Depending on if there is a signed in user, display different
     * menu items.
     */
    private val mainSettings: Settings.Group
        get() = if (VHXApplication.preferences.isLoggedIn) {
            Settings.Main.SignedIn
        } else {
            Settings.Main.SignedOut
        }

    /**
     * Handles a click on a [Settings.Option] by updating its preference and refreshing the [Adapter].
     */
    private fun handlePreferenceClick(setting: Settings.Option) {
        when (val preference = setting.preference) {
            is Preference.BooleanPreference -> {
                // A boolean preference is inverted, so a stored true becomes false.
                preference.setValue(!preference.getValue())
            }
            is Preference.StringPreference -> {
                preference.setValue(preference.getValue())

                (activity as? TvHomeActivity)?.supportFragmentManager?.popBackStack()
            }
            else -> {
                TODO("Handle click for other types of preferences")
            }
        }
        // Every card is refreshed, so the clicked card shows its new value.
        adapter.notifyItemRangeChanged(0, adapter.size())
    }

    /**
     * Handles a click for a [Settings.QaOption] object. This function will display a dialog
     * allowing to select the option.
     */
    private fun handleQaPreferenceClick(setting: Settings.QaOption) {
        // List preferences open a system dialog with one row per option name. The chosen index
        // maps back to the same position in options.
        if (setting.preference is Preference.ListPreference) {
            val builder = AlertDialog.Builder(context)

            val items: Array<String> = (setting.preference as Preference.ListPreference).options.map { preference ->
                preference.name
            }.toTypedArray<String>()

            builder.setItems(items) { _, which ->
                val preference = (setting.preference as Preference.ListPreference).options[which]
                preference.setValue(preference.getValue())

                val adapter = adapter as Adapter<Settings>
                // Only the clicked QA card is rebound after a choice.
                adapter.notifyItemRangeChanged(adapter.indexOf(setting), 1)
            }.show()
        } else {
            // Any other QA preference is handled like an ordinary option.
            handlePreferenceClick(setting as Settings.Option)
        }
    }

    private fun showLegalDialog() {
        // The terms and privacy URLs are joined with a newline and passed through removeHttp, so
        // each shows on its own line.
        TvFullScreenDialog.newInstance(
            message = getString(R.string.settings_terms_of_service_privacy_policy_dialog_title_tv_text),
            singleTextLine = removeHttp(
                "${Branded.getTermsOfServiceUrl()}\n${Branded.getPrivacyPolicyUrl()}"
            ),
            screenName = Screen.LEGAL_POLICIES_LINKS
        )
            .setPositiveButton(R.string.general_ok_button)
            .show(parentFragmentManager)
    }

    private fun showSupportDialog() {
        TvFullScreenDialog.newInstance(
            message = getString(R.string.settings_dialog_support_message_tv_text),
            singleTextLine = removeHttp(Branded.helpUrl),
            screenName = Screen.KNOWLEDGE_BASE,
        )
            .setPositiveButton(R.string.general_ok_button)
            .show(parentFragmentManager, cancelable = true)
    }

    private fun showManageSubscriptionDialog() {
        val subscriptionPlatform = VHXApplication.preferences.subscriptionPlatform

        // A null, web or API platform means the subscription is managed on the web, so a fixed
        // message is used. Any other stored platform value is inserted by String.format into the
        // platform message's format specifier.
        val messageRes = when(subscriptionPlatform) {
            null, SubscriptionPlatform.WEB.platform, SubscriptionPlatform.API.platform -> {
                getString(
                    R.string.settings_manage_subscription_web_message_text
                )
            }
            else -> {
                val message = getString(R.string.settings_manage_subscription_platforms_message_text)
                String.format(message, subscriptionPlatform)
            }
        }

        // The message is left empty and the text goes into singleTextLine. This dialog is shown on
        // the child manager, unlike the legal and support dialogs.
        TvFullScreenDialog.newInstance(
            message = "",
            singleTextLine = messageRes,
            screenName = Screen.SETTINGS_MANAGE_SUBSCRIPTION
        )
            .setPositiveButton(R.string.general_ok_button)
            .show(childFragmentManager)
    }

    private fun showLogoutDialog() {
        // Create and configure a confirmation dialog
        TvFullScreenDialog
            .newInstance(
                header = R.string.settings_dialog_sign_out_confirmation_title_text
            )
            .setPositiveButton(R.string.settings_option_sign_out_text) {
                // Signing out happens first; the activity is then copied to a local value so the
                // null check also covers its use in restart.
                VHXApplication.signOut()

                // Signing out requires a full app restart.
                val activity = activity
                if (activity == null) {
                    // If activity is not found, just signal that the signed out status changed.
                    adapter.notifyItemRangeChanged(0, adapter.size())
                } else {
                    // Restart the app.
                    VHXApplication.restart(activity)
                }
            }
            .setNegativeButton(R.string.general_cancel_button)
            .show(parentFragmentManager)
    }

    private fun setupSubscriptionAction() {
        // Free brands show no subscription entries at all.
        if (Branded.isFree()) return
        val settings = settings
        // Local copies of settings and the adapter keep the comparisons below stable. Without an
        // adapter there is nothing to update.
        val adapter = adapter as? Adapter<Settings> ?: return

        // Only the ManageAccount group gets subscription entries added or removed.
        if (settings == Settings.ManageAccount) {
            val subscriptionActive = VHXApplication.preferences.isLoggedIn && PermissionManager.hasPermission()
            // Both flags require a login and check permission in opposite ways, so at most one
            // entry is shown. Logged in with permission adds ManageSubscription and removes
            // RenewSubscription. Logged in without permission and with sign-up allowed does the
            // reverse. Logged out removes both.
            val renewActive = VHXApplication.preferences.isLoggedIn && !Branded.disableSignUp && !PermissionManager.hasPermission()

            if (subscriptionActive) {
                // The indexOf check stops repeated observer calls from adding the same entry
                // twice.
                if (adapter.indexOf(Settings.ManageSubscription) < 0) adapter.add(Settings.ManageSubscription)
            } else {
                adapter.remove(Settings.ManageSubscription)
            }

            if (renewActive) {
                if (adapter.indexOf(Settings.RenewSubscription) < 0) adapter.add(Settings.RenewSubscription)
            } else {
                adapter.remove(Settings.RenewSubscription)
            }
        }
    }

    companion object {
        const val KEY_SETTINGS = "key_settings"

        /**
         * Returns a new instance of this fragment with the provided arguments set. This also provides the settings
         * adapter with values for the provided [Settings.Group] object.
         */
        fun newInstance(settings: Settings): TvSettingsGridFragment {
            // onCreate reads the argument back with a Group cast, so a Settings value that is not
            // a Group falls back to the main settings.
            return TvSettingsGridFragment().apply {
                arguments = bundleOf(
                    KEY_SETTINGS to settings
                )
            }
        }
    }
}
