package tv.vhx.tv.details

import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.api.models.ItemListPage
import tv.vhx.tv.data.PagedDataSource

/**
 * Loads the pages of a grid from its [PagedDataSource].
 */
class TvItemsDataLoader(private val dataSource: PagedDataSource) : (Int) -> Single<ItemListPage<Item>> {
    /**
     * The page number is passed on unchanged, so it counts from 1 as PagedDataSource expects.
     */
    override fun invoke(page: Int): Single<ItemListPage<Item>> = dataSource.load(page)
}
