package tv.vhx.comment

import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.video.comment.Comment

/** One comment: author, when it was written and its text. The view's tag is the comment. */
class CommentHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val author: TextView = view.findViewById(R.id.comment_author)
    private val date: TextView = view.findViewById(R.id.comment_date)
    private val content: TextView = view.findViewById(R.id.comment_content)

    /** Where the comment's options open. */
    val commentAnchor: View? = content

    fun bind(comment: Comment) {
        // Code that holds only the view, such as click listeners, finds the comment through the
        // tag.
        itemView.tag = comment
        author.text = comment.customerName
        // Relative to the time of binding, e.g. "5 minutes ago"; it does not update while the row
        // is shown.
        date.text = DateUtils.getRelativeTimeSpanString(comment.createdAt.time)
        content.text = comment.content
    }
}
