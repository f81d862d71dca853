package tv.vhx.util

import android.content.Context
import android.util.TypedValue

object SizeHelper {
    /** [dp] density-independent pixels in pixels of this screen. */
    fun getPixels(context: Context, dp: Float): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
}
