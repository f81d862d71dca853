package tv.vhx.util.ui.theme

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import tv.vhx.R

/** Reads the current theme's attributes and derives readable colours from them. */
object ThemeManager {

    /**
     * Black at alpha 0xDE (222 of 255, about 87%). toInt is needed because the literal does not
     * fit an Int as written.
     */
    private const val DARK_TEXT = 0xDE000000.toInt()
    private const val LIGHT_TEXT = Color.WHITE

    private fun resolve(context: Context, @AttrRes attr: Int): TypedValue? =
            TypedValue().takeIf { context.theme.resolveAttribute(attr, it, true) }

    /** The colour the theme gives [attr]; transparent if the theme has none. */
    @ColorInt
    fun getAttributeColor(context: Context, @AttrRes attr: Int): Int {
        val value = resolve(context, attr) ?: return Color.TRANSPARENT
        // A resource id means the value points at a colour resource, read through ContextCompat.
        // Without one, data holds the colour inline.
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }

    /** The drawable (or colour) resource the theme gives [attr]; 0 if none. */
    @DrawableRes
    fun getAttributeDrawable(context: Context?, @AttrRes attr: Int): Int =
            context?.let { resolve(it, attr)?.resourceId } ?: 0

    /** The dimension resource the theme gives [attr]; 0 if none. */
    fun getAttributeDimension(context: Context, @AttrRes attr: Int): Int = resolve(context, attr)?.resourceId ?: 0

    @DrawableRes
    fun getPlaceholderDrawable(context: Context): Int = getAttributeDrawable(context, R.attr.placeholderDrawable)

    /** A text colour readable on [backgroundColor]: dark on light colours, white on dark ones. */
    @ColorInt
    fun getTextColor(@ColorInt backgroundColor: Int): Int =
            if (Color.alpha(backgroundColor) > 0 && ColorUtils.calculateLuminance(backgroundColor) > 0.5) DARK_TEXT else LIGHT_TEXT

    /** A divider that shows on [backgroundColor]: its text colour, faint. */
    @ColorInt
    fun getDividerColor(@ColorInt backgroundColor: Int): Int = ColorUtils.setAlphaComponent(getTextColor(backgroundColor), 0x33)

    @ColorInt
    fun getActionBarColor(context: Context): Int = getAttributeColor(context, R.attr.defaultBarColor)

    /** The colour of icons and titles on the action bar. */
    @ColorInt
    fun getActionBarTintColor(context: Context): Int = getTextColor(getActionBarColor(context))

    fun getTintedDrawable(context: Context, @DrawableRes drawableRes: Int, @ColorInt color: Int): Drawable? =
            ContextCompat.getDrawable(context, drawableRes)?.let { drawable ->
                DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, color) }
            }

    /** System UI flags for the status bar: dark icons when the activity's bars are light. */
    @Suppress("DEPRECATION")
    fun getThemeStatusBarFlags(activity: Activity): Int =
            if (getActionBarTintColor(activity) == DARK_TEXT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                0
            }
}
