package tv.vhx.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.ReleaseDate
import com.valrebex.player.ott.models.video.metadata.Tag
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.video.Video

/**
 * The class of one item of a list, by its `"type"`: "video", "collection", "product" (a TVOD) or
 * "extra"; null for any other type.
 */
private fun itemClass(json: JsonElement): Class<out Item>? =
    when (json.takeIf { it.isJsonObject }?.asJsonObject?.get("type")?.takeIf { it.isJsonPrimitive }?.asString) {
        "video" -> Video::class.java
        "collection" -> Collection::class.java
        "product" -> Tvod::class.java
        "extra" -> ExtraFile::class.java
        else -> null
    }

private fun JsonElement.itemsOf(context: JsonDeserializationContext): MutableList<Item?> =
    if (isJsonArray) asJsonArray.mapTo(mutableListOf()) { json -> itemClass(json)?.let { context.deserialize<Item>(json, it) } }
    else mutableListOf()

/**
 * A list of mixed items: `[{"type": "video", …Video}, {"type": "collection", …Collection},
 * {"type": "product", …Tvod}, {"type": "extra", …ExtraFile}]`. An item of another type is null.
 */
class ItemsDeserializer : JsonDeserializer<MutableList<Item?>> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MutableList<Item?> =
        json.itemsOf(context)
}

/**
 * A page: `{"count": 2, "total": 10, "items": […]}`. Gson applies it to every ItemListPage<T>: a
 * page of a class (Video, Tvod, Comment …) reads its items as that class; a page of Item, Product
 * or of no given type reads mixed items as in [ItemsDeserializer], the unknown ones left out. A
 * missing count is the number of items, a missing total the count.
 */
class ItemListPageDeserializer : JsonDeserializer<ItemListPage<Any>> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ItemListPage<Any> {
        val page = json.takeIf { it.isJsonObject }?.asJsonObject ?: throw JsonParseException("A page must be an object: $json")
        val itemClass = ((typeOfT as? ParameterizedType)?.actualTypeArguments?.firstOrNull() as? Class<*>)?.takeUnless { it.isInterface }
        val itemsJson = page.get("items")?.takeIf { it.isJsonArray }?.asJsonArray
        val items: List<Any> = when {
            itemsJson == null -> emptyList()
            itemClass == null -> itemsJson.itemsOf(context).filterNotNull()
            else -> itemsJson.map { context.deserialize<Any>(it, itemClass) }
        }
        val count = page.get("count")?.asInt ?: items.size
        return ItemListPage(count, page.get("total")?.asInt ?: count, items)
    }
}

/**
 * A list of products: `[{"type": "product", …Tvod}, …]`; an entry of another type is null.
 */
class ProductsDeserializer : JsonDeserializer<List<Product?>> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): List<Product?> =
        json.itemsOf(context).map { it as? Product }
}

/**
 * Release dates: `[{"date": "2019-03-08" | "2019-03-08T20:00:00Z" | 1552003200000, "location": "US"}]`.
 * A date that cannot be read is null.
 */
class ReleaseDatesDeserializer : JsonDeserializer<List<ReleaseDate>> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): List<ReleaseDate> =
        if (!json.isJsonArray) emptyList() else json.asJsonArray.filter { it.isJsonObject }.map { element ->
            val entry = element.asJsonObject
            ReleaseDate(
                date = entry.get("date")?.takeIf { it.isJsonPrimitive }?.let { parseDate(it.asJsonPrimitive.let { p -> if (p.isNumber) p.asLong else p.asString }) },
                location = entry.get("location")?.takeIf { it.isJsonPrimitive }?.asString
            )
        }

    private fun parseDate(value: Any): Date? = when (value) {
        is Long -> Date(value)
        else -> listOf("yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd").firstNotNullOfOrNull { pattern ->
            runCatching { SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(value.toString()) }.getOrNull()
        }
    }
}

/**
 * A tag: a plain string `"drama"` or an object `{"name": "drama"}`.
 */
class MetadataTagDeserializer : JsonDeserializer<Tag> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Tag =
        Tag(if (json.isJsonObject) json.asJsonObject.get("name")?.asString.orEmpty() else json.asString)
}

/**
 * A collection type: "series", "movie", "playlist" or "category" (any case); anything else is a
 * playlist.
 */
class CollectionTypeDeserializer : JsonDeserializer<CollectionType> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): CollectionType =
        CollectionType.values().firstOrNull { it.value.equals(json.asString, ignoreCase = true) } ?: CollectionType.PLAYLIST
}

/**
 * A thumbnail type: "default", "square" or "vertical" (any case); anything else is the default.
 */
class ThumbnailTypeDeserializer : JsonDeserializer<ThumbnailType> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ThumbnailType =
        ThumbnailType.values().firstOrNull { it.value.equals(json.asString, ignoreCase = true) } ?: ThumbnailType.DEFAULT
}
