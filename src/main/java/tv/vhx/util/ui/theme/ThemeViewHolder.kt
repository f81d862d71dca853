/*
 * Holds one theme list row; assigning onClick installs a listener on its click container that
 * ignores repeated mobile taps for one second.
 */
package tv.vhx.util.ui.theme

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.R

class ThemeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val clickContainer: View = itemView.findViewById(R.id.theme_item_click_container)

    var onClick: (() -> Unit)? = null
        set(value) {
            field = value
            // Each assignment replaces the listener; a null value still installs one, which then
            // only applies the tap delay.
            clickContainer.setOnClickListener(ThemeViewHolderClickListener(clickContainer, TimeUnit.SECONDS.toMillis(1), value))
        }

}
