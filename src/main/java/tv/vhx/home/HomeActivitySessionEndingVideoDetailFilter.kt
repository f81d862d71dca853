/*
 * Matches only VideoDetailFragment instances; null and anything else give false.
 */
package tv.vhx.home

import tv.vhx.video.VideoDetailFragment

object HomeActivitySessionEndingVideoDetailFilter : (Any?) -> Boolean {
    override fun invoke(candidate: Any?) = candidate is VideoDetailFragment
}
