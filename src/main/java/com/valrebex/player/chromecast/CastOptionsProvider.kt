package com.valrebex.player.chromecast

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import tv.vhx.R

/**
 * The cast options that the Cast framework reads through the manifest's OPTIONS_PROVIDER_CLASS_NAME:
 * the app's receiver, or the default media receiver when none is configured.
 */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        // An empty or whitespace-only id falls back to the default media receiver instead of being
        // passed on as the receiver.
        val receiverId = context.getString(R.string.chromecast_receiver_id)
            .takeUnless { it.isBlank() } ?: CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID
        return CastOptions.Builder().setReceiverApplicationId(receiverId).build()
    }

    /**
     * Null means no session providers besides the Cast one.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
