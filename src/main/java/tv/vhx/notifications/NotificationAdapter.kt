package tv.vhx.notifications

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.VHXApplication
import tv.vhx.notifications.review.AppReviewSession

/**
 * The notification slot at the top of the browse feed (put before the rows with a ConcatAdapter):
 * one row holding the app-review prompt until it is answered for this app version, then none.
 */
class NotificationAdapter : RecyclerView.Adapter<NotificationViewHolder>() {

    /**
     * The prompt row shows unless the stored review version equals the current version name.
     */
    private var isShowing = VHXApplication.preferences.appReviewVersion != VHXApplication.versionName
    private var session: Pair<NotificationViewHolder, NotificationSession>? = null

    override fun getItemCount(): Int = if (isShowing) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder =
        NotificationViewHolder.Builder(parent).build()

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        // A session lives in its row; a new row (after recycling) starts the prompt again.
        if (session?.first !== holder) {
            // On finish, the row is hidden and removed. isShowing is set first so the count is
            // already 0 when the removal is announced.
            session = holder to AppReviewSession(holder) {
                session = null
                isShowing = false
                notifyItemRemoved(0)
            }
        }
    }
}
