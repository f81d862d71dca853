/*
 * Adapts a no-argument callback to a Runnable that calls it when run.
 */
package tv.vhx.video

import android.view.View

internal class FadeInEndActionRunnable(private val view: View, private val endAction: () -> Unit) :
    Runnable {
    override fun run() {
        endAction()
    }
}
