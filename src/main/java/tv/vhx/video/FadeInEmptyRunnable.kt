/*
 * Holds a view and supplies a Runnable whose run does nothing.
 */
package tv.vhx.video

import android.view.View

internal class FadeInEmptyRunnable(private val view: View) : Runnable {
    override fun run() {}
}
