/*
 * Reports a tap that clears a recent-search suggestion by sending an OnRecentCleared result, with
 * the holder's adapter position and the stored title, to the holder's listener.
 */
package tv.vhx.search

import android.view.View
import tv.vhx.util.Device
import tv.vhx.video.PlayerClickReenableRunnable

class SearchSuggestionHolderRecentClearedClickListener(
        private val clickedView: View, private val delayMillis: Long, private val holder: SearchSuggestionHolder, private val title: String) : View.OnClickListener {

    override fun onClick(view: View?): Unit {
        // On mobile, block further clicks on the view for delayMillis
        if (Device.isMobile()) {
            clickedView.isClickable = false
            clickedView.postDelayed(PlayerClickReenableRunnable(clickedView), delayMillis)
        }

        // When the holder has no listener, the click only applies the mobile click block and sends
        // nothing.
        holder.listener?.invoke(SearchSuggestionAdapter.SuggestionSelectedResult.OnRecentCleared(holder.adapterPosition, title))
    }
}
