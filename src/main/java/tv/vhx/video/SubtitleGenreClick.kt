/*
 * When invoked, opens the fragment's metadata search for the genre fixed at construction.
 */
package tv.vhx.video

import com.valrebex.player.ott.models.video.metadata.Genre

internal class SubtitleGenreClick(
    private val fragment: VideoDetailFragment,
    private val genre: Genre
) : () -> Unit {
    override fun invoke() {
        fragment.showMetadataSearch(genre)
    }
}
