/*
 * When invoked, fills in the fragment's subtitle, tags, description and cast-and-crew sections for
 * one video, in that order.
 */
package tv.vhx.video

import com.valrebex.player.ott.models.video.OttVideo

internal class SetupViewsAction(
    private val video: OttVideo,
    private val fragment: VideoDetailFragment
) : () -> Unit {
    override fun invoke() {
        fragment.setupSubtitle(video)
        fragment.setupTags(video)
        fragment.setupDescription(video)
        fragment.setupCastAndCrew(video)
    }
}
