package tv.vhx.collection

import android.view.View
import com.valrebex.player.ott.models.Item
import tv.vhx.util.Device

/**
 * Holds actions to respond to click events on item views triggering select action callback.
 */
class BindSelectClickListener(
    private val clickedView: View,
    private val delayMillis: Long,
    private val holder: VHXListItemHolder,
    private val item: Item) : View.OnClickListener {

    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    override fun onClick(v: View?) {
        // Same throttle as the options listener: only mobile devices disable the view for
        // delayMillis.
        if (Device.isMobile) {
            // To avoid fast repeated clicks
            clickedView.isClickable = false
            clickedView.postDelayed({ clickedView.isClickable = true }, delayMillis)
        }
        // The action carries holder.itemView, not clickedView. Listeners therefore get the whole
        // row even when a child view was clicked.
        holder.onItemActionCallback?.invoke(
            VHXListItemHolder.ItemAction.Selected(holder.itemView, item)
        )
    }
}
