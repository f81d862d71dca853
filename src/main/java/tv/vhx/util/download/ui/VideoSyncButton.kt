/*
 * Shows one video's download state as text. startTracking picks the video. The subscription to the
 * offline database's status stream lives only while the view is attached: detaching ends it, and
 * attaching again starts it anew.
 */
package tv.vhx.util.download.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.util.download.manager.offlineContentApi

/**
 * The download button of the video screen's action bar: it shows the state of the tracked
 * video's download, with its progress while it runs.
 */
class VideoSyncButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    /**
     * Kept so that a later attach can subscribe again.
     */
    private var trackedVideoId: Long? = null
    private var disposable: Disposable? = null

    var status: DownloadStatus = DownloadStatus.NONE
        private set

    init {
        gravity = Gravity.CENTER
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, 0, padding, 0)
        show(DownloadStatus.NONE, 0)
    }

    /** Follows [videoId]'s download from now on. */
    fun startTracking(videoId: Long) {
        trackedVideoId = videoId
        // The old video's subscription ends before the new one starts; while detached, the attach
        // callback subscribes instead.
        disposable?.dispose()
        if (isAttachedToWindow) subscribe(videoId)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subscribes only when no live subscription exists, so an attach after startTracking does
        // not open a second one.
        trackedVideoId?.let { if (disposable?.isDisposed != false) subscribe(it) }
    }

    override fun onDetachedFromWindow() {
        disposable?.dispose()
        super.onDetachedFromWindow()
    }

    private fun subscribe(videoId: Long) {
        // Read on an io thread and shown on the main thread; a stream error shows the NONE state.
        disposable = offlineContentApi.observeStatus(videoId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (status, progress) -> show(status, progress) }, { show(DownloadStatus.NONE, 0) })
    }

    private fun show(status: DownloadStatus, progress: Int) {
        // Recorded so that callers can read the state last shown.
        this.status = status
        text = when (status) {
            DownloadStatus.NONE, DownloadStatus.STOPPED -> context.getString(R.string.general_actions_download_button)
            DownloadStatus.QUEUED, DownloadStatus.STARTING -> context.getString(R.string.download_status_queued)
            // Example: progress 42 fills the progress string's placeholder with 42.
            DownloadStatus.IN_PROGRESS -> context.getString(R.string.download_status_progress, progress)
            DownloadStatus.WAITING_CONNECTION -> context.getString(R.string.library_offline_waiting_wifi_button)
            DownloadStatus.PAUSED, DownloadStatus.FAILED -> context.getString(R.string.download_status_failed)
            DownloadStatus.COMPLETED -> context.getString(R.string.download_status_completed)
        }
        // The label is also read by accessibility services.
        contentDescription = text
    }
}
