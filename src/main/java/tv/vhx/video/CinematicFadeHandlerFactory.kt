/*
 * Supplies a new Handler bound to the main looper on each call.
 */
package tv.vhx.video

import android.os.Handler
import android.os.Looper

internal object CinematicFadeHandlerFactory : () -> Handler {
    override fun invoke(): Handler {
        return Handler(Looper.getMainLooper())
    }
}
