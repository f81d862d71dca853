/*
 * On mobile, disables clickedView for delayMillis to block repeated taps, then reports a press to
 * the sign-up fragment.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.view.View
import tv.vhx.util.Device

class ButtonClickListener(private val clickedView: View, private val delayMillis: Long, private  val fragment: SignUpStepFragment,  private val button: View) : View.OnClickListener {

    override fun onClick(view: View) {
        // On mobile, block repeated taps until the delay has passed
        if (Device.isMobile()) {
            clickedView.isClickable = false
            clickedView.postDelayed({ clickedView.isClickable = true }, delayMillis)
        }
        // The fragment receives the constructor's button, which may differ from both clickedView
        // and the onClick argument.
        fragment.onButtonPressed(button)
    }
}
