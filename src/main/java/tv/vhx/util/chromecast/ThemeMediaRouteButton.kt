package tv.vhx.util.chromecast

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import androidx.mediarouter.app.MediaRouteButton

/**
 * The cast button of the app bars, drawn in a tint colour that stays readable over the header
 * behind it.
 */
class ThemeMediaRouteButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MediaRouteButton(context, attrs) {

    private val tintPaint = Paint()

    fun setTintColor(color: Int) {
        // SRC_IN keeps each pixel's alpha and replaces its colour with the tint.
        tintPaint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Without a tint the button draws unchanged.
        if (tintPaint.colorFilter == null) {
            super.onDraw(canvas)
            return
        }
        // The button draws into a layer that the paint's filter recolours.
        val saved = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), tintPaint)
        super.onDraw(canvas)
        // Restoring composites the layer through tintPaint's filter, which applies the tint.
        canvas.restoreToCount(saved)
    }
}
