package tv.vhx.tv.utils

import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.Thumbnails
import java.util.Date
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.util.download.manager.productApiClient

/**
 * [PagedTypedArrayAdapter] customised to handle [Item]. It is possible to handle paging and if needed
 * it can present a view all card after the last element.
 */
open class ItemArrayAdapter : PagedTypedArrayAdapter<Item> {

    val item: Item

    var viewMoreIndex = -1
    /**
     * Set to false after every successful page fetch.
     */
    var outdated = false

    private val collectionApi: VimeoOTTApiClient.CollectionApiClient

    /**
     * Shared blank item returned while a page is still loading. Its id is 0, and its dates are
     * fixed when the object is first used.
     */
    object Placeholder : Item {
        override val id: Long = 0
        override val siteId: Long? = null
        override val thumbnails: Thumbnails? = null
        override val title: String = ""
        override val description: String = ""
        override val pageUrl: String? = null
        override val createdAt: Date = Date()
        override val updatedAt: Date = Date()
    }

    override val placeHolder: Item
        get() = Placeholder

    override val size: Int
        get() = when {
            // A negative viewMoreIndex means no view-all card, so every loaded item is counted.
            viewMoreIndex < 0 -> super.size
            // With viewMoreIndex 5 and 8 loaded items, size is 6. Indices 0 to 4 show items and
            // index 5 is the view-all card. Items past index 4 are never shown.
            super.size >= viewMoreIndex -> viewMoreIndex + 1
            else -> super.size
        }

    /**
     * The view-all slot replaces the item that would sit at viewMoreIndex. Every other index is
     * read from the paged data.
     */
    override fun get(index: Int): Item =
        if (viewMoreIndex >= 0 && index == viewMoreIndex) CardPresenter.ViewAll() else super.get(index)

    /**
     * Pages through the collection of the given [item].
     *
     * @param item the [Item] whose collection is paged.
     * @param usePlaceholder if true it displays blank placeholder views when data is not yet available.
     * @param presenter to use when view is not a blank placeholder.
     * @param pageSize number of items to obtain by fetch.
     */
    constructor(item: Item, usePlaceholder: Boolean, presenter: Presenter, pageSize: Int) : super(usePlaceholder, pageSize, presenter) {
        this.item = item
        collectionApi = productApiClient.collection(item.id)

        // Each fetch takes only the first emitted page and falls back to an empty page. The
        // adapter is marked current again after a successful fetch.
        setDataSource({ page ->
            collectionApi.items(page, true).first(ItemListPage<Item>()).doAfterSuccess { outdated = false }
        })
    }

    /**
     * Pages through the collection of the given [item].
     *
     * @param item the [Item] whose collection is paged.
     * @param usePlaceholder if true it displays blank placeholder views when data is not yet available.
     * @param presenterSelector to select according to the [Item] object. Null return means blank placeholder.
     * @param pageSize number of items to obtain by fetch.
     */
    constructor(item: Item, usePlaceholder: Boolean, presenterSelector: PresenterSelector, pageSize: Int) : super(usePlaceholder, pageSize, presenterSelector) {
        this.item = item
        collectionApi = productApiClient.collection(item.id)

        setDataSource({ page ->
            collectionApi.items(page, true).first(ItemListPage<Item>()).doAfterSuccess { outdated = false }
        })
    }

    /**
     * Initialize the ViewAllCard. Optional method to use if after the last element a card ViewAll will
     *  be visible.
     *
     * @param visibleCellsBeforeViewMore number of visible cells that there are before the ViewAllCard.
     */
    fun setupViewAllCard(visibleCellsBeforeViewMore: Int) {
        // For example, setupViewAllCard(4) sets viewMoreIndex to 4: four items, then the card,
        // which appears once at least 4 items are loaded.
        viewMoreIndex = visibleCellsBeforeViewMore
    }

    fun setItems(itemList: List<Item>) {
        super.setItemsInternal(itemList, object : DiffCallback<Item>() {
            // Items with the same id count as the same row, so a changed item is updated in place
            // rather than removed and re-added.
            override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean = oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean = oldItem == newItem
        })
    }
}
