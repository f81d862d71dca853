package tv.vhx.comment

import android.view.View
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.util.Device

/**
 * Holds actions to respond to click events on comment text
 */
class CommentBindClickListener(
    private val clickedView: View,
    private val delayMillis: Long,
    private val adapter: CommentsAdapter
) : View.OnClickListener {

    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    override fun onClick(v: View?) {
        if (Device.isMobile) {
            // To avoid fast repeated clicks
            clickedView.isClickable = false
            // Clicks are throttled on mobile only, and the view becomes clickable again after
            // delayMillis.
            clickedView.postDelayed({ clickedView.isClickable = true }, delayMillis)
        }

        // Notify listeners about selected comment
        adapter.onActionListener?.invoke(CommentsAdapter.Action.SelectedComment(clickedView.tag as? Comment))
    }
}
