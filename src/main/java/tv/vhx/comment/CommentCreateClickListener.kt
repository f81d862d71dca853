/*
 * Sends a SelectedComment action with no comment to the adapter's listener on each click; on
 * mobile the view stays unclickable for delayMillis afterwards.
 */
package tv.vhx.comment

import android.view.View
import tv.vhx.util.Device

class CommentCreateClickListener(
    private val clickedView: View,
    private val delayMillis: Long,
    private val adapter: CommentsAdapter
) : View.OnClickListener {

    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    override fun onClick(v: View?) {
        if (Device.isMobile) {
            // To avoid fast repeated clicks
            clickedView.isClickable = false
            clickedView.postDelayed({ clickedView.isClickable = true }, delayMillis)
        }

        // Nothing happens if no listener is set.
        adapter.onActionListener?.invoke(CommentsAdapter.Action.SelectedComment(null))
    }
}
