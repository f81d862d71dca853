/*
 * A RelativeLayout that inflates a title, a description and an action button from one layout and
 * exposes their text as String properties. Each constructor inflates the layout, looks up the
 * three children and installs a click handler. On mobile that handler disables the button for one
 * second, then calls onActionButtonPressed. Constructors given an AttributeSet then apply styled
 * attributes for texts, colors and the arrow icon.
 */
package tv.vhx.ui.subscription.utils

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

class InfoActionBox : RelativeLayout {

    val titleTextView: TextView
    val descriptionTextView: TextView
    val actionButton: TextView
    /**
     * Read at click time, so it can be set after construction; if null, a click still runs the
     * mobile delay but calls nothing.
     */
    var onActionButtonPressed: (()->Unit)? = null

    var title: String?
        get() { return titleTextView.text?.toString() }
        set(value) { titleTextView.text = value }

    var description: String?
        get() { return descriptionTextView.text?.toString() }
        set(value) {
            descriptionTextView.text = value
            // Whitespace-only text counts as empty and hides the view, like null.
            val isEmpty = value.isNullOrBlank()
            if (isEmpty)  {
                descriptionTextView.visibility = View.GONE
            }
            else if (isEmpty == false) {
                descriptionTextView.visibility = View.VISIBLE
            }
        }

    var actionLabel: String?
        get() { return actionButton.text?.toString() }
        set(value) { actionButton.text = value }

    /**
     * No AttributeSet here, so applyAttributes is skipped and texts stay as the layout defines
     * them until set.
     */
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.info_action_box_layout, this)
        titleTextView = findViewById(R.id.info_action_box_title)
        descriptionTextView = findViewById(R.id.info_action_box_description)
        actionButton = findViewById(R.id.info_action_box_action_button)

        val delayMillis = TimeUnit.SECONDS.toMillis(1)
        actionButton.setOnClickListener { view: View ->
            if ( Device.isMobile()) {
                view.isClickable = false
                // Posted to the view's queue; taps on mobile during this second do nothing.
                view.postDelayed({ view.isClickable = true }, delayMillis)
            }
            onActionButtonPressed?.invoke()
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.info_action_box_layout, this)
        titleTextView = findViewById(R.id.info_action_box_title)
        descriptionTextView = findViewById(R.id.info_action_box_description)
        actionButton = findViewById(R.id.info_action_box_action_button)

        val delayMillis = TimeUnit.SECONDS.toMillis(1)
        actionButton.setOnClickListener { view: View ->
            if ( Device.isMobile()) {
                view.isClickable = false
                view.postDelayed({ view.isClickable = true }, delayMillis)
            }
            onActionButtonPressed?.invoke()
        }

        // Must run after the findViewById calls, because the property setters it uses write to
        // those views.
        applyAttributes(attrs)
    }

    /**
     * defStyle goes only to the superclass; applyAttributes still passes 0 for both style
     * defaults.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.info_action_box_layout, this)
        titleTextView = findViewById(R.id.info_action_box_title)
        descriptionTextView = findViewById(R.id.info_action_box_description)
        actionButton = findViewById(R.id.info_action_box_action_button)

        val delayMillis = TimeUnit.SECONDS.toMillis(1)
        actionButton.setOnClickListener { view: View ->
            if ( Device.isMobile()) {
                view.isClickable = false
                view.postDelayed({ view.isClickable = true }, delayMillis)
            }
            onActionButtonPressed?.invoke()
        }

        applyAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes) {
        inflate(context, R.layout.info_action_box_layout, this)
        titleTextView = findViewById(R.id.info_action_box_title)
        descriptionTextView = findViewById(R.id.info_action_box_description)
        actionButton = findViewById(R.id.info_action_box_action_button)

        val delayMillis = TimeUnit.SECONDS.toMillis(1)
        actionButton.setOnClickListener { view: View ->
            if ( Device.isMobile()) {
                view.isClickable = false
                view.postDelayed({ view.isClickable = true }, delayMillis)
            }
            onActionButtonPressed?.invoke()
        }

        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet) {
        // Zero defStyleAttr and defStyleRes mean the constructor's style arguments play no part in
        // these lookups.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.InfoActionBox, 0, 0)

        title = ta.getString(R.styleable.InfoActionBox_infoTitle)
        // Title color falls back to white and also colors the button text, its arrow, and a
        // description without its own color.
        val titleColor = ta.getColor(R.styleable.InfoActionBox_infoTitleColor, ContextCompat.getColor(context, android.R.color.white));
        titleTextView.setTextColor(titleColor)

        // Goes through the description setter, so a missing attribute (null) hides the description
        // view.
        description = ta.getString(R.styleable.InfoActionBox_infoDescription)
        val descriptionColor  = ta.getColor(R.styleable.InfoActionBox_infoDescriptionColor, titleColor)
        descriptionTextView.setTextColor(descriptionColor)

        actionLabel = ta.getString(R.styleable.InfoActionBox_infoActionLabel)

        actionButton.setTextColor(titleColor)
        actionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, ThemeManager.getTintedDrawable(context, R.drawable.ic_right_arrow, titleColor), null)

        // Releases the TypedArray only after every value above has been read from it.
        ta.recycle()
    }
}
