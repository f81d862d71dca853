/*
 * When invoked, opens the fragment's metadata search for the tag given at construction.
 */
package tv.vhx.video

import com.valrebex.player.ott.models.video.metadata.Tag

internal class TagClick(
    private val fragment: VideoDetailFragment,
    private val tag: Tag
) : () -> Unit {
    override fun invoke() {
        fragment.showMetadataSearch(tag)
    }
}
