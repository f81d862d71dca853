/*
 * Stand-in (stubs/server): the local API server's catalogue and the user's own data: collections,
 * videos, search, play states, up next, streams (with the concurrent-stream limit), comments,
 * watchlist, TVOD products and purchases, extra-file downloads, media files.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object CatalogueRoutes : RouteSet {
    /** A device counts as streaming for this long after its last stream request or play state. */
    private const val STREAM_WINDOW_MS = 2 * 60 * 1000L

    /** The error code of the concurrent-stream limit (tv.vhx.api.response.ErrorResponse). */
    const val CONCURRENT_STREAM_LIMIT = 5100

    override fun register(router: Router) = with(router) {
        get("v2/products/{id}/collections") {
            token()
            if (id() != state.subscriptionProductId) throw HttpError(404, "not_found", "Unknown product")
            page(state.site.ids("browse").mapNotNull { state.find("collections", it) }.map { collectionJson(it) })
        }
        get("v2/collections/{id}") { collectionJson(collection()) }
        get("v2/collections/{id}/items") {
            val customer = customerOrNull()
            page(collection().ids("item_ids").mapNotNull { itemJson(it, customer) })
        }
        get("v2/collections/{id}/resume") {
            val customer = customer()
            page(state.videosIn(collection()).filter { state.playState(customer, it.long("id")!!)?.let { ps -> !ps.bool("completed") } == true }
                .map { videoJson(it, customer) })
        }
        get("v2/continue_watching") {
            val customer = customer()
            page(state.objects("play_states").filter { it.long("customer_id") == customer.long("id") && !it.bool("completed") }
                .sortedByDescending { it.long("timestamp") }
                .mapNotNull { state.find("videos", it.long("video_id")!!) }.map { videoJson(it, customer) })
        }
        get("v2/products/{id}/search") {
            val customer = customerOrNull()
            if (id() != state.subscriptionProductId) throw HttpError(404, "not_found", "Unknown product")
            val kind = if (arg("type") == "collection") "collections" else "videos"
            val words = arg("query")?.lowercase()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }.orEmpty()
            val filters = listOf("cast", "crew", "genre", "tag").mapNotNull { key -> arg(key)?.let { key to it } }
            if (words.isEmpty() && filters.isEmpty()) return@get page(emptyList())
            page(state.objects(kind).filter { row ->
                val text = listOf("title", "description", "short_description").joinToString(" ") { row.str(it).orEmpty() }.lowercase()
                words.all { it in text } && filters.all { (key, value) -> hasMetadata(row, key, value) }
            }.sortedBy { it.str("title") }.mapNotNull { itemJson(it.long("id")!!, customer) })
        }
        get("v2/videos/{id}") { videoJson(video(), customerOrNull()) }
        get("v2/videos/{id}/play_state") {
            state.playState(customer(), video().long("id")!!)?.let { playStateJson(it) }
                ?: throw HttpError(404, "not_found", "No play state")
        }
        put("v2/videos/{id}/play_state") { playStateJson(savePlayState()) }
        get("v2/videos/{id}/text_tracks") {
            val video = video()
            JsonArray().apply {
                video.getAsJsonArray("text_tracks")?.forEach { track ->
                    add(track.asJsonObject.copy().apply {
                        addProperty("url", baseUrl + str("url"))
                        addProperty("video_id", video.long("id"))
                    })
                }
            }
        }
        get("v2/videos/{id}/up_next") {
            val customer = customerOrNull()
            val video = video()
            val videos = arg("product_id")?.toLongOrNull()?.let { state.find("products", it) }?.let { state.videosIn(it) }
                ?: (arg("collection_id")?.toLongOrNull() ?: video.long("canonical_collection_id"))?.let { state.find("collections", it) }?.let { state.videosIn(it) }
                ?: emptyList()
            val index = videos.indexOfFirst { it.long("id") == video.long("id") }
            JsonArray().apply { videos.drop(index + 1).take(int("per_page", 10)).forEach { add(videoJson(it, customer)) } }
        }
        get("v2/videos/{id}/stream") { stream() }
        get("v2/videos/{id}/comments") {
            val videoId = video().long("id")
            page(state.objects("comments").filter { it.long("video_id") == videoId }.sortedByDescending { it.long("id") }.map { commentJson(it) })
        }
        post("v2/videos/{id}/comments") {
            val customer = customer()
            val video = video()
            if (!state.canWatch(customer, video)) throw HttpError(403, "forbidden", "Only viewers with access may comment")
            val content = arg("content")?.trim()?.ifEmpty { null } ?: throw HttpError(422, "invalid", "The comment is empty")
            Reply(201, commentJson(state.add("comments", json("video_id" to video.long("id"), "customer_id" to customer.long("id"), "content" to content))))
        }
        delete("v2/comments/{id}") {
            val comment = comment()
            if (comment.long("customer_id") != customer().long("id")) throw HttpError(403, "forbidden", "Not your comment")
            state.remove("comments") { it === comment }
            null
        }
        post("v2/comments/{id}/report") {
            val comment = comment()
            val customer = customer()
            if (comment.long("customer_id") == customer.long("id")) throw HttpError(422, "invalid", "You can't report your own comment")
            state.remove("comment_reports") { it.long("comment_id") == comment.long("id") && it.long("customer_id") == customer.long("id") }
            state.add("comment_reports", json("comment_id" to comment.long("id"), "customer_id" to customer.long("id")))
            null
        }
        get("v2/watchlist") {
            val customer = customer()
            page(state.objects("watchlist").filter { it.long("customer_id") == customer.long("id") }
                .sortedByDescending { it.long("id") }.mapNotNull { itemJson(it.long("item_id")!!, customer) })
        }
        put("v2/watchlist/{id}") {
            val customer = customer()
            val itemId = id()
            state.item(itemId) ?: throw HttpError(404, "not_found", "Unknown item")
            if (state.objects("watchlist").none { it.long("customer_id") == customer.long("id") && it.long("item_id") == itemId }) {
                state.add("watchlist", json("customer_id" to customer.long("id"), "item_id" to itemId, "collection_id" to arg("collection_id")?.toLongOrNull(), "screen" to arg("screen")))
            }
            null
        }
        delete("v2/watchlist/{id}") {
            val customer = customer()
            if (state.remove("watchlist") { it.long("customer_id") == customer.long("id") && it.long("item_id") == id() } == 0) {
                throw HttpError(404, "not_found", "Not on the watchlist")
            }
            null
        }
        get("v2/purchases") {
            val customer = customer()
            page(state.objects("purchases").filter { it.long("customer_id") == customer.long("id") }
                .mapNotNull { state.find("products", it.long("product_id")!!) }.distinct().map { productJson(it, customer) })
        }
        get("v2/products/{id}") { productJson(product(), customerOrNull()) }
        get("v2/products/{id}/items") {
            val customer = customerOrNull()
            page(product().ids("item_ids").mapNotNull { itemJson(it, customer) })
        }
        get("v2/extras/{id}/download") {
            val extra = state.find("extras", id()) ?: throw HttpError(404, "not_found", "Unknown extra")
            val customer = customer()
            val unlocked = state.unlockedProductIds(customer)
            if (state.objects("products").none { it.long("id") in unlocked && extra.long("id") in it.ids("item_ids") }) {
                throw HttpError(403, "forbidden", "Buy or rent the product first")
            }
            Reply(302, null, mapOf("Location" to baseUrl + "files/" + extra.str("file")))
        }
        get("files/{name}") {
            val content = state.data.getAsJsonObject("files")?.str(params["name"]!!) ?: throw HttpError(404, "not_found", "No such file")
            Reply(200, content.toByteArray(), mapOf("Content-Type" to "application/octet-stream"))
        }
        // The media bytes behind a stream URL, for players and downloads: a fixed test pattern.
        get("media/{name}") {
            state.find("videos", params["name"]!!.substringBefore('.').substringBefore('-').toLongOrNull() ?: -1) ?: throw HttpError(404, "not_found", "No such media")
            Reply(200, ByteArray(MEDIA_BYTES) { (it % 251).toByte() }, mapOf("Content-Type" to "video/mp4"))
        }
    }

    /** The length of every video's media file. */
    const val MEDIA_BYTES = 256 * 1024

    private fun Call.collection() = state.find("collections", id()).also { token() } ?: throw HttpError(404, "not_found", "Unknown collection")
    private fun Call.video() = state.find("videos", id()).also { token() } ?: throw HttpError(404, "not_found", "Unknown video")
    private fun Call.product() = state.find("products", id()).also { token() } ?: throw HttpError(404, "not_found", "Unknown product")
    private fun Call.comment() = state.find("comments", id()) ?: throw HttpError(404, "not_found", "Unknown comment")

    private fun Call.savePlayState(): JsonObject {
        val customer = customer()
        val video = video()
        val timecode = arg("timecode")?.toLongOrNull()?.takeIf { it >= 0 } ?: throw HttpError(422, "invalid", "timecode is missing")
        val duration = arg("duration")?.toLongOrNull() ?: video.getAsJsonObject("duration")?.long("seconds") ?: 0
        state.remove("play_states") { it.long("customer_id") == customer.long("id") && it.long("video_id") == video.long("id") }
        deviceId?.let { device -> state.objects("streams").filter { it.str("device_id") == device }.forEach { it.addProperty("at", System.currentTimeMillis()) } }
        return state.add("play_states", json(
            "customer_id" to customer.long("id"), "video_id" to video.long("id"), "timecode" to timecode, "duration" to duration,
            "platform" to (arg("platform") ?: "android"), "timestamp" to System.currentTimeMillis(),
            "completed" to (duration > 0 && timecode >= duration * 0.95)
        ))
    }

    /** The stream URL (in the quality asked for: "sd" or "hd", else adaptive), if the caller may watch and the customer's other devices leave room. */
    private fun Call.stream(): JsonObject {
        val video = video()
        val customer = customerOrNull()
        if (!state.canWatch(customer, video)) throw HttpError(403, "forbidden", "Subscribe, buy or rent to watch this video")
        if (customer != null) {
            val device = deviceId ?: "unknown"
            val now = System.currentTimeMillis()
            val limit = state.site.long("stream_limit") ?: 2
            val others = state.objects("streams").filter {
                it.long("customer_id") == customer.long("id") && it.str("device_id") != device && now - it.long("at")!! < STREAM_WINDOW_MS
            }
            if (others.map { it.str("device_id") }.distinct().size >= limit) {
                throw HttpError(403, "concurrent_stream_limit", "Too many devices are watching", json("limit" to limit), CONCURRENT_STREAM_LIMIT)
            }
            state.remove("streams") { it.str("device_id") == device }
            state.add("streams", json("device_id" to device, "customer_id" to customer.long("id"), "video_id" to video.long("id"), "at" to now))
        }
        val quality = arg("quality")?.takeIf { it == "sd" || it == "hd" }?.let { "-$it" }.orEmpty()
        return json("url" to "${baseUrl}media/${video.long("id")}$quality.mp4", "mime_type" to "video/mp4")
    }

    /** Whether the row's cast, crew, genres or tags hold a name equal to [value]. */
    private fun hasMetadata(row: JsonObject, key: String, value: String): Boolean =
        row.getAsJsonObject("metadata")?.getAsJsonArray(if (key == "tag") "tags" else if (key == "genre") "genres" else key)
            ?.any { (if (it.isJsonObject) it.asJsonObject.str("name") else it.asString).equals(value, ignoreCase = true) } == true

    private fun Call.itemJson(id: Long, customer: JsonObject?): JsonObject? = state.find("videos", id)?.let { videoJson(it, customer) }
        ?: state.find("collections", id)?.let { collectionJson(it) }
        ?: state.find("products", id)?.let { productJson(it, customer) }
        ?: state.find("extras", id)?.let { extra ->
            extra.copy().apply {
                remove("file")
                addProperty("type", "extra")
                addProperty("download_url", "${baseUrl}v2/extras/$id/download")
            }
        }

    private fun Call.videoJson(video: JsonObject, customer: JsonObject?) = video.copy().apply {
        remove("text_tracks")
        addProperty("type", "video")
        addProperty("site_id", state.site.long("id"))
        add("play_state", customer?.let { state.playState(it, video.long("id")!!) }?.let { playStateJson(it) })
    }

    private fun Call.collectionJson(collection: JsonObject) = collection.copy().apply {
        val items = collection.ids("item_ids")
        remove("item_ids")
        addProperty("type", "collection")
        addProperty("site_id", state.site.long("id"))
        addProperty("items_count", items.size)
        addProperty("num_items_actual", items.count { state.item(it) != null })
        addProperty("seasons_count", items.count { state.find("collections", it) != null })
        addProperty("videos_count", state.videosIn(collection).size)
    }

    private fun Call.productJson(product: JsonObject, customer: JsonObject?) = product.copy().apply {
        remove("item_ids")
        remove("purchase_sku")
        remove("rental_sku")
        addProperty("type", "product")
        addProperty("site_id", state.site.long("id"))
        addProperty("items_count", product.ids("item_ids").size)
        val purchase = customer?.let { state.purchasesOf(it).lastOrNull { p -> p.long("product_id") == product.long("id") } }
        add("purchase_info", purchase?.let {
            json("purchase_type" to it.str("purchase_type"), "purchased_at" to it.str("purchased_at"), "expires_at" to it.str("expires_at"))
        })
    }

    private fun playStateJson(playState: JsonObject) = playState.copy().apply { remove("customer_id"); remove("id"); remove("created_at") }

    private fun Call.commentJson(comment: JsonObject) = comment.copy().apply {
        val author = state.find("customers", comment.long("customer_id")!!)
        addProperty("customer_id", author?.str("id"))
        addProperty("customer_name", author?.str("name"))
    }
}

// The site's rules, shared by the route files.

val State.subscriptionProductId: Long get() = site.long("product_id")!!

fun State.customerByEmail(email: String?): JsonObject? =
    objects("customers").firstOrNull { email != null && it.str("email").equals(email.trim(), ignoreCase = true) }

fun State.isSubscribed(customer: JsonObject) = customer.bool("subscribed")

fun State.item(id: Long): JsonObject? = listOf("videos", "collections", "products", "extras").firstNotNullOfOrNull { find(it, id) }

/** The customer's purchases, expired rentals included. */
fun State.purchasesOf(customer: JsonObject) = objects("purchases").filter { it.long("customer_id") == customer.long("id") }

/** The TVOD products the customer bought, or rented and may still watch. */
fun State.unlockedProductIds(customer: JsonObject): List<Long> = purchasesOf(customer).filter { purchase ->
    purchase.str("expires_at")?.let { parseIsoDate(it).after(Date()) } ?: true
}.mapNotNull { it.long("product_id") }.distinct()

/** The videos of a collection or product, those of its sub-collections (seasons) included, in order. */
fun State.videosIn(container: JsonObject): List<JsonObject> = container.ids("item_ids").flatMap { id ->
    find("videos", id)?.let { listOf(it) } ?: find("collections", id)?.let { videosIn(it) } ?: emptyList()
}

fun State.playState(customer: JsonObject, videoId: Long): JsonObject? =
    objects("play_states").firstOrNull { it.long("customer_id") == customer.long("id") && it.long("video_id") == videoId }

/** Free videos, videos of a subscribed customer, and videos of a product the customer unlocked. */
fun State.canWatch(customer: JsonObject?, video: JsonObject): Boolean {
    if (video.bool("is_free")) return true
    customer ?: return false
    if (isSubscribed(customer) && objects("products").none { video in videosIn(it) }) return true
    val unlocked = unlockedProductIds(customer)
    return objects("products").any { it.long("id") in unlocked && video in videosIn(it) }
}

fun parseIsoDate(text: String): Date =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(text)!!
