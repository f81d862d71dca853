/*
 * After the thumbnail fade-in ends, shows the fragment's play button unless autoPlay or
 * fixedFullscreenMode is set.
 */
package tv.vhx.video

import android.view.View

internal class ThumbnailFadeInRunnable(
    private val view: View,
    private val fragment: VideoDetailFragment
) : Runnable {
    override fun run() {
        if (!fragment.autoPlay && !fragment.fixedFullscreenMode) {
            fragment.showPlayButton()
        }
    }
}
