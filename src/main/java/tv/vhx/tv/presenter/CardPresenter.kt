/*
 * Binds items into Leanback image cards. onCreateViewHolder builds a fixed-size, focusable card;
 * onBindViewHolder fills its title, a subtitle chosen by the item's type, and its image.
 * onUnbindViewHolder cancels the Glide load and drops the image, so a recycled card never shows
 * the previous item's thumbnail. ViewAll has no thumbnail and is drawn as an arrow.
 */
package tv.vhx.tv.presenter

import android.view.ViewGroup
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.Thumbnails
import java.util.Date
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.formattedCount
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.getFormattedDuration

/**
 * A card for an item: its 16:9 thumbnail, title and a line about it (a video's length, a
 * collection's item count). The videos of the TVOD [tvOdId] read "locked" until it is unlocked.
 */
class CardPresenter(private val tvOdId: Long? = null) : Presenter() {

    /** The last card of a row that only shows its first items; it opens the whole collection. */
    class ViewAll : Item {
        /**
         * Has no id, link or thumbnail; only the title, read from resources, is shown.
         */
        override val id: Long = -1
        override val createdAt: Date = Date()
        override val updatedAt: Date = Date()
        override val description: String? = null
        override val title: String = VHXApplication.getString(R.string.tv_card_view_all_text)
        override val pageUrl: String? = null
        override val thumbnails: Thumbnails? = null
        override val siteId: Long? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val card = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            infoVisibility = BaseCardView.CARD_REGION_VISIBLE_ALWAYS
            setInfoAreaBackgroundColor(context.getColor(R.color.tv_card_background))
            val res = parent.resources
            setMainImageDimensions(res.getDimensionPixelSize(R.dimen.tv_card_width), res.getDimensionPixelSize(R.dimen.tv_card_height))
        }
        return ViewHolder(card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val card = viewHolder.view as ImageCardView
        // Anything that is not an Item gets an empty title, no subtitle and the plain background.
        val cardItem = item as? Item
        card.titleText = cardItem?.title.orEmpty()
        card.contentText = when (cardItem) {
            is Video -> if (tvOdId != null && !VHXApplication.preferences.isUnlocked(tvOdId)) {
                VHXApplication.getString(R.string.tv_action_unlock_text)
            } else {
                getFormattedDuration(cardItem)
            }
            is Collection -> cardItem.formattedCount
            is Tvod -> cardItem.description
            else -> null
        }
        // Only the medium 16:9 thumbnail is used; without one, the card falls back to a drawable
        // or color below.
        val url = cardItem?.thumbnails?.aspectRatio16by9?.medium
        if (url != null) {
            Glide.with(card.context).load(url).placeholder(R.color.tv_card_background).into(card.mainImageView)
        } else {
            card.mainImageView.setImageResource(if (cardItem is ViewAll) R.drawable.ic_right_arrow else R.color.tv_card_background)
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val card = viewHolder.view as ImageCardView
        Glide.with(card.context).clear(card.mainImageView)
        card.mainImage = null
    }
}
