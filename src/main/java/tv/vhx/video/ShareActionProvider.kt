/*
 * Supplies the action bar's share view. The view is an image whose click runs
 * onPerformDefaultAction, the same path the menu uses. That method shares only when item is a
 * Video and the context resolves to an activity. It then builds the share sheet through
 * ShareIntentBuilder for that video.
 */
package tv.vhx.video

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.core.view.ActionProvider
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.extension.getAsActivity
import tv.vhx.util.SizeHelper
import tv.vhx.util.share.ShareIntentBuilder

/** The action bar's share button: the system share sheet with the video's title and page. */
class ShareActionProvider(context: Context) : ActionProvider(context) {

    var item: OttVideo? = null
    var onActionListener: ((VHXVideoActionBar.Action) -> Unit)? = null

    override fun onCreateActionView(): View = ImageView(context).apply {
        setImageResource(R.drawable.ic_share_small_light)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        contentDescription = context.getString(R.string.video_actionbar_share_title)
        // The same converted size is used for both minimums, so the tap area is square.
        val size = SizeHelper.getPixels(context, 48f)
        minimumWidth = size
        minimumHeight = size
        setOnClickListener { onPerformDefaultAction() }
    }

    override fun onPerformDefaultAction(): Boolean {
        // Any other OttVideo, or none, returns false and nothing is shared.
        val video = item as? Video ?: return false
        val activity = context.getAsActivity() ?: return false
        ShareIntentBuilder().buildForVideo(activity, video).show()
        // Returning true tells the menu that the action was handled.
        return true
    }
}
