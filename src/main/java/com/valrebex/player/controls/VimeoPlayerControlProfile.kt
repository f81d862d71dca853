package com.valrebex.player.controls

/**
 * The set of controls shown: all of them, or, for a video that only plays fullscreen (a
 * trailer), no fullscreen toggle and no previous or next buttons.
 */
enum class VimeoPlayerControlProfile {
    DEFAULT,
    /**
     * Fullscreen, previous and next buttons stay hidden here, whatever the media list or config
     * says.
     */
    FIXED_FULLSCREEN
}
