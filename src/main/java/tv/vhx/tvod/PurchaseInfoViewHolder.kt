package tv.vhx.tvod

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The header row of a purchase's details: the screen's single ItemDetailsView (description, watch
 * or purchase button, share), which binds itself from its item.
 */
class PurchaseInfoViewHolder(view: View) : RecyclerView.ViewHolder(view)
