package tv.vhx.tv.details.adapter

import android.graphics.drawable.Drawable
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.valrebex.player.ott.models.Item
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.video.Video
import tv.vhx.permission.PermissionManager
import tv.vhx.tv.details.presenter.ItemDetailsPresenterSelector
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.util.Branded
import tv.vhx.util.download.manager.productApiClient

/**
 * The rows of a details screen: the overview of [item] with the actions its state allows, then the
 * rows of related items. The action ids are the ones TvItemDetailsFragment.onActionClicked reads.
 */
abstract class TvItemDetailsAdapter(
    val item: Item,
    protected val presenterSelector: ItemDetailsPresenterSelector
) : ObjectAdapter(presenterSelector) {

    /** The overview row; [actionsLoadedLiveData] holds true once its actions are known. */
    class OverviewRow(item: Item) : DetailsOverviewRow(item) {
        /**
         * Null until the first setActions, true after it; the rebinding observer waits on this.
         */
        val actionsLoadedLiveData = MutableLiveData<Boolean>()
    }

    private val rows = ArrayList<Row>()
    private val actions = ArrayObjectAdapter()
    protected val disposables = CompositeDisposable()

    val items: List<Row> get() = rows
    val detailsOverviewRow = OverviewRow(item)

    /**
     * Set while the adapter reports its own change to the overview, so that change is not taken
     * for a rebind.
     */
    private var notifyingOverview = false

    init {
        // The details screen rebinds every row when it is shown again: the state may have changed
        // meanwhile (a video watched, access bought), so the actions are worked out again.
        registerObserver(object : DataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                // Without these checks the first setActions would at once load everything again
                // through onShownAgain.
                if (!notifyingOverview && detailsOverviewRow.actionsLoadedLiveData.value != null) onShownAgain()
            }
        })
        detailsOverviewRow.actionsAdapter = actions
        rows.add(detailsOverviewRow)
        val image = item.thumbnails?.aspectRatio16by9?.medium
        if (image != null) {
            // Loaded with the application context, so no screen's lifecycle cancels it; a cleared
            // load keeps the drawable.
            Glide.with(VHXApplication.context).load(image).into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    detailsOverviewRow.imageDrawable = resource
                }

                override fun onLoadCleared(placeholder: Drawable?) = Unit
            })
        }
    }

    override fun size(): Int = rows.size

    override fun get(position: Int): Any = rows[position]

    /** Loads what the screen shows next: first the actions and rows, then more items of the rows. */
    abstract fun fetchNextPage()

    /** Works the actions out again from the current state (sign-in, access, My List …). */
    abstract fun updateActions()

    /** Asks for the next items of a row when one of its last cards is selected. */
    fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        val rowAdapter = (row as? ListRow)?.adapter as? ItemArrayAdapter ?: return
        // With 20 cards and a distance of 4, selecting index 16 or later fetches more. A card that
        // is not found gives -1, which fetches only in rows of 3 cards or fewer.
        if (rowAdapter.items.indexOf(item) >= rowAdapter.items.size - PREFETCH_DISTANCE) rowAdapter.fetchNextPage()
    }

    /**
     * clear, not dispose, so subscriptions added later still run.
     */
    fun dispose() = disposables.clear()

    /** The first call also tells the observers, who wait for the actions before showing the screen. */
    protected fun setActions(list: List<Action>) {
        // Read before the value is set below, or no call would count as the first.
        val first = detailsOverviewRow.actionsLoadedLiveData.value == null
        actions.clear()
        actions.addAll(0, list)
        detailsOverviewRow.actionsLoadedLiveData.value = true
        // Later changes reach the screen through the actions adapter itself; only the first needs
        // the row notified.
        if (first) notifyOverviewChanged()
    }

    protected fun addItemsRow(title: String?, rowAdapter: ItemArrayAdapter) {
        // The header id is the row item's id; a null title shows as empty.
        rows.add(ListRow(HeaderItem(rowAdapter.item.id, title.orEmpty()), rowAdapter))
        notifyItemRangeInserted(rows.size - 1, 1)
    }

    /** Tells the observers that the overview row is complete, without adding a row. */
    protected fun notifyOverviewChanged() {
        notifyingOverview = true
        // Position 0 is always the overview row.
        notifyItemRangeChanged(0, 1)
        notifyingOverview = false
    }

    /** Called when the screen shows its rows again; loads what the actions depend on anew. */
    protected open fun onShownAgain() = updateActions()

    protected fun newItemsAdapter(parent: Item, tvodId: Long?) =
        ItemArrayAdapter(parent, false, CardPresenter(tvodId), VimeoOTTApiClient.settings.collectionsPageSize)

    /** My List (when signed in) and More info (when there is metadata to pick from). */
    protected fun commonActions(): List<Action> {
        val list = ArrayList<Action>()
        if (VHXApplication.preferences.isLoggedIn) {
            val onList = productApiClient.myListManager.isOnMyList(item)
            list.add(action(MY_LIST, if (onList) R.string.general_actions_remove_from_my_list_button else R.string.general_actions_add_to_my_list_button))
        }
        val metadata = (item as? MetadataHolder)?.metadata
        // More info needs at least one of a series id, cast, crew, genres or tags.
        if (metadata != null && (metadata.series?.id != null || !metadata.cast.isNullOrEmpty() || !metadata.crew.isNullOrEmpty() ||
                    !metadata.genres.isNullOrEmpty() || !metadata.tags.isNullOrEmpty())) {
            list.add(action(METADATA, R.string.tv_action_more_info_text))
        }
        return list
    }

    /** What a user who may not watch [video] can do about it. */
    protected fun accessActions(video: Video?): List<Action> = when {
        // A null video gives no actions, and the caller then falls back to the watch actions.
        video == null || PermissionManager.hasPermission(video) -> emptyList()
        !VHXApplication.preferences.isLoggedIn -> listOfNotNull(
            action(SIGN_IN, R.string.subscription_sign_in_button),
            action(SUBSCRIBE, R.string.subscription_subscribe_button).takeUnless { Branded.disableSignUp }
        )
        else -> listOf(action(PURCHASE_OPTIONS, R.string.tv_action_purchase_options_text))
    }

    protected fun action(id: Long, label: Int) = Action(id, VHXApplication.getString(label))

    companion object {
        const val WATCH = 2L
        const val RESUME = 3L
        const val START_OVER = 4L
        const val TRAILER = 5L
        const val MY_LIST = 6L
        const val METADATA = 7L
        const val PURCHASE_OPTIONS = 8L
        const val UNLOCK = 9L
        const val RELOAD = 10L
        const val SIGN_IN = 11L
        const val SUBSCRIBE = 12L
        // How close to the end of a row, in cards, selecting a card starts the next page.
        private const val PREFETCH_DISTANCE = 4
    }
}
