/*
 * When invoked, hands the video detail fragment and the video id as a string to
 * HomeActivity.navigateToFragment.
 */
package tv.vhx.home

import tv.vhx.video.VideoDetailFragment

private class HomeActivityOpenVideoAction(
        private val activity: HomeActivity,
        private val fragment: VideoDetailFragment,
        private val videoId: Long
) : () -> Unit {
    override fun invoke() {
        activity.navigateToFragment(fragment, videoId.toString())
    }
}
