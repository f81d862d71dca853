package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/**
 * One page of a list: [count] items on this page out of [total]. JSON
 * `{"count": 2, "total": 10, "items": [Item, …]}` (see [tv.vhx.api.ItemListPageDeserializer]).
 */
class ItemListPage<T>(
    @SerializedName("count") val count: Int = 0,
    @SerializedName("total") val total: Int = 0,
    @SerializedName("items") val items: List<T> = emptyList()
)
