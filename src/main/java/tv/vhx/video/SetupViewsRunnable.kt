/*
 * Wraps the fragment's setupViews call, with a fixed video and argument bundle, as a Runnable that
 * can run later.
 */
package tv.vhx.video

import android.os.Bundle
import android.view.View
import com.valrebex.player.ott.models.video.OttVideo

internal class SetupViewsRunnable(
    private val view: View,
    private val fragment: VideoDetailFragment,
    private val video: OttVideo,
    private val args: Bundle
) :
    Runnable {
    override fun run() {
        fragment.setupViews(video, args)
    }
}
