/*
 * Opens a CommentOptionsPopupMenu for one comment and performs the option the viewer picks.
 * Whether the viewer owns the comment is worked out here and passed to the menu. Copy goes to the
 * system clipboard. Delete and report call the video API on an io thread and show their result on
 * the main thread. The returned Disposables are never kept, so nothing cancels these calls, and
 * onDeleted can run after the caller's view is gone.
 */
package tv.vhx.comment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.branded.brandedProductApiClient

/**
 * Opens [comment]'s options under [anchor]: copy its text, delete it (its author only) or report
 * it (other signed-in viewers). [onDeleted] runs once the server has deleted it.
 */
internal fun showCommentOptions(anchor: View, videoId: Long, comment: Comment, onDeleted: () -> Unit) {
    // The null check means a comment without an author id is never treated as the viewer's own,
    // even if the stored user id is also null.
    val isOwner = comment.customerId != null && comment.customerId == VHXApplication.preferences.userId
    CommentOptionsPopupMenu(anchor, isOwner).apply {
        // The video API is built when an option is selected, not when the menu opens.
        itemSelectedListener = { option ->
            val videoApi = VimeoOTTApiClient.brandedProductApiClient.video(videoId)
            when (option) {
                // The author's name becomes the clip's label and the comment text its content.
                CommentOptionsPopupMenu.CommentOption.COPY -> {
                    (anchor.context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                        ?.setPrimaryClip(ClipData.newPlainText(comment.customerName, comment.content))
                    VHXApplication.showToast(R.string.item_details_comments_copied_message_text)
                }
                CommentOptionsPopupMenu.CommentOption.DELETE -> videoApi.deleteComment(comment.id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        VHXApplication.showToast(R.string.item_details_comments_deleted_message_text)
                        // onDeleted runs only after a successful delete. A failed delete only
                        // shows the error toast.
                        onDeleted()
                    }, { VHXApplication.showToast(R.string.item_details_comments_error) })
                CommentOptionsPopupMenu.CommentOption.REPORT -> videoApi.reportComment(comment.id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ VHXApplication.showToast(R.string.item_details_comments_reported_message_text) },
                        { VHXApplication.showToast(R.string.item_details_comments_error) })
                // EDIT is accepted but does nothing.
                CommentOptionsPopupMenu.CommentOption.EDIT -> Unit
            }
        }
        // The menu is shown only after the listener is set, so every selection has a handler.
        show()
    }
}
