package tv.vhx.api.client

import android.view.View
import android.widget.ProgressBar
import com.google.gson.reflect.TypeToken
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import tv.vhx.VHXApplication
import tv.vhx.api.ApiServicesV2
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Product
import tv.vhx.api.models.PurchaseInfo
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.tvod.TvodItem
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.branded.BrandedManager
import tv.vhx.tvod.TvodManager

/**
 * The app's access to the catalogue and to the user's data: remote calls through
 * [RestClient.apiServicesV2], with in-memory caches and the local TVOD tables.
 */
object VimeoOTTApiClient {

    /**
     * Mutable and read on every request, so a change applies to the calls made after it.
     */
    class Settings(var collectionsPageSize: Int = 24)

    val settings = Settings()

    /** Large enough to hold a whole watchlist or purchase list in one page. */
    private const val ALL = 500

    /**
     * A getter, so each call reads RestClient.apiServicesV2 anew.
     */
    private val api: ApiServicesV2 get() = RestClient.apiServicesV2
    /**
     * Caches shared by the whole process, written from Rx callbacks on background threads and read
     * from others, hence ConcurrentHashMap. Pages are keyed "collectionId/page".
     */
    private val videos = ConcurrentHashMap<Long, Video>()
    private val collections = ConcurrentHashMap<Long, Collection>()
    private val pages = ConcurrentHashMap<String, ItemListPage<Item>>()
    private val offlinePlayStates get() = VHXApplication.offlineContentDatabase.playStates()

    fun product(product: Product = BrandedManager.brandedProduct) = ProductApiClient(product)

    /** Forgets what was cached for the signed-in user; the offline content too if asked. */
    fun clearLocalStorage(clearOfflineContent: Boolean) {
        // The memory caches clear at once. The TVOD tables are cleared later on the io scheduler,
        // so they can still hold rows when this returns.
        videos.clear()
        collections.clear()
        pages.clear()
        MyListManager.clearCache()
        PlayStateApiClient.clearCache()
        background {
            VHXApplication.database.tvodDao().deleteAll()
            VHXApplication.database.tvodItemDao().deleteAll()
        }
        // The offline deletes also run in the background, in the same fire-and-forget way.
        if (clearOfflineContent) clearOfflineContent()
    }

    /** Drops the downloaded videos' records, subtitles and offline play states. */
    fun clearOfflineContent() = background {
        with(VHXApplication.offlineContentDatabase) {
            offlineVideos().deleteAll()
            apiTextTracks().deleteAll()
            playStates().deleteAll()
        }
    }

    private fun background(block: () -> Unit) {
        // Fire and forget: errors are only printed, and the caller cannot wait for completion.
        Completable.fromAction(block).subscribeOn(Schedulers.io()).subscribe({}, { it.printStackTrace() })
    }

    class ProductApiClient(val product: Product = BrandedManager.brandedProduct) {
        val myListManager: MyListManager get() = MyListManager

        fun video(id: Long) = VideoApiClient(id)

        /**
         * Hands over the cached collection if there is one, so analyticsTitle and cached() work
         * without a fetch.
         */
        fun collection(id: Long) = CollectionApiClient(id, collections[id])

        fun collection(collection: Collection) = CollectionApiClient(collection.id, collection)

        /** The product's browse rows, each a collection. */
        fun collections(page: Int = 1): Single<ItemListPage<Item>> =
            api.collections(product.id, page, settings.collectionsPageSize)
                .doOnSuccess { list -> list.items.filterIsInstance<Collection>().forEach { collections[it.id] = it } }

        /** The videos the user started and did not finish, most recent first. */
        fun continueWatching(page: Int = 1): Single<ItemListPage<Video>> =
            api.continueWatching(page, settings.collectionsPageSize)

        /**
         * Free-text and metadata searches both ask for type "video"; searchCollections asks for
         * "collection".
         */
        fun searchForVideos(query: String, page: Int) = search("video", mapOf("query" to query), page)

        fun searchForVideos(metadata: SearchableMetadata, page: Int) =
            search("video", mapOf(metadata.queryKey to metadata.queryValue), page)

        fun searchCollections(query: String, page: Int) = search("collection", mapOf("query" to query), page)

        private fun search(type: String, filters: Map<String, String>, page: Int): Single<ItemListPage<Item>> =
            api.search(product.id, type, filters, page, settings.collectionsPageSize)
    }

    class VideoApiClient(val id: Long) {
        enum class FetchPriorityStrategy { LOCAL_FIRST, REMOTE }

        /** The cached video unless [forceRemote], else the server's. */
        fun get(forceRemote: Boolean = false): Single<Video> =
            videos[id]?.takeUnless { forceRemote }?.let { Single.just(it) }
                ?: api.video(id).doOnSuccess { videos[id] = it }

        /** LOCAL_FIRST emits the cached video (if any) before the server's. */
        fun get(strategy: FetchPriorityStrategy): Flowable<Video> = when (strategy) {
            // REMOTE skips the cache and always asks the server.
            FetchPriorityStrategy.REMOTE -> get(true).toFlowable()
            // When nothing is cached the Maybe is empty, so only the server's video is emitted.
            // When it is cached, subscribers get two emissions.
            FetchPriorityStrategy.LOCAL_FIRST -> Maybe.fromCallable<Video> { videos[id] }.toFlowable().concatWith(get(true).toFlowable())
        }

        /** The server's play state, kept offline too; the offline one when the server can't be had. */
        fun playState(): Single<PlayState> = api.playState(id)
            .doOnSuccess { PlayStateApiClient.remember(it); offlinePlayStates.save(it) }
            .onErrorResumeNext { error: Throwable -> offlinePlayStates.get(id).onErrorResumeNext(Single.error(error)) }

        /** Saves the play state offline, then on the server. */
        fun updatePlayState(timecode: Long, duration: Long? = null): Completable =
            Completable.fromAction {
                // The duration falls back to the cached video's, then to 0. With 0 the state is
                // never marked completed.
                val seconds = duration ?: videos[id]?.duration?.seconds ?: 0
                // Completed from 95% on: with a duration of 600 s, a timecode of 570 or more
                // counts as finished.
                offlinePlayStates.save(PlayState(id, timecode, seconds, completed = seconds > 0 && timecode >= seconds * 0.95))
            }.subscribeOn(Schedulers.io())
                .andThen(api.updatePlayState(id, timecode, duration).doOnSuccess(PlayStateApiClient::remember).ignoreElement())

        /** The video's subtitles; the downloaded ones when the server can't be had. */
        fun apiTextTracks(): Single<List<TextTrack>> = api.textTracks(id)
            .onErrorResumeNext { error: Throwable -> VHXApplication.offlineContentDatabase.apiTextTracks().getForVideo(id).onErrorResumeNext(Single.error(error)) }
            .map { tracks -> tracks.map { TextTrack(it.url, it.label, it.languageCode, it.kind).apply { sampleMimeType = it.sampleMimeType } } }

        /** The videos that follow this one in the collection or TVOD product it is played from. */
        fun upNextVideos(collectionId: Long?, tvodId: Long?): Single<List<Video>> =
            api.upNext(id, collectionId?.takeIf { it > 0 }, tvodId?.takeIf { it > 0 })

        /**
         * Comments come back as raw JSON and are parsed here. A missing "items", "count" or
         * "total" throws inside map and errors the Single.
         */
        fun comments(page: Int = 1): Single<ItemListPage<Comment>> = api.comments(id, page, settings.collectionsPageSize).map { json ->
            val items = RestClient.gson.fromJson<List<Comment>>(json.get("items"), object : TypeToken<List<Comment>>() {}.type)
            ItemListPage(json.get("count").asInt, json.get("total").asInt, items)
        }

        fun addComment(content: String): Single<Comment> = api.addComment(id, content)

        fun deleteComment(commentId: Long): Completable = api.deleteComment(commentId)

        fun reportComment(commentId: Long): Completable = api.reportComment(commentId)
    }

    class CollectionApiClient(val id: Long, private val collection: Collection? = null) {
        /**
         * Prefers the instance given at construction, then the shared cache; null when neither has
         * it.
         */
        val analyticsTitle: String? get() = (collection ?: collections[id])?.title

        /** The collection as last fetched; fails when it was never fetched. */
        fun cached(): Single<Collection> = Single.fromCallable { collection ?: collections[id] ?: throw NoSuchElementException("Collection $id is not cached") }

        fun get(): Single<Collection> = api.collection(id).doOnSuccess { collections[id] = it }

        /** A page of the collection's items: the cached copy first (unless [forceRefresh]), then the server's. */
        fun items(page: Int = 1, forceRefresh: Boolean = false): Flowable<ItemListPage<Item>> {
            // For collection 42, page 3, the key is "42/3".
            val key = "$id/$page"
            val remote = api.collectionItems(id, page, settings.collectionsPageSize).doOnSuccess { pages[key] = it }.toFlowable()
            // With no cached page, or with forceRefresh, only the server's page is emitted.
            val cached = pages[key]?.takeUnless { forceRefresh } ?: return remote
            // Cached page first, then the server's, so a subscriber sees the page twice and should
            // take the later one.
            return Flowable.just(cached).concatWith(remote)
        }

        /** The collection's videos the user started and did not finish. */
        fun resume(): Single<ItemListPage<Video>> = api.resume(id)
    }

    /** The signed-in user's watchlist ("My List"), shared by every product client. */
    object MyListManager {
        /**
         * A concurrent set, because Rx callbacks fill it while the UI reads it.
         */
        private val itemIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()

        /**
         * Replaces the known ids with the first ALL (500) watchlist items fetched in a single
         * request.
         */
        fun refreshMyList(): Single<ItemListPage<Item>> = api.watchlist(1, ALL).doOnSuccess { list ->
            itemIds.clear()
            itemIds += list.items.map { it.id }
        }

        /**
         * Only adds ids and never removes any, so paging through the list forgets nothing from
         * earlier pages.
         */
        fun myList(page: Int = 1): Single<ItemListPage<Item>> = api.watchlist(page, settings.collectionsPageSize)
            .doOnSuccess { list -> itemIds += list.items.map { it.id } }

        fun isOnMyList(item: Item) = isOnMyList(item.id)

        fun isOnMyList(itemId: Long) = itemId in itemIds

        /**
         * completion gets true on success and false on error. Nothing happens until the returned
         * Completable is subscribed.
         */
        fun addToWatchlist(item: Item, parentCollectionId: Long? = null, screen: Screen, completion: ((Boolean) -> Unit)? = null): Completable =
            api.addToWatchlist(item.id, parentCollectionId, screen.value)
                .doOnComplete { itemIds += item.id }
                .doOnEvent { completion?.invoke(it == null) }

        fun removeFromWatchlist(item: Item, parentCollectionId: Long? = null, screen: Screen, completion: ((Boolean) -> Unit)? = null): Completable =
            api.removeFromWatchlist(item.id, parentCollectionId, screen.value)
                .doOnComplete { itemIds -= item.id }
                .doOnEvent { completion?.invoke(it == null) }

        fun clearCache() = itemIds.clear()
    }

    /** Shows how far the user got in a video on a progress bar. */
    object PlayStateApiClient {
        private val playStates = ConcurrentHashMap<Long, PlayState>()

        internal fun remember(playState: PlayState) {
            playStates[playState.videoId] = playState
        }

        internal fun clearCache() = playStates.clear()

        /** Shows the known play state at once, then the server's; null when signed out. */
        fun syncWithPlayStateFor(progressBar: ProgressBar, videoId: Long): Disposable? {
            // When signed out nothing is fetched and the bar is left as it is.
            if (!VHXApplication.preferences.isLoggedIn) return null
            // The known state is shown first, so the bar does not wait on the network.
            playStates[videoId]?.let { show(progressBar, it) }
            // Errors are ignored and the bar keeps what it showed. The caller disposes of the
            // result when the view goes away.
            return api.playState(videoId)
                .doOnSuccess(::remember)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ show(progressBar, it) }, {})
        }

        private fun show(progressBar: ProgressBar, playState: PlayState) {
            // max is at least 1, so a duration of 0 still gives the bar a range.
            progressBar.max = playState.duration.toInt().coerceAtLeast(1)
            progressBar.progress = playState.timecode.toInt()
            // INVISIBLE keeps the bar's space in the layout when the video is not started or
            // already finished.
            progressBar.visibility = if (playState.timecode > 0 && !playState.completed) View.VISIBLE else View.INVISIBLE
        }
    }

    /** The user's TVOD purchases, kept in the local tvods / tvod_items tables. */
    object TvodApiClient {
        /** QA: rentals fetched from now on expire at this date. */
        var forceExpiresAt: Date? = null

        private val tvods get() = VHXApplication.database.tvodDao()
        private val tvodItems get() = VHXApplication.database.tvodItemDao()

        val expiredPurchases: Single<List<Tvod>> get() = Single.defer { tvods.getExpiredPurchases() }.subscribeOn(Schedulers.io())

        /** Fetches the purchases, replaces the stored ones with them and records which are unlocked. */
        fun unlockedTvods(): Single<ItemListPage<Tvod>> = api.purchases(1, ALL)
            .map { list ->
                list.items.forEach { tvod ->
                    val info = tvod.purchaseInfo
                    // Only rentals take the QA date; other purchases keep their own.
                    if (forceExpiresAt != null && info?.purchaseType == PurchaseInfo.Type.RENTAL) {
                        tvod.purchaseInfo = info.copy(expiresAt = forceExpiresAt)
                    }
                }
                // The whole table is replaced, so purchases the server no longer returns are
                // dropped locally.
                tvods.deleteAll()
                tvods.save(*list.items.toTypedArray())
                // Expired purchases stay stored but are not listed as unlocked.
                TvodManager.setUnlockedTvodList(list.items.filterNot { it.isExpired }.map { it.id })
                list
            }
            .subscribeOn(Schedulers.io())

        /**
         * The local row first; when the DAO errors, for instance on a missing row, the server is
         * asked instead.
         */
        fun getTvod(id: Long): Single<Tvod> =
            Single.defer { tvods.get(id) }.onErrorResumeNext { api.tvod(id) }.subscribeOn(Schedulers.io())

        /** A page of the product's items; each is linked to the product in tvod_items. */
        fun items(tvodId: Long, page: Int): Single<ItemListPage<Item>> =
            api.tvodItems(tvodId, page, settings.collectionsPageSize)
                .doOnSuccess { list ->
                    tvodItems.saveItems(*list.items.map { TvodItem(tvodId, it.id, if (it is Video) TvodItem.VIDEO else "collection") }.toTypedArray())
                }

        fun getTvodItems(id: Long): Single<List<TvodItem>> = Single.defer { tvodItems.getForTvod(id) }.subscribeOn(Schedulers.io())

        fun deleteTvod(id: Long): Completable = Completable.fromAction { tvods.delete(id) }.subscribeOn(Schedulers.io())
    }
}
