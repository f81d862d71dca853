/*
 * On a long press, sends the view's tagged Comment (null if the tag is not one) and the holder's
 * anchor to the adapter's listener.
 */
package tv.vhx.comment

import android.view.View
import tv.vhx.api.models.video.comment.Comment

class CommentLongPressListener(
    private val holder: CommentHolder,
    private val adapter: CommentsAdapter
) : (View) -> Boolean {

    override fun invoke(clickedView: View): Boolean {
        holder.commentAnchor?.let { anchor ->
            // Notify listeners about long-pressed comment
            adapter.onActionListener?.invoke(CommentsAdapter.Action.LongPressedComment(clickedView.tag as? Comment, anchor))
        }
        // Always reports the press as consumed, even with no anchor or listener.
        return true
    }
}
