package tv.vhx.extension

import android.graphics.Matrix
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Scales the image to cover the view, keeping its aspect ratio, and aligns it with the view's top
 * edge, centred horizontally; kept up to date as the view is laid out again.
 */
fun ImageView.scaleTopCenter() {
    scaleType = ImageView.ScaleType.MATRIX
    val applyMatrix = {
        val image = drawable
        if (image != null && width > 0 && height > 0 && image.intrinsicWidth > 0 && image.intrinsicHeight > 0) {
            // View 1080×600 and image 1920×1080: the scale is max(0.5625, 0.556) = 0.5625, so the
            // image is 1080×607.5 and the 7.5 px below the view are cut off.
            val scale = maxOf(width.toFloat() / image.intrinsicWidth, height.toFloat() / image.intrinsicHeight)
            imageMatrix = Matrix().apply {
                setScale(scale, scale)
                postTranslate((width - image.intrinsicWidth * scale) / 2f, 0f)
            }
        }
    }
    // Each call adds another listener, so call this once per view.
    addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyMatrix() }
    applyMatrix()
}

/** Makes the first occurrence of [label] in the text a link to [url]. */
fun TextView.linkify(label: String, url: String) {
    val spannable = SpannableString(text)
    val start = spannable.indexOf(label)
    // A missing or empty label leaves the text and the movement method as they were.
    if (start < 0 || label.isEmpty()) return
    spannable.setSpan(URLSpan(url), start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    text = spannable
    // Without LinkMovementMethod the link does not respond to taps.
    movementMethod = LinkMovementMethod.getInstance()
}

/** Start action of a fade-in: the view shows, fully transparent. */
class FadeInStartRunnable(private val view: View) : Runnable {
    /**
     * Only the start: the fade itself has to animate alpha up to 1.
     */
    override fun run() {
        view.visibility = View.VISIBLE
        view.alpha = 0f
    }
}
