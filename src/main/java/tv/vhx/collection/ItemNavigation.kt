package tv.vhx.collection

import androidx.fragment.app.Fragment
import tv.vhx.home.HomeActivity
import tv.vhx.video.VideoDetailFragment

/**
 * Opens the video [videoId] from [fragment]'s screen in the home activity's video detail; a null
 * or non-positive id opens nothing. The video detail runs its own enter animation, so
 * [sharedElementName] is not handed on.
 */
@Suppress("UNUSED_PARAMETER")
fun open(videoId: Long?, fragment: Fragment, sharedElementName: String? = null) {
    // A null, zero or negative id opens nothing, and so does a fragment outside a HomeActivity.
    val id = videoId?.takeIf { it > 0 } ?: return
    (fragment.activity as? HomeActivity)?.navigateToFragment(VideoDetailFragment.newInstance(id), id.toString())
}
