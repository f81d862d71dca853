/*
 * Shows three lists under tabs and keeps them filled from three sources. Purchases and downloads
 * come from observed streams held in disposables, which loadLists replaces as a whole on first
 * view and whenever the sign-in state changes. My List is a one-shot request held on its own, so
 * it can be redone alone after a list action or on return to the foreground. Results go to the
 * pager adapter, which exists only between onViewCreated and onDestroyView, so every write goes
 * through a nullable reference. The lists badge is cleared whenever the downloads page is in view.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.valrebex.player.ott.models.Item
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.debugLog
import tv.vhx.extension.lazyBind
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.home.NotificationBadgeManager
import tv.vhx.home.openItem
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Device
import tv.vhx.util.download.manager.offlineContentApi

/**
 * The lists tab: the user's My List, purchases and downloads, one page each.
 */
class ListsFragment : BaseFragment(), AuthenticationObserver, EmptyListViewHolder.ActionListener {

    /**
     * Falls back to the My List index while there is no pager, e.g. before the view exists.
     */
    val selectedTabIndex: Int
        get() = pager?.currentItem ?: ListsPagerAdapter.Tab.MY_LIST.index

    private val tabLayout: TabLayout? by lazyBind(R.id.lists_tab_bar)
    private val pager: ViewPager? by lazyBind(R.id.lists_pager)
    private var pagerAdapter: ListsPagerAdapter? = null

    /**
     * Holds the purchase and download streams; it is cleared rather than disposed, so loadLists
     * can reuse it.
     */
    private val disposables = CompositeDisposable()
    /**
     * Kept apart from disposables so loadMyList can cancel and restart My List without dropping
     * the other streams.
     */
    private var myListDisposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_lists, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pagerAdapter = ListsPagerAdapter(view.context, this, ::onItemAction)
        pager?.adapter = pagerAdapter
        tabLayout?.setupWithViewPager(pager)
        pager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                clearBadgeIfOfflineVisible()
            }
        })
        updateBottomPadding()
        loadLists()
    }

    override fun onDestroyView() {
        // Stops all streams before the adapter is dropped; nulling the adapter afterwards makes
        // any remaining call on it do nothing.
        disposables.clear()
        myListDisposable?.dispose()
        pagerAdapter = null
        super.onDestroyView()
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()
        clearBadgeIfOfflineVisible()
        // Fetches My List again and redraws every page, so rows and placeholders reflect state
        // that changed while the app was away.
        loadMyList()
        pagerAdapter?.refresh()
    }

    override fun onTabBarHeightChanged() {
        super.onTabBarHeightChanged()
        updateBottomPadding()
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // Only with a view, because loadLists writes into the adapter made in onViewCreated.
        if (view != null) loadLists()
    }

    override fun onExploreBtnClicked() {
        homeActivity?.selectTab(HomeTabBarFragment.HomeTabBarItem.BROWSE)
    }

    override fun onSignUpBtnClicked() {
        homeActivity?.launchAccessGate()
    }

    private fun onItemAction(tab: ListsPagerAdapter.Tab, action: VHXListItemHolder.ItemAction) {
        when (action) {
            is VHXListItemHolder.ItemAction.Selected -> homeActivity?.openItem(action.item)
            is VHXListItemHolder.ItemAction.MyList -> loadMyList()
            else -> {
                // Downloads and purchases are observed, so they update by themselves.
            }
        }
    }

    private fun clearBadgeIfOfflineVisible() {
        // isHidden covers the fragment being hidden by its host while another tab shows.
        if (!isHidden && selectedTabIndex == ListsPagerAdapter.Tab.OFFLINE.index) {
            NotificationBadgeManager.updateShowBadgeForLibrary(false)
        }
    }

    private fun updateBottomPadding() {
        // Falls back to the action bar height when there is no home activity to ask.
        pagerAdapter?.setBottomPadding(homeActivity?.getTabBarHeight() ?: Device.actionBarHeight)
    }

    private fun loadLists() {
        // Drops the previous subscriptions so repeated calls don't stack observers of the same
        // table and downloads.
        disposables.clear()
        loadMyList()

        // Purchases are synced from the server into the local table, which the page shows.
        if (VHXApplication.preferences.isLoggedIn) {
            // Only the sync's side effect matters: its result is ignored, and the page is fed by
            // the table observed below.
            VimeoOTTApiClient.TvodApiClient.unlockedTvods()
                .subscribeBy(onError = { debugLog("[ERROR] Syncing purchases", it) })
                .addTo(disposables)
        }
        // On error the page gets an empty list, so it shows its placeholder instead of a spinner
        // that never ends.
        VHXApplication.database.tvodDao().getAllAsFlowable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { pagerAdapter?.setItems(ListsPagerAdapter.Tab.PURCHASES, emptyList()) },
                onNext = { pagerAdapter?.setItems(ListsPagerAdapter.Tab.PURCHASES, it) }
            ).addTo(disposables)

        offlineContentApi.getAll()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { pagerAdapter?.setItems(ListsPagerAdapter.Tab.OFFLINE, emptyList()) },
                onNext = { pagerAdapter?.setItems(ListsPagerAdapter.Tab.OFFLINE, it) }
            ).addTo(disposables)
    }

    private fun loadMyList() {
        // Cancels any request still running so an older answer can't overwrite a newer one.
        myListDisposable?.dispose()
        if (!VHXApplication.preferences.isLoggedIn) {
            // Signed out, an empty list shows the placeholder rather than a spinner.
            pagerAdapter?.setItems(ListsPagerAdapter.Tab.MY_LIST, emptyList())
            return
        }
        myListDisposable = VimeoOTTApiClient.brandedProductApiClient.myListManager.myList()
            .map<List<Item>> { it.items }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    debugLog("[ERROR] Loading My List", it)
                    pagerAdapter?.setItems(ListsPagerAdapter.Tab.MY_LIST, emptyList())
                },
                onSuccess = { pagerAdapter?.setItems(ListsPagerAdapter.Tab.MY_LIST, it) }
            )
    }
}
