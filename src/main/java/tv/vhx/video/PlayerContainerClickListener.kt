/*
 * Handles taps on the player container: on mobile it locks the view for delayMillis to block
 * repeat taps, then notifies the fragment.
 */
package tv.vhx.video

import android.view.View
import tv.vhx.util.Device

internal class PlayerContainerClickListener(
    private val clickedView: View,
    private val delayMillis: Long,
    private val fragment: VideoDetailFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (Device.isMobile()) {
            clickedView.isClickable = false
            clickedView.postDelayed(PlayerClickReenableRunnable(clickedView), delayMillis)
        }

        // This runs on every device; only the click lock is mobile-only.
        fragment.onPlayerContainerClicked()
    }
}
