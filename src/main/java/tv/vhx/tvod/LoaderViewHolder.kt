package tv.vhx.tvod

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The spinner row a paged list shows while its next page loads (R.layout.cell_loading). */
class LoaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
