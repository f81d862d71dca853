package com.valrebex.player.chromecast

import com.google.android.gms.cast.MediaStatus

/**
 * Tells whether a receiver's media status means that the video played to its end.
 */
fun interface RemoteMediaCallback {
    fun isFinished(mediaStatus: MediaStatus): Boolean

    companion object {
        /** Finished when the receiver went idle because the media ended. */
        val ENDED = RemoteMediaCallback {
            // Idle for any other reason, such as cancelled, interrupted or error, does not count
            // as finished.
            it.playerState == MediaStatus.PLAYER_STATE_IDLE && it.idleReason == MediaStatus.IDLE_REASON_FINISHED
        }
    }
}
