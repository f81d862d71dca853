/*
 * Predicate that is true only for VideoDetailFragment instances; null gives false.
 */
package tv.vhx.home

import tv.vhx.video.VideoDetailFragment

object HomeActivityRetryVideoDetailFilter : (Any?) -> Boolean {
    override fun invoke(candidate: Any?) = candidate is VideoDetailFragment
}
