package tv.vhx.tv.presenter

import android.view.ViewGroup
import androidx.leanback.widget.RowHeaderPresenter

/**
 * A row header that keeps full opacity whether its row is selected or not.
 */
open class NoAlphaRowHeaderPresenter : RowHeaderPresenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder = super.onCreateViewHolder(parent) as ViewHolder

    /**
     * Leanback dims unselected headers; here alpha stays 1 at every select level.
     */
    override fun onSelectLevelChanged(holder: ViewHolder) {
        holder.view.alpha = 1f
    }
}
