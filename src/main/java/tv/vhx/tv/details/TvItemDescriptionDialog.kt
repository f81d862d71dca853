/*
 * Shows an item's full description in a full-screen dialog, as white text inside a focusable
 * scroll view.
 */
package tv.vhx.tv.details

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import tv.vhx.R

/**
 * The whole description of an item, scrollable with the remote.
 */
class TvItemDescriptionDialog(context: Context, private val text: String) : Dialog(context, R.style.TvFullScreenDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Three times the margin_32dp dimension, applied on every side.
        val padding = context.resources.getDimensionPixelSize(R.dimen.margin_32dp) * 3
        val textView = TextView(context).apply {
            text = this@TvItemDescriptionDialog.text
            textSize = 20f
            setTextColor(context.getColor(R.color.white))
            setPadding(padding, padding, padding, padding)
        }
        setContentView(ScrollView(context).apply {
            // Focusable so that the remote's D-pad keys reach the scroll view and scroll the text.
            isFocusable = true
            addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
        window?.setWindowAnimations(R.style.TvDialogFadeAnimation)
    }
}
