/*
 * Reports a tap on a recent-search suggestion to the holder's listener as an OnRecentSelected
 * result, carrying the holder's adapter position and the title given to this listener.
 */
package tv.vhx.search

import android.view.View
import tv.vhx.util.Device
import tv.vhx.video.PlayerClickReenableRunnable

class SearchSuggestionHolderClickListener(
        private val clickedView: View, private val delayMillis: Long, private val holder: SearchSuggestionHolder, private val title: String) : View.OnClickListener {
    override fun onClick(view: View?): Unit {
        // On mobile, block further clicks on the view for delayMillis
        if (Device.isMobile()) {
            clickedView.isClickable = false
            clickedView.postDelayed(PlayerClickReenableRunnable(clickedView), delayMillis)
        }

        // The position is read at click time, not when the listener was built; with no listener
        // set, nothing is sent.
        holder.listener?.invoke(SearchSuggestionAdapter.SuggestionSelectedResult.OnRecentSelected(holder.adapterPosition, title))
    }
}
