package com.valrebex.player.controls

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.R

/**
 * The card announcing the next video near the end of the current one: its [title], its
 * thumbnail and a description that the remaining-time listener usually fills with a countdown.
 */
class ContinuousPopupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var onRemainingTimeUpdated: ((Int) -> Unit)? = null

    init {
        inflate(context, R.layout.view_continuous_popup, this)
        // Black at alpha 0xCC, 204 of 255, so about 80% opaque.
        setBackgroundColor(0xCC000000.toInt())
        // 8dp in pixels; at density 2.0 this is 16 px.
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        // A clickable view consumes its taps, so they don't fall through to the views beneath the
        // card.
        isClickable = true
    }

    /**
     * These lookups must stay below the init block: initializers run in order, and before
     * inflation findViewById finds nothing.
     */
    val thumbnailImageView: ImageView = findViewById(R.id.continuous_popup_thumbnail)
    val descriptionTextView: TextView = findViewById(R.id.continuous_popup_description)
    private val titleTextView: TextView = findViewById(R.id.continuous_popup_title)
    internal val cancelButton: TextView = findViewById(R.id.continuous_popup_cancel)

    var title: String?
        get() = titleTextView.text?.toString()
        set(value) {
            titleTextView.text = value
        }

    /**
     * Only one listener is kept; setting another replaces it.
     */
    fun setOnRemainingTimeUpdatedListener(listener: (Int) -> Unit) {
        onRemainingTimeUpdated = listener
    }

    /** Tells the listener how many seconds are left before the next video starts. */
    internal fun updateRemainingTime(seconds: Int) {
        onRemainingTimeUpdated?.invoke(seconds)
    }
}
