package tv.vhx.util.download

import android.content.Context
import android.content.res.ColorStateList
import android.media.MediaCodec
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.R
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.util.download.manager.offlineContentApi

/** The download state of the item; NONE for an item that was never downloaded or is no video. */
fun Item.getAsyncDownloadStatus(): Single<DownloadStatus> =
    offlineContentApi.get(id).map { it.status }.onErrorReturnItem(DownloadStatus.NONE)

/** Observes only the next value, then stops observing. */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: (T) -> Unit) {
    // The observer removes itself before calling back, so a value set from inside the callback
    // does not reach it.
    observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            removeObserver(this)
            observer(value)
        }
    })
}

/** Draws the progress in [color], so it shows whatever the theme's own progress colour is. */
fun ProgressBar.enforceProgressIsVisible(color: Int) {
    // Both tints are set so the determinate and indeterminate modes show the same colour.
    progressTintList = ColorStateList.valueOf(color)
    indeterminateTintList = ColorStateList.valueOf(color)
}

/** Whether the failure came from reading a subtitle track. */
fun Throwable.isSubtitlesRelated(): Boolean =
    this is VimeoVideoPlayer.SubtitleLoadingException || cause?.isSubtitlesRelated() == true

/** Tells the user that the video cannot be decrypted here; [onDismiss] runs when the dialog closes. */
fun MediaCodec.CryptoException.showErrorDialog(context: Context, onDismiss: () -> Unit) {
    // The OK button only closes the dialog; onDismiss runs on any close, back and outside taps
    // included.
    AlertDialog.Builder(context, R.style.ThemedDialog)
        .setMessage(R.string.video_player_drm_error_insufficient_protection_description_text)
        .setPositiveButton(R.string.general_ok_button, null)
        .setOnDismissListener { onDismiss() }
        .show()
}
