/*
 * Shows a TVOD product on ItemDetailsFragment's base. The product loads through cachedItem or
 * remoteItem; then setupAdapter builds a fresh header view and a paged adapter and sends their
 * actions to the home activity. Access is verified on setup, on return to the foreground and on
 * sign-in changes. Each answer arrives through AccessApiClient's shared live data, which resets
 * the header's buttons and redraws the items. Each setup replaces the header and adapter, and the
 * previous header is disposed.
 */
package tv.vhx.tvod

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient.TvodApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.billing.BillingViewModel
import tv.vhx.collection.ItemDetailsFragment
import tv.vhx.extension.debugLog
import tv.vhx.ui.collections.ItemDetailsView
import tv.vhx.ui.collections.onItemDetailsAction
import tv.vhx.ui.collections.openDetailsItem
import tv.vhx.util.adapters.pagination.PaginatedAdapter

/**
 * The details of a TVOD product (a purchase or rental): its ItemDetailsView header with the watch
 * or buy button, then its items and extras, paged. Opening an expired rental removes the expired
 * purchases and their downloads.
 */
class TvodDetailsFragment : ItemDetailsFragment<Tvod>() {

    companion object {
        private const val TVOD_ID = "TvodDetails.tvodId"

        fun newInstance(tvodId: Long) = TvodDetailsFragment().apply {
            arguments = bundleOf(TVOD_ID to tvodId)
        }
    }

    /**
     * The id exists only as an argument, so the fragment must be created with newInstance.
     */
    private val tvodId: Long get() = requireArguments().getLong(TVOD_ID)

    private val billingViewModel: BillingViewModel by activityViewModels()

    private var itemDetailsView: ItemDetailsView? = null
    private var adapter: TvodDetailsAdapter? = null

    override val cachedItem: Single<Tvod> get() = TvodApiClient.getTvod(tvodId)

    override val remoteItem: Single<Tvod> get() = RestClient.apiServicesV2.tvod(tvodId).subscribeOn(Schedulers.io())

    override val trailerId: Long? get() = item?.trailerVideoId

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The live data carries access for any product, so only answers about this product are
        // applied. The button callback verifies access again.
        AccessApiClient.lastTvodAccessLiveData.observe(viewLifecycleOwner, Observer { tvodAccessInfo ->
            tvodAccessInfo?.takeIf { it.productId == tvodId }?.let { info ->
                itemDetailsView?.setupButtonsForProduct(info) { item?.let(::verifyAccess) }
                // The items' locks follow the access just learnt.
                adapter?.notifyDataSetChanged()
            }
        })
    }

    override fun setupAdapter(): PaginatedAdapter<Item, RecyclerView.ViewHolder> {
        // The base class must have loaded the product before it asks for the adapter.
        val tvod = item ?: throw IllegalStateException("The product is not loaded")

        // Setup can run again, for example after a reload, so the previous header is disposed
        // before it is replaced.
        itemDetailsView?.dispose()
        val detailsView = ItemDetailsView(requireContext())
        itemDetailsView = detailsView

        val tvodAdapter = TvodDetailsAdapter(tvodId, detailsView).apply {
            // Item taps open the item with the adapter's purchase button text. A network error
            // shows the overlay, and the next successful fetch hides it.
            onTvodActionListener = { action ->
                when (action) {
                    is TvodActionType.SelectedItem -> homeActivity?.openDetailsItem(action.item, null, tvodId, purchaseButtonText)
                    TvodActionType.NetworkError -> showNoNetworkOverlay()
                }
            }
            onFetchItemsSuccess = { hideNoNetworkOverlay() }
        }
        adapter = tvodAdapter

        detailsView.onActionListener = { action ->
            homeActivity?.onItemDetailsAction(action, null, tvodId, tvodAdapter.purchaseButtonText)
        }
        detailsView.item = tvod

        verifyAccess(tvod)
        // An expired product still opens, and its expired purchases are cleaned up in the
        // background.
        if (tvod.isExpired) {
            deleteExpiredPurchases()
        }
        return tvodAdapter
    }

    private fun verifyAccess(tvod: Tvod) {
        AccessApiClient.verifyTvodAccess(tvod, billingViewModel)
    }

    /**
     * When deletion completes, the items are redrawn on the main thread; a failure is only logged.
     * The subscription is tied to the fragment's disposables.
     */
    private fun deleteExpiredPurchases() {
        TvodManager.deleteExpiredPurchases()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onComplete = { adapter?.notifyDataSetChanged() },
                onError = { debugLog("Could not delete the expired purchases", it) }
            )
            .addTo(disposables)
    }

    /**
     * Null until an adapter exists, leaving the span to the base class.
     */
    override fun getSpanSize(position: Int, columnsCount: Int): Int? = adapter?.getSpanSize(position, columnsCount)

    override fun sendScreenEvent() {
        AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, productId = tvodId)
    }

    /** Opens the buy-or-rent dialog, as a tap on the purchase button does. */
    fun triggerPurchaseDialog() {
        itemDetailsView?.triggerPurchaseDialog()
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()
        // Back from a purchase gate: the access may have changed.
        item?.let(::verifyAccess)
    }

    /**
     * The overlay is hidden before the adapter retries; a new failure shows it again through
     * NetworkError.
     */
    override fun onNetworkRetry() {
        hideNoNetworkOverlay()
        adapter?.retry()
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        item?.let(::verifyAccess)
    }

    /**
     * The header is disposed before the base class tears down the view.
     */
    override fun onDestroyView() {
        itemDetailsView?.dispose()
        // Detaching the adapter cancels its page requests.
        itemsRecyclerView?.adapter = null
        super.onDestroyView()
    }
}
