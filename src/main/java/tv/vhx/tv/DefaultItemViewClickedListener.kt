package tv.vhx.tv

import androidx.fragment.app.Fragment
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.video.Video
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter

/**
 * Opens a clicked card: a video or collection opens its details, a "View all" card the details of
 * the collection its row shows. The row's parent item (see [getParent]) tells a video which
 * collection or TVOD it is played from.
 */
interface DefaultItemViewClickedListener : OnItemViewClickedListener {

    /**
     * While this is null, clicks do nothing.
     */
    val activity: TvHomeActivity?

    /** The collection or TVOD that the row [rowId] shows; null when the row has none. */
    fun getParent(rowId: Long): Item? = null

    fun getVideoFragment(video: Video, collectionId: Long?, tvodId: Long?): Fragment =
        TvItemDetailsFragment.newInstance(video, collectionId, tvodId)

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        // A click with no row gives no parent, so neither a collection id nor a TVOD id is passed
        // on.
        val parent = row?.let { getParent(it.id) }
        val tvodId = (parent as? Tvod)?.id
        val collectionId = (parent as? Collection)?.id
        // Branches are tried in order, so a Video never reaches the generic Item branch. A View
        // all card without a parent is ignored, and so is an item whose id is 0 or less.
        when (item) {
            is CardPresenter.ViewAll -> parent?.let { activity?.navigateToFragment(TvItemDetailsFragment.newInstance(it, parentTvodId = tvodId)) }
            is Video -> activity?.navigateToFragment(getVideoFragment(item, collectionId, tvodId))
            is Item -> if (item.id > 0) activity?.navigateToFragment(TvItemDetailsFragment.newInstance(item, collectionId, tvodId))
        }
    }
}
