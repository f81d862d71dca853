package tv.vhx.search

import android.view.View
import tv.vhx.util.Device
import tv.vhx.video.PlayerClickReenableRunnable

/**
 * Runs [action] while [fragment] is added; on mobile the view stays unclickable for delayMillis
 * after each click.
 */
class DebouncedClickListener(
        private val view: View, private val delayMillis: Long, private val fragment: SearchFragment, private val action: () -> Unit) : View.OnClickListener {
    override fun onClick(clicked: View?) {
        if (Device.isMobile()) {
            // The view is disabled before the action runs, so a second tap within delayMillis is
            // ignored. On other devices taps are never blocked.
            view.isClickable = false
            view.postDelayed(PlayerClickReenableRunnable(view), delayMillis)
        }
        // When the fragment is detached the action is skipped, but on mobile the view is still
        // disabled for the delay.
        if (fragment.isAdded) {
            action()
        }
    }
}
