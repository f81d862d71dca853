/*
 * Keeps a paged list of a video's comments behind a fixed first row. Adapter position 0 is the
 * new-comment row, and comment i sits at position i + 1. loadNextPage() asks for page `nextPage`.
 * Page 1 replaces the list and any later page is appended, with the server's total kept alongside.
 * Binding the last comment requests the next page when fewer than `total` are loaded and no load
 * is running. The init block calls refresh(), so just creating the adapter starts a request.
 */
package tv.vhx.comment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.extension.debugLog

/**
 * A video's comments, page by page, under a row that starts a new comment. The next page is
 * fetched when the last comment is shown.
 */
class CommentsAdapter(private val videoId: Long) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    sealed class Action {
        /** A comment was tapped; null for the new-comment row. */
        class SelectedComment(val comment: Comment?) : Action()
        class LongPressedComment(val comment: Comment?, val anchor: View) : Action()
    }

    var onActionListener: ((Action) -> Unit)? = null

    private val comments = mutableListOf<Comment>()
    /**
     * Set from the latest page's response and compared with comments.size to tell whether more
     * pages remain.
     */
    private var total = 0
    /**
     * Pages are numbered from 1. This is the page the next load will ask for.
     */
    private var nextPage = 1
    /**
     * A load is treated as running while this exists and is not disposed.
     */
    private var loading: Disposable? = null

    init {
        refresh()
    }

    /** Reloads from the first page. */
    fun refresh() {
        // Disposing the pending load stops an older page from being appended after the reload. The
        // old comments stay on screen until page 1 arrives and clears them.
        loading?.dispose()
        nextPage = 1
        loadNextPage()
    }

    private fun loadNextPage() {
        // The page is captured so the callback works with the page it asked for, even if refresh()
        // changes nextPage in the meantime.
        val page = nextPage
        loading = VimeoOTTApiClient.brandedProductApiClient.video(videoId).comments(page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (page == 1) comments.clear()
                comments += result.items
                total = result.total
                // For example, once page 2 arrives, nextPage becomes 3.
                nextPage = page + 1
                notifyDataSetChanged()
            }, {
                // A failure is only logged. The list, total and nextPage keep their previous
                // values.
                debugLog("Could not load the comments of video $videoId", it)
            })
    }

    /**
     * The extra row means an empty list still shows one item: the new-comment row.
     */
    override fun getItemCount() = comments.size + 1

    /**
     * The layout ids double as view types, so onCreateViewHolder can inflate viewType directly.
     */
    override fun getItemViewType(position: Int) = if (position == 0) R.layout.cell_new_comment else R.layout.cell_comment

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return if (viewType == R.layout.cell_comment) {
            CommentHolder(view)
        } else {
            view.setOnClickListener(CommentCreateClickListener(view, CLICK_DELAY, this))
            // ViewHolder is abstract, so the new-comment row uses an empty anonymous subclass. Its
            // click listener was set just above, once.
            object : RecyclerView.ViewHolder(view) {}
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The new-comment row has nothing to bind.
        if (holder !is CommentHolder) return
        // Shifted by the fixed first row: position 1 shows comments[0].
        holder.bind(comments[position - 1])
        // Listeners are set again on every bind, because the holder may now show a different
        // comment. CLICK_DELAY is 1000 ms.
        holder.itemView.setOnClickListener(CommentBindClickListener(holder.itemView, CLICK_DELAY, this))
        val longPress = CommentLongPressListener(holder, this)
        holder.itemView.setOnLongClickListener { longPress(it) }
        // position == comments.size is the last comment. For example, with 20 loaded and a total
        // of 45, binding position 20 loads the next page. It does not do so while a load is still
        // running.
        if (position == comments.size && comments.size < total && loading?.isDisposed != false) loadNextPage()
    }

    private companion object {
        val CLICK_DELAY = TimeUnit.SECONDS.toMillis(1)
    }
}
