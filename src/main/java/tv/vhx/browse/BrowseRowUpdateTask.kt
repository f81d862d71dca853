/*
 * Polls the server for one row's collection items on a background thread, about every 8 seconds,
 * and pushes each non-empty result into the adapter on the main thread. The adapter is held only
 * weakly, and polling goes on only while isValid() holds. start() launches at most one polling
 * thread. stop() marks the task canceled and drops the pending request, and the thread ends at its
 * next check. Each poll clears the previous subscription before adding a new one, so at most one
 * request is live at a time.
 */
package tv.vhx.browse

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.Video
import tv.vhx.extension.debugLog

class BrowseRowUpdateTask(browseRowAdapter: BrowseRowAdapter) {
    /**
     * A weak reference, so this task does not keep the adapter alive; once the adapter is
     * collected, isValid() fails and the loop ends.
     */
    private val browseRowAdapterReference = WeakReference(browseRowAdapter)
    private val disposables = CompositeDisposable()

    private val browseRowAdapter: BrowseRowAdapter?
        get() = browseRowAdapterReference.get()

    @Volatile
    private var isRunning = false

    @Volatile
    private var isCanceled = false
    private var isLoading = false

    /**
     * Checked before every poll, including the first, so a row that is detached, not in feature
     * layout, or canceled is never fetched.
     */
    private fun isValid(): Boolean {
        val adapter = browseRowAdapter
        return adapter != null && adapter.useFeatureLayout && adapter.attachedRecyclerView != null && !isCanceled
    }

    private fun startUpdateThread() {
        Thread {
            while (isValid()) {
                // If the adapter was collected just after isValid(), continue re-runs isValid(),
                // which then fails and ends the loop.
                val adapter = browseRowAdapter ?: continue
                adapter.apply {
                    this@BrowseRowUpdateTask.debugLog("Reloading ${collection.title} videos...")
                    isLoading = true
                    // The previous poll's request has ended (or is superseded by this one)
                    disposables.clear()
                    disposables.add(VimeoOTTApiClient.product(this.product)
                        .collection(this.collection)
                        .items()
                        .filter { it.total >= 0 && it.items.isNotEmpty() }
                        .map { it.items }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onError = {},
                            onNext = {
                                items = it
                                // Stays canceled only while no live or pending video is in the row
                                isCanceled = isCanceled && it.none { item -> item is Video && item.isLiveOrPending() }
                                isLoading = false
                            }
                        ))
                }

                // Sleep the thread
                Thread.sleep(8000)
            }
            isRunning = false
        }.start()
    }

    /**
     * Starts the video update task
     */
    fun start() {
        // Locking on the task means two concurrent start() calls cannot both see isRunning as
        // false and launch two threads.
        synchronized(this) {
            isCanceled = false
            if (!isRunning) {
                // Set before the thread starts, so a thread that exits at once clears it after.
                isRunning = true
                startUpdateThread()
            }
        }
    }

    /**
     * The thread is not interrupted: it ends only after its current sleep, so up to 8 seconds
     * later.
     */
    fun stop() {
        isCanceled = true
        disposables.clear()
    }
}
