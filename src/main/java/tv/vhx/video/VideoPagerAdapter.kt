/*
 * A pager adapter whose pages are chosen once, at construction, from the up-next list and the
 * video's comment setting. Each page is a new RecyclerView that shares either the single up-next
 * adapter or the single comments adapter. onTabSelected shows the comment box only for the
 * comments page and hides the keyboard on any other page. Actions from the rows reach the
 * callbacks that the two setters store, and the callbacks are read only when an action happens.
 */
package tv.vhx.video

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.comment.CommentBox
import tv.vhx.comment.CommentsAdapter
import tv.vhx.comment.showCommentOptions
import tv.vhx.util.Device
import tv.vhx.util.SafeLinearLayoutManager

/**
 * The tabs under a video's details: the videos that play next, then the comments (for a video
 * that takes them). The comment box shows only on the comments tab. Building the pager ends the
 * loading state of [loadingView].
 */
class VideoPagerAdapter(
    private val video: OttVideo,
    val upNextItems: List<Video>,
    private val commentBox: CommentBox?,
    loadingView: View?
) : PagerAdapter() {

    private enum class Page(val titleResId: Int) {
        UP_NEXT(R.string.video_detail_up_next_tab_title),
        COMMENTS(R.string.video_detail_comments_tab_title)
    }

    /**
     * Zero, one or two pages, and positions index into this list. For example, with no up-next
     * items and an online video, the list is just COMMENTS, so position 0 is the comments page.
     * COMMENTS is dropped only for an OfflineVideo whose comments are turned off.
     */
    private val pages = listOfNotNull(
        Page.UP_NEXT.takeIf { upNextItems.isNotEmpty() },
        Page.COMMENTS.takeIf { (video as? OfflineVideo)?.commentsEnabled ?: true }
    )

    /**
     * False when both pages were dropped.
     */
    val hasTabs: Boolean get() = pages.isNotEmpty()

    private var onUpNextItemAction: ((VHXListItemHolder.ItemAction) -> Unit)? = null
    private var onCommentSelected: ((Comment) -> Unit)? = null

    private val upNextAdapter = object : RecyclerView.Adapter<VHXListItemHolder>() {
        override fun getItemCount() = upNextItems.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHXListItemHolder {
            val layout = if (Device.getType() == Device.Type.TABLET) R.layout.tablet_collection_item_layout else R.layout.phone_collection_item_layout
            return VHXListItemHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false), null, Screen.VIDEO_DETAIL)
        }

        override fun onBindViewHolder(holder: VHXListItemHolder, position: Int) {
            val item = upNextItems[position]
            // The second argument is true only for the last row.
            holder.bind(item, position == upNextItems.lastIndex)
            // The stored callback is looked up at the time of the action, so a callback set after
            // binding still receives it.
            holder.onItemActionCallback = { onUpNextItemAction?.invoke(it) }
        }
    }

    /**
     * Null when there is no comments page, which makes refreshComments do nothing.
     */
    private val commentsAdapter: CommentsAdapter? = if (Page.COMMENTS in pages) {
        CommentsAdapter(video.id).apply {
            onActionListener = { action ->
                when (action) {
                    is CommentsAdapter.Action.SelectedComment ->
                        action.comment?.let { onCommentSelected?.invoke(it) } ?: commentBox?.startComment()
                    is CommentsAdapter.Action.LongPressedComment -> action.comment?.let { comment ->
                        showCommentOptions(action.anchor, video.id, comment) { refreshComments() }
                    }
                }
            }
        }
    } else null

    init {
        loadingView?.visibility = View.INVISIBLE
        // Page 0 starts selected, so the comment box shows at once only when comments is the first
        // page.
        onTabSelected(0)
    }

    fun setOnUpNextItemActionCallback(callback: (VHXListItemHolder.ItemAction) -> Unit) {
        onUpNextItemAction = callback
    }

    fun setOnCommentSelectedListener(listener: (Comment) -> Unit) {
        onCommentSelected = listener
    }

    fun onTabSelected(position: Int) {
        // A position outside the pages counts as not the comments page.
        val onComments = pages.getOrNull(position) == Page.COMMENTS
        if (!onComments) commentBox?.hideKeyboard()
        commentBox?.visibility = if (onComments) View.VISIBLE else View.GONE
    }

    fun refreshComments() {
        commentsAdapter?.refresh()
    }

    /** Shows the up-next videos again, for a change of the viewer's access. */
    fun reloadUpNext() {
        upNextAdapter.notifyDataSetChanged()
    }

    override fun getCount() = pages.size

    /**
     * Indexes pages directly, so the position must be less than getCount.
     */
    override fun getPageTitle(position: Int): CharSequence = VHXApplication.getString(pages[position].titleResId)

    /**
     * Each page's object is its RecyclerView itself.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A new list is made each time a page is instantiated, but it shares the adapter of its
        // page type.
        val list = RecyclerView(container.context).apply {
            layoutManager = SafeLinearLayoutManager(context)
            adapter = if (pages[position] == Page.COMMENTS) commentsAdapter else upNextAdapter
        }
        container.addView(list)
        return list
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
