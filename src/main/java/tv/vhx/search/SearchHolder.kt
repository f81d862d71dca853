/*
 * Binds one search result row, either a catalog item or a message line, into views looked up
 * lazily in the row layout. bindItem sets lock state, thumbnail and title, then chooses the
 * description and play icon by whether the item is a Collection or a Video. It also installs a
 * click handler that reports a Selected result to onSearchItemSelectedListener. bindMessage only
 * fills the message text and shows the row.
 */
package tv.vhx.search

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import com.valrebex.player.ott.models.Item
import java.util.concurrent.TimeUnit
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.formattedCount
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.video.Video
import tv.vhx.util.Device
import tv.vhx.util.imaging.loadImage

class SearchHolder(itemView: View) : BaseHolder(itemView) {

    /**
     * When this is null, clicks on the row report nothing.
     */
    var onSearchItemSelectedListener: ((SearchAdapter.SearchItemSelectedResult) -> Unit)? = null

    private val itemHeader: ImageView by lazy { itemView.findViewById<ImageView>(R.id.item_header) }
    private val itemTitle: TextView by lazy { itemView.findViewById<TextView>(R.id.item_title) }
    private val description: TextView by lazy { itemView.findViewById<TextView>(R.id.description) }
    private val message: TextView by lazy { itemView.findViewById<TextView>(R.id.message) }
    /**
     * Nullable because a layout may lack this view, so every use goes through a safe call.
     */
    private val playIcon: View? by lazy { itemView.findViewById<View>(R.id.play_icon) }

    fun bindItem(item: Item) {
        decideLock(item.isLocked)
        itemHeader.loadImage(item.listThumbnailOrBlank)
        itemTitle.text = item.title

        if (Device.type == Device.Type.TABLET) {
            // Combines the item id and the row position, for example id 42 at position 3 gives
            // "42_pos_3", so the same item in two rows gets distinct transition names.
            ViewCompat.setTransitionName(itemHeader, "${item.id}_pos_${adapterPosition}")
        }

        // Item types other than these two leave the description and play icon as they were last
        // bound.
        when (item) {
            is Collection -> {
                playIcon?.visibility = View.GONE
                description.text = item.formattedCount
                description.visibility = View.VISIBLE
            }

            is Video -> {
                description.text = item.parentName
                // Hides the line when the parent name is null or blank.
                description.visibility = if (description.text.isNullOrBlank()) View.GONE else View.VISIBLE
                playIcon?.visibility = if (item.isLocked) View.GONE else View.VISIBLE
            }
        }

        // Replaces any handler from an earlier bind, so a click always reports the item bound most
        // recently.
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Avoid rapid clicks
                if (Device.isMobile()) {
                    // This click still goes through, and only later clicks are blocked for 1000
                    // ms.
                    itemView.isClickable = false
                    itemView.postDelayed({ itemView.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
                }
                onSearchItemSelectedListener?.invoke(SearchAdapter.SearchItemSelectedResult.Selected(itemView, item))
            }
        })
    }

    fun bindMessage(@StringRes textRes: Int) {
        // Forces the row visible, since the view may have been hidden before.
        itemView.visibility = View.VISIBLE
        message.text = VHXApplication.getString(textRes)
    }
}
