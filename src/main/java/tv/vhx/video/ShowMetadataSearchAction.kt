/*
 * When invoked, passes a metadata item, the fragment's parent collection id and its current video
 * id to a metadata search fragment.
 */
package tv.vhx.video

import androidx.fragment.app.Fragment
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.video.metadata.MetadataSearchFragment

internal class ShowMetadataSearchAction(
    private val metadataSearchFragment: Fragment,
    private val metadata: SearchableMetadata,
    private val fragment: VideoDetailFragment
) : () -> Unit {
    /**
     * The cast throws ClassCastException if the fragment is not a MetadataSearchFragment; a null
     * video passes a null id.
     */
    override fun invoke() {
        (metadataSearchFragment as MetadataSearchFragment)
            .setMetadata(metadata, fragment.parentCollectionId, fragment.video?.id)
    }
}
