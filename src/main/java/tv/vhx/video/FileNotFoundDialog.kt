/*
 * A callback that ignores its argument, hides the video wrapper and brings back the play button.
 */
package tv.vhx.video

internal class FileNotFoundDialog(private val fragment: VideoDetailFragment) : (Any) -> Unit {
    override fun invoke(receiver: Any) {
        fragment.hideVideoWrapper()
        fragment.showPlayButton()
    }
}
