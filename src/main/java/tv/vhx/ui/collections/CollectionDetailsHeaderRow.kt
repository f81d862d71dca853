/*
 * Builds the header row of the collection details screen. It inflates its own layout into this
 * RelativeLayout and pads the content sideways according to device type. It exposes a title and
 * two optional callbacks. Setting a callback shows its control (a dropdown caret on the title, or
 * the sort button) and wires a click listener. On mobile, that listener blocks further taps for
 * one second before calling the callback. Setting a callback to null hides the control and removes
 * the listener.
 */
package tv.vhx.ui.collections

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Header row for the Collection Details screen
 */
class CollectionDetailsHeaderRow @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {
    // Shows the title and, when a dropdown action is set, the caret drawn at its end.
    private val headerTextView: TextView
    private val headerSortButton: View

    init {
        View.inflate(context, R.layout.collection_header_row, this)

        headerTextView = findViewById<TextView>(R.id.collection_select_button)
        headerSortButton = findViewById(R.id.collection_sort_button)

        // Side padding depends on the device type
        val sidePadding = when (Device.type) {
            Device.Type.TABLET -> resources.getDimensionPixelSize(R.dimen.tablet_browse_padding)
            else -> resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
        }
        // The content view is looked up as nullable, so a layout without it simply gets no side
        // padding; its top and bottom padding are kept as they were.
        findViewById<View?>(R.id.collection_header_content)?.let {
            it.setPadding(sidePadding, it.paddingTop, sidePadding, it.paddingBottom)
        }
    }

    var title: String?
        get() = headerTextView.text?.toString()
        set(value) {
            headerTextView.text = value
        }

    /**
     * If non-null, shows a dropdown caret on the title and makes it clickable.
     */
    var onTitleDropdownAction: (() -> Unit)? = null
        set(value) {
            field = value
            if (value != null) {
                // The caret drawable is resolved from the current theme attribute, so its look
                // follows the active theme.
                headerTextView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        ContextCompat.getDrawable(context,
                                ThemeManager.getAttributeDrawable(context, R.attr.dropDownCaretDrawable)),
                        null)
                val timerDelayInMillis = TimeUnit.SECONDS.toMillis(1)
                // The listener captures the callback passed to this setter, so assigning a new
                // callback replaces both the listener and the action it runs.
                headerTextView.setOnClickListener {
                    if (Device.isMobile) {
                        // On mobile, a tap makes the title unclickable for 1000 ms and a posted
                        // runnable turns it back on, so quick repeated taps fire the action once.
                        headerTextView.isClickable = false
                        headerTextView.postDelayed({ headerTextView.isClickable = true }, timerDelayInMillis)
                    }
                    value()
                }
            } else {
                // Clears the caret set above along with the click handling.
                headerTextView.setCompoundDrawables(null, null, null, null)
                headerTextView.setOnClickListener(null)
            }
        }

    /**
     * If non-null, shows the sort button.
     */
    var onSortButtonAction: (() -> Unit)? = null
        set(value) {
            field = value
            if (value != null) {
                headerSortButton.visibility = View.VISIBLE
                val timerDelayInMillis = TimeUnit.SECONDS.toMillis(1)
                headerSortButton.setOnClickListener {
                    if (Device.isMobile) {
                        headerSortButton.isClickable = false
                        headerSortButton.postDelayed({ headerSortButton.isClickable = true }, timerDelayInMillis)
                    }
                    value()
                }
            } else {
                // GONE removes the sort button from layout space, not just from view.
                headerSortButton.visibility = View.GONE
                headerSortButton.setOnClickListener(null)
            }
        }
}
