/*
 * Resets the search when its view is clicked: it clears the fragment's stored query and the search
 * box, drops focus, and brings back the suggestion layout.
 */
package tv.vhx.search

import android.view.View
import androidx.appcompat.widget.SearchView
import tv.vhx.util.Device
import tv.vhx.video.PlayerClickReenableRunnable

class SearchFragmentClickListener(
        private val clickedView: View, private val delayMillis: Long, private val fragment: SearchFragment, private val searchView: SearchView) : View.OnClickListener {
    override fun onClick(view: View): Unit {
        // On mobile, block further clicks on the view for delayMillis
        if (Device.isMobile()) {
            clickedView.isClickable = false
            clickedView.postDelayed(PlayerClickReenableRunnable(clickedView), delayMillis)
        }

        fragment.lastQuery = ""
        // Passing false empties the text without submitting it, so the empty query fires no
        // submit.
        searchView.setQuery("", false)
        searchView.clearFocus()
        fragment.showSuggestionLayout()
    }
}
