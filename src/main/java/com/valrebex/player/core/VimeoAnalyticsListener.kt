package com.valrebex.player.core

/**
 * Receives each analytics event of the player as a map: "type" is "video", "event" names it
 * (start, play, pause, seek, heartbeat, ended) and the other keys describe the playback.
 */
interface VimeoAnalyticsListener {
    /**
     * Called synchronously from the player's events; times and positions in the map are in
     * seconds.
     */
    fun onEventDeliverySuccess(analyticsMap: Map<String, Any>)
}
