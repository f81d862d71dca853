package tv.vhx.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.TypedValue
import tv.vhx.VHXApplication

/**
 * What the app runs on, read from the current configuration at each call. The code base calls
 * some members both as properties and as functions; both forms give the same answer.
 */
object Device {

    enum class Type { PHONE, TABLET, TV }

    private val context: Context get() = VHXApplication.context

    /**
     * Renamed on the JVM because this getter would clash with getType() below; the same holds for
     * isMobile and isTv.
     */
    @get:JvmName("typeValue")
    val type: Type
        get() {
            val configuration = context.resources.configuration
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            // Television is checked first: a TV can also report a smallest width of 600dp or more.
            return when {
                uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                        (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION ||
                        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY) -> Type.TV
                // The smallest width ignores orientation, so a tablet stays a tablet when rotated.
                configuration.smallestScreenWidthDp >= 600 -> Type.TABLET
                else -> Type.PHONE
            }
        }

    fun getType(): Type = type

    /**
     * Tablets count as mobile; only a TV doesn't.
     */
    @get:JvmName("isMobileValue")
    val isMobile: Boolean get() = type != Type.TV

    fun isMobile(): Boolean = isMobile

    @get:JvmName("isTvValue")
    val isTv: Boolean get() = type == Type.TV

    fun isTv(): Boolean = isTv

    /** Amazon's Fire TV devices have models named AFT… and the Fire TV system feature. */
    fun isFireTv(): Boolean =
            Build.MODEL?.startsWith("AFT") == true ||
                    context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")

    val orientation: Int get() = context.resources.configuration.orientation

    /**
     * In pixels and independent of orientation: on a 1080×1920 screen this is 1080 and the larger
     * one 1920.
     */
    val smallerScreenDimension: Int
        get() = context.resources.displayMetrics.let { minOf(it.widthPixels, it.heightPixels) }

    val largerScreenDimension: Int
        get() = context.resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }

    /** The theme's action bar height in pixels, 56dp when the theme has none. */
    val actionBarHeight: Int
        get() {
            val value = TypedValue()
            val metrics = context.resources.displayMetrics
            return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
                TypedValue.complexToDimensionPixelSize(value.data, metrics)
            } else {
                // At a density of 2.0, 56dp is 112 pixels.
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f, metrics).toInt()
            }
        }
}
