/*
 * Wraps the Play Billing client so that every store call goes through whenConnected, which runs
 * the call at once on a ready client, or queues it in waitingRequests until onBillingSetupFinished
 * runs each queued call or its unavailable fallback. The client field and the queue are shared
 * across threads and are changed only under the queue's lock, and a closed or half-connected
 * client is swapped for a new one. Product details cached by queryProducts are what buy needs, so
 * a product must be listed before it can be bought. Purchases reported through onPurchasesUpdated
 * are kept as the fallback answer for requestPurchases, and every answer is posted through answer.
 */
package tv.vhx.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.ConcurrentHashMap
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/**
 * Google Play Billing. Every request first connects to the Play Store; when it can't be reached
 * (no Play Store on the device) the request answers unpaid: no products, no purchases, and a
 * purchase attempt fails. Purchases reach the app through [onPurchasesUpdated], the listener
 * registered with the billing client. Answers are delivered on the main thread, after the caller
 * has subscribed to them.
 */
class GoogleBillingApi : BillingApi(), PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Volatile because the client is replaced under the waitingRequests lock but read outside it,
     * when queued requests run.
     */
    @Volatile
    private var client: BillingClient = newClient()

    /** Requests waiting for the connection: what to do once connected, and when unavailable. */
    private val waitingRequests = mutableListOf<Pair<(BillingClient) -> Unit, () -> Unit>>()

    /** The products listed so far, by id, which [buy] needs to start a purchase. */
    private val productDetails = ConcurrentHashMap<String, ProductDetails>()

    /** The purchases the store reported in this session, by token, for when it can't be asked. */
    private val reportedPurchases = ConcurrentHashMap<String, ReceiptData>()

    /**
     * Every new client registers this object as its purchases listener; enabling pending purchases
     * lets purchases still awaiting payment arrive with isPending set.
     */
    private fun newClient() = BillingClient.newBuilder(VHXApplication.context)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    /**
     * Queues the request unless the client is ready, and starts a connection only from
     * DISCONNECTED, so a request arriving while a connection is already under way just waits for
     * that setup result instead of starting a second one.
     */
    private fun whenConnected(request: (BillingClient) -> Unit, onUnavailable: () -> Unit) {
        val connect = synchronized(waitingRequests) {
            if (client.isReady) {
                null
            } else {
                waitingRequests += request to onUnavailable
                // A closed client can't connect again, so a new one replaces it.
                if (client.connectionState == BillingClient.ConnectionState.CLOSED) client = newClient()
                client.connectionState == BillingClient.ConnectionState.DISCONNECTED
            }
        }
        // The request or the connection runs after the lock is released, so store calls and the
        // callbacks they trigger never run while holding it.
        when (connect) {
            null -> request(client)
            true -> startConnection()
            false -> Unit
        }
    }

    /**
     * A failure to start the connection is turned into a BILLING_UNAVAILABLE setup result, so the
     * queued requests get their unavailable fallback instead of waiting forever.
     */
    private fun startConnection() {
        try {
            client.startConnection(this)
        } catch (e: RuntimeException) {
            // The client could not even begin to connect (the device refused its broadcast
            // receiver): the store is unavailable.
            onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE).build())
        }
    }

    /**
     * The queue is copied and cleared under the lock, so each waiting request runs exactly once,
     * either with the client on OK or through its fallback otherwise; a request made after the
     * drain starts a connection of its own.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val connected = billingResult.responseCode == BillingClient.BillingResponseCode.OK
        val requests = synchronized(waitingRequests) {
            // A client left half-connected by the failure can't connect again.
            if (!connected && client.connectionState != BillingClient.ConnectionState.DISCONNECTED) {
                // Errors are ignored because this client is discarded anyway.
                runCatching { client.endConnection() }
                client = newClient()
            }
            waitingRequests.toList().also { waitingRequests.clear() }
        }
        requests.forEach { (request, onUnavailable) -> if (connected) request(client) else onUnavailable() }
    }

    override fun onBillingServiceDisconnected() {
        // The next request connects again.
    }

    /**
     * Posting to the main-thread handler delays even an immediate answer until the caller's
     * current code has returned, so a subscription made right after the request still receives it.
     */
    private fun answer(block: () -> Unit) {
        VHXApplication.uiHandler.post(block)
    }

    // region Products

    override fun requestSubscriptions() {
        val ids = Branded.subscriptionIds
        // With no subscription ids configured, nothing is requested and subscriptionsLiveData
        // keeps whatever value it had.
        if (ids.isEmpty()) return
        queryProducts(ids, BillingClient.ProductType.SUBS) { products ->
            val monthly = products.firstOrNull { it.id == Branded.monthlySubscriptionId }
            val yearly = products.firstOrNull { it.id == Branded.yearlySubscriptionId }
            // The LiveData changes only when the monthly or the yearly plan was found, so an
            // unreachable store, which answers with an empty list, leaves the previous plans in
            // place.
            if (monthly != null || yearly != null) {
                subscriptionsLiveData.postValue(SubscriptionsBillingProducts(monthly, yearly))
            }
        }
    }

    override fun requestInApps(inAppIds: List<String>) {
        // No ids means an empty set is answered without contacting the store.
        if (inAppIds.isEmpty()) {
            answer { inAppsSubject.onNext(setOf()) }
            return
        }
        queryProducts(inAppIds.toSet(), BillingClient.ProductType.INAPP) { products ->
            inAppsSubject.onNext(products.toSet())
        }
    }

    /**
     * The response code is not checked: whatever details come back are cached by product id for
     * buy and then mapped, and an unreachable store answers an empty list.
     */
    private fun queryProducts(ids: Set<String>, productType: String, onProducts: (List<BillingProduct>) -> Unit) {
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(ids.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(productType).build() })
            .build()
        whenConnected({ client ->
            client.queryProductDetailsAsync(params) { _, details ->
                details.forEach { productDetails[it.productId] = it }
                answer { onProducts(details.map { it.toBillingProduct() }) }
            }
        }, {
            answer { onProducts(emptyList()) }
        })
    }

    // endregion

    // region Purchases

    override fun buy(targetActivity: Activity, billingSku: String, productId: Long) {
        // An SKU that no earlier product query returned gives null here, and the purchase then
        // fails with FAILED and no receipts.
        val product = productDetails[billingSku]
        whenConnected({ client ->
            val result = if (product == null) {
                null
            } else {
                val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product)
                // Only the first subscription offer is used; a one-time product has no offer
                // details, so no offer token is set for it.
                product.subscriptionOfferDetails?.firstOrNull()?.let { productParams.setOfferToken(it.offerToken) }
                // The OTT product id and user id travel with the purchase, and toReceiptData reads
                // them back as ottProductId and ottUserId.
                val flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(productParams.build()))
                    .setObfuscatedProfileId(productId.toString())
                    .apply { VHXApplication.preferences.userId?.let { setObfuscatedAccountId(it) } }
                    .build()
                client.launchBillingFlow(targetActivity, flowParams)
            }
            // Once the flow is launched, its outcome comes through onPurchasesUpdated.
            if (result?.responseCode != BillingClient.BillingResponseCode.OK) {
                answer { purchaseSubject.onNext(PurchaseResult(PurchaseResult.Type.FAILED, emptyList())) }
            }
        }, {
            answer { purchaseSubject.onNext(PurchaseResult(PurchaseResult.Type.FAILED, emptyList())) }
        })
    }

    /**
     * Every update is handled the same way: its purchases are remembered by token and exactly one
     * result is emitted; for example, USER_CANCELED with null purchases emits CANCELED with an
     * empty list.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val receipts = purchases.orEmpty().map { it.toReceiptData() }
        receipts.forEach { reportedPurchases[it.purchaseToken] = it }
        val type = when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> PurchaseResult.Type.SUCCESS
            BillingClient.BillingResponseCode.USER_CANCELED -> PurchaseResult.Type.CANCELED
            else -> PurchaseResult.Type.FAILED
        }
        answer { purchaseSubject.onNext(PurchaseResult(type, receipts)) }
    }

    override fun requestPurchases() {
        // The two queries run independently, so the two subjects are answered separately and in no
        // fixed order.
        whenConnected({ client ->
            queryPurchases(client, BillingClient.ProductType.SUBS) { subscriptionPurchasesSubject.onNext(it) }
            queryPurchases(client, BillingClient.ProductType.INAPP) { inAppPurchasesSubject.onNext(it) }
        }, {
            // The fallback holds only the purchases reported during this session, newest first,
            // split by isSubscription; it is empty when none were reported.
            val (subscriptions, inApps) = reportedPurchases.values.sortedByDescending { it.purchased }.partition { it.isSubscription }
            answer {
                subscriptionPurchasesSubject.onNext(subscriptions)
                inAppPurchasesSubject.onNext(inApps)
            }
        })
    }

    private fun queryPurchases(client: BillingClient, productType: String, onPurchases: (List<ReceiptData>) -> Unit) {
        // The query's response code is ignored; the purchases it returns are sorted newest first.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build()) { _, purchases ->
            val receipts = purchases.map { it.toReceiptData() }.sortedByDescending { it.purchased }
            answer { onPurchases(receipts) }
        }
    }

    override fun acknowledgePurchase(receiptData: ReceiptData) {
        // Only a receipt already known to be acknowledged is skipped; a null value still goes to
        // the store, while an unreachable store does nothing.
        if (receiptData.acknowledged == true) return
        whenConnected({ client ->
            if (receiptData.isSubscription) {
                // The outcome of the acknowledgement is not reported to anyone.
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(receiptData.purchaseToken).build()) { }
            } else {
                // A TVOD purchase is consumed so that it can be bought (rented) again later.
                client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(receiptData.purchaseToken).build()) { _, _ -> }
            }
        }, {})
    }

    override fun onDestroy() {
        // Ending the connection under the lock keeps it from overlapping with a client replacement
        // in whenConnected or onBillingSetupFinished.
        synchronized(waitingRequests) { runCatching { client.endConnection() } }
    }

    // endregion

    // region Data mapping

    private fun ProductDetails.toBillingProduct(): BillingProduct {
        // Only the first offer's phases are read: the trial is the first free phase and the
        // regular price the last paid one; for example, phases [free P7D, paid P1M] give
        // trialPeriod "7 days" and durationText "month". A one-time product has no phases, so it
        // takes its price from the one-time offer and has null trial and duration.
        val phases = subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList.orEmpty()
        val trial = phases.firstOrNull { it.priceAmountMicros == 0L }
        val regular = phases.lastOrNull { it.priceAmountMicros > 0L }
        return BillingProduct(
            id = productId,
            price = regular?.formattedPrice ?: oneTimePurchaseOfferDetails?.formattedPrice,
            title = title,
            description = description,
            billingSku = productId,
            bundlePurchaseCount = -1,
            trialPeriod = trial?.billingPeriod?.let { periodText(it, spellOne = true) },
            durationText = regular?.billingPeriod?.let { periodText(it, spellOne = false) }
        )
    }

    private fun Purchase.toReceiptData(): ReceiptData {
        // Only the first SKU is used, and a purchase counts as a subscription when that SKU is one
        // of the configured subscription ids; canceled is set only for subscriptions, as not
        // auto-renewing.
        val sku = products.firstOrNull().orEmpty()
        val isSubscription = sku in Branded.subscriptionIds
        return ReceiptData(
            productId = packageName ?: Branded.appId,
            productSku = sku,
            purchased = purchaseTime,
            purchaseToken = purchaseToken,
            canceled = if (isSubscription) !isAutoRenewing else null,
            buyerId = accountIdentifiers?.obfuscatedAccountId,
            marketplace = "google",
            isPending = purchaseState == Purchase.PurchaseState.PENDING,
            acknowledged = isAcknowledged,
            ottProductId = accountIdentifiers?.obfuscatedProfileId?.toLongOrNull(),
            ottUserId = accountIdentifiers?.obfuscatedAccountId?.takeIf { it.isNotEmpty() },
            isSubscription = isSubscription
        )
    }

    // endregion

    companion object {
        private val PERIOD_UNITS = mapOf('D' to "day", 'W' to "week", 'M' to "month", 'Y' to "year")

        /** An ISO 8601 billing period in words: "P7D" is "7 days"; "P1M" is "month", or "1 month" with [spellOne]. */
        internal fun periodText(isoPeriod: String, spellOne: Boolean): String {
            // The whole string must be a single count and unit, so a combined period such as
            // "P1Y2M" is returned unchanged.
            val match = Regex("P(\\d+)([DWMY])").matchEntire(isoPeriod) ?: return isoPeriod
            val count = match.groupValues[1].toInt()
            // getValue cannot fail here, because the pattern only admits these four letters.
            val unit = PERIOD_UNITS.getValue(match.groupValues[2][0])
            return when {
                // For example, "P3M" gives "3 months", while "P1W" gives "1 week" with spellOne
                // and "week" without it.
                count != 1 -> "$count ${unit}s"
                spellOne -> "1 $unit"
                else -> unit
            }
        }
    }
}
