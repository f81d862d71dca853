/*
 * Asks NotificationBadgeManager to show the library badge only when a fetched purchases page holds
 * more items than the count given at construction; otherwise it does nothing.
 */
package tv.vhx.home

import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.extension.orZero

internal class HomeActivityFetchPurchasesAction(
        private val previousPurchaseCount: Int
) : (ItemListPage<Tvod>?) -> Unit {
    override fun invoke(page: ItemListPage<Tvod>?) {
        val purchasesCount = page?.items?.size.orZero()
        if (purchasesCount > previousPurchaseCount) {
            NotificationBadgeManager.updateShowBadgeForLibrary(true)
        }
    }
}
