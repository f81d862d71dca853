/*
 * A description text view that keeps the full text and shows it either capped at the closed line
 * count or with no line limit. Every change of state goes through showText, which sets the line
 * limit and then the text. A tap opens the view only while its text is cut off, and reports true
 * to the state listener. resetDescriptionView closes it again and reports false, but only if it
 * was open. A setMaxLines call from outside sets the closed line count.
 */
package tv.vhx.util.ui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import tv.vhx.extension.toHtml

/**
 * A description that shows its first [getMaxLines] lines and opens to its full length when
 * tapped; [resetDescriptionView] closes it again. With [alwaysExpanded] it always shows in full.
 */
class ExpandableTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Setting this shows the text again at once. While it is true, taps do nothing and
     * resetDescriptionView still leaves the text open, because showText checks this flag as well
     * as expanded.
     */
    var alwaysExpanded: Boolean = false
        set(value) {
            field = value
            showText()
        }

    private var fullText: CharSequence = ""
    private var collapsedMaxLines = DEFAULT_COLLAPSED_LINES
    private var ellipsizeAlways = false
    private var expanded = false
    /**
     * Raised only while showText changes the line limit; the setMaxLines override stores a new
     * closed count only while this is false.
     */
    private var changingLines = false
    private var onViewStateChange: ((Boolean) -> Unit)? = null

    init {
        ellipsize = TextUtils.TruncateAt.END
        // Field initializers run after the superclass constructor, so a line limit already taken
        // from XML attributes is read back here. Values of 0 or less and the unlimited
        // Int.MAX_VALUE are ignored, which keeps the default of 3.
        maxLines.takeIf { it in 1 until Int.MAX_VALUE }?.let { collapsedMaxLines = it }
        setOnClickListener {
            // Opens at most once: a second tap while open does nothing, so only
            // resetDescriptionView can close the view.
            if (!alwaysExpanded && !expanded && isTruncated()) {
                expanded = true
                showText()
                onViewStateChange?.invoke(true)
            }
        }
    }

    /** The lines shown while closed. */
    override fun setMaxLines(maxLines: Int) {
        if (!changingLines) collapsedMaxLines = maxLines
        super.setMaxLines(maxLines)
    }

    /** With true, the closed text always ends in an ellipsis, as something is hidden behind it. */
    fun setEllipsizeAlways(ellipsizeAlways: Boolean) {
        this.ellipsizeAlways = ellipsizeAlways
        showText()
    }

    fun setDescriptionHtml(html: String?) {
        // A null description becomes empty text. Trailing whitespace is trimmed so it does not use
        // up any of the closed lines.
        fullText = html.orEmpty().toHtml().trimEnd()
        showText()
    }

    fun setOnViewStateChange(listener: (Boolean) -> Unit) {
        onViewStateChange = listener
    }

    fun resetDescriptionView() {
        val wasExpanded = expanded
        expanded = false
        showText()
        if (wasExpanded) onViewStateChange?.invoke(false)
    }

    private fun isTruncated(): Boolean {
        if (ellipsizeAlways) return true
        // Before the first layout the text counts as cut off, so an early tap still opens it.
        val layout = layout ?: return true
        // With a closed count of 3, a five-line layout counts as cut off. A three-line layout
        // counts only when its last line ends in an ellipsis.
        return layout.lineCount > collapsedMaxLines ||
                (layout.lineCount > 0 && layout.getEllipsisCount(layout.lineCount - 1) > 0)
    }

    private fun showText() {
        val open = alwaysExpanded || expanded
        changingLines = true
        super.setMaxLines(if (open) Int.MAX_VALUE else collapsedMaxLines)
        changingLines = false
        // The added ellipsis shows only while the view is closed and the text is not empty; open
        // text never carries it.
        text = if (!open && ellipsizeAlways && fullText.isNotEmpty()) TextUtils.concat(fullText, ELLIPSIS) else fullText
    }

    private companion object {
        const val DEFAULT_COLLAPSED_LINES = 3
        const val ELLIPSIS = "\u2026"
    }
}
