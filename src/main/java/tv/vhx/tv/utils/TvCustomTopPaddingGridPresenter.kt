/*
 * Sets up Leanback's vertical grid for cards: four columns, a small zoom on focus and no shadows.
 */
package tv.vhx.tv.utils

import android.view.ViewGroup
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.VerticalGridPresenter
import tv.vhx.R

/**
 * A four-column card grid whose first row starts below the fragment's title.
 */
class TvCustomTopPaddingGridPresenter : VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_SMALL, false) {

    init {
        numberOfColumns = 4
        shadowEnabled = false
    }

    override fun createGridViewHolder(parent: ViewGroup): ViewHolder = super.createGridViewHolder(parent).also { holder ->
        holder.gridView.apply {
            // Only the top padding changes. With clipToPadding off, rows scroll through the padded
            // strip instead of being cut at its edge.
            setPadding(paddingLeft, resources.getDimensionPixelSize(R.dimen.tv_grid_top_padding), paddingRight, paddingBottom)
            clipToPadding = false
        }
    }
}
