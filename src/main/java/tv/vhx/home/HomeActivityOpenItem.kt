package tv.vhx.home

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.video.VideoDetailFragment

/**
 * Opens the detail screen of a tapped list or browse item: a video's player (also a downloaded
 * one), a collection's page or a purchase's page. [parentCollectionId] is the collection the video was listed in.
 */
fun HomeActivity.openItem(item: Item, parentCollectionId: Long? = null) {
    // Any other Item type opens nothing. The tag is the bare id, so items of different kinds with
    // the same id share a tag.
    when (item) {
        is OttVideo -> navigateToFragment(VideoDetailFragment.newInstance(item.id, parentCollectionId), item.id.toString())
        is Collection -> navigateToFragment(CollectionDetailsFragment.newInstance(item.id), item.id.toString())
        is Tvod -> navigateToFragment(TvodDetailsFragment.newInstance(item.id), item.id.toString())
    }
}
