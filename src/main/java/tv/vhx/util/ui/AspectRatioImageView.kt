/*
 * Sizes an image view to a fixed width-to-height ratio. Setting either property requests a new
 * layout only when its value changes, and measurement then rewrites the dependent side.
 */
package tv.vhx.util.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that keeps [aspectRatio] (width / height): the side named by
 * [aspectRatioConstraintBase] is measured as laid out, the other follows from the ratio.
 */
class AspectRatioImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    enum class AspectRatioConstraintBase { WIDTH, HEIGHT }

    var aspectRatio: Float = 16f / 9f
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    var aspectRatioConstraintBase: AspectRatioConstraintBase = AspectRatioConstraintBase.WIDTH
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // A zero or negative ratio keeps the size the superclass measured.
        if (aspectRatio <= 0f) return
        when (aspectRatioConstraintBase) {
            // A side measured as zero is left as it is.
            AspectRatioConstraintBase.WIDTH -> measuredWidth.takeIf { it > 0 }?.let {
                // Example: width 320 at 16/9 gives height 180, with any fraction dropped.
                setMeasuredDimension(it, (it / aspectRatio).toInt())
            }
            AspectRatioConstraintBase.HEIGHT -> measuredHeight.takeIf { it > 0 }?.let {
                // Example: height 180 at 16/9 gives width 320.
                setMeasuredDimension((it * aspectRatio).toInt(), it)
            }
        }
    }
}
