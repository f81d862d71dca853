/*
 * Destroys the given player service's player when invoked, as a stateless singleton.
 */
package tv.vhx.video

import tv.vhx.video.playback.VHXPlayerService

internal object ConcurrentViewingDestroyPlayer : (VHXPlayerService) -> Unit {
    override fun invoke(service: VHXPlayerService) {
        service.destroyPlayer()
    }
}
