/*
 * Runs once the player service has started, and decides how the video detail fragment goes on. If
 * loading was cancelled, it only destroys the player when the fragment is gone. Otherwise it shows
 * the wrapper for pending or ended lives, arms a start timeout for other videos, and marks the
 * fragment as started. That timeout is cancelled when the video is already playing on a
 * Chromecast. It then schedules fullscreen entry with a one-shot listener that fades out the
 * cinematic view, and finally calls setupPlayer for pending or ended lives.
 */
package tv.vhx.video

import com.valrebex.player.core.FullscreenBehavior
import java.util.concurrent.TimeoutException
import tv.vhx.api.models.video.isLiveAndPendingOrEnded
import tv.vhx.extension.removeFromParent
import tv.vhx.video.playback.VHXPlayerService

internal class PlayerStartAction(
    private val fragment: VideoDetailFragment,
    private val service: VHXPlayerService
) : () -> Unit {
    override fun invoke() {
        if (fragment.cancelLoading) {
            // Loading was cancelled; release the player once the fragment is gone.
            if (fragment.activity == null || fragment.isRemoving || !fragment.isAdded) {
                // While the fragment is still attached, a cancelled load leaves the player alone
                // and simply returns.
                service.destroyPlayer()
            }
            return
        }

        fragment.video?.apply {
            if (isLiveVideo) {
                // Only show the video wrapper when the live is pending or has ended.
                if (isLiveAndPendingOrEnded) {
                    fragment.showVideoWrapper()
                }
            } else if (!isLiveVideo) {
                // Report a playback error once the start timeout elapses.
                fragment.timeoutHandler.postDelayed(
                    {
                        // The timeout is reported as a TimeoutException through the player
                        // controls' error path, and it stays pending until the timeoutHandler
                        // callbacks are removed.
                        fragment.player?.controls?.onVideoPlayerError(TimeoutException())
                    },
                    fragment.startPlaybackTimeout
                )
            }

            if (!fragment.started) {
                fragment.started = true
                fragment.isLoadingVideo = false
            }

            if (fragment.isVideoPlayingOnChromecast(id)) {
                // A null token removes every callback and message on the handler, including the
                // start timeout posted above.
                fragment.timeoutHandler.removeCallbacksAndMessages(null)
                fragment.showVideoWrapper()
            }
        }

        if (fragment.fixedFullscreenMode || fragment.shouldGoFullscreen) {
            if (!fragment.isFullscreen()) {
                fragment.cinematicFadeViewHandler.postDelayed({
                    // Fullscreen is requested 600 ms later. After the state changes, the fade view
                    // waits 100 ms, then fades over 300 ms and is taken out of its parent.
                    fragment.vhxFullscreenBehavior.addOnFullscreenStateChangedListener(
                        object : FullscreenBehavior.OnFullscreenStateChangedListener {
                            override fun onChange(isFullscreen: Boolean) {
                                val fadeView = fragment.cinematicFadeView
                                fadeView?.postDelayed(
                                    {
                                        fadeView.animate()
                                            .alpha(0f)
                                            .setDuration(300)
                                            .withEndAction { fadeView.removeFromParent() }
                                            .start()
                                    },
                                    100
                                )
                                // The listener removes itself after the first change, so the fade
                                // runs only once per scheduled entry.
                                fragment.vhxFullscreenBehavior.removeOnFullscreenStateChangedListener(this)
                            }
                        }
                    )
                    fragment.player?.enterFullscreen()
                }, 600)
            }
        }

        fragment.video?.apply {
            if (isLiveAndPendingOrEnded) {
                fragment.setupPlayer()
            }
        }
    }
}
