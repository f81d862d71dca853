package tv.vhx.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.lang.ref.WeakReference

/**
 * A store's billing service (Google Play or Amazon's Appstore). Requests answer asynchronously,
 * through the LiveData and the subjects below; a store that can't be reached answers unpaid (no
 * products, no purchases).
 */
abstract class BillingApi {

    /** The activity context the store's screens are started from. */
    var targetContextRef: WeakReference<Context> = WeakReference(null)

    /** The subscription plans the store sells, once it has listed them. */
    val subscriptionsLiveData = MutableLiveData<SubscriptionsBillingProducts>()

    /** The answer to [requestInApps]: the store's products among the requested ids. */
    val inAppsSubject: Subject<Set<BillingProduct>> = PublishSubject.create<Set<BillingProduct>>().toSerialized()

    /** The answer to [buy]: the receipts the purchase produced (none when it failed). */
    val purchaseSubject: Subject<PurchaseResult<List<ReceiptData>>> = PublishSubject.create<PurchaseResult<List<ReceiptData>>>().toSerialized()

    /** The answers to [requestPurchases]: the user's subscriptions and in-app purchases. */
    val subscriptionPurchasesSubject: Subject<List<ReceiptData>> = PublishSubject.create<List<ReceiptData>>().toSerialized()
    /**
     * Like the subjects above, PublishSubject replays nothing: an answer emitted before anyone
     * subscribes is lost. toSerialized lets any thread emit.
     */
    val inAppPurchasesSubject: Subject<List<ReceiptData>> = PublishSubject.create<List<ReceiptData>>().toSerialized()

    /**
     * Answered through subscriptionsLiveData, which keeps the last value for later observers.
     */
    abstract fun requestSubscriptions()

    abstract fun requestInApps(inAppIds: List<String>)

    /**
     * billingSku is the store id, productId the app's product. The outcome arrives on
     * purchaseSubject.
     */
    abstract fun buy(targetActivity: Activity, billingSku: String, productId: Long)

    /** Tells the store that the purchase was delivered, once the server has it. */
    abstract fun acknowledgePurchase(receiptData: ReceiptData)

    /**
     * Answers on both subscriptionPurchasesSubject and inAppPurchasesSubject, newest first.
     */
    abstract fun requestPurchases()

    /**
     * Releases store resources; the default holds none.
     */
    open fun onDestroy() {}

    /**
     * The default ignores activity results.
     */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
