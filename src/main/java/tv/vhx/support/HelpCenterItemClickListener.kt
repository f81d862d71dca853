/*
 * Forwards a click to its help center item. On mobile devices, it first makes clickedView
 * unclickable for delayMillis so repeated taps are blocked.
 */
package tv.vhx.support

import android.view.View
import tv.vhx.util.Device

class HelpCenterItemClickListener(
  private val clickedView: View,
  private val delayMillis: Long,
  private val item: HelpCenterAdapter.HelpCenterItem
) : View.OnClickListener {
  override fun onClick(view: View?) {
    if (Device.isMobile()) {
      // Block repeated taps until the delay has passed
      clickedView.isClickable = false
      clickedView.postDelayed({ clickedView.isClickable = true }, delayMillis)
    }

    item.onClick()
  }
}
