/*
 * Shows one extra file in a recycled row and acts on a tap. bind() fills the title and description
 * and chooses the action label from whether the extra is unlocked. It then sets a click listener
 * that either starts a download or calls onPurchase. download() keeps its pending request in
 * `request`, which does two things: a second tap while that request runs does nothing, and the
 * next bind disposes it. While the request runs, the progress view replaces the action label. A
 * resolved URL goes to open(). A failure is logged, reported to AnalyticsClient and shown as a
 * toast.
 */
package tv.vhx.collection

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.extension.debugLog
import tv.vhx.tvod.TvodManager
import tv.vhx.util.ToastHelper

/**
 * A downloadable extra of a purchase (row_extra_file). Once the purchase is unlocked a tap resolves
 * the extra's download URL (the server answers it with a redirect) and opens the file; before that
 * a tap calls [onPurchase].
 */
class ExtraFileViewHolder(
    view: View,
    val screen: Screen,
    private val onPurchase: () -> Unit
) : RecyclerView.ViewHolder(view) {

    /**
     * All four lookups are nullable, so a layout without one of these ids simply skips that part
     * of the row.
     */
    private val title: TextView? = view.findViewById(R.id.extra_file_title)
    private val description: TextView? = view.findViewById(R.id.extra_file_description)
    private val action: TextView? = view.findViewById(R.id.extra_file_action)
    private val progress: View? = view.findViewById(R.id.extra_file_progress)

    /**
     * download() starts a new request only when this is null or already disposed.
     */
    private var request: Disposable? = null

    fun bind(extraFile: ExtraFile, tvodId: Long?) {
        // Disposing first stops a request started for the extra this reused holder showed before,
        // so that request's URL cannot be opened from the new row.
        request?.dispose()
        showProgress(false)
        title?.text = extraFile.title
        description?.text = extraFile.getDescriptionPlainText()
        // Reads back the text just set, so a blank description collapses the view instead of
        // leaving an empty gap.
        description?.visibility = if (description?.text.isNullOrBlank()) View.GONE else View.VISIBLE

        // A null tvodId counts as unlocked. Otherwise TvodManager decides, and only at bind time.
        val unlocked = tvodId == null || TvodManager.isUnlocked(tvodId)
        action?.setText(if (unlocked) R.string.general_actions_download_button else R.string.details_extra_file_unlock_button)

        // The listener captures `unlocked` as it was at this bind. An unlock that happens later
        // changes what a tap does only after the row is bound again.
        itemView.setOnClickListener {
            if (unlocked) download(extraFile) else onPurchase()
        }
    }

    private fun download(extraFile: ExtraFile) {
        // `== false` holds only for an existing request that is still live. A null or disposed
        // request lets the download go on.
        if (request?.isDisposed == false) return
        showProgress(true)
        // The callbacks touch views and show toasts, so they are moved to the main thread.
        request = RestClient.getExtraDownloadUrl(extraFile)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { url ->
                    showProgress(false)
                    open(url)
                },
                onError = { error ->
                    showProgress(false)
                    debugLog("Could not resolve the download of extra ${extraFile.id}", error)
                    AnalyticsClient.logException(error)
                    ToastHelper.showToast(itemView.context, R.string.details_extra_file_download_error)
                }
            )
    }

    private fun open(url: String) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run whatever kind of Context the item view
        // holds.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            itemView.context.startActivity(intent)
        } catch (exception: ActivityNotFoundException) {
            // No installed app can open the URL; the viewer sees the same toast as for a failed
            // request.
            ToastHelper.showToast(itemView.context, R.string.details_extra_file_download_error)
        }
    }

    /**
     * Progress and action swap visibility, so exactly one of them shows at any time.
     */
    private fun showProgress(show: Boolean) {
        progress?.visibility = if (show) View.VISIBLE else View.GONE
        action?.visibility = if (show) View.GONE else View.VISIBLE
    }
}
