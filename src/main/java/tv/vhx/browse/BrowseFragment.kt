/*
 * Loads the branded product's collections and turns each into a BrowseRowAdapter, with the one at
 * BrowseItemHolder.FEATURED_ROW_INDEX featured. For a signed-in user who has not hidden it, a
 * continue-watching row goes in second place. Each row then requests its own items. allRows keeps
 * every row built, while browseAdapter shows only those that already have items, in the same
 * order. All requests of a load live in disposables, which is cleared before each reload and when
 * the view is destroyed. A change of sign-in state rebuilds everything.
 */
package tv.vhx.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.branded.BrandedManager
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.extension.debugLog
import tv.vhx.extension.lazyBind
import tv.vhx.home.openItem
import tv.vhx.notifications.NotificationAdapter
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Device

/**
 * The browse tab: the branded product's collections as rows, the first one featured, followed by
 * the user's videos to continue (unless hidden in the settings) and the other collections.
 */
class BrowseFragment : BaseFragment(), BrowseAdapter.OnActionListener, AuthenticationObserver {

    override val screen: Screen
        get() = Screen.BROWSE

    private val browseList: RecyclerView? by lazyBind(R.id.browse_list)
    private val progress: View? by lazyBind(R.id.browse_progress)
    private val message: View? by lazyBind(R.id.browse_message)

    /**
     * Shows only the rows that have items. Positions in click callbacks index this list, not
     * allRows.
     */
    private val browseAdapter = BrowseAdapter(this)
    /**
     * Every row of the current load, including rows whose items have not arrived yet.
     */
    private var allRows: List<BrowseRowAdapter> = emptyList()
    /**
     * Holds the collections request and every row's item request, so clearing it stops all
     * callbacks of a load at once.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_browse, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The notification slot (app-review prompt) sits above the rows; the rows' positions stay
        // local to browseAdapter.
        browseList?.adapter = ConcatAdapter(NotificationAdapter(), browseAdapter)
        // Bottom padding keeps the last row clear of the tab bar.
        updateBottomPadding()
        loadRows()
    }

    override fun onDestroyView() {
        // Requests are dropped before the views go, so late responses never touch detached views.
        disposables.clear()
        browseList?.adapter = null
        super.onDestroyView()
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()
        // My List and progress may have changed on another screen.
        allRows.forEach { it.notifyDataSetChanged() }
    }

    override fun onTabBarHeightChanged() {
        super.onTabBarHeightChanged()
        updateBottomPadding()
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // Without a view there is nothing to fill. onViewCreated loads again when a view is made.
        if (view != null) loadRows()
    }

    private fun updateBottomPadding() {
        // Uses Device.actionBarHeight when homeActivity?.getTabBarHeight() yields null, e.g. when
        // no home activity is attached.
        browseList?.apply { setPadding(paddingLeft, paddingTop, paddingRight, homeActivity?.getTabBarHeight() ?: Device.actionBarHeight) }
    }

    private fun loadRows() {
        // Drops the previous load's requests, including the item requests of its rows, so old rows
        // stop changing.
        disposables.clear()
        val productApiClient = VimeoOTTApiClient.brandedProductApiClient
        // Only Collection entries of the page become rows. On error the message appears only if no
        // row is shown, so rows from an earlier load stay visible.
        productApiClient.collections()
            .map { page -> page.items.filterIsInstance<Collection>() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    debugLog("[ERROR] Loading browse rows", it)
                    progress?.visibility = View.GONE
                    message?.visibility = if (browseAdapter.itemCount == 0) View.VISIBLE else View.GONE
                },
                onSuccess = { collections -> showRows(collections) }
            ).addTo(disposables)
    }

    private fun showRows(collections: List<Collection>) {
        val product = BrandedManager.brandedProduct
        // Only the collection whose index equals BrowseItemHolder.FEATURED_ROW_INDEX uses the
        // featured layout.
        val rows = collections.mapIndexed { index, collection ->
            BrowseRowAdapter(product, collection, index == BrowseItemHolder.FEATURED_ROW_INDEX, this)
        }.toMutableList()

        if (VHXApplication.preferences.isLoggedIn && !VHXApplication.preferences.hideContinueWatching) {
            // A local Collection with only a title, so its items come from continueWatching()
            // rather than a collection request.
            val continueWatching = Collection(title = getString(R.string.browse_continue_watching_title))
            val row = BrowseRowAdapter(product, continueWatching, false, this, isContinueWatching = true)
            // Goes right after the first row. For collections A, B, C the order is A, continue
            // watching, B, C. With no collections it is the only row.
            rows.add(if (rows.isEmpty()) 0 else 1, row)
            VimeoOTTApiClient.brandedProductApiClient.continueWatching()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { debugLog("[ERROR] Loading continue watching", it) },
                    onSuccess = { page -> row.items = page.items; showLoadedRows() }
                ).addTo(disposables)
        }

        // Set before showLoadedRows runs below and before any item callback can fire on the main
        // thread.
        allRows = rows
        // items() may emit more than once (itemsOf elsewhere keeps only the last). Each emission
        // replaces the row's items and refreshes the visible rows.
        rows.filterNot { it.isContinueWatching }.forEach { row ->
            VimeoOTTApiClient.brandedProductApiClient.collection(row.collection)
                .items()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { debugLog("[ERROR] Loading the items of ${row.collection.title}", it) },
                    onNext = { page -> row.items = page.items; showLoadedRows() }
                ).addTo(disposables)
        }
        // At this point the new rows have no items yet, so rows from a previous load are replaced
        // by an empty list until items arrive.
        showLoadedRows()
        // The spinner stays while there are collections to wait for. showLoadedRows hides it once
        // any row has items.
        if (collections.isEmpty()) progress?.visibility = View.GONE
        message?.visibility = if (collections.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Rows appear once they have items; an empty collection shows no row. */
    private fun showLoadedRows() {
        val loadedRows = allRows.filter { it.items.isNotEmpty() }
        // BrowseRowAdapter has no equals of its own, so this compares the same row instances. A
        // row's new items alone notify only that row through its items setter.
        if (loadedRows != browseAdapter.rows) {
            browseAdapter.rows = loadedRows
        }
        if (loadedRows.isNotEmpty()) progress?.visibility = View.GONE
    }

    override fun onItemClick(view: View, rowPosition: Int, position: Int) {
        // Both lookups return quietly when a position no longer matches the shown rows.
        val row = browseAdapter.rows.getOrNull(rowPosition) ?: return
        val item = row.items.getOrNull(position) ?: return
        // Continue-watching items open with no collection id, since their row's Collection is
        // local.
        homeActivity?.openItem(item, row.collection.id.takeUnless { row.isContinueWatching })
    }

    override fun onTitleClick(view: View, rowPosition: Int) {
        // The continue-watching title does nothing: its Collection was built locally, not loaded
        // from the server.
        val row = browseAdapter.rows.getOrNull(rowPosition)?.takeUnless { it.isContinueWatching } ?: return
        val collectionId = row.collection.id
        // The collection id doubles as the navigation tag.
        homeActivity?.navigateToFragment(CollectionDetailsFragment.newInstance(collectionId), collectionId.toString())
    }
}
