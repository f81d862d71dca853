/*
 * Supplies the action bar's download view, a VideoSyncButton, and keeps a reference to it. Its
 * clicks run onPerformDefaultAction. Access is decided first, from videoId's TVOD parent if one is
 * set or otherwise from PermissionManager. Callers set videoId, parentTvodId and onActionListener
 * before the first click.
 */
package tv.vhx.video

import android.view.View
import android.content.Context
import androidx.core.view.ActionProvider
import tv.vhx.VHXApplication
import tv.vhx.permission.PermissionManager
import tv.vhx.tvod.TvodManager
import tv.vhx.util.download.ui.DownloadActionHandler
import tv.vhx.util.download.ui.VideoSyncButton

/**
 * The action bar's download button. A viewer with access downloads, stops, retries or removes the
 * video's download as its state asks; anyone else gets a Forbidden action to ask for access.
 */
class SyncVideoActionProvider(context: Context) : ActionProvider(context) {

    var videoId: Long = 0
    var parentTvodId: Long? = null
    var onActionListener: ((VHXVideoActionBar.Action) -> Unit)? = null

    /**
     * Set only in onCreateActionView; until then the default action returns false.
     */
    private var button: VideoSyncButton? = null

    override fun onCreateActionView(): View = VideoSyncButton(context).also { syncButton ->
        button = syncButton
        syncButton.setOnClickListener { onPerformDefaultAction() }
    }

    override fun onPerformDefaultAction(): Boolean {
        val syncButton = button ?: return false
        val tvodId = parentTvodId
        // A video with a TVOD parent needs a logged-in user and that parent unlocked. Any other
        // video depends only on PermissionManager.
        val hasAccess = if (tvodId != null) {
            VHXApplication.preferences.isLoggedIn && TvodManager.isUnlocked(tvodId)
        } else {
            PermissionManager.hasPermission()
        }
        if (!hasAccess) {
            // Also returns true, since the request is handled by passing Forbidden to the
            // listener.
            onActionListener?.invoke(VHXVideoActionBar.Action.Forbidden(VHXVideoActionBar.Action.Forbidden.Target.DOWNLOAD))
            return true
        }
        // The handler receives the button's current status, so the download action it picks
        // follows the state shown. A delete is reported to the listener as DialogDismiss.
        DownloadActionHandler.Builder()
            .build(onDelete = { onActionListener?.invoke(VHXVideoActionBar.Action.DialogDismiss) })
            .resolveAction(syncButton.context, videoId, syncButton.status)
        return true
    }
}
