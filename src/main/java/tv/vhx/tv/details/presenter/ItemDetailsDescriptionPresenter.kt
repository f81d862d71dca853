/*
 * Binds an Item to a leanback details description card showing a title, an optional series title,
 * a plain-text body and a subtitle of comma-joined tags. onBindViewHolder fills the title and
 * body, then setMetadata builds the tag list from season, episode, genres, rating and release
 * year. The view holder reacts to title layout changes by installing a pre-draw listener once at a
 * time. When a multi-line title fills its maxLines, that listener hides the body. Otherwise it
 * caps the body at three lines and, when the body reaches three lines, lets it open the full text
 * in a dialog.
 */
package tv.vhx.tv.details.presenter

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.leanback.widget.Presenter

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.Rating
import com.valrebex.player.ott.models.video.metadata.ReleaseDate

import java.util.Calendar
import java.util.Locale

import tv.vhx.R
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.video.Video
import tv.vhx.extension.inflate
import tv.vhx.tv.details.TvItemDescriptionDialog

/**
 * Renders the description section of an item's details view.
 */
class ItemDetailsDescriptionPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        return DetailsDescriptionViewHolder(parent?.inflate(R.layout.tv_details_description))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        // Binding does nothing unless both the holder type and the item type match, so other rows
        // leave the views untouched.
        if (viewHolder != null && item != null && viewHolder is DetailsDescriptionViewHolder && item is Item) {
            viewHolder.title?.text = item.title

            if (item.getDescriptionPlainText().isBlank()) {
                viewHolder.body?.visibility = View.GONE
            } else {
                viewHolder.body?.text = item.getDescriptionPlainText()
            }

            setMetadata(viewHolder, item)
        }
    }

    override fun onUnbindViewHolder(holder: ViewHolder?) {
        // No need
    }

    private fun setMetadata(viewHolder: DetailsDescriptionViewHolder, item: Item) {
        // Items without metadata return here, before the series title or subtitle are set or
        // hidden.
        if (item !is MetadataHolder) return

        val tags = mutableListOf<CharSequence>()

        if (item is Video) {
            // Keep video titles on a single line and scroll them if they don't fit.
            viewHolder.title?.apply {
                isSingleLine = true
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.MARQUEE
                // A limit of -1 repeats the marquee without end. A marquee scrolls only while the
                // view is selected, so selection is set after a 3.5 second delay.
                marqueeRepeatLimit = -1
                postDelayed(Runnable { isSelected = true }, 3500)
            }

            item.metadata?.let { metadata ->
                if (metadata.series?.name.isNullOrBlank()) {
                    viewHolder.seriesTitle?.visibility = View.GONE
                } else {
                    viewHolder.seriesTitle?.text = metadata.series?.name
                }

                val ctx = viewHolder.view.context
                // Each number is put into a localized template, so season 2 yields that suffix
                // text formatted with 2. Episode numbers are handled the same way.
                metadata.season?.number?.let { tags.add(ctx.getString(R.string.general_item_detail_season_number_suffix_text).format(it)) }
                metadata.season?.episodeNumber?.let { tags.add(ctx.getString(R.string.general_item_detail_episode_number_suffix_text).format(it)) }
            }
        } else {
            viewHolder.seriesTitle?.visibility = View.GONE
        }

        // All genres become one tag, each capitalized in the default locale and joined with
        // joinToString's default ", ". An empty list adds no tag.
        item.metadata?.genres
                ?.takeIf { it.isNotEmpty() }
                ?.let { genres ->
                    genres.joinToString(transform = { genre -> genre.name.capitalize(Locale.getDefault()) })
                }?.let { tags.add(it) }

        // Prefers entries matching the device's country
        val locationFilter: (Any?) -> Boolean = { entry ->
            val location = when (entry) {
                is Rating -> entry.location
                is ReleaseDate -> entry.location
                else -> null
            }
            location.equals(Locale.getDefault().country, ignoreCase = true)
        }

        // Takes the first rating whose location matches the device country, ignoring case, or else
        // the last rating. With country "US", [GB, US] picks US and [GB, FR] picks FR. Blank
        // ratings add no tag.
        item.metadata?.ratings
                ?.let { ratings ->
                    ratings.firstOrNull { locationFilter(it) } ?: ratings.lastOrNull()
                }
                ?.takeIf { it.rating.isNotBlank() }
                ?.let { tags.add(it.rating) }

        // Release dates use the same country pick, but only the calendar year is added, such as
        // "2019". An entry with no date adds nothing.
        item.metadata?.releaseDates
                ?.let { releaseDate ->
                    releaseDate.firstOrNull { locationFilter(it) } ?: releaseDate.lastOrNull()
                }
                ?.let { releaseDate ->
                    releaseDate.date?.let { date -> Calendar.getInstance().apply { time = date }.get(Calendar.YEAR) }
                }?.let { tags.add(it.toString()) }

        // set subtitle text
        if (tags.isNotEmpty()) viewHolder.subtitle?.text = tags.joinToString() else viewHolder.subtitle?.visibility = View.GONE
    }

    class DetailsDescriptionViewHolder(view: View?) : ViewHolder(view) {
        private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
        val seriesTitle: TextView? = view?.findViewById(R.id.seriesTitle)
        val title: TextView? = view?.findViewById(R.id.title)
        val subtitle: TextView? = view?.findViewById(R.id.subtitle)
        val body: TextView? = view?.findViewById(R.id.body)

        init {
            // This fires on every title layout change, but addPreDrawListener returns early while
            // a listener is already registered.
            title?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                addPreDrawListener()
            }
        }

        private fun addPreDrawListener() {
            if (preDrawListener != null) return

            preDrawListener = ViewTreeObserver.OnPreDrawListener {
                // if title fills all of its lines, hide the description
                if (((title?.lineCount ?: 0) > 1) && (title?.lineCount == title?.maxLines) && body?.visibility == View.VISIBLE) {
                    // Returning false cancels this frame, so the next pass lays out again without
                    // the body.
                    body?.visibility = View.GONE
                    return@OnPreDrawListener false
                }
                // When the body is already capped from an earlier pass, the listener is removed
                // and the frame draws as is.
                if (body?.maxLines == 3) {
                    removePreDrawListener()
                    return@OnPreDrawListener true
                }
                removePreDrawListener()

                body?.apply {
                    // lineCount is read before maxLines is lowered, so any body of three or more
                    // lines becomes focusable and clickable.
                    isFocusable = lineCount >= 3
                    maxLines = 3
                    if (isFocusable) {
                        setOnClickListener {
                            TvItemDescriptionDialog(context, text.toString()).show()
                        }
                    }
                }
                // Skipping this draw lets the new maxLines take effect before anything is shown.
                false
            }
            view?.viewTreeObserver?.addOnPreDrawListener(preDrawListener)
        }

        private fun removePreDrawListener() {
            // The null check makes repeated removal a no-op.
            if (preDrawListener == null) return
            view?.viewTreeObserver?.removeOnPreDrawListener(preDrawListener)
            preDrawListener = null
        }
    }
}
