package tv.vhx.tv.data

import android.os.Parcelable
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.api.models.ItemListPage

/**
 * Where a paged grid gets its items; parcelable, so that a grid screen can be rebuilt from its
 * arguments.
 */
interface PagedDataSource : Parcelable {
    /** The items of [page], counted from 1. */
    fun load(page: Int): Single<ItemListPage<Item>>
}
