package tv.vhx.util.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Dims what lies behind a modal: draws a blurred copy of [blurSource] (drawn at an eighth of its
 * size and stretched back, which smooths it out) under a dark veil. Without a source only the
 * veil is drawn.
 */
class BlurView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var blurSource: ViewGroup? = null
        set(value) {
            field = value
            // A new source needs a new snapshot, taken at the next draw.
            snapshot = null
            invalidate()
        }

    private var snapshot: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val bounds = Rect()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A resize drops the snapshot so the next draw captures the source again.
        snapshot = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The source is captured once and reused; later changes to it show only after the snapshot
        // is dropped.
        val image = snapshot ?: takeSnapshot()?.also { snapshot = it }
        if (image != null) {
            bounds.set(0, 0, width, height)
            canvas.drawBitmap(image, null, bounds, paint)
        }
        canvas.drawColor(VEIL_COLOR)
    }

    private fun takeSnapshot(): Bitmap? {
        val source = blurSource ?: return null
        if (source.width <= 0 || source.height <= 0) return null
        // A 1080 × 1920 source gives a 135 × 240 bitmap, never smaller than 1 × 1.
        return Bitmap.createBitmap(
                maxOf(1, source.width / DOWNSCALE), maxOf(1, source.height / DOWNSCALE), Bitmap.Config.ARGB_8888
        ).also { bitmap ->
            Canvas(bitmap).apply {
                scale(1f / DOWNSCALE, 1f / DOWNSCALE)
                source.draw(this)
            }
        }
    }

    private companion object {
        const val DOWNSCALE = 8
        val VEIL_COLOR = Color.argb(0x99, 0, 0, 0)
    }
}
