/*
 * Builds a vertical, focusable, clickable action for TV screens from two text views created in
 * code. The title and description come from the layout's android:title and android:description
 * attributes, or later from the setters. The description shows only when it has non-blank text.
 */
package tv.vhx.ui.subscription

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.R

/** A focusable action of the TV access screens: a title with an optional description under it. */
class TvIasActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val titleView = TextView(context).apply { textSize = 18f }
    /**
     * Sizes are in sp, the unit that TextView.textSize uses. The description starts hidden until
     * setDescription gives it text.
     */
    private val descriptionView = TextView(context).apply {
        textSize = 13f
        visibility = View.GONE
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isFocusable = true
        isClickable = true
        setBackgroundResource(R.drawable.access_action_background)
        val padding = resources.getDimensionPixelSize(R.dimen.access_action_padding)
        setPadding(padding, padding, padding, padding)
        addView(titleView)
        addView(descriptionView)
        context.obtainStyledAttributes(attrs, R.styleable.TvIasActionView).apply {
            getString(R.styleable.TvIasActionView_android_title)?.let { setTitle(it) }
            getString(R.styleable.TvIasActionView_android_description)?.let { setDescription(it) }
            recycle()
        }
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun setDescription(description: String?) {
        descriptionView.text = description
        // A null or blank description hides the view, so the title stays centred on its own.
        descriptionView.visibility = if (description.isNullOrBlank()) View.GONE else View.VISIBLE
    }
}
