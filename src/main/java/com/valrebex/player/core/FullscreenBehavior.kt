package com.valrebex.player.core

/**
 * Holds whether a player is fullscreen and tells the registered listeners of each change.
 * Subclasses change the screen itself when entering or leaving fullscreen.
 */
open class FullscreenBehavior(initiallyFullscreen: Boolean = false) {

    interface OnFullscreenStateChangedListener {
        fun onChange(isFullscreen: Boolean)
    }

    private var fullscreen = initiallyFullscreen

    /**
     * Insertion-ordered, so listeners are told in the order added; adding one twice has no effect.
     */
    private val listeners = LinkedHashSet<OnFullscreenStateChangedListener>()

    open fun isFullscreen(): Boolean = fullscreen

    /**
     * An override must call super, or neither the state nor the listeners change.
     */
    open fun enterFullscreen() = setFullscreen(true)

    open fun exitFullscreen() = setFullscreen(false)

    /**
     * Goes through isFullscreen, so an override of it decides the direction.
     */
    fun toggleFullscreen() = if (isFullscreen()) exitFullscreen() else enterFullscreen()

    fun addOnFullscreenStateChangedListener(listener: OnFullscreenStateChangedListener) {
        listeners.add(listener)
    }

    fun removeOnFullscreenStateChangedListener(listener: OnFullscreenStateChangedListener) {
        listeners.remove(listener)
    }

    private fun setFullscreen(value: Boolean) {
        // Setting the current state again tells nobody.
        if (fullscreen == value) return
        fullscreen = value
        // A copy, since listeners may remove themselves while being told.
        listeners.toList().forEach { it.onChange(value) }
    }
}
