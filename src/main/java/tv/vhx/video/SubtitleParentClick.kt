/*
 * Forwards a click to the fragment's parent-title view, or does nothing if it is null.
 */
package tv.vhx.video

internal class SubtitleParentClick(private val fragment: VideoDetailFragment) : () -> Unit {
    override fun invoke() {
        fragment.metadata_parent_title?.callOnClick()
    }
}
