/*
 * Handles a click on a searchable metadata item by opening the fragment's metadata search for it.
 */
package tv.vhx.video

import com.valrebex.player.ott.models.video.metadata.SearchableMetadata

internal class CastAndCrewMetadataClick(
    private val fragment: VideoDetailFragment
) : (SearchableMetadata, Int) -> Unit {
    /**
     * The position argument is ignored; only the metadata chooses the search.
     */
    override fun invoke(metadata: SearchableMetadata, position: Int) {
        fragment.showMetadataSearch(metadata)
    }
}
