/*
 * A contract for a host that supplies picture-in-picture parameters and reacts when that mode is
 * entered or left; every member except the params getter has a default.
 */
package com.valrebex.player.core

import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.res.Configuration

interface VimeoPictureInPictureAdapter {
    fun getPictureInPictureParams(builderAction: (PictureInPictureParams.Builder.() -> Unit) = {}): PictureInPictureParams
    fun getRemoteActionsList(): List<RemoteAction> = emptyList()
    fun shouldEnterPictureInPictureMode(): Boolean = true
    fun onEnteredPictureInPictureMode(newConfig: Configuration?) {}
    fun onExitPictureInPictureMode(newConfig: Configuration?) {}
}
