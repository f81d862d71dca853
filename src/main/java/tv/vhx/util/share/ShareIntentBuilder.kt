/*
 * Shares an item as plain text through the system chooser. build assembles a send intent from the
 * item's title and page address, and the Share wrapper starts the chooser when show is called.
 */
package tv.vhx.util.share

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.video.Video

/** Builds the system share sheet for an item: its title and its page on the site. */
class ShareIntentBuilder {

    class Share(private val activity: Activity, private val intent: Intent) {
        fun show() {
            try {
                // The chooser lets the user pick the target app; when no app can take the intent,
                // the error is only printed.
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.general_actions_share_button)))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    fun buildForVideo(activity: Activity, video: Video): Share = build(activity, video)

    fun buildForCollection(activity: Activity, collection: Collection): Share = build(activity, collection)

    fun buildForPurchase(activity: Activity, tvod: Tvod): Share = build(activity, tvod)

    private fun build(activity: Activity, item: Item): Share {
        // Null or blank parts are dropped: a title with no page address sends just the title, and
        // both give two lines.
        val text = listOfNotNull(item.title, item.pageUrl).filter { it.isNotBlank() }.joinToString("\n")
        val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, item.title)
                .putExtra(Intent.EXTRA_TEXT, text)
        return Share(activity, intent)
    }
}
