/*
 * Supplies one fixed subscription Product built from Branded ids, with no title, description,
 * thumbnails or trailer, an empty sku and zero items. Also formats a product API address from an
 * id.
 */
package tv.vhx.branded

import com.valrebex.player.ott.models.Thumbnails
import tv.vhx.api.models.Product
import tv.vhx.api.models.PurchaseInfo
import tv.vhx.util.Branded
import java.util.Date
import java.util.Locale

object BrandedManager {

    /**
     * Created once, on first access. createdAt and updatedAt return a new Date on every read, so
     * they differ between calls.
     */
    val brandedProduct: Product by lazy {
        object : Product {
            override val createdAt: Date
                get() = Date()
            override val description: String?
                get() = null
            override val id: Long
                get() = Branded.productId
            override val itemsCount: Int
                get() = 0
            override val pageUrl: String?
                get() = null
            override val purchaseInfo: PurchaseInfo
                get() = PurchaseInfo(purchaseType = PurchaseInfo.Type.SUBSCRIPTION)
            override val sku: String
                get() = ""
            override val thumbnails: Thumbnails?
                get() = null
            override val title: String?
                get() = null
            override val trailerVideoId: Long?
                get() = null
            override val updatedAt: Date
                get() = Date()
            override val siteId: Long?
                get() = Branded.siteId.toLong()
        }
    }

    fun getProductURI(productId: Long) : String {
        // Locale.US keeps %d in ASCII digits whatever the device locale. For example, id 42 puts
        // 42 in place of %d.
        return String.format(Locale.US, PRODUCT_URI, productId)
    }
}
