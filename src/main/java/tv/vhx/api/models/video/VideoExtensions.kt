package tv.vhx.api.models.video

import android.content.Context
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The length in words, e.g. "1 h 5 min", "12 min" or "45 sec".
 */
val Duration.formattedSuffixed: String
    get() {
        // Leftover seconds are dropped. 3900 s gives 1 h and 65 % 60 = 5 min, 3600 s gives 1 h 0
        // min, 125 s gives 2 min, and 45 s falls to the seconds text.
        val hours = TimeUnit.SECONDS.toHours(seconds)
        val minutes = TimeUnit.SECONDS.toMinutes(seconds) % 60
        return when {
            hours > 0 -> VHXApplication.getString(R.string.video_duration_hours_minutes_text).format(hours, minutes)
            minutes > 0 -> VHXApplication.getString(R.string.video_duration_minutes_text).format(minutes)
            else -> VHXApplication.getString(R.string.video_duration_seconds_text).format(seconds)
        }
    }

/**
 * The property getter already has this name on the JVM, hence the rename.
 */
@JvmName("formatSuffixed")
fun Duration.getFormattedSuffixed(): String = formattedSuffixed

/**
 * The video's length in words, or null when it is unknown.
 */
fun getFormattedDuration(video: OttVideo): String? = video.duration.takeIf { it.seconds > 0 }?.formattedSuffixed

/**
 * The name of the series or collection the video belongs to, or "" when it has none.
 */
fun OttVideo.getParentName(): String =
    metadata?.parentName ?: (this as? Video)?.parentName ?: (this as? OfflineVideo)?.parentName.orEmpty()

/**
 * A live event that cannot be watched: not started yet, or over.
 */
val OttVideo.isLiveAndPendingOrEnded: Boolean
    get() = isLiveVideo && (liveStatus == LiveStatus.PENDING || liveStatus == LiveStatus.ENDED)

/**
 * The property getter compiles to isLiveAndPendingOrEnded(), hence the rename.
 */
@JvmName("liveAndPendingOrEnded")
fun OttVideo.isLiveAndPendingOrEnded(): Boolean = isLiveAndPendingOrEnded

/**
 * Renews the offline DRM licence of a downloaded video at its licence server and stores the new
 * licence and its expiry date. Emits the updated video.
 */
fun OfflineVideo.updateLicense(context: Context): Single<OfflineVideo> = Single.fromCallable {
    // A Widevine helper that talks to licenseUrl with the package name as user agent. The whole
    // call blocks on the network, so it runs on the io scheduler.
    val helper = OfflineLicenseHelper.newWidevineInstance(
        licenseUrl,
        DefaultHttpDataSource.Factory().setUserAgent(context.packageName),
        DrmSessionEventListener.EventDispatcher()
    )
    try {
        // With no stored licence this throws and the Single errors; the finally still releases the
        // helper.
        val licenseId = helper.renewLicense(offlineLicenseId ?: throw IllegalStateException("No offline licence for video $id"))
        // first is the licence's remaining seconds (second is the playback's).
        val remainingSeconds = helper.getLicenseDurationRemainingSec(licenseId).first
        // For example, 86400 s left sets the expiry to now + 86,400,000 ms. The copy is saved
        // before it is emitted.
        copy(
            offlineLicenseId = licenseId,
            drmExpirationDate = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(remainingSeconds)
        ).also { VHXApplication.offlineContentDatabase.offlineVideos().save(it) }
    } finally {
        // Releases the DRM session even when renewal or saving throws.
        helper.release()
    }
}.subscribeOn(Schedulers.io())
