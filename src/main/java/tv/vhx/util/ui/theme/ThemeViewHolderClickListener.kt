/*
 * Runs an optional action on click, first making the clicked view unclickable for delayMillis on
 * mobile so quick repeat taps are dropped.
 */
package tv.vhx.util.ui.theme

import android.view.View
import tv.vhx.util.Device

class ThemeViewHolderClickListener(
    val clickedView: View,
    val delayMillis: Long,
    val action: (() -> Unit)?
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (Device.isMobile()) {
            clickedView.isClickable = false
            clickedView.postDelayed({ clickedView.isClickable = true }, delayMillis)
        }
        action?.invoke()
    }

}
