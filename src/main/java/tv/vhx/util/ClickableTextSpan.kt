package tv.vhx.util

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/** A clickable part of a text that keeps the text's own colour, underlined. */
class ClickableTextSpan(private val clickAction: () -> Unit) : ClickableSpan() {

    /**
     * The action runs with no reference to the clicked widget.
     */
    override fun onClick(widget: View) = clickAction()

    override fun updateDrawState(textPaint: TextPaint) {
        // ClickableSpan's default would also set the link colour; not calling it keeps the text's
        // colour.
        textPaint.isUnderlineText = true
    }
}
