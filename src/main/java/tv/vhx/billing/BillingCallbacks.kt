package tv.vhx.billing

import io.reactivex.subjects.Subject
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.tvod.TvodManager

// The answers BillingViewModel hands its store and server requests.

/** A failed association fails the single that [BillingViewModel.associatePendingReceipt] returns. */
internal fun associatePendingReceiptOnError(associationSubject: Subject<Any>): (Throwable) -> Unit = { error ->
    associationSubject.onError(error)
}

/**
 * The server has the receipt: the store is told the purchase was delivered, a TVOD product is
 * unlocked, and the association's single succeeds with the server's answer.
 */
internal fun associatePendingReceiptOnSuccess(
    billingViewModel: BillingViewModel,
    associationSubject: Subject<Any>,
    productId: Long,
    receiptData: ReceiptData
): (Any) -> Unit = { response ->
    billingViewModel.billingApi.acknowledgePurchase(receiptData)
    if (!receiptData.isSubscription) {
        // Only a one-off purchase unlocks productId here. A subscription is not tied to one
        // product.
        TvodManager.setHasAccessFor(productId, true)
    }
    associationSubject.onNext(response)
}

/** The bought product was found among the user's purchases. */
internal fun onPurchaseResultSuccess(billingViewModel: BillingViewModel): (ReceiptData) -> Unit = { receiptData ->
    billingViewModel.buyResultPublisher.onNext(PurchaseResult(PurchaseResult.Type.SUCCESS, receiptData))
}

/** The bought product is not among the user's purchases (or they could not be read): unpaid. */
internal fun onPurchaseResultError(billingViewModel: BillingViewModel): (Throwable) -> Unit = {
    billingViewModel.buyResultPublisher.onNext(PurchaseResult(PurchaseResult.Type.FAILED))
}

/**
 * Brings the stored unsent subscription receipt up to the store's state: the store's copy replaces
 * it (a pending purchase may have completed), and a pending one the store no longer lists was
 * canceled.
 */
internal fun subscriptionPurchasesSuccess(): (List<ReceiptData>) -> Unit = { purchases ->
    val preferences = VHXApplication.preferences
    val unsentReceiptData = preferences.unsentReceiptData
    val purchase = purchases.find { it.purchaseToken == unsentReceiptData?.purchaseToken }
    when {
        // No stored receipt, nothing to reconcile.
        unsentReceiptData == null -> Unit
        // The store's copy replaces the stored one and keeps the stored product id, so a pending
        // purchase that has completed is no longer pending.
        purchase != null -> preferences.setUnsentReceiptData(purchase, preferences.unsentProductId)
        // A completed receipt the store does not list is kept as it is, so it can still be sent.
        unsentReceiptData.isPending -> {
            VHXApplication.showToast(R.string.subscription_tvod_purchase_canceled_text)
            preferences.setUnsentReceiptData(null, null)
        }
    }
}

/**
 * Only logged; the stored receipt is left as it is.
 */
internal fun subscriptionPurchasesError(): (Throwable) -> Unit = { AnalyticsClient.logException(it) }

/**
 * Only logged; no subject is answered.
 */
internal fun inAppPurchasesError(): (Throwable) -> Unit = { AnalyticsClient.logException(it) }
