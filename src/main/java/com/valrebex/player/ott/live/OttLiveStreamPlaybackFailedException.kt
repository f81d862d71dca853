package com.valrebex.player.ott.live

/**
 * A live stream that still fails after the player's retries.
 */
class OttLiveStreamPlaybackFailedException(cause: Throwable? = null) :
    Exception("The live stream could not be played", cause)
