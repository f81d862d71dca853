/*
 * Handles a purchase tap by closing the video and opening the purchase dialog through the
 * fragment's home activity.
 */
package tv.vhx.video

import android.view.View
import tv.vhx.util.Device

internal class PurchaseClickListener(
    private val clickedView: View,
    private val delayMillis: Long,
    private val fragment: VideoDetailFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        // On mobile the view stays unclickable for delayMillis, after which
        // PurchaseClickReenableRunnable restores it.
        if (Device.isMobile()) {
            clickedView.isClickable = false
            clickedView.postDelayed(
                PurchaseClickReenableRunnable(clickedView),
                delayMillis
            )
        }

        // Nothing happens if homeActivity is null.
        fragment.homeActivity?.closeVideoAndOpenPurchaseDialog()
    }
}
