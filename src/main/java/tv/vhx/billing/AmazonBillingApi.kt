/*
 * Connects Amazon in-app purchasing to BillingApi. The constructor registers this object as the
 * PurchasingListener. Request methods return at once, and their results arrive later in the
 * listener callbacks, which push them into the inherited subjects and live data. Product data is
 * split into the monthly subscription, the yearly subscription and in-app products. In-app
 * products are also kept in a companion cache, shared across instances, for price lookup. Purchase
 * updates are split into active subscriptions and consumables, newest first.
 */
package tv.vhx.billing

import android.app.Activity
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import java.util.Date
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

class AmazonBillingApi : BillingApi(), PurchasingListener {

    companion object {
        /**
         * Private and only appended to, so it grows with each product response; a repeated fetch
         * appends the same products again.
         */
        private val inAppsCache: MutableList<BillingProduct> = mutableListOf()

        /**
         * Returns null until onProductDataResponse has delivered that SKU; find returns the first
         * entry with a matching id.
         */
        fun priceFor(inAppSku: String): String? {
            return inAppsCache.find { it.id == inAppSku }?.price
        }
    }

    /**
     * Registration has to come before any PurchasingService request so that the responses reach
     * this listener.
     */
    init {
        val androidContext = VHXApplication.context
        PurchasingService.registerListener(androidContext, this)
        PurchasingService.getUserData()
    }

    override fun requestSubscriptions() {
        // An empty id set sends no request, so no callback follows and subscriptionsLiveData keeps
        // its previous value.
        if (Branded.subscriptionIds.isNotEmpty()) {
            PurchasingService.getProductData(Branded.subscriptionIds)
        }
    }

    override fun requestInApps(inAppIds: List<String>) {
        // Emits an empty set right away, because no product-data callback would arrive for an
        // empty request.
        if (inAppIds.isEmpty()) {
            inAppsSubject.onNext(setOf())
        } else {
            PurchasingService.getProductData(inAppIds.toSet())
        }
    }

    override fun buy(targetActivity: Activity, billingSku: String, productId: Long) {
        // Only exceptions thrown while issuing the request reach purchaseSubject.onError here; the
        // purchase outcome arrives later through onPurchaseResponse.
        Thread {
            try {
                PurchasingService.purchase(billingSku)
            } catch (e: Exception) {
                purchaseSubject.onError(e)
            }
        }.start()
    }

    override fun acknowledgePurchase(receiptData: ReceiptData) {
        PurchasingService.notifyFulfillment(receiptData.purchaseToken, FulfillmentResult.FULFILLED)
    }

    override fun requestPurchases() {
        // Passing true asks Amazon IAP for the full purchase history rather than only the changes
        // since the last call.
        PurchasingService.getPurchaseUpdates(true)
    }

    /*  Amazon IAP Listener */

    override fun onUserDataResponse(userDataResponse: UserDataResponse?) {
    }

    override fun onProductDataResponse(productDataResponse: ProductDataResponse?) {
        var monthlyProduct: BillingProduct? = null
        var yearlyProduct: BillingProduct? = null
        val inApps = mutableSetOf<BillingProduct>()
        // A null response or product map yields no products, so only an empty in-app set is
        // emitted.
        productDataResponse?.productData?.values?.map { it.toBillingProduct() }?.let { products ->
            products.forEach {
                when (it.id) {
                    Branded.monthlySubscriptionId -> monthlyProduct = it
                    Branded.yearlySubscriptionId -> yearlyProduct = it
                    else -> inApps.add(it)
                }
            }
        }

        // Posts only when at least one subscription was found, so a response with only in-app
        // products leaves the earlier value in place.
        if (monthlyProduct != null || yearlyProduct != null) {
            subscriptionsLiveData.postValue(SubscriptionsBillingProducts(monthlyProduct, yearlyProduct))
        }
        inAppsCache.addAll(inApps)
        inAppsSubject.onNext(inApps)
    }

    override fun onPurchaseResponse(purchaseResponse: PurchaseResponse?) {

        val userData = purchaseResponse?.userData
        val receipt = purchaseResponse?.receipt
        val receiptData = if (userData != null && receipt != null) {
            receipt.toReceiptData(userData)
        } else {
            null
        }

        // A receipt with user data counts as success on its own; without one, a status of
        // SUCCESSFUL or ALREADY_PURCHASED still gives SUCCESS, with an empty receipt list.
        val isSuccess = (receiptData != null) ||
                purchaseResponse?.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL ||
                purchaseResponse?.requestStatus == PurchaseResponse.RequestStatus.ALREADY_PURCHASED

        val resultType = if (isSuccess) {
            PurchaseResult.Type.SUCCESS
        } else {
            PurchaseResult.Type.FAILED
        }

        val result = PurchaseResult(
                resultType,
                listOfNotNull(receiptData)
        )

        purchaseSubject.onNext(result)
    }

    override fun onPurchaseUpdatesResponse(purchaseUpdatesResponse: PurchaseUpdatesResponse?) {

        // Without user data, neither purchase subject is notified.
        val userData = purchaseUpdatesResponse?.userData ?: return

        val subscriptionData = purchaseUpdatesResponse
                .receipts?.filter {
                    // Keeps subscriptions with no cancel date or with a cancel date not yet
                    // reached; for example, a cancel date of tomorrow is kept and one of yesterday
                    // is dropped.
                    it.productType == ProductType.SUBSCRIPTION &&
                            !(it.cancelDate?.before(Date())?:false)
                }?.sortedByDescending {
                    it.purchaseDate
                }?.map {
                    it.toReceiptData(userData)
                }

        // A null receipt list sends an error to both subjects.
        if (subscriptionData == null) {
            subscriptionPurchasesSubject.onError(NullPointerException("No purchaseUpdatesResponse received"))
        } else {
            subscriptionPurchasesSubject.onNext(subscriptionData)
        }

        val inAppData = purchaseUpdatesResponse
                .receipts?.filter {
                    // Keeps only consumable receipts, so entitlements appear in neither list.
                    it.productType == ProductType.CONSUMABLE
                }?.sortedByDescending {
                    it.purchaseDate
                }?.map {
                    it.toReceiptData(userData)
                }

        if (inAppData == null) {
            inAppPurchasesSubject.onError(NullPointerException("No purchaseUpdatesResponse received"))
        } else {
            inAppPurchasesSubject.onNext(inAppData)
        }
    }

    /*  Amazon IAP Listener - End */

    /* Data Mapping */

    private fun Product.toBillingProduct() : BillingProduct {
        return BillingProduct(
                id = sku,
                price = this.price,
                title = title,
                description = description,
                billingSku = null,
                bundlePurchaseCount = -1
        )
    }

    private fun Receipt.toReceiptData(userData: UserData) : ReceiptData {
        return ReceiptData(
                productId = Branded.appId,
                productSku = this.sku,
                purchased = this.purchaseDate.time,
                purchaseToken = this.receiptId,
                canceled = if (this.productType == ProductType.SUBSCRIPTION) !this.isCanceled else null,
                buyerId = userData.userId,
                marketplace = userData.marketplace
        )
    }

    /* Data Mapping - End */
}
