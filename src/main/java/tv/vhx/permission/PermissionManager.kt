package tv.vhx.permission

import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.VHXApplication
import tv.vhx.ui.access.SubscriptionStatus
import tv.vhx.util.Branded

/** What the signed-in user may watch, from the access state AccessApiClient stores. */
object PermissionManager {

    /** Signed in, with an active subscription (any account will do on a free site). */
    fun hasPermission(): Boolean {
        val preferences = VHXApplication.preferences
        // Signed out is always false, even on a free site.
        return preferences.isLoggedIn &&
                (Branded.isFree() || preferences.subscriptionStatus == SubscriptionStatus.ACTIVE)
    }

    /** A free video plays for everybody, any other needs [hasPermission]. */
    fun hasPermission(video: OttVideo?): Boolean = video != null && (video.isFree || hasPermission())
}
