/*
 * Runs the TV home: a BrowseSupportFragment whose PageRow headers open Browse, Search, Library and
 * Settings through PageFactory. navigateToFragment stacks each other screen over the current one
 * by hiding it and adding the new fragment under a tag that is also its back stack name.
 * visibleFragment relies on that pairing to find the screen on top. A back stack listener notices
 * when the home becomes visible again; it then marks the Browse rows outdated and reloads My List
 * and purchases. The Library page is built from those cached values whenever BrowseSupportFragment
 * creates it.
 */
package tv.vhx.tv.home

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Row
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.billing.BillingViewModel
import tv.vhx.extension.getStackTag
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.tv.DefaultItemViewClickedListener
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.explore.TvBrowseAdapter
import tv.vhx.tv.home.library.TvLibraryEmptyFragment
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.ui.access.GateFragment
import tv.vhx.util.Branded
import tv.vhx.util.download.manager.productApiClient

/**
 * The TV launcher: a browse screen whose headers open the pages Browse (the product's rows),
 * Search, Library and Settings. Other screens (details, grids, playback, gates) are stacked over
 * it by [navigateToFragment] and leave with back.
 */
class TvHomeActivity : FragmentActivity() {

    /**
     * Activity-scoped, so it is shared with fragments that ask the activity's ViewModelProvider
     * for BillingViewModel.
     */
    private val billingViewModel: BillingViewModel by viewModels()
    private val disposables = CompositeDisposable()
    private val browseAdapter = TvBrowseAdapter()
    /**
     * Both caches are filled only by refreshLibrary and read only by libraryPage; a failed or
     * skipped refresh keeps the previous values.
     */
    private var myList: ItemListPage<Item>? = null
    private var purchases: List<Tvod> = emptyList()
    /**
     * The visibility at the last back stack change, used to react only to the change from hidden
     * to shown.
     */
    private var homeVisible = true

    /**
     * Looked up by tag every time, so after recreation the restored fragment is found instead of a
     * second one being added.
     */
    private val homeFragment: BrowseSupportFragment?
        get() = supportFragmentManager.findFragmentByTag(HOME_TAG) as? BrowseSupportFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_home)

        // The fragment manager restores the home itself; a new one is added only on the first
        // creation, and both cases get the same setup.
        val home = homeFragment ?: BrowseSupportFragment().also {
            supportFragmentManager.beginTransaction().add(R.id.container, it, HOME_TAG).commit()
        }
        setUpHome(home)

        // Coming back to the home reloads what other screens may have changed.
        supportFragmentManager.addOnBackStackChangedListener {
            // Example: popping a details screen makes the home visible while homeVisible is false,
            // so the rows are refreshed; pushing another screen only sets homeVisible to false.
            val visible = visibleFragment() === homeFragment
            if (visible && !homeVisible) {
                browseAdapter.markOutdated()
                refreshLibrary()
            }
            homeVisible = visible
        }

        // Updates the user's permissions and then the site configuration; both results and any
        // error are ignored.
        AccessApiClient.updateUserPermissions()
            .flatMap { AccessApiClient.updateSiteConfig() }
            .subscribe { _, _ -> }
            .addTo(disposables)
        browseAdapter.load()
        refreshLibrary()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Finds a visible TvSearchFragment among the home's children, only while the home itself
        // is visible.
        val search = homeFragment?.takeIf { it.isVisible }?.childFragmentManager?.fragments
            ?.firstOrNull { it is TvSearchFragment && it.isVisible } as? TvSearchFragment
        // Search gets the key first; the activity handles it only when search does not consume it.
        return search?.onKeyDown(keyCode, event) == true || super.onKeyDown(keyCode, event)
    }

    /** Shows [destination] over the current screen; gates go in their own container. */
    fun navigateToFragment(destination: Fragment) {
        // Skipped while finishing, to avoid committing onto a closing activity.
        if (isFinishing) return
        billingViewModel.refreshUnsentReceiptData()
        val containerId = if (destination is GateFragment) R.id.gate_container else R.id.container
        // The tag is both the fragment tag and the back stack name, which lets visibleFragment map
        // back stack entries to fragments.
        val tag = destination.getStackTag()
        val transaction = supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
        // The current screen is hidden, not replaced, so it keeps its views and state; popping the
        // entry reverses the hide and shows it again.
        visibleFragment()?.let { transaction.hide(it) }
        transaction.add(containerId, destination, tag)
            .addToBackStack(tag)
            .commitAllowingStateLoss()
    }

    fun signOut() {
        VHXApplication.signOut()
        VHXApplication.restart(this)
    }

    /** Closes the video's details, then opens the purchase of the TVOD whose details are below. */
    fun closeDetailsAndOpenPurchaseDialog() {
        // Only a details screen on top is popped; anything else is left in place.
        if (visibleFragment() is TvItemDetailsFragment) supportFragmentManager.popBackStackAllowingStateLoss()
        // Waits SHOW_PURCHASE_DIALOG_DELAY ms so the pop has run, then picks the topmost remaining
        // details fragment whose item is a Tvod; if there is none, nothing opens.
        VHXApplication.uiHandler.postDelayed({
            supportFragmentManager.fragments
                .lastOrNull { it is TvItemDetailsFragment && it.model.item.value is Tvod }
                ?.let { (it as TvItemDetailsFragment).triggerPurchaseDialog() }
        }, SHOW_PURCHASE_DIALOG_DELAY)
    }

    /** Selects the Browse page. */
    fun showBrowse() {
        // Position 0 is the Browse header added first in setUpHome.
        homeFragment?.setSelectedPosition(0)
    }

    /** The screen on top: the last stacked fragment, else the home. */
    private fun visibleFragment(): Fragment? {
        // Walks the back stack from the top; entries without a name or without a fragment under
        // that tag are skipped.
        for (index in supportFragmentManager.backStackEntryCount - 1 downTo 0) {
            val name = supportFragmentManager.getBackStackEntryAt(index).name ?: continue
            supportFragmentManager.findFragmentByTag(name)?.let { return it }
        }
        return homeFragment
    }

    private fun setUpHome(home: BrowseSupportFragment) {
        home.title = Branded.appName
        home.headersState = BrowseSupportFragment.HEADERS_ENABLED
        home.isHeadersTransitionOnBackEnabled = true
        home.brandColor = getColor(R.color.core_dark_bar)
        // Every PageRow header opens the fragment PageFactory creates for it.
        home.mainFragmentRegistry.registerFragment(PageRow::class.java, PageFactory())
        home.adapter = ArrayObjectAdapter(ListRowPresenter()).apply {
            add(PageRow(HeaderItem(PAGE_BROWSE, getString(R.string.home_tab_browse_title))))
            add(PageRow(HeaderItem(PAGE_SEARCH, getString(R.string.home_tab_search_title))))
            add(PageRow(HeaderItem(PAGE_LIBRARY, getString(R.string.home_tab_lists_title))))
            add(PageRow(HeaderItem(PAGE_SETTINGS, getString(R.string.tv_settings_title_text))))
        }
    }

    /** Loads My List and the purchases that the Library page shows. */
    private fun refreshLibrary() {
        // Signed out: nothing is fetched, and libraryPage shows the empty screen anyway.
        if (!VHXApplication.preferences.isLoggedIn) return
        // A failed purchases request becomes an empty list, but a failed My List refresh fails the
        // whole zip, and the error handler then leaves both caches unchanged.
        Single.zip(
            productApiClient.myListManager.refreshMyList(),
            VimeoOTTApiClient.TvodApiClient.unlockedTvods().map { it.items }.onErrorReturnItem(emptyList())
        ) { list, tvods -> list to tvods }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (list, tvods) ->
                myList = list
                purchases = tvods
            }, { })
            .addTo(disposables)
    }

    private fun libraryPage(): Fragment {
        val list = myList?.takeIf { it.items.isNotEmpty() }
        // Example: signed in with an empty My List and 2 purchases gives just the purchases row;
        // signed in with neither gives the empty page.
        if (!VHXApplication.preferences.isLoggedIn || (list == null && purchases.isEmpty())) return TvLibraryEmptyFragment()
        val rows = ArrayObjectAdapter(NoShadowListRowPresenter())
        if (list != null) {
            val title = getString(R.string.library_my_list_tab_title)
            // Page 1 comes from the cache, and the row loads later pages from myListManager.
            val rowAdapter = ItemArrayAdapter(Collection(title = title), false, CardPresenter(), VimeoOTTApiClient.settings.collectionsPageSize).apply {
                setDataSource { page -> productApiClient.myListManager.myList(page) }
                addPage(list, 1)
            }
            rows.add(ListRow(HeaderItem(0, title), rowAdapter))
        }
        if (purchases.isNotEmpty()) {
            // The purchases row is a plain adapter with no paging, so getParent finds no parent
            // for its cards.
            rows.add(ListRow(HeaderItem(1, getString(R.string.library_tabs_purchases_title_text)), ArrayObjectAdapter(CardPresenter()).apply { addAll(0, purchases) }))
        }
        return rowsPage(rows)
    }

    private fun rowsPage(rows: ObjectAdapter): Fragment = RowsSupportFragment().apply {
        adapter = rows
        onItemViewClickedListener = RowsClickListener(rows)
    }

    private inner class PageFactory : BrowseSupportFragment.FragmentFactory<Fragment>() {
        /**
         * Header ids pick the page; PAGE_BROWSE and any unknown row fall through to the Browse
         * rows.
         */
        override fun createFragment(row: Any?): Fragment = when ((row as? Row)?.headerItem?.id) {
            PAGE_SEARCH -> TvSearchFragment()
            PAGE_LIBRARY -> libraryPage()
            PAGE_SETTINGS -> TvSettingsFragment()
            else -> rowsPage(browseAdapter)
        }
    }

    /** Opens clicked cards; a card's parent is the collection its row shows. */
    private inner class RowsClickListener(private val rows: ObjectAdapter) : DefaultItemViewClickedListener {
        override val activity: TvHomeActivity
            get() = this@TvHomeActivity

        /**
         * The parent of a clicked card is the item of the ItemArrayAdapter in the ListRow whose id
         * matches rowId; it is null when no row matches or the row's adapter is not an
         * ItemArrayAdapter.
         */
        override fun getParent(rowId: Long): Item? = (0 until rows.size())
            .mapNotNull { rows.get(it) as? ListRow }
            .firstOrNull { it.id == rowId }
            ?.let { (it.adapter as? ItemArrayAdapter)?.item }
    }

    companion object {
        private const val HOME_TAG = "TvHomeActivity.home"
        /**
         * Milliseconds, as passed to postDelayed.
         */
        private const val SHOW_PURCHASE_DIALOG_DELAY = 300L
        private const val PAGE_BROWSE = 1L
        private const val PAGE_SEARCH = 2L
        private const val PAGE_LIBRARY = 3L
        private const val PAGE_SETTINGS = 4L
    }
}
