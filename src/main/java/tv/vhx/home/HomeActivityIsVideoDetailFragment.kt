/*
 * True only for VideoDetailFragment instances; null or anything else gives false.
 */
package tv.vhx.home

import tv.vhx.video.VideoDetailFragment

object HomeActivityIsVideoDetailFragment : (Any?) -> Boolean {
    override fun invoke(candidate: Any?) = candidate is VideoDetailFragment
}
