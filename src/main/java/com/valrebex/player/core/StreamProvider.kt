package com.valrebex.player.core

import io.reactivex.Single

/**
 * Gives the address a video plays from: an http(s) URL or the path of a local file.
 */
fun interface StreamProvider {
    /**
     * Subscribed on an io thread, so it may block; its error goes to the player's listeners.
     */
    fun getStreamUrl(): Single<String>
}
