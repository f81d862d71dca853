/*
 * On mobile, makes the tapped view unclickable for delayMillis, then reports that same view to the
 * sign-up fragment's button handler.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.view.View
import tv.vhx.util.Device

class DelayedClickListener(private val clickedView: View, private val delayMillis: Long,  private  val fragment: SignUpStepFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        // On mobile, block repeated taps until the delay has passed
        if (Device.isMobile()) {
            clickedView.isClickable = false
            clickedView.postDelayed({ clickedView.isClickable = true }, delayMillis)
        }
        // Passes clickedView rather than the onClick argument.
        fragment.onButtonPressed(clickedView)
    }
}
