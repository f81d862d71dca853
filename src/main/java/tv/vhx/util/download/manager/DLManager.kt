/*
 * Requests such as download, stop and remove do their database work on RxJava's io threads. Each
 * one writes the video's record first and only then enqueues the video. The download step runs on
 * one single-thread scheduler, rereads that record and goes on only while its status is waiting or
 * active, so a stop saved first wins. The calls map is the state both sides share: the download
 * thread puts its HTTP call there, and stop, remove and network changes cancel it from other
 * threads. Network callbacks and the Wi-Fi-only setting both lead to the same pass, which pauses
 * or resumes records.
 */
package tv.vhx.util.download.manager

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Environment
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.metadata.Metadata
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.ThumbnailsImp
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.getParentName
import tv.vhx.extension.debugLog
import tv.vhx.home.NotificationBadgeManager
import tv.vhx.util.download.ConnectivityHelper

/**
 * Downloads videos for offline playback, one at a time, into the app's Download folder: the
 * video's stream and its subtitle files. Each download's state and progress are kept in the
 * offline-content database, which the screens observe. Downloads wait while there is no network,
 * or no Wi-Fi when the user allows downloads over Wi-Fi only.
 */
object DLManager {

    /** Whether a toast may tell of finished and failed downloads; true while the app is on screen. */
    @Volatile
    var toastAllowed = false

    /**
     * Getters, so each use reads the database from the application at that moment.
     */
    private val videos get() = VHXApplication.offlineContentDatabase.offlineVideos()
    private val textTracks get() = VHXApplication.offlineContentDatabase.apiTextTracks()
    /**
     * One thread, so enqueued downloads run strictly one after another, in the order they were
     * enqueued.
     */
    private val downloadScheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    private val client by lazy { OkHttpClient() }
    /**
     * The HTTP call of the download now running, keyed by video id; the download thread writes it
     * and other threads cancel it, hence a concurrent map.
     */
    private val calls = ConcurrentHashMap<Long, Call>()

    /**
     * A download with one of these statuses is wanted and has not ended; these are resumed when
     * downloading is allowed and paused when it is not.
     */
    private val activeStatuses = setOf(DownloadStatus.QUEUED, DownloadStatus.STARTING, DownloadStatus.IN_PROGRESS)

    /** Called once at app start: restarts the downloads that were cut short and follows the network. */
    fun onCreate() {
        // A failed cast gives null: then no callback is registered, but the first check below
        // still runs.
        val connectivityManager = VHXApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Any exception from registering is swallowed so that start-up goes on.
        runCatching {
            connectivityManager?.registerNetworkCallback(NetworkRequest.Builder().build(), object : ConnectivityManager.NetworkCallback() {
                // Gaining and losing a network lead to the same pass, which reads the current
                // state itself.
                override fun onAvailable(network: Network) = notifyConnectionOrSettingsChanged()
                override fun onLost(network: Network) = notifyConnectionOrSettingsChanged()
            })
        }
        // After a restart the calls map is empty, so records left queued or in progress are
        // enqueued again, or set to waiting when downloading is not allowed.
        notifyConnectionOrSettingsChanged()
    }

    /** Queues [videoId] for download. */
    fun download(videoId: Long) = background {
        val video = productApiClient.video(videoId).get().blockingGet()
        // The record count becomes the new download's order, so it sorts last: with three
        // downloads stored it gets 3.
        val order = videos.getAll().blockingFirst().size
        // Saved as QUEUED before enqueuing, since the download step skips any record that is
        // neither waiting nor active.
        videos.save(video.toOfflineVideo(order))
        enqueue(videoId)
    }

    /** Deletes what was downloaded of [videoId] and downloads it again. */
    fun reDownload(videoId: Long) = background {
        // Cancelling first aborts a running stream; its handler then sees the cancelled call and
        // leaves the record to this method.
        cancel(videoId)
        val video = videos.get(videoId).blockingGet()
        deleteFiles(video)
        // Bytes and path are reset, so progress starts again from zero.
        videos.save(video.copy(status = DownloadStatus.QUEUED, currentBytes = 0, path = ""))
        enqueue(videoId)
    }

    /** Stops [videoId]'s download and deletes its files; the record stays, as stopped. */
    fun stop(videoId: Long) = background {
        cancel(videoId)
        val video = videos.get(videoId).blockingGet()
        deleteFiles(video)
        // STOPPED is not an active status, so network changes never restart it.
        videos.save(video.copy(status = DownloadStatus.STOPPED, currentBytes = 0, path = ""))
    }

    /** Removes a download entirely: its files, its record and its subtitles. */
    fun removeDownloadFiles(video: OfflineVideo) {
        // Runs on the caller's thread with blocking database calls; remove and clearDownloads call
        // it from an io thread.
        cancel(video.id)
        deleteFiles(video)
        videos.delete(video.id)
        textTracks.deleteForVideo(video.id)
    }

    /** Removes [videoId]'s download, as [removeDownloadFiles] does, off the main thread. */
    fun remove(videoId: Long) = background {
        removeDownloadFiles(videos.get(videoId).blockingGet())
    }

    /** Stops every download and removes all of them. */
    fun clearDownloads() = background {
        calls.keys.forEach { cancel(it) }
        videos.getAll().blockingFirst().forEach { removeDownloadFiles(it) }
        // The whole folder goes last, with any file not tied to a record; the next downloadFolder
        // call makes it again.
        downloadFolder().deleteRecursively()
    }

    /**
     * The network or the Wi-Fi-only setting changed: waiting downloads start when they may now,
     * and running ones pause when they may not.
     */
    fun notifyConnectionOrSettingsChanged() = background {
        val allowed = canDownloadNow()
        videos.getAll().blockingFirst().forEach { video ->
            if (allowed && (video.status == DownloadStatus.WAITING_CONNECTION || video.status in activeStatuses)) {
                // A video with a call in the map is already downloading and is left alone; an
                // active one without a call, as after a restart, is enqueued.
                if (!calls.containsKey(video.id)) enqueue(video.id)
            } else if (!allowed && video.status in activeStatuses) {
                // The cancel makes the running download fail; its handler sees the cancelled call
                // and keeps the WAITING_CONNECTION status saved next.
                cancel(video.id)
                videos.save(video.copy(status = DownloadStatus.WAITING_CONNECTION))
            }
        }
    }

    /**
     * With Wi-Fi only on, a mobile connection is not enough: network true and Wi-Fi false give
     * false.
     */
    private fun canDownloadNow(): Boolean =
        ConnectivityHelper.hasNetworkAccess && (!VHXApplication.preferences.syncOverWifiOnly || ConnectivityHelper.isOnWifi)

    private fun enqueue(videoId: Long) {
        Completable.fromAction { run(videoId) }
            .subscribeOn(downloadScheduler)
            .subscribe({}, { debugLog("[DOWNLOAD] - $videoId failed", it) })
    }

    /** Downloads [videoId]'s stream and subtitles; runs on the download thread. */
    private fun run(videoId: Long) {
        // The record may have been removed since it was enqueued; then there is nothing to do.
        val video = runCatching { videos.get(videoId).blockingGet() }.getOrNull() ?: return
        // A stop, failure or completion saved meanwhile ends the queued run here.
        if (video.status != DownloadStatus.WAITING_CONNECTION && video.status !in activeStatuses) return
        // Checked again at run time, as the network can change while the video waits in the queue.
        if (!canDownloadNow()) {
            videos.save(video.copy(status = DownloadStatus.WAITING_CONNECTION))
            return
        }
        // Each run starts from zero bytes; a partial file is not resumed.
        var current = video.copy(status = DownloadStatus.STARTING, currentBytes = 0)
        videos.save(current)
        // Bytes go to a .part file, and only a complete stream is renamed to this name.
        val file = File(downloadFolder(), "$videoId.mp4")
        try {
            val url = OttClient.instance.getStreamUrl(videoId).blockingGet()
            val partFile = File(file.path + ".part")
            val call = client.newCall(Request.Builder().url(url).build())
            // Stored before the blocking call, so that another thread can cancel it; the cancelled
            // call then throws out of the read into the catch below.
            calls[videoId] = call
            call.execute().use { response ->
                if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code} for $url")
                val body = response.body ?: throw java.io.IOException("No body for $url")
                // -1 when the server gives no length; progress is then not saved while reading.
                val total = body.contentLength()
                var lastSaved = 0L
                current = current.copy(status = DownloadStatus.IN_PROGRESS, totalBytes = total)
                videos.save(current)
                body.byteStream().use { input ->
                    partFile.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            // The record is written at each further percent, not at each buffer.
                            if (total > 0 && (done - lastSaved) * 100 >= total) {
                                // Example: with a total of 10,000,000 bytes, a save happens each
                                // time done has grown by 100,000 bytes or more since the last one.
                                lastSaved = done
                                current = current.copy(currentBytes = done)
                                videos.save(current)
                            }
                        }
                        // With an unknown length, the bytes read become the total, so the finished
                        // record shows full progress.
                        current = current.copy(currentBytes = done, totalBytes = if (total > 0) total else done)
                    }
                }
            }
            if (!partFile.renameTo(file)) throw java.io.IOException("Could not store ${file.path}")
            // Subtitles are fetched before COMPLETED is saved; a failure there ends in the catch
            // below.
            downloadTextTracks(videoId)
            videos.save(current.copy(status = DownloadStatus.COMPLETED, path = file.absolutePath))
            NotificationBadgeManager.updateShowBadgeForLibrary(true)
            toast(R.string.download_completed_message, video.title)
        } catch (e: Exception) {
            // Tells a deliberate cancel apart from a real failure.
            val wasCancelled = calls[videoId]?.isCanceled() == true
            // A stop or a lost connection already gave the record its state.
            if (!wasCancelled) {
                File(file.path + ".part").delete()
                // A failure while downloading is not allowed is taken as a lost connection, so the
                // record waits for a later network change; otherwise it fails.
                val status = if (canDownloadNow()) DownloadStatus.FAILED else DownloadStatus.WAITING_CONNECTION
                videos.save(current.copy(status = status))
                if (status == DownloadStatus.FAILED) toast(R.string.download_failed_message, video.title)
            }
            debugLog("[DOWNLOAD] - $videoId stopped", e)
        } finally {
            // Removing the call lets a later network pass enqueue this video again.
            calls.remove(videoId)
        }
    }

    /** Stores the video's subtitle files beside it, so they show offline too. */
    private fun downloadTextTracks(videoId: Long) {
        val tracks = productApiClient.video(videoId).apiTextTracks().blockingGet()
        // Old rows are cleared first, so a repeat download does not duplicate tracks.
        textTracks.deleteForVideo(videoId)
        tracks.forEachIndexed { index, track ->
            val stored = ApiTextTrack(track.url, track.label, track.languageCode, track.kind, videoId)
            stored.sampleMimeType = track.sampleMimeType
            // Example: video 42's second track with no mime type is stored as 42_1.vtt.
            val file = File(downloadFolder(), "${videoId}_$index.${stored.sampleMimeType?.name?.lowercase() ?: "vtt"}")
            client.newCall(Request.Builder().url(track.url).build()).execute().use { response ->
                val body = response.body
                // A track that fails to download is still saved below, only without the path and
                // status set here.
                if (response.isSuccessful && body != null) {
                    file.writeBytes(body.bytes())
                    stored.path = file.absolutePath
                    stored.downloadStatus = DownloadStatus.COMPLETED.code
                }
            }
            textTracks.save(stored)
        }
    }

    private fun cancel(videoId: Long) {
        // Only aborts a running HTTP call; a queued run stops itself when it finds its record no
        // longer waiting or active.
        calls[videoId]?.cancel()
    }

    private fun deleteFiles(video: OfflineVideo) {
        // The .part file is found by its fixed name, since the record's path is empty until the
        // download completes.
        File(downloadFolder(), "${video.id}.mp4.part").delete()
        if (video.path.isNotEmpty()) File(video.path).delete()
        // A failed track lookup only skips the deletion of subtitle files.
        runCatching { textTracks.getForVideo(video.id).blockingGet() }.getOrNull()?.forEach {
            if (it.path.isNotEmpty()) File(it.path).delete()
        }
    }

    private fun downloadFolder(): File {
        val context = VHXApplication.context
        // Falls back to internal storage when the external files directory is not available.
        val base = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, Environment.DIRECTORY_DOWNLOADS)
        return File(base, "videos").apply { mkdirs() }
    }

    private fun toast(message: Int, title: String) {
        if (!toastAllowed) return
        // Posted to the main thread, since it is called from the download thread.
        AndroidSchedulers.mainThread().scheduleDirect {
            VHXApplication.showToast(VHXApplication.context.getString(message, title))
        }
    }

    private fun background(action: () -> Unit) {
        Completable.fromAction(action)
            .subscribeOn(Schedulers.io())
            .subscribe({}, { debugLog("[DOWNLOAD] - failed", it) })
    }

    /**
     * Missing optional fields become empty strings, thumbnails and metadata; the record starts as
     * QUEUED.
     */
    private fun Video.toOfflineVideo(order: Int) = OfflineVideo(
        id = id,
        title = title.orEmpty(),
        description = description.orEmpty(),
        shortDescription = shortDescription.orEmpty(),
        pageUrl = pageUrl.orEmpty(),
        parentName = getParentName(),
        isFree = isFree,
        downloadOrder = order,
        status = DownloadStatus.QUEUED,
        duration = duration,
        thumbnails = thumbnails ?: ThumbnailsImp(),
        metadata = metadata ?: Metadata(),
        canonicalCollectionId = canonicalCollectionId,
        siteId = siteId
    )
}
