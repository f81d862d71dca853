/*
 * Shows a paged vertical grid of items on TV, configured from the arguments stored by newInstance.
 * onCreate installs the grid presenter and the click and selection listeners. onViewCreated then
 * builds a paging adapter fed by the PagedDataSource argument and starts loading. Selecting an
 * item within VISIBLE_THRESHOLD rows of the loaded end fetches the next page. Screen analytics go
 * out on resume or unhide while visible, and subscription changes rebind every loaded card.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.leanback.app.VerticalGridSupportFragment
import com.valrebex.player.ott.models.Item
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.tv.DefaultItemViewClickedListener
import tv.vhx.tv.data.PagedDataSource
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.utils.PagedTypedArrayAdapter
import tv.vhx.tv.utils.TvCustomTopPaddingGridPresenter
import tv.vhx.util.NetworkState

class TvItemsGridFragment : VerticalGridSupportFragment() {

    companion object {
        private const val ARG_TITLE = "arg_title"
        private const val ARG_DATA_SOURCE = "arg_data_source"
        private const val ARG_PARENT_COLLECTION_ID = "arg_parent_collection_id"
        private const val ARG_VIDEO_ID = "arg_video_id"
        private const val ARG_SCREEN = "arg_screen"
        private const val ARG_TVOD_ID = "arg_tvod_id"

        /**
         * The distance from the last loaded row, in rows, at which selecting an item requests the
         * next page.
         */
        private const val VISIBLE_THRESHOLD = 8

        /**
         * Optional IDs are written only when non-null, and a null screen writes no ARG_SCREEN
         * entry.
         */
        fun newInstance(title: String, dataSource: PagedDataSource, screen: Screen? = Screen.NONE, parentCollectionId: Long? = null, videoId: Long? = null, tvodId: Long? = null): TvItemsGridFragment {
            return TvItemsGridFragment().apply {

                // bundleOf throws for types it cannot store; the data source is read back as a
                // Parcelable in onViewCreated.
                arguments = bundleOf(
                    ARG_DATA_SOURCE to dataSource,
                    ARG_TITLE to title
                )
                parentCollectionId?.let { parentId -> arguments?.putLong(ARG_PARENT_COLLECTION_ID, parentId) }
                videoId?.let { arguments?.putLong(ARG_VIDEO_ID, it) }
                screen?.let { arguments?.putString(ARG_SCREEN, it.name) }
                tvodId?.let { arguments?.putLong(ARG_TVOD_ID, it) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The entrance transition is prepared only on a fresh start, not when the fragment is
        // restored from saved state.
        if (savedInstanceState == null) {
            prepareEntranceTransition()
        }

        // The presenter and listeners are set here, before onViewCreated assigns the adapter.
        setupFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(requireArguments().getString(ARG_TITLE))

        // getLong returns 0 for a missing key, so an ID of 0 or less is treated as absent and
        // becomes null.
        val tvodId = requireArguments().getLong(ARG_TVOD_ID).let { id ->
            if (id > 0) {
                id
            } else {
                null
            }
        }
        // The adapter pages through items in chunks of the configured collections page size.
        val pageSize = VimeoOTTApiClient.settings.collectionsPageSize
        val cardPresenter = CardPresenter(
            tvOdId = tvodId
        )
        val comboAdapter = object : PagedTypedArrayAdapter<Item>(false, pageSize, cardPresenter) {
            // Any request for a placeholder throws, so this adapter must never be asked for one.
            override val placeHolder: Nothing
                get() = throw Exception("Placeholders shouldn't be used here")

            init {
                // If the data source argument is missing, no data source is set before refresh
                // runs.
                requireArguments().getParcelable<PagedDataSource>(ARG_DATA_SOURCE)?.let { dataSource ->
                    setDataSource(TvItemsDataLoader(dataSource))
                }
                // The observer is registered before refresh, so the first load's change
                // notifications reach it.
                registerObserver(AdapterDataObserver(this@TvItemsGridFragment, this))
                refresh()
            }
        }

        comboAdapter.networkState.observe(viewLifecycleOwner) { networkState ->
            if (networkState == NetworkState.LOADED && comboAdapter.totalItems == 0) {
                startEntranceTransition()
            }
        }
        // Assigning the adapter attaches it to the grid.
        adapter = comboAdapter

        //Update the adapter data when the subscription status changes
        AccessApiClient.subscriptionStatusLiveData.observe(viewLifecycleOwner) {
            // Every loaded position is marked changed, so cards rebind with the new subscription
            // status; nothing happens if no adapter is set.
            adapter?.let { currentAdapter ->
                currentAdapter.notifyItemRangeChanged(0, currentAdapter.size())
            }
        }
    }

    private fun sendScreenEvent() {
        // The isVisible check keeps events from being sent while the fragment is hidden or not
        // attached.
        if (isVisible) {
            arguments?.let { args ->
                val parentCollectionId = args.getLong(ARG_PARENT_COLLECTION_ID).let { id ->
                    if (id > 0) {
                        id
                    } else {
                        null
                    }
                }
                val videoId = args.getLong(ARG_VIDEO_ID).let { id ->
                    if (id > 0) {
                        id
                    } else {
                        null
                    }
                }
                // ARG_SCREEN holds the enum name written by newInstance, which valueOf maps back
                // to a Screen.
                val screen = args.getString(ARG_SCREEN, Screen.NONE.value)
                val analyticsScreen = Screen.valueOf(screen)
                AnalyticsClient.sendScreenEvent(analyticsScreen, parentCollectionId, videoId)
            }
        }
    }

    //region Events Sending

    override fun onResume() {
        super.onResume()
        // A screen event is sent on every resume.
        sendScreenEvent()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Show and hide do not trigger onResume, so becoming unhidden sends the event again.
        if (!hidden) {
            sendScreenEvent()
        }
    }

    //endregion

    //Fragment setup
    private fun setupFragment() {
        // Its numberOfColumns drives the row arithmetic in the selection listener below.
        gridPresenter = TvCustomTopPaddingGridPresenter()

        onItemViewClickedListener = object : DefaultItemViewClickedListener {
            // This is resolved on each access, so it is null once the fragment is detached or when
            // its activity is not a TvHomeActivity.
            override val activity: TvHomeActivity?
                get() = this@TvItemsGridFragment.activity as? TvHomeActivity
        }
        setOnItemViewSelectedListener { _, item, _, _ ->
            val comboAdapter = adapter as? PagedTypedArrayAdapter<*>

            if (comboAdapter != null) {
                // Integer division maps an index to its row. With 5 columns, index 62 is row 12,
                // and 100 loaded items give 20 rows. Since 20 minus 12 is 8, which is within the
                // threshold, the next page is fetched. An item not found gives an indexOf of -1,
                // which falls in row 0.
                val currentRow = comboAdapter.items.indexOf(item) / gridPresenter.numberOfColumns
                val totalRows = comboAdapter.size() / gridPresenter.numberOfColumns
                if (totalRows - currentRow <= VISIBLE_THRESHOLD) {
                    comboAdapter.fetchNextPage()
                }
            }
        }
    }
}
