package tv.vhx.ui.live

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import tv.vhx.R

/**
 * A small badge over a live video's thumbnail: "LIVE" on red while the event is live, otherwise
 * the label it is given (the scheduled time or "event ended") on a dark background.
 */
class LiveBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val labelTextView: TextView? = TextView(context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.dark_theme_primary_text_color))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        gravity = Gravity.CENTER
        // 4dp across and 2dp up and down, truncated to whole pixels; at density 2.0 that is 8px
        // and 4px.
        val padding = (4 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
    }

    /** Shown in place of the default text; null restores "LIVE" or "UPCOMING". */
    var label: String? = null
        set(value) {
            field = value
            // Each setter refreshes both the text and the background, so they can be set in any
            // order.
            refresh()
        }

    var isLive: Boolean = false
        set(value) {
            field = value
            refresh()
        }

    init {
        addView(labelTextView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // isLive starts false, so the badge first shows "UPCOMING" on the upcoming background.
        refresh()
    }

    private fun refresh() {
        labelTextView?.text = label ?: context.getString(if (isLive) R.string.live_badge_live_text else R.string.live_badge_upcoming_text)
        // The background follows isLive alone; a label does not change it.
        setBackgroundResource(if (isLive) R.drawable.live_badge_background else R.drawable.live_badge_upcoming_background)
    }
}
