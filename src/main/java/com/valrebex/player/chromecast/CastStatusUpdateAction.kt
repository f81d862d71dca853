/*
 * Copies a RemoteMediaClient's status into CastManager's cached fields each time this action is
 * invoked as a function. A buffering stream counts as playing. Buffering and finished events fire
 * only when the state changes, so repeated updates with the same state emit nothing.
 */
package com.valrebex.player.chromecast

import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.valrebex.player.ott.models.video.Duration

internal class CastStatusUpdateAction(
    private val manager: CastManager,
    private val callback: RemoteMediaCallback
) : (RemoteMediaClient) -> Unit {
    override fun invoke(remote: RemoteMediaClient) {
        // Local playing state
        manager.isPlayingCache = remote.isPlaying || remote.isBuffering

        // Local duration state
        manager.duration = Duration.fromMillis(remote.streamDuration)

        // Local buffering state
        val wasBuffering: Boolean = manager.isBufferingCache
        // The old cache is compared with the remote state so that each event fires only on a
        // change, which is why the cache is written only after this check.
        if (remote.isBuffering && !wasBuffering) {
            manager.triggerCastEvent(CastManager.CastEvent.ON_VIDEO_STARTED_BUFFERING)
        } else if (!remote.isBuffering && wasBuffering) {
            manager.triggerCastEvent(CastManager.CastEvent.ON_VIDEO_FINISHED_BUFFERING)
        }
        manager.isBufferingCache = remote.isBuffering

        // Local finished state
        if (!manager.finished) {
            val mediaStatus: MediaStatus? = remote.mediaStatus
            // manager.finished latches, so playback-finished fires only once while it stays true;
            // a null media status skips the check.
            if (mediaStatus != null && callback.isFinished(mediaStatus)) {
                manager.finished = true
                manager.triggerCastEvent(CastManager.CastEvent.ON_VIDEO_PLAYBACK_FINISHED)
            }
        }
    }
}
