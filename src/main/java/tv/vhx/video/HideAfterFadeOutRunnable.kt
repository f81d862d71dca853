/*
 * Makes a view invisible when run, which keeps its layout space, unlike GONE.
 */
package tv.vhx.video

import android.view.View

internal class HideAfterFadeOutRunnable(private val view: View) : Runnable {
    override fun run() {
        view.visibility = View.INVISIBLE
    }
}
