/*
 * Fades views in and out through the view property animator, and wraps a per-frame lambda in an
 * Animation; each fade's end action sets the final visibility by default.
 */
package tv.vhx.extension

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * The lambda receives the interpolated time on every frame once the Animation is started on a
 * view.
 */
fun View.animate(block: View.(Float) -> Unit): Animation = object : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        block(interpolatedTime)
    }
}

fun View.fadeIn(duration: Long = 300, endAction: (View.() -> Unit) = { visibility = View.VISIBLE }) {
    animate()
            .alpha(1f)
            .setDuration(duration)
            .withStartAction {
                this.visibility = View.VISIBLE
                // Starting from zero alpha makes the fade begin from transparent even when the
                // view was already showing.
                this.alpha = 0f
            }.withEndAction { endAction() }.start()
}

fun View.fadeOut(duration: Long = 300, endAction: (View.() -> Unit) = { visibility = View.GONE }) {
    animate()
            .alpha(0f)
            .setDuration(duration)
            .withEndAction { endAction() }.start()
}
