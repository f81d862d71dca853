package tv.vhx.video.playback

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import com.valrebex.player.core.FullscreenBehavior
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Fullscreen on the phone: the owner activity turns to landscape and hides the system bars;
 * leaving fullscreen gives the orientation back to the sensor and shows the bars in the theme's style again.
 */
class VHXFullscreenBehavior(initiallyFullscreen: Boolean) : FullscreenBehavior(initiallyFullscreen) {

    /**
     * While null, entering and leaving fullscreen change only the base state, not the window.
     */
    var ownerActivity: Activity? = null

    override fun enterFullscreen() {
        ownerActivity?.run {
            // Either landscape side, following the sensor.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.decorView.systemUiVisibility = getSystemUiFullscreenFlags(this)
        }
        // Called after the window changes, so the base class acts on a window that is already
        // fullscreen.
        super.enterFullscreen()
    }

    override fun exitFullscreen() {
        ownerActivity?.run {
            // Hands the orientation choice back to the system.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // The theme's flags replace the immersive ones entirely, since the value is assigned,
            // not combined.
            window.decorView.systemUiVisibility = ThemeManager.getThemeStatusBarFlags(this)
        }
        super.exitFullscreen()
    }

    companion object {
        /** Immersive flags that hide the status and navigation bars over a fullscreen video. */
        @Suppress("DEPRECATION", "UNUSED_PARAMETER")
        fun getSystemUiFullscreenFlags(activity: Activity): Int =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                /**
                 * With sticky immersion a swipe shows the bars briefly and they hide again without
                 * the flags being cleared.
                 */
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
