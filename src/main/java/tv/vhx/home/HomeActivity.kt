/*
 * Hosts the home screen: a bottom tab bar whose four tab fragments are swapped by hiding and
 * showing, and an activity-level back stack for detail pages and access gates, stacked on top of
 * the tabs. Launch intents, Branch sessions and notification extras are reduced to a collection id
 * and a video id. onDeepLink turns those ids into a cleared back stack, a loading dialog and an
 * API fetch that opens the matching detail page. Fragment results from the access gates and the
 * concurrent-viewing dialogs come back through setFragmentResultListeners. Sign-in changes reach
 * registered AuthenticationObserver fragments, but only while the activity is resumed. Rx work is
 * held in compositeDisposable, which is cleared in onStop; the lists-tab badge subscription is
 * held in badgeDisposables until onDestroy.
 */
package tv.vhx.home

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import io.branch.referral.Branch
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.INVALID_REFRESH_TOKEN
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.legacy.LegacyDatabaseMigration
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.branded.BrandedManager
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.dialog.LoadingDialog
import tv.vhx.extension.addToContainer
import tv.vhx.extension.applyTheme
import tv.vhx.extension.debugLog
import tv.vhx.extension.getStackTag
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.stackTag
import tv.vhx.firebase.parseNotificationData
import tv.vhx.lists.ListsFragment
import tv.vhx.lists.ListsPagerAdapter
import tv.vhx.profile.ProfileFragment
import tv.vhx.search.SearchFragment
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.tvod.TvodManager
import tv.vhx.ui.SplashScreenFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.LaunchAnimation
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SessionEndedDialog
import tv.vhx.ui.access.StepGateFragment
import tv.vhx.ui.access.SsoManager
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.SubscriptionStatus
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.offlineContentApi
import tv.vhx.video.ConcurrentViewingDialog
import tv.vhx.video.ManageDevicesDialog
import tv.vhx.video.VideoDetailFragment

/**
 * Every activity-level back stack entry is named with the same tag as its fragment, so
 * getVisibleFragment, findFragmentBehind and onBackPressed can map an entry back to its fragment
 * with findFragmentByTag.
 */
class HomeActivity : VimeoOttPlayerActivity() {

    companion object {
        // Tags
        private const val VISIBLE_TAB_FRAGMENT_TAG = "VISIBLE_FRAGMENT_TAG"
        /**
         * Bundle key holding the selected tab's enum name; setUpTabBar reads it back to restore
         * the tab after recreation.
         */
        private const val CURRENT_TAB_TAG = "CURRENT_TAB_TAG"
        /**
         * Used both as the splash fragment's tag and as its back stack entry name, so
         * hideSplashScreenIfVisible can find the fragment and pop its entry.
         */
        private const val SPLASH_SCREEN_TAG = "SPLASH_SCREEN_TAG"

        // Splash screen timings
        var SPLASH_SCREEN_DURATION = 1500L
        /**
         * A mutable companion var, so the value can be changed at runtime for every instance.
         */
        var DISMISS_SPLASH_DELAY = 400L

        // Back presses are ignored for this long after a fragment transaction
        private const val BACK_DISABLED_DURATION = 500L

        /**
         * Long extra read by openFromExtras; a missing or non-positive value means no video to
         * open.
         */
        const val LAUNCH_VIDEO_EXTRA = "LaunchVideoExtra"
        /**
         * Long extra read by openFromExtras; handled the same way as the video extra.
         */
        const val LAUNCH_COLLECTION_EXTRA = "LaunchCollectionExtra"

        // The default animation used when navigating to a fragment
        val DEFAULT_NAV_ANIMATIONS = intArrayOf(R.anim.push_up_in, R.anim.fade_out, R.anim.fade_in, R.anim.push_down_out)

        // The delay before triggering the purchase dialog after closing the video
        private const val SHOW_PURCHASE_DIALOG_DELAY = 300L
    }

    /**
     * Runs on the main thread and is only used by clearNavigationStack, so onSaveInstanceState can
     * cancel all pending pops with one removeCallbacksAndMessages(null) call.
     */
    private val popBackStackHandler = Handler(Looper.getMainLooper())
    /**
     * A set, so registering the same fragment twice in registerAuthenticationObservers keeps one
     * entry and it is notified once.
     */
    private val authenticationObservers = mutableSetOf<AuthenticationObserver>()

    /**
     * The last known login state; onSignInCompleted compares the new login against it to tell a
     * fresh sign-in apart from an existing session.
     */
    private var isAuthenticated = false
    /**
     * Time in milliseconds of the last navigateTo commit; onBackPressed ignores presses for
     * BACK_DISABLED_DURATION after it.
     */
    private var lastFragmentCommit = 0L

    /**
     * The enum name of the shown tab, which is also its fragment tag. It is set only after a tab
     * transaction commits.
     */
    private var visibleTabFragmentTag: String? = null

    // Pages
    private val product = BrandedManager.brandedProduct
    /**
     * The four tab pages are built once per activity instance and added on first selection; later
     * selections find them again by tag.
     */
    private val browseFragment = BrowseFragment()
    private val searchFragment = SearchFragment.newInstance(product.id)
    private val listsFragment = ListsFragment()
    private val profileFragment = ProfileFragment()

    /**
     * Kept so a later "action_try_again" or "manage_devices_cancel" result can reach the dialog's
     * video id or show the dialog again.
     */
    internal var concurrentViewingDialog: ConcurrentViewingDialog? = null

    private val billingViewModel: BillingViewModel by viewModels()

    @Suppress("PropertyName")
    private val compositeDisposable = CompositeDisposable()

    /** The lists-tab badge subscription, kept from onCreate to onDestroy. */
    private val badgeDisposables = CompositeDisposable()

    /**
     * Set each time launchAccessGate chooses a gate.
     */
    private var gateFragmentLaunchAnimation: LaunchAnimation? = null
    /**
     * Looked up on every access, so it is null until the layout holding R.id.home_tab_bar has been
     * inflated.
     */
    private val homeTabBarFragment: HomeTabBarFragment?
        get() = supportFragmentManager.findFragmentById(R.id.home_tab_bar) as? HomeTabBarFragment

    /**
     * At most one loading dialog is held; showLoadingDialog does nothing while one is held.
     */
    private var loadingDialog: LoadingDialog? = null

    /**
     * Resolves the current tab by its tag; returns null before the first tab commit or if the
     * fragment is not a BaseFragment.
     */
    private fun getVisibleTabFragment(): BaseFragment? {
        return supportFragmentManager.findFragmentByTag(visibleTabFragmentTag) as? BaseFragment
    }

    /**
     * True only when the user is neither browsing nor logged in and the welcome gate is not
     * disabled for this brand.
     */
    private val shouldShowWelcomeGate: Boolean
        get() = (!VHXApplication.preferences.isBrowsingEnabled && !VHXApplication.preferences.isLoggedIn) && !Branded.disableWelcomeGate

    /**
     * Builds the layout, stacks the optional welcome gate and then the splash, handles the launch
     * intent and selects the first tab.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before setContentView so the inflated views use it.
        super.onCreate(savedInstanceState)

        applyTheme()

        setContentView(R.layout.activity_home)

        // The gate is committed before the splash, so the splash entry sits above it and popping
        // the splash by name leaves the gate in place.
        if (shouldShowWelcomeGate) {
            showWelcomeGate()
        }

        showSplashScreen()

        // Stores the login state at launch as the baseline for onSignInCompleted.
        isAuthenticated = VHXApplication.preferences.isLoggedIn

        // Handle intent and set up tab bar
        handleIntent(intent)
        // Runs after handleIntent; a search intent posts its tab selection to the UI handler, so
        // that selection lands after this initial one.
        setUpTabBar(savedInstanceState)

        // Refresh user permissions and the site configuration on app start
        AccessApiClient.updateUserPermissions()
            .flatMap {
                // The site config is fetched only after the permission refresh succeeds; the empty
                // subscriber drops both the result and any error.
                return@flatMap AccessApiClient.updateSiteConfig()
            }.subscribe { _, _ -> }
            .addTo(compositeDisposable)

        // The saved list is refreshed only for a logged-in user; a failure is only logged.
        if (VHXApplication.preferences.isLoggedIn) {
            VimeoOTTApiClient.brandedProductApiClient.myListManager.refreshMyList()
                .subscribe(
                    { },
                    { throwable -> debugLog("[ERROR] Fetching my list: ${throwable.message}") }
                ).addToContainer(compositeDisposable)
        }

        // A brand without a welcome gate is treated as browsing from the first launch.
        if (Branded.disableWelcomeGate) {
            VHXApplication.preferences.isBrowsingEnabled = true
        }

        // Listeners are tied to this activity's lifecycle, so results delivered while it is
        // stopped wait until it starts again.
        setFragmentResultListeners()
    }

    override fun onStart() {
        super.onStart()

        // Branch is set up on every start, and only when the brand has a Branch key.
        if (Branded.branchKey != null) {
            initBranch()
        }
    }

    /**
     * Each resume re-collects observers, re-enables download toasts, observes token failures and
     * checks purchases.
     */
    override fun onResume() {
        super.onResume()

        billingViewModel.onResume(this)

        // Runs on every resume but returns at once when no splash fragment is found.
        hideSplashScreenIfVisible()

        // Migrate the legacy database if needed
        LegacyDatabaseMigration.migrate { }

        // Pairs with the clear in onPause, so fragments added while paused are picked up again
        // here.
        registerAuthenticationObservers()

        // We can now start showing toasts for DLManager events
        DLManager.toastAllowed = true

        // Observing with the same observer and owner again on later resumes is accepted by
        // LiveData and adds no second subscription.
        RestClient.invalidRefreshTokenLiveData.observe(this, invalidRefreshTokenObserver)

        // New purchases raise the badge of the lists tab.
        fetchPurchases()
    }

    /**
     * Resume and pause are kept symmetric: observers and DLManager toasts are on only while the
     * activity is in the foreground.
     */
    override fun onPause() {
        super.onPause()

        unregisterAuthenticationObservers()

        // Stop showing toasts for DLManager events
        DLManager.toastAllowed = false
    }

    /**
     * Only compositeDisposable is cleared here; badgeDisposables is disposed in onDestroy.
     */
    override fun onStop() {
        // clear() disposes current work but keeps the container usable. Subscriptions made in
        // onCreate are not started again after a stop and restart; the badge's lives in
        // badgeDisposables until onDestroy.
        compositeDisposable.clear()

        super.onStop()
    }

    /**
     * The billing view model is told about the destruction before the badge subscription is
     * disposed.
     */
    override fun onDestroy() {
        billingViewModel.onDestroy()
        badgeDisposables.dispose()

        super.onDestroy()
    }

    /**
     * Saves the visible tab tag and selected tab name after cancelling queued back stack pops.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Drops any pending pops and end action from clearNavigationStack, so none of them run
        // against a fragment manager whose state is already saved.
        popBackStackHandler.removeCallbacksAndMessages(null)

        outState.run {
            putString(VISIBLE_TAB_FRAGMENT_TAG, visibleTabFragmentTag)
            putString(CURRENT_TAB_TAG, homeTabBarFragment?.selectedTabItem?.name)

            super.onSaveInstanceState(this)
        }
    }

    /**
     * A relaunch while the activity exists goes through the same intent handling as onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        handleIntent(intent)

        // Keep the latest intent as the current one
        setIntent(intent)
    }

    /**
     * Both the SSO manager and the billing view model get every result and act on their own
     * request codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When SsoManager reports the sign-out request, the local session is cleared and the app
        // restarted, as in the non-SSO branch of signOut.
        SsoManager.onActivityResult(requestCode) {
            VHXApplication.signOut()
            VHXApplication.restart(this)
        }
        billingViewModel.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Three cases: no visible tab yet starts a bare transaction; reselecting the visible tab pops
     * its child stack to the root and returns; another tab hides the current one first.
     * Synchronized on the activity instance.
     */
    @Synchronized
    fun navigateToTab(homeTabBarItem: HomeTabBarFragment.HomeTabBarItem) {
        // Tab fragments are tagged with their enum name, so an already added tab is found here and
        // only shown again.
        val navigateToFragment = supportFragmentManager.findFragmentByTag(homeTabBarItem.name) as? BaseFragment

        // The visible tab is read before the transaction; visibleTabFragmentTag changes only in
        // runOnCommit below.
        val fragmentTransaction = if (getVisibleTabFragment() == null) {
            supportFragmentManager.beginTransaction()
        } else if (navigateToFragment == getVisibleTabFragment()) {
            // If we are already in the current tab, we should pop all children to the root
            val fragmentManager = getVisibleTabFragment()?.childFragmentManager
            // A null child manager counts as state saved, so nothing is popped; an empty child
            // stack is also left alone.
            if (!(fragmentManager?.isStateSaved ?: true) && (fragmentManager?.backStackEntryCount ?: 0) > 0) {
                // Popping inclusively by the first entry's
                // name removes that entry too, so the tab goes back to its root. The isStateSaved
                // check skips the pop once state has been saved.
                fragmentManager?.popBackStack(fragmentManager.getBackStackEntryAt(0).name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            // Reselecting the current tab never commits a transaction, so visibleTabFragmentTag
            // keeps its value.
            return
        } else {
            // Returns the transaction begun with the hide; it is non-null here because the first
            // branch already handled a null visible tab.
            getVisibleTabFragment()?.let {
                supportFragmentManager.beginTransaction().hide(it)
            }
        }

        // Null only when no transaction was started, in which case nothing is committed.
        fragmentTransaction?.apply {
            // The tab switch uses its own animations rather than DEFAULT_NAV_ANIMATIONS.
            setCustomAnimations(R.anim.fast_entrance, R.anim.slow_fade_out)
            setReorderingAllowed(true)

            // Show the navigation fragment if it has already been added
            if (navigateToFragment != null) {
                // A previously added tab keeps its state and child back stack; it is shown rather
                // than rebuilt.
                show(navigateToFragment)
            } else {
                // The when is exhaustive over HomeTabBarItem, so adding an enum value requires a
                // branch here.
                val fragmentToAdd: BaseFragment = when (homeTabBarItem) {
                    HomeTabBarFragment.HomeTabBarItem.BROWSE -> browseFragment
                    HomeTabBarFragment.HomeTabBarItem.SEARCH -> searchFragment
                    HomeTabBarFragment.HomeTabBarItem.LISTS -> listsFragment
                    HomeTabBarFragment.HomeTabBarItem.PROFILE -> profileFragment
                }

                // Added with the enum name as tag, the tag used by the lookup at the top of this
                // method.
                add(R.id.tab_content_container, fragmentToAdd, homeTabBarItem.name)
            }

            // The tag is updated only once the transaction runs, so code reading the visible tab
            // before then still sees the old one.
            runOnCommit { visibleTabFragmentTag = homeTabBarItem.name }
            // State-loss commits let a tab switch go through even after onSaveInstanceState.
            commitAllowingStateLoss()
        }
    }

    /**
     * Selects through the tab bar, which calls navigateToTab through the listener set in
     * setUpTabBar; nothing happens while the tab bar fragment is absent.
     */
    fun selectTab(homeTabBarItem: HomeTabBarFragment.HomeTabBarItem) {
        homeTabBarFragment?.selectTabItem(homeTabBarItem)
    }

    /**
     * The dialog's positive button calls signOut; the negative button only closes the dialog.
     */
    private fun openSignOutDialog() {
        AlertDialog.Builder(this, R.style.ThemedDialog)
            .setTitle(R.string.settings_dialog_sign_out_confirmation_title_text)
            .setMessage(R.string.settings_dialog_sign_out_confirmation_message_text)
            .setCancelable(false)
            .setPositiveButton(R.string.general_ok_button) { _, _ -> signOut() }
            .setCancelable(true)
            .setNegativeButton(R.string.general_cancel_button, null)
            .show()
    }

    /**
     * With SSO the sign-out happens in another activity, and onActivityResult finishes it; without
     * SSO the session is cleared and the app restarted at once.
     */
    fun signOut() {
        if (VHXApplication.preferences.ssoEnabled) {
            // When SsoManager returns no intent, nothing happens.
            SsoManager.signOutIntent(this)?.let { startActivityForResult(it, SsoManager.SIGN_OUT_REQUEST_CODE) }
        } else {
            VHXApplication.signOut()
            VHXApplication.restart(this)
        }
    }

    /**
     * Stops the player service unless the video detail page is the visible fragment, in which case
     * playback is left to that page.
     */
    override fun onSessionEnding() {
        // findFragment ignores fragments being removed, so a detail page in the middle of closing
        // counts as absent.
        val videoDetailFragment = findFragment<VideoDetailFragment>(supportFragmentManager)
        if (videoDetailFragment == null || !isFragmentVisible(videoDetailFragment)) {
            requestVHXPlayerService { it.stop() }
        }

        super.onSessionEnding()
    }

    /**
     * Guards against stacking dialogs when several deep links arrive before the first request
     * finishes.
     */
    private fun showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.show(this)
        }
    }

    /**
     * Safe to call when no dialog is held; the reference is dropped so the next showLoadingDialog
     * creates a new one.
     */
    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * --------------------------------------------------------------------------------------------
     * DEEP LINKING
     * --------------------------------------------------------------------------------------------
     */
    private fun initBranch() {
        // The callback runs for each Branch session start; only a payload with a collection or
        // video key opens content.
        Branch.sessionBuilder(this).withCallback { referringParams, error ->
            when {
                // Errors are only logged; no navigation happens.
                error != null -> HomeActivity.debugLog("Branch Error: ${error.message}")
                referringParams != null -> {
                    try {
                        val data = when {
                            // Payloads flagged as non-Branch links give null data, so onDeepLink
                            // receives two nulls and returns false.
                            referringParams.has("+non_branch_link") -> null
                            else -> referringParams
                        }

                        // Each id is read only when its key is present; a missing key passes null.
                        // For example, a payload with only "video": 42 calls onDeepLink(null, 42).
                        onDeepLink(data?.takeIf { data.has("collection") }?.getLong("collection"), data?.takeIf { data.has("video") }?.getLong("video"))
                    } catch (e: Exception) {
                        // A malformed payload, such as a non-numeric id, is caught here and only
                        // printed.
                        e.printStackTrace()
                    }
                }
                else -> {
                    // No error
                }
            }
        }.withData(this.intent.data)
            .init()
    }

    /**
     * Common preparation for every deep link: browsing is enabled so the welcome gate is not shown
     * again, any open gate is popped, the stack is cleared and the loading dialog shown before the
     * fetch starts.
     */
    private fun prepareAndNavigate(navigationEvent: () -> Unit) {
        // Set before anything else, so a later onBackPressed or launch does not treat the user as
        // still at the welcome gate.
        VHXApplication.preferences.isBrowsingEnabled = true

        // Only a gate that is added and not being removed is popped, through one pop of the top
        // back stack entry.
        findSubscriptionFragment()?.let {
            if (it.isAdded) {
                // Run before clearNavigationStack, whose pops are posted with delays and happen
                // later.
                supportFragmentManager.popBackStackAllowingStateLoss()
            }
        }

        // Make sure all fragments on the backstack are popped
        clearNavigationStack()

        // Dismissed by the fetch's success or error handler.
        showLoadingDialog()

        // The event runs at once; the stack clearing above is still in progress and is repeated
        // with an end action inside each fetch.
        navigationEvent()
    }

    /**
     * Returns false only when neither id is positive; otherwise it starts navigation and returns
     * true. Ids of zero, negative values and null all count as absent.
     */
    private fun onDeepLink(collectionId: Long?, videoId: Long?): Boolean {
        // Drops the -1 default of getLongExtra and the 0 default of parseExtra.
        val actualCollectionId = collectionId?.takeIf { it > 0 }
        // The same filter is applied to the video id.
        val actualVideoId = videoId?.takeIf { it > 0 }
        when {
            // Nothing to open, so the caller can try another source of ids.
            actualCollectionId == null && actualVideoId == null -> {
                // No dialog is shown and the stack is left untouched on this path.
                return false
            }
            // Only a video id: the video detail page opens directly.
            actualCollectionId == null -> prepareAndNavigate { fetchAndOpenVideo(actualVideoId!!) }
            // Only a collection id: the collection page opens.
            actualVideoId == null -> prepareAndNavigate { fetchAndOpenCollection(actualCollectionId) }
            else -> prepareAndNavigate { fetchAndOpenCollectionAndVideo(actualCollectionId, actualVideoId) }
        }

        // Reached for every case that started navigation.
        return true
    }

    /**
     * The request only checks that the video exists; its response is dropped and a
     * VideoDetailFragment is built from the id alone.
     */
    private fun fetchAndOpenVideo(videoId: Long) {
        // Built against the brand's product at call time.
        VimeoOTTApiClient.product(BrandedManager.brandedProduct)
            .video(videoId)
            .get()
            .map { VideoDetailFragment.newInstance(videoId, isDeepLink = true) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ fragment ->
                                       // Remove the loading dialog once the request completes
                                       dismissLoadingDialog()

                                       // Clear the back stack, then open the video
                                       clearNavigationStack { navigateToFragment(fragment) }
                                   }, {
                                       // On failure the dialog is dismissed and the error logged;
                                       // the back stack has already been cleared by
                                       // prepareAndNavigate.
                                       dismissLoadingDialog()
                                       // Nothing is shown to the user on failure.
                                       debugLog("API Error: ${it.message}")
                                   }).addToContainer(compositeDisposable)
    }

    /**
     * Same flow as fetchAndOpenVideo, checking the collection and then opening its details page.
     */
    private fun fetchAndOpenCollection(collectionId: Long) {
        VimeoOTTApiClient.product(BrandedManager.brandedProduct)
            .collection(collectionId)
            .get()
            .map { CollectionDetailsFragment.newInstance(collectionId) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ fragment ->

                                       // Remove the loading dialog once the request completes
                                       dismissLoadingDialog()

                                       // Clear the back stack, then open the collection
                                       clearNavigationStack { navigateToFragment(fragment) }
                                   }, {
                                       // Failure is handled as in fetchAndOpenVideo.
                                       dismissLoadingDialog()
                                       // Only the error message is logged.
                                       debugLog("API Error: ${it.message}")
                                   }).addToContainer(compositeDisposable)
    }

    /**
     * Checks only the collection; the video id is passed to the collection page to handle.
     */
    private fun fetchAndOpenCollectionAndVideo(collectionId: Long, videoId: Long) {
        VimeoOTTApiClient.product(BrandedManager.brandedProduct)
            .collection(collectionId)
            .get()
            .map { CollectionDetailsFragment.newInstance(collectionId, videoId) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ fragment ->

                                       // Remove the loading dialog once the request completes
                                       dismissLoadingDialog()

                                       // Clear the back stack, then open the collection
                                       clearNavigationStack { navigateToFragment(fragment) }
                                   }, {
                                       // Failure is handled like the other fetches.
                                       dismissLoadingDialog()
                                       // Only the error message is logged.
                                       debugLog("API Error: ${it.message}")
                                   }).addToContainer(compositeDisposable)
    }

    /**
     * --------------------------------------------------------------------------------------------
     * GATE
     * --------------------------------------------------------------------------------------------
     */
    private fun showWelcomeGate() {
        // Called from onCreate before the splash, so this gate lies under it in the same
        // container.
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        // The fade is applied to the transaction before the add, so it is the add that animates.
        LaunchAnimation.FADE.applyToTransaction(fragmentTransaction)

        // The entry is named with the fragment's own stackTag, which is also its tag, so
        // onBackPressed can find it by the entry name.
        with(RoadblockGateFragment()) {
            fragmentTransaction
                .add(R.id.gate_container, this, stackTag)
                .addToBackStack(stackTag)
                .setReorderingAllowed(true)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Added with a back stack entry so hideSplashScreenIfVisible can remove it with one inclusive
     * pop by name.
     */
    private fun showSplashScreen() {
        // State-loss commit, because this runs during onCreate before any state could be restored.
        with(SplashScreenFragment()) {
            supportFragmentManager.beginTransaction()
                .also { LaunchAnimation.FADE.applyToTransaction(it) }
                .add(R.id.gate_container, this, SPLASH_SCREEN_TAG)
                .addToBackStack(SPLASH_SCREEN_TAG)
                .setReorderingAllowed(true)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Removes the splash SPLASH_SCREEN_DURATION after a resume that finds it still present.
     */
    private fun hideSplashScreenIfVisible() {
        // A splash already popped, or never added, makes this a no-op; each resume while it
        // remains posts another timed pop.
        if (supportFragmentManager.findFragmentByTag(SPLASH_SCREEN_TAG) == null) {
            return
        }
        // Remove the SplashScreenFragment once SPLASH_SCREEN_DURATION has passed
        VHXApplication.uiHandler.postDelayed({
            // The state check skips the pop when state is saved; the splash then stays until a
            // later resume posts another pop.
            try {
                // With POP_BACK_STACK_INCLUSIVE, all entries above the splash entry are popped
                // along with it.
                supportFragmentManager.takeIf { !it.isStateSaved }?.popBackStack(SPLASH_SCREEN_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            } catch (e: Exception) {
                // Any failure of the pop is reported to analytics rather than crashing.
                AnalyticsClient.logException(e)
            }
        }, SPLASH_SCREEN_DURATION)
    }

    /**
     * Runs only when the tab bar fragment exists; it wires tab selection, restores the tab and
     * starts the lists badge.
     */
    private fun setUpTabBar(savedInstanceState: Bundle?) = homeTabBarFragment?.run {
        // Each tab tap goes through navigateToTab.
        setOnTabSelectedListener { navigateToTab(it) }

        // A saved name that does not match any enum value falls back to BROWSE.
        selectTabItem(
            savedInstanceState?.getString(CURRENT_TAB_TAG)?.let { HomeTabBarFragment.HomeTabBarItem.findByName(it) }
                ?: HomeTabBarFragment.HomeTabBarItem.BROWSE
        )

        // Show the badge on the lists tab unless the offline tab of the lists page is visible
        val listsTabItem = HomeTabBarFragment.HomeTabBarItem.LISTS
        // No observable for the tab means no badge subscription is made.
        NotificationBadgeManager.getBadgeObservable(listsTabItem)?.let { observer ->
            observer.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { },
                    onNext = { showBadge ->
                        val isOfflineTabVisible = (getVisibleTabFragment() as? ListsFragment)
                            ?.let { it.selectedTabIndex == ListsPagerAdapter.Tab.OFFLINE.index } ?: false
                        if (!isOfflineTabVisible && showBadge) {
                            // Shown only when there is something to badge and the user is not
                            // already on the lists page's offline tab.
                            showNotificationBadge(listsTabItem)
                        } else {
                            // Also hides the badge whenever the offline tab is visible, even if
                            // the observable emits true.
                            hideNotificationBadge(listsTabItem)
                        }
                    }
                ).addToContainer(badgeDisposables)
        }
    }

    // Finds the first gate fragment that is not being removed
    fun findSubscriptionFragment(): GateFragment? = supportFragmentManager.fragments.filterIsInstance<GateFragment>().firstOrNull { !it.isRemoving }

    /**
     * Opens the gate only when no other gate is present, so a second call while a gate is up does
     * nothing. The default animations fade in on enter and fade out on pop.
     */
    fun showGateFragment(gateFragment: GateFragment, overrideAnimations: IntArray = intArrayOf(R.anim.fade_in, 0, 0, R.anim.fade_out)) {
        // Gates being removed are ignored by findSubscriptionFragment, so a new gate can open
        // during the previous gate's exit.
        if (findSubscriptionFragment() == null) {
            // The gate's stackTag is used as both fragment tag and entry name.
            navigateToFragment(gateFragment, gateFragment.stackTag, overrideAnimations)
        }
    }

    /**
     * Picks which gate to open from the login state and stored receipt data.
     */
    fun launchAccessGate(launchAnimation: LaunchAnimation = LaunchAnimation.FADE) {
        // When sign-up is disabled a logged-in user gets the expiry message instead of any gate.
        if (Branded.disableSignUp && VHXApplication.preferences.isLoggedIn) {
            // No gate is opened and the animation is not stored.
            AccessApiClient.showSubscriptionExpiredMessage(this)
            return
        }
        // Stored before the gate is chosen, so it holds the animation of the last attempt that got
        // this far.
        gateFragmentLaunchAnimation = launchAnimation

        with(
            when {
                // Logged out: the welcome/roadblock gate.
                !VHXApplication.preferences.isLoggedIn -> RoadblockGateFragment()
                // Logged in with no unsent receipt: the subscription gate; with a stored receipt,
                // sign-in resumes at associating that receipt.
                VHXApplication.preferences.unsentReceiptData == null -> SubscriptionGateFragment()
                else -> AuthGateFragment.newInstance(AuthGateFragment.FirstStep.RESUME_ASSOCIATION)
            }
        ) {
            // The launch animation's array replaces the gate's default fade animations.
            showGateFragment(this, launchAnimation.animationArray)
        }
    }

    /**
     * Checks permissions in the background and opens a gate only for an expired subscription;
     * logged-out users are not checked.
     */
    fun launchSubscriptionGateIfNeeded(launchAnimation: LaunchAnimation = LaunchAnimation.FADE) {
        // Does nothing for a logged-out user.
        if (VHXApplication.preferences.isLoggedIn) {
            // The subscription lives in compositeDisposable, so onStop cancels a pending check.
            AccessApiClient.updateUserPermissions()
                .subscribe { status, _ ->
                    if (status == SubscriptionStatus.EXPIRED) {
                        // Only the EXPIRED status acts; when sign-up is disabled the message is
                        // shown instead of a gate.
                        if (!Branded.disableSignUp) {
                            // launchAccessGate does its own checks and does nothing if a gate is
                            // already open.
                            launchAccessGate(launchAnimation)
                        } else {
                            // The same message launchAccessGate shows when sign-up is disabled.
                            AccessApiClient.showSubscriptionExpiredMessage(this)
                        }
                    }
                }.addTo(compositeDisposable)
        }
    }

    /**
     * Compares identity with the fragment of the top back stack entry, or with the visible tab
     * when the stack is empty.
     */
    fun isFragmentVisible(fragment: Fragment): Boolean {
        return fragment == getVisibleFragment()
    }

    // We can have more than one fragment behind the current one at a time, we are most interested in the visible one
    // We can pass the startIndex that will temporally override the stack index value, if we need to find a fragment behind another
    // By default we pass stack index as the last entry in back stack
    fun findFragmentBehind(fragment: Fragment, startIndex: Int = supportFragmentManager.backStackEntryCount - 1): Fragment? {
        // Walks entries from startIndex down, skipping the given fragment and entries whose tag
        // does not resolve to a BaseFragment. Example: stack [Collection, Video] and fragment =
        // Video gives index 1 skipped, then index 0 returns Collection.
        return if (startIndex >= 0) {
            (supportFragmentManager.findFragmentByTag(supportFragmentManager.getBackStackEntryAt(startIndex).name) as? BaseFragment).let {
                when {
                    // Recursion ends when the index goes below zero.
                    it == null || it == fragment -> findFragmentBehind(fragment, startIndex - 1)
                    else -> it
                }
            }
        } else {
            // Below the bottom of the stack, the visible tab fragment is what lies behind.
            getVisibleTabFragment()
        }
    }

    /**
     * The top back stack entry's fragment, or the visible tab when the stack is empty.
     */
    private fun getVisibleFragment(): Fragment? = supportFragmentManager.backStackEntryCount.minus(1).let {
        // An entry whose name is not a fragment tag gives null here.
        when {
            // Example: three entries give index 2, whose name is looked up as a tag.
            it >= 0 -> supportFragmentManager.findFragmentByTag(supportFragmentManager.getBackStackEntryAt(it).name)
            else -> getVisibleTabFragment()
        }
    }

    // region --- NAVIGATION ------------------------------------------------------------------------------------------
    override fun onBackPressed() {
        // Debounces presses right after a navigateTo commit, so a fast back cannot pop a fragment
        // whose enter transaction is still running.
        if (System.currentTimeMillis() - lastFragmentCommit < BACK_DISABLED_DURATION) {
            // The press is dropped, not queued.
            return
        }

        // Null when no tab is visible; then the activity stack is used.
        val visibleTabFragmentManager = getVisibleTabFragment()?.childFragmentManager
        // A gate that is added, or a video detail page that is not collapsed, means back belongs
        // to the activity stack rather than the tab's child stack.
        val isInSubscriptionFlow = findFragment<GateFragment>(supportFragmentManager).let {
            when {
                // A gate found but not yet added falls through to the video check.
                it?.isAdded == true -> true
                else -> findFragment<VideoDetailFragment>(supportFragmentManager)?.let { playerFragment -> !playerFragment.isCollapsed() } ?: false
            }
        }

        // Outside a gate or expanded player, the visible tab's own child stack is popped first.
        if (!isInSubscriptionFlow && visibleTabFragmentManager != null && visibleTabFragmentManager.backStackEntryCount > 0) {
            // Give the tab fragment priority, pop the visible tab's fragment manager if it has entries
            visibleTabFragmentManager.popBackStackAllowingStateLoss()
        } else {
            // Back goes to the top activity-level entry, or finishes when none remains.
            with(supportFragmentManager) {
                // The entry name is the fragment tag, as set by navigateTo and the gate and splash
                // adders.
                val stackIndex = backStackEntryCount - 1
                when {
                    // If the backstack is not empty we need to know the handled value to know if we can handle it
                    stackIndex >= 0 -> {
                        // Null when the entry name has no matching fragment; then handled is false
                        // and the entry is popped.
                        val backStackFragment = findFragmentByTag(getBackStackEntryAt(stackIndex).name)
                        // A BaseFragment returning true consumes the press and keeps its entry.
                        val handled = (backStackFragment as? BaseFragment)?.onBackPressed() ?: false

                        (backStackFragment as? AuthenticationObserver)?.also(this@HomeActivity::unregisterAuthenticationObserver)

                        // Only an unhandled press pops the entry.
                        if (!handled) {
                            // Dismissing the welcome gate counts as choosing to browse, so
                            // shouldShowWelcomeGate is false from now on.
                            if (backStackFragment is RoadblockGateFragment) {
                                // Leaving the welcome gate enables browsing
                                VHXApplication.preferences.isBrowsingEnabled = true
                            }
                            // Pops the top entry through the state-loss extension.
                            popBackStackAllowingStateLoss()
                        }
                    }
                    // If the backstack is empty, we can call onBackPressed() on the active fragment
                    // Else: finish activity.
                    else -> getVisibleFragment()?.let { it as? BaseFragment }.also { if (!(it?.onBackPressed() ?: false)) finish() }
                }
            }
        }
    }
    // endregion NAVIGATION

    private fun setFragmentResultListeners() {
        // The access gates report a finished sign-in here.
        supportFragmentManager.setFragmentResultListener(StepGateFragment.AUTH_RESULT, this) { _, _ -> onSignInCompleted() }
        // One key carries every concurrent-viewing and device-management result; the action is
        // read from "concurrent_action_key", and unknown actions are ignored.
        supportFragmentManager.setFragmentResultListener("concurrent_view", this) { _, data ->
            when (data.getString("concurrent_action_key")) {
                // region RESPONSE
                "action_cancel" -> concurrentViewingDialog = null
                "action_manage_devices" -> with(ManageDevicesDialog()) {
                    // The manage-devices dialog opens while concurrentViewingDialog is kept for a
                    // later "manage_devices_cancel".
                    show(supportFragmentManager, stackTag)
                }
                "action_try_again" -> {
                    // Retries with the kept dialog's video id and trailer flag; nothing is retried
                    // when no dialog is kept.
                    concurrentViewingDialog?.also { dialog ->
                        retryVideoPlayback(dialog.videoId, dialog.isTrailer)
                    }
                    // Cleared after the retry, so a second try-again result does nothing.
                    concurrentViewingDialog = null
                }
                // endregion RESPONSE
                // region DEVICES
                "device_count" -> {
                    // -1 marks an absent count, passed on as null; any other value, 0 included, is
                    // kept.
                    val deviceCount = data.getInt("device_count", -1).let { count -> if (count == -1) null else count }
                    // A missing key reads as 0 and a missing flag as false, by Bundle defaults.
                    val videoId = data.getLong("video_id")
                    // Decides both the trailer pop below and whether a later retry opens a new
                    // trailer.
                    val isTrailer = data.getBoolean("is_trailer")

                    // If this is a trailer, close the trailer before opening the Concurrent Viewing Dialog
                    if (isTrailer) {
                        // The trailer's entry is popped inclusively, so the dialog does not open
                        // over the trailer.
                        data.getString("source_tag")?.let { sourceTag ->
                            supportFragmentManager.popBackStack(sourceTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        }
                    }

                    // Replaces any earlier dialog reference; the new dialog is what later results
                    // refer to.
                    concurrentViewingDialog = ConcurrentViewingDialog.newInstance(deviceCount, videoId, isTrailer)
                        .apply {
                            // Shown under its stackTag, keeping it separate from back stack
                            // entries.
                            show(supportFragmentManager, stackTag)
                        }
                }
                "manage_devices_signed_out" -> {
                    // Signing out other devices is followed on the main thread by the
                    // manage-devices error handler or the concurrent-dialog success handler.
                    AccessApiClient.revokeOtherDevicesToken()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onError = HomeActivityManageDevicesErrorHandler(this@HomeActivity),
                            onSuccess = HomeActivityConcurrentDialogHandler(this@HomeActivity)
                        ).addTo(compositeDisposable)
                }
                "manage_devices_cancel" -> concurrentViewingDialog?.also { dialog -> dialog.show(supportFragmentManager, dialog.stackTag) }
                // endregion DEVICES
            }
        }
    }

    /**
     * A full video restarts the player of the existing detail page, or does nothing without one; a
     * trailer opens a new trailer page.
     */
    internal fun retryVideoPlayback(videoId: Long, isTrailer: Boolean) {
        // Only non-trailers reuse the existing page.
        if (!isTrailer) {
            // Find the visible fragment and start its player afresh (the stream limit had it destroyed)
            findFragment<VideoDetailFragment>(supportFragmentManager)?.also { it.startPlayer() } ?: return
        } else {
            // navigateToFragment reuses any existing VideoDetailFragment, loading the trailer's
            // arguments into it instead of adding a page.
            navigateToFragment(VideoDetailFragment.newInstanceForTrailer(videoId))
        }
    }

    /**
     * Closes the video if it is on top, then after SHOW_PURCHASE_DIALOG_DELAY asks a TVOD details
     * page to open its purchase dialog.
     */
    fun closeVideoAndOpenPurchaseDialog() {
        // Only a video on top of the stack is popped; a video lower in the stack stays.
        if (getVisibleFragment() is VideoDetailFragment) {
            // The pop is asynchronous, which is one reason the purchase step is delayed.
            supportFragmentManager.popBackStackAllowingStateLoss()
        }

        // After 300 ms the fragment list reflects the pop.
        VHXApplication.uiHandler.postDelayed({
            // When several TVOD pages exist, the loop keeps the last one in fragment-manager
            // order.
            var tvodDetailsFragment: TvodDetailsFragment? = null

            // Scans all top-level fragments.
            for (fragment in supportFragmentManager.fragments) {
                (fragment as? TvodDetailsFragment)?.also {
                    // Overwritten on each match.
                    tvodDetailsFragment = it
                }
            }

            // No TVOD page means no dialog.
            tvodDetailsFragment?.triggerPurchaseDialog()
        }, SHOW_PURCHASE_DIALOG_DELAY)
    }

    /**
     * Routes a destination through reuse rules, then by connectivity. A video reuses the existing
     * detail page. A collection reuses a non-category collection page on the stack. Otherwise
     * navigateTo adds a page.
     */
    fun navigateToFragment(destination: Fragment, fragmentTag: String? = null, overrideAnimations: IntArray? = null) {
        // Runs for every navigation, including reused pages.
        billingViewModel.refreshUnsentReceiptData()
        // Also picks the offline branch below.
        val isVideoDetail: Boolean = destination is VideoDetailFragment
        // The reuse rules cover only video and collection details; any other destination goes
        // straight to the connectivity check.
        when {
            // Only one video detail page exists at a time, found by the fixed tag navigateTo gives
            // it.
            isVideoDetail -> {
                // The fixed tag used for every VideoDetailFragment.
                val videoDetailFragment = supportFragmentManager.findFragmentByTag("tv.vhx.video.VideoDetailFragment") as? VideoDetailFragment
                // An existing page takes the new arguments and no page is added.
                if (videoDetailFragment != null) {
                    // A destination without arguments leaves the existing page unchanged.
                    if (destination.arguments != null) {
                        // Hands the whole arguments bundle to the existing page.
                        videoDetailFragment.loadNewVideo(destination.arguments!!)
                    }
                    // Returns before the connectivity check, so a reused page opens even offline.
                    return
                }
            }
            // A collection prefers reusing a non-category collection page.
            destination is CollectionDetailsFragment -> {
                // If there is a non-category collection fragment in the back stack, load the new collection into it.
                val navFragmentStackIndex = supportFragmentManager.backStackEntryCount - 1
                // Entries whose fragment is not a collection page, or is a category page, are
                // skipped.
                for (i in navFragmentStackIndex downTo 0) {
                    // Relies on entry names matching fragment tags.
                    val backStackFragment = supportFragmentManager.findFragmentByTag(supportFragmentManager.getBackStackEntryAt(i).name) as? CollectionDetailsFragment
                    // Null when the entry's fragment is of another type.
                    if (backStackFragment != null) {
                        // Category pages are never reused for another collection.
                        if (!backStackFragment.isCategoryFragment) {
                            // A destination without arguments leaves the page unchanged.
                            if (destination.arguments != null) {
                                // The found page loads the new collection.
                                backStackFragment.loadCollection(destination.arguments!!)
                            }

                            // Pops the video entry and everything above it, exposing the reused
                            // collection; it returns without adding the destination.
                            supportFragmentManager.popBackStack("tv.vhx.video.VideoDetailFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                            // The destination fragment itself is never added in this case.
                            return
                        }
                    }
                }

                // If we couldn't find a CollectionDetailsFragment in the backstack, clear the video details off the backstack
                supportFragmentManager.popBackStackImmediate("tv.vhx.video.VideoDetailFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }

        // Online, the destination is always added.
        if (ConnectivityHelper.hasNetworkAccess) {
            // Adds the page with the caller's tag and animations.
            navigateTo(destination, fragmentTag, overrideAnimations)
        } else if (!isVideoDetail) {
            // Offline, non-video pages are refused with a connectivity toast.
            VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
        } else {
            // Offline, the video can only be opened if it has been downloaded
            val videoId = destination.arguments?.getLong("VideoDetail.videoId") ?: return
            // Offline, a video opens only if its download completed; a lookup error does nothing.
            offlineContentApi.hasCompleted(videoId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onSuccess = { hasCompleted ->
                        if (hasCompleted) {
                            // Navigates only after the download check passes.
                            navigateTo(destination, fragmentTag, overrideAnimations)
                        } else {
                            // Same toast as for non-video pages offline.
                            VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                        }
                    },
                    onError = { }
                ).addToContainer(compositeDisposable)
        }
    }

    /**
     * Adds the destination on top of the current visible fragment with a back stack entry named
     * like its tag.
     */
    private fun navigateTo(destination: Fragment, stackTag: String? = null, animations: IntArray? = null) {
        // Nothing is committed while the activity is finishing.
        if (isFinishing) {
            return
        }

        // Gates go into the gate container; all other pages go into the main container.
        val containerId = if (destination is GateFragment) R.id.gate_container else R.id.container
        // Reordering lets the add and hide below be optimized as one transaction.
        val fragmentTransaction = supportFragmentManager.beginTransaction().setReorderingAllowed(true)

        (animations ?: DEFAULT_NAV_ANIMATIONS).also {
            // Any array passed in needs four entries: enter, exit, pop enter, pop exit.
            fragmentTransaction.setCustomAnimations(it[0], it[1], it[2], it[3])
        }

        // Stamped before the commit, starting the onBackPressed debounce.
        lastFragmentCommit = System.currentTimeMillis()
        (destination as? AuthenticationObserver)?.also(::registerAuthenticationObserver)

        // Every video page gets the fixed tag navigateToFragment searches for, whatever tag the
        // caller passed.
        @Suppress("NAME_SHADOWING") val stackTag = if (destination is VideoDetailFragment) "tv.vhx.video.VideoDetailFragment" else stackTag
        // The same value names both the fragment and its entry, the mapping the back stack lookups
        // rely on.
        fragmentTransaction.add(containerId, destination, stackTag)
            .addToBackStack(stackTag)

        // The previous top fragment is read before this commit runs.
        getVisibleFragment()?.let {
            // A TVOD gate leaves the page beneath visible; every other destination hides it.
            fragmentTransaction.hide(if (destination is TvodGateFragment) return@let else it)
        }

        // State-loss commit, so navigation still happens after onSaveInstanceState.
        fragmentTransaction.commitAllowingStateLoss()
    }

    // region --- AUTHENTICATION OBSERVERS ------------------------------------------------------------------------------------------
    private fun registerAuthenticationObservers() {
        // Every top-level fragment implementing the interface is collected; child fragments inside
        // tabs are not.
        authenticationObservers.addAll(supportFragmentManager.fragments.filterIsInstance<AuthenticationObserver>())
        // The lists tab is always registered, even before it has been added.
        registerAuthenticationObserver(listsFragment)
    }

    /**
     * Also called from navigateTo, so pages added while resumed receive sign-in changes at once.
     */
    private fun registerAuthenticationObserver(authenticationObserver: AuthenticationObserver) {
        authenticationObservers.add(authenticationObserver)
    }

    /**
     * Called on pause; resume collects the observers again.
     */
    private fun unregisterAuthenticationObservers() {
        authenticationObservers.clear()
    }

    /**
     * Used by onBackPressed on the top back stack fragment.
     */
    private fun unregisterAuthenticationObserver(authenticationObserver: AuthenticationObserver) {
        authenticationObservers.remove(authenticationObserver)
    }
    // endregion AUTHENTICATION OBSERVERS

    /**
     * Use this function to clear the activity of all fragments on the back stack, popping each entry with a delay.
     * Runs an optional end action once all pops have run.
     *
     * @param endAction optional action which can be run post clearing all the fragments
     *
     */
    private fun clearNavigationStack(endAction: () -> Unit = {}) {
        // The entry count is read once; each scheduled pop removes one entry. Example: three
        // entries and two detail fragments give delays [250, 250]; pops run at 0, 250 and 0 ms
        // (index 2 has no delay), and the end action runs at 500 ms.
        val size = supportFragmentManager.backStackEntryCount

        // Delays for popping the detail fragments
        val navigationDelays = supportFragmentManager.fragments.filter { it is VideoDetailFragment || it is CollectionDetailsFragment }.asReversed().map {
            // The filter only keeps detail fragments, so each delay is 250.
            return@map if (it is VideoDetailFragment || it is CollectionDetailsFragment) 250L else 0L
        }

        // Pop every back stack entry
        repeat(size) {
            // The first pop always runs without delay.
            val delay = when (it) {
                // Index 0 runs at once.
                0 -> 0L
                else -> navigationDelays.getOrElse(it) { 0L }
            }

            // Posted on popBackStackHandler, so onSaveInstanceState can cancel these pops.
            popBackStackHandler.postDelayed({ supportFragmentManager.popBackStackAllowingStateLoss() }, delay)
        }

        // The end action waits for the sum of all delays, not for the pops to finish.
        popBackStackHandler.postDelayed({ endAction() }, navigationDelays.sum())
    }

    /**
     * Returns the first fragment of type T that is not being removed, searching only the given
     * manager's direct fragments.
     */
    private inline fun <reified T : Fragment> findFragment(fragmentManager: FragmentManager): T? =
        fragmentManager.fragments.filterIsInstance<T>().firstOrNull { !it.isRemoving }

    // endregion NAVIGATION

    private fun handleIntent(intent: Intent) {
        // Extras take priority; the intent's data URI is parsed only when extras open nothing.
        if (!openFromExtras(intent)) {
            // Its result is not used.
            openFromIntentData(intent)
        }
    }

    /**
     * Open intent from the extras bundle of the intent. This may be a search intent or a deep linked content item.
     */
    private fun openFromExtras(intent: Intent): Boolean =
        intent.extras?.let {
            // Notification payload fields are merged into the intent extras before the launch
            // extras are read.
            intent.putExtras(it.parseNotificationData())

            // A search intent is consumed even when the query is missing; nothing is opened in
            // that case.
            return@let when (Intent.ACTION_SEARCH == intent.action) {
                // If intent is a search intent
                true -> {
                    // The query is passed to the search page at once, before the tab is shown.
                    it.getString(SearchManager.QUERY)?.also { query ->
                        searchFragment.search(query)
                        // Posted so the tab bar is set up first; the search tab then shows the results.
                        VHXApplication.uiHandler.post { selectTab(HomeTabBarFragment.HomeTabBarItem.SEARCH) }
                    }
                    // Returning true stops handleIntent from parsing the data URI.
                    true
                }
                // If content deep link
                else -> {
                    // -1 means absent and is filtered out by onDeepLink.
                    val videoId = intent.getLongExtra(LAUNCH_VIDEO_EXTRA, -1)
                    // Same default as the video extra.
                    val collectionId = intent.getLongExtra(LAUNCH_COLLECTION_EXTRA, -1)
                    // The extras are removed only when navigation started.
                    when {
                        // onDeepLink starts the navigation and reports whether there was anything
                        // to open.
                        onDeepLink(collectionId, videoId) -> {
                            // Removing the ids means a later handleIntent on the same Intent
                            // object, such as after setIntent, does not open the content again.
                            intent.removeExtra(LAUNCH_VIDEO_EXTRA)
                            // Both ids are removed, even when only one was set.
                            intent.removeExtra(LAUNCH_COLLECTION_EXTRA)
                            // Consumed, so the data URI is not parsed.
                            true
                        }
                        else -> false
                    }
                }
            }
        } ?: false

    /**
     * Open intent from the data of the intent. This may be a deep linked content item.
     */
    private fun openFromIntentData(intent: Intent): Boolean {
        // Parse the content ids from the URL, the id follows its key
        return (intent.dataString)?.let { link ->
            fun parseExtra(paths: List<String?>, extraKey: String): Long =
                paths.mapIndexed { index, path -> path.takeIf { paths.getOrNull(index - 1) == extraKey } }
                    .mapNotNull { it?.toLongOrNull() }.lastOrNull() ?: 0

            // Example: segments "collection", "12", "video", "34" give collection 12 and video 34;
            // a key with no numeric value after it gives 0, and repeated keys keep the last
            // number.
            val paths = link.split('/', '=', '?', '&')
            // Zero ids count as absent, so a URI with no ids returns false.
            onDeepLink(
                parseExtra(paths, "collection"),
                parseExtra(paths, "video")
            )
        } ?: false
    }

    /**
     * The emitted value is ignored; the stored refresh token decides whether the session-ended
     * dialog opens.
     */
    private val invalidRefreshTokenObserver = Observer<String?> {
        // Shown only when the stored refresh token equals the INVALID_REFRESH_TOKEN marker.
        if (INVALID_REFRESH_TOKEN == VHXApplication.preferences.privateOAuthToken?.refreshToken) {
            // Shown under its own stackTag through the fragment manager.
            with(SessionEndedDialog()) {
                // Not added to the back stack.
                show(supportFragmentManager, stackTag)
            }
        }
    }

    /**
     * Goes through a confirmation dialog rather than signing out directly.
     */
    fun signOutPressed() {
        // The dialog's OK button calls signOut.
        openSignOutDialog()
    }

    /**
     * Clears downloads when a different user signs in, then posts the new login state to every
     * registered observer.
     */
    fun onSignInCompleted() {
        // Only a transition from signed out counts, and only when the stored previous email
        // differs from the current one; the same user signing back in keeps their downloads.
        if (!isAuthenticated && VHXApplication.preferences.previousEmail != VHXApplication.preferences.userEmail) {
            // A different user signed in, clear the downloads and offline content
            DLManager.clearDownloads()
            // Downloads and cached offline content are cleared together.
            VimeoOTTApiClient.clearOfflineContent()
        }

        // Updated before the post, so every observer sees the same value.
        isAuthenticated = VHXApplication.preferences.isLoggedIn

        // Posted, so observers run after the current result callback returns and see the set as it
        // is at that time; while paused the set is empty.
        VHXApplication.uiHandler.post {
            // Each observer is called once, because the set holds no duplicates.
            for (authenticationObserver in authenticationObservers) {
                // Observers get the new state as a boolean.
                authenticationObserver.onAuthenticateStateChanged(isAuthenticated)
            }
        }
    }

    /**
     * Sets up the cast button only when Play services are available and the menu item's action
     * view is a MediaRouteButton.
     */
    fun setUpMediaRouteButton(menu: Menu, menuItemId: Int) {
        // Any exception, including a missing menu item, is logged and the button left unset.
        try {
            // Checked with the application context.
            val playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext)

            // Any status other than SUCCESS leaves the menu item unchanged.
            if (playServicesStatus == ConnectionResult.SUCCESS) {
                // Null when the item's action view is of another type.
                val castButton = (menu.findItem(menuItemId).actionView as? MediaRouteButton)
                // Only a MediaRouteButton is set up by the factory.
                if (castButton != null) {
                    // Set up with the button's own context.
                    CastButtonFactory.setUpMediaRouteButton(castButton.context, menu, menuItemId)
                }
            }
        } catch (e: Exception) {
            // Logged with the exception attached.
            debugLog("setUpMediaRouteButton()", e)
        }
    }

    /**
     * Gets the current height of the tab bar for the activity
     *
     * @return The current height of the tab bar + the height of castMiniController if it is visible
     */
    fun getTabBarHeight(): Int {
        // Looked up by its view id in this activity's layout.
        val castMiniControllerFragment: Fragment? = supportFragmentManager.findFragmentById(R.id.castMiniController)
        // Example: a bar height of 150 with a visible controller view 180 high gives 330.
        return when {
            // A controller whose view is gone or invisible adds nothing.
            castMiniControllerFragment != null && castMiniControllerFragment.view?.visibility == View.VISIBLE -> {
                // Both values are in the same units as Device.actionBarHeight.
                Device.actionBarHeight + castMiniControllerFragment.view!!.height
            }
            else -> Device.actionBarHeight
        }
    }

    /**
     * Compares the unlocked TVOD count from before the request with the refreshed list, for the
     * lists-tab badge.
     */
    private fun fetchPurchases() {
        // Logged-out users are not checked.
        if (VHXApplication.preferences.isLoggedIn) {
            // The snapshot is taken before the request starts.
            val existingTvodCount = TvodManager.unlockedTvodsCount()
            // The subscription is cancelled by onStop with the rest of compositeDisposable.
            VimeoOTTApiClient.TvodApiClient.unlockedTvods()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onSuccess = {
                        if (TvodManager.unlockedTvodsCount() != existingTvodCount) {
                            // Only logs the change; the action below gets the snapshot count
                            // either way.
                            HomeActivity.debugLog("Unlocked TVOD count changed")
                        }
                        HomeActivityFetchPurchasesAction(existingTvodCount).invoke(it)
                    },
                    onError = { }
                ).addTo(compositeDisposable)
        }
    }

    /*
     * Video Player Callbacks
     */
    override fun onSessionStarted() {
        // The parent handles the session first.
        super.onSessionStarted()
        // The visible tab is told to recompute its layout against getTabBarHeight.
        getVisibleTabFragment()?.also { it.onTabBarHeightChanged() }
    }

    /**
     * The parent handles the session end first.
     */
    override fun onSessionEnded() {
        // Runs the parent's handling before notifying the tab.
        super.onSessionEnded()
        // Same notification as on session start.
        getVisibleTabFragment()?.also { it.onTabBarHeightChanged() }
    }
}
