/*
 * Stacks two centred TextViews, built in code, in a vertical clickable LinearLayout. At
 * construction, android:title and android:description from XML fill them through the same setters
 * used later. The description view is hidden whenever its text is null or blank. The enabled state
 * is copied to both texts, so their colour state list can show it.
 */
package tv.vhx.ui.subscription.utils

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.R

/** The access screens' button: a title, with an optional description under it. */
class IconDescriptionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val titleView = TextView(context).apply {
        textSize = 16f
        gravity = Gravity.CENTER
        setTextColor(context.getColorStateList(R.color.access_button_text_color))
    }
    private val descriptionView = TextView(context).apply {
        textSize = 12f
        gravity = Gravity.CENTER
        visibility = View.GONE
        setTextColor(context.getColorStateList(R.color.access_button_text_color))
    }

    var title: CharSequence?
        get() = titleView.text
        /**
         * Java code sees this setter as updateTitle, while setTitle from Java reaches the String
         * overload below.
         */
        @JvmName("updateTitle") set(value) {
            titleView.text = value
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isFocusable = true
        isClickable = true
        setBackgroundResource(R.drawable.access_button_background)
        val padding = resources.getDimensionPixelSize(R.dimen.access_action_padding)
        setPadding(padding, padding, padding, padding)
        addView(titleView)
        addView(descriptionView)
        // The typed array must be recycled once read. A missing attribute gives null, which leaves
        // the title empty and the description hidden.
        context.obtainStyledAttributes(attrs, R.styleable.IconDescriptionButton).apply {
            title = getString(R.styleable.IconDescriptionButton_android_title)
            setDescription(getString(R.styleable.IconDescriptionButton_android_description))
            recycle()
        }
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setDescription(description: String?) {
        descriptionView.text = description
        // Blank counts as empty, so a description of only spaces is hidden and the button's height
        // is the title's alone.
        descriptionView.visibility = if (description.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /**
     * A parent's setEnabled does not reach its children, so each TextView is set here for its
     * colour state list to pick the disabled colour.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        titleView.isEnabled = enabled
        descriptionView.isEnabled = enabled
    }
}
