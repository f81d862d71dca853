/*
 * Restores a view's clickability when run, ending the purchase click lock.
 */
package tv.vhx.video

import android.view.View

internal class PurchaseClickReenableRunnable(private val view: View) : Runnable {
    override fun run() {
        view.isClickable = true
    }
}
