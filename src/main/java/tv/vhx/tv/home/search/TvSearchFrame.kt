package tv.vhx.tv.home.search

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.FrameLayout
import tv.vhx.R

/**
 * The search screen's root; while it prefers the search bar (see [setFocusSearchBar]), focus that
 * enters it goes to the bar first, else to the results.
 */
class TvSearchFrame @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var focusSearchBar = true

    fun setFocusSearchBar(focus: Boolean) {
        focusSearchBar = focus
        // Focus is pulled only from outside the frame, so a card in the results that holds it
        // keeps it.
        if (focus && !hasFocus()) findViewById<TvSearchBar>(R.id.searchBar)?.requestFocus()
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // If the bar is missing or refuses the focus, the frame searches its children as usual.
        if (focusSearchBar && findViewById<TvSearchBar>(R.id.searchBar)?.requestFocus(direction, previouslyFocusedRect) == true) return true
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }
}
