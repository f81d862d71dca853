package tv.vhx.billing

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.valrebex.player.ott.models.response.TvodAccessResponse
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject
import java.lang.ref.WeakReference
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.subscription.ReceiptAssociationBody
import tv.vhx.util.Branded
import tv.vhx.util.ExceptionWithCode

@Suppress("TooManyFunctions", "MagicNumber")
class BillingViewModel : ViewModel() {

    /**
     * Internal billing implementation, chosen by the store the app was installed from.
     * Used for lower level purchase related functions.
     */
    internal val billingApi: BillingApi = if (VHXApplication.wasInstalledFromAmazon)
        AmazonBillingApi()
    else
        GoogleBillingApi()

    /**
     * Composite disposables for every IO job
     * Make sure to add disposables here to avoid potential leaks
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Blank or null SKUs are dropped so a store without one of these ids never matches an empty
     * lastBillingSku against them.
     */
    private val subscriptionSkus = listOf(
        Branded.monthlySubscriptionId,
        Branded.yearlySubscriptionId,
        Branded.amazonParentSubscriptionId
    ).filter { !it.isNullOrBlank() }

    val subscriptionsLiveData: LiveData<SubscriptionsBillingProducts>
        get() = billingApi.subscriptionsLiveData

    // We publish the results of the PurchaseSubject once the receipt
    // for the bought SKU has been found.
    internal val buyResultPublisher = PublishSubject.create<PurchaseResult<ReceiptData>>()

    private var lastBillingSku: String? = null

    /**
     * Clearing the disposables also cancels any purchase or association still in flight when the
     * view model goes away.
     */
    override fun onCleared() {
        super.onCleared()
        billingApi.onDestroy()
        compositeDisposable.clear()
    }

    /**
     * Lifecycle callback for when activity is resumed
     * Should be called from after the activity is resumed
     * @param context the activity context that is changing. On the first call, this should be
     * @see VHXActivity
     * On consecutive resume calls after navigation through the app, this should be
     * the new BaseActivity context containing the view.
     */
    fun onResume(context: Context) {
        // Replaced only when the context changes, so repeated resumes of the same activity keep
        // the existing reference.
        if (context != billingApi.targetContextRef.get()) {
            billingApi.targetContextRef = WeakReference(context)
        }
        billingApi.requestSubscriptions()
        refreshUnsentReceiptData()
    }

    /**
     * Lifecycle callback for when BaseActivity is being destroyed
     * Should be called from the same activity who's lifecycle owns the context that was given to
     * onResume
     */
    fun onDestroy() {
        billingApi.onDestroy()
    }

    /**
     * Lifecycle callback for when a result for a previously called Intent is received.
     * This will be called as a result of buy() (onResume should be called after buy()
     * and before onActivityResult() as a result of this).
     * @param requestCode compare with your request code to know which request this result was fulfilled for
     * @param resultCode the result code
     * @param data any return value intent
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        billingApi.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Will request inapps for given ids
     * @param inAppIds the IDs of the inapps to request
     * @return a single containing a set of BillingProduct
     */
    fun requestInApps(inAppIds: List<String>): Single<Set<BillingProduct>> {
        // The subject is subscribed on the caller's thread, so the observer is attached before
        // the store's answer, which comes later on the main thread; take(1) then turns it into a
        // Single.
        return billingApi.inAppsSubject
            .observeOn(AndroidSchedulers.mainThread())
            .take(1)
            .singleOrError()
            .doOnSubscribe { _ ->
                billingApi.requestInApps(inAppIds)
            }
    }

    /**
     * Will request subscription purchases produced by [requestPurchases] for the current user
     * @return a single containing a list of receipt data
     */
    fun requestSubscriptionPurchases(): Single<List<ReceiptData>> {
        return billingApi.subscriptionPurchasesSubject
            .observeOn(AndroidSchedulers.mainThread())
            .take(1)
            .singleOrError()
            .doOnSubscribe { _ ->
                billingApi.requestPurchases()
            }
    }

    /**
     * Will request in-app purchases produced by [requestPurchases] for the current user
     * @return a single containing a list of receipt data
     */
    fun requestInAppPurchases(): Single<List<ReceiptData>> {
        return billingApi.inAppPurchasesSubject
            .observeOn(AndroidSchedulers.mainThread())
            .take(1)
            .singleOrError()
            .doOnSubscribe { _ ->
                billingApi.requestPurchases()
            }
    }

    @Suppress("NestedBlockDepth")
    fun refreshUnsentReceiptData() {
        val unsentProductId = VHXApplication.preferences.unsentProductId
        // A stored product id equal to the branded product marks a subscription purchase; anything
        // else, including no stored id, is checked against in-app purchases.
        if (unsentProductId != null &&
            unsentProductId == Branded.productId
        ) {
            requestSubscriptionPurchases()
                .subscribeBy(
                    onError = subscriptionPurchasesError(),
                    onSuccess = subscriptionPurchasesSuccess()
                )
                .addTo(compositeDisposable)
        } else {
            requestInAppPurchases()
                .subscribeBy(
                    onError = inAppPurchasesError(),
                    onSuccess = fun(purchases) {
                        val pendingState: Boolean? =
                            VHXApplication.preferences.unsentReceiptData?.isPending
                        // No stored receipt means nothing was started in this app, so
                        // unacknowledged purchases from elsewhere are checked instead; a stored
                        // non-pending receipt needs no further work here.
                        if (pendingState == null) {
                            // Attempt to validate purchases by looking for any that belong to the logged in user.
                            verifyPurchaseOutsideApp(purchases)
                            return
                        } else if (!pendingState) {
                            return
                        }

                        val unsentPurchaseToken =
                            VHXApplication.preferences.unsentReceiptData?.purchaseToken
                        val purchase = purchases.find {
                            it.purchaseToken == unsentPurchaseToken
                        }
                        when (purchase?.isPending) {
                            // A pending receipt whose token is no longer among the store purchases
                            // is treated as cancelled and cleared.
                            null -> {
                                // Purchase was cancelled.
                                VHXApplication.showToast(R.string.subscription_tvod_purchase_canceled_text)
                                VHXApplication.preferences.setUnsentReceiptData(null, null)
                            }
                            false -> {
                                // Purchase is successful.
                                associatePendingReceipt(purchase)
                                    .subscribe { _, error ->
                                        if (error == null) {
                                            // The stored receipt is cleared only after the backend
                                            // accepts it, so a failed association is retried on a
                                            // later resume.
                                            VHXApplication.preferences.setUnsentReceiptData(null, null)
                                            VHXApplication.showToast(R.string.subscription_tvod_purchase_linked_text)
                                        }
                                    }.addTo(compositeDisposable)
                            }
                            // Still pending at the store; the receipt stays stored and is checked
                            // again on the next resume.
                            true -> {} // No-op.
                        }
                    }
                )
                .addTo(compositeDisposable)
        }
    }

    /**
     * Send a purchase intent to Billing services directly. This is a no-op if
     * another purchase is being attempted.
     *
     * @param activity current instance of the activity
     * @param billingProductSku represents the actual purchased product, as given by the store
     * @param productId refers to the internal gilmour productId that is bound to the billingProductSku
     * @return a single containing a @see[PurchaseResult]
     */
    fun buy(
        activity: FragmentActivity,
        billingProductSku: String,
        productId: Long
    ): Single<PurchaseResult<ReceiptData>> {
        // Don't allow multiple buy actions at a time.
        if (billingApi.purchaseSubject.hasObservers()) {
            // Returned immediately without calling the store, so a second tap while a purchase is
            // in flight gets CANCELED rather than starting a parallel flow.
            return Single.just(PurchaseResult(PurchaseResult.Type.CANCELED))
        }

        // Must be set before billingApi.buy, because onPurchaseResult matches incoming receipts
        // against this SKU and may run as soon as the store answers.
        lastBillingSku = billingProductSku

        // Subscribed before billingApi.buy so the result cannot be emitted to a PublishSubject
        // with no observer and lost; the hasObservers check above also relies on this subscription
        // existing.
        billingApi.purchaseSubject
                .observeOn(Schedulers.io())
                .take(1)
                .singleOrError()
                .subscribe(onPurchaseResult)
                .addTo(compositeDisposable)

        // This will actually start the purchase flow with the store.
        billingApi.buy(activity, billingProductSku, productId)

        // Wait for the purchase result to be resolved (onPurchaseResult), store the
        // receipt as unsent, and then send the final result back to the UI.
        return buyResultPublisher
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .take(1)
                .singleOrError()
                .doOnSuccess { result ->
                    VHXApplication.preferences.setUnsentReceiptData(result.value, productId)
                }
    }

    private fun verifyPurchaseOutsideApp(purchases: List<ReceiptData>) {
        purchases
            .filter { it.acknowledged == false && it.ottProductId != null }
            .forEach { purchase ->
                // Check if the receipt's user ID matches the current user ID.
                // If it does, verify the purchase with our backend, otherwise ignore it.
                if (purchase.ottUserId == VHXApplication.preferences.userId) {
                    associatePendingReceipt(purchase)
                        .subscribe { _, error ->
                            if (error == null) {
                                VHXApplication.showToast(R.string.subscription_tvod_purchase_linked_text)
                            }
                        }.addTo(compositeDisposable)
                }
            }
    }

    enum class AssociationError {
        SUCCESS,
        PAYMENT_REQUIRED,
        NOT_FOUND,
        UNKNOWN_ERROR
    }

    /**
     * Handle attempting to send purchase to the backend verification until it
     * succeeds OR fails. Associates receipts with the given user ID.
     * @param receiptData represents the information regarding a receipt to associate.
     * If not given, falls back to preferences
     * @return a Single that emits once the association has succeeded.
     */
    fun associatePendingReceipt(
        receiptData: ReceiptData? = VHXApplication.preferences.unsentReceiptData
    ): Single<Any> {

        // A non-empty failSubscription preference short-circuits every association with a forced
        // error; a value that matches no AssociationError name reports UNKNOWN_ERROR, e.g.
        // "not_found" maps to NOT_FOUND ignoring case.
        var forcedAssociationError: String? = VHXApplication.preferences.failSubscription
        if (!forcedAssociationError.isNullOrEmpty()) {
            val error = AssociationError.values().firstOrNull {
                forcedAssociationError.equals(other = it.name, ignoreCase = true)
            }?: AssociationError.UNKNOWN_ERROR
            return Single.error(QaForcedReceiptFailureException("Forced failure: $error"))
        }

        if (receiptData == null) {
            return Single.error(
                ReceiptAssociationException(
                    9,
                    "Could not link purchase due to missing receipt"
                )
            )
        }

        // Pending receipts are refused here and never sent to the backend.
        if (receiptData.isPending) {
            return Single.error(PurchaseStillPendingException())
        }

        // Values on the receipt win; preferences are the fallback, and missing both ends with an
        // error instead of a request.
        val productId = receiptData.ottProductId
            ?: VHXApplication.preferences.unsentProductId
            ?: return Single.error(ReceiptAssociationException(
                message = "Product ID is null"
            ))

        val userId = receiptData.ottUserId
            ?: VHXApplication.preferences.userId
            ?: return Single.error(ReceiptAssociationException(
                message = "User ID is null"
            ))

        val paywallData = subscriptionsLiveData.value

        // Subscriptions are associated directly; other purchases first query access so a product
        // the user can already open is not associated again.
        val associateSingle = if (receiptData.isSubscription) {

            val associateRequestBody = ReceiptAssociationBody(
                productId = productId,
                receiptData = receiptData,
                paywallData = paywallData
            ).toRequestBody()

            RestClient.publicApiServices.associateReceipt(userId, associateRequestBody)

        } else {

            VimeoOTTRemoteApiClient.TvodRemoteApiClient.access(Branded.siteId.toString(), productId)
                .flatMap { tvodAccessResponse: TvodAccessResponse ->

                    if (tvodAccessResponse.hasAccess != true && tvodAccessResponse.tvodSkus != null) {
                        // The receipt counts as a rental only when its billing SKU equals the
                        // rental SKU of the product.
                        val isRental = tvodAccessResponse.tvodSkus?.rentalSku == receiptData.billingSku

                        val associateRequestBody = ReceiptAssociationBody(
                            productId = productId,
                            receiptData = receiptData,
                            rental = isRental,
                            paywallData = paywallData
                        ).toRequestBody()

                        RestClient.publicApiServices.associateReceipt(userId, associateRequestBody)
                    } else {
                        Single.just(tvodAccessResponse)
                    }

                }
        }

        // The network call is subscribed here and tied to compositeDisposable, so it runs even if
        // the caller never subscribes to the returned Single; the caller only observes its
        // outcome, which is replayed when the answer comes before the caller subscribes.
        val associationSubject = ReplaySubject.create<Any>()

        associateSingle.subscribeBy(
            onError = associatePendingReceiptOnError(associationSubject),
            onSuccess = associatePendingReceiptOnSuccess(
                billingViewModel = this,
                associationSubject = associationSubject,
                productId = productId,
                receiptData = receiptData
            ),
        ).addTo(compositeDisposable)

        return associationSubject
                .take(1)
                .singleOrError()
                .onErrorResumeNext { throwable: Throwable ->
                    val message = "Receipt association failed"
                    // Every failure is wrapped as ReceiptAssociationException; a cause that is a
                    // Throwable but not an Exception is dropped.
                    Single.error(ReceiptAssociationException(message = message, cause = throwable as? Exception))
                }
    }



    /**
     * Receives the first emission of purchaseSubject; it always pushes exactly one value into
     * buyResultPublisher, either directly or after the slower purchases lookup.
     */
    private val onPurchaseResult: (PurchaseResult<List<ReceiptData>>?, Throwable?) -> Unit =
        fun(purchaseResult: PurchaseResult<List<ReceiptData>>?, error: Throwable?) {
            // Look for the bought product in the instantly-available purchase result.
            val result = purchaseResult
                ?.value
                ?.firstOrNull {
                    it.billingSku == lastBillingSku
                }

            if (result != null) {
                // The bought product was found. Return it as the result.
                buyResultPublisher.onNext(PurchaseResult(PurchaseResult.Type.SUCCESS, result))
            } else if (error != null) {
                // Exit immediately - received an error
                buyResultPublisher.onNext(PurchaseResult(PurchaseResult.Type.FAILED))
            } else {
                // The bought product wasn't in the result. Request the full set of
                // purchased data for the current user and look it up there
                // (can be a slower process)
                val purchasesSubject = if (subscriptionSkus.contains(lastBillingSku)) {
                    billingApi.subscriptionPurchasesSubject
                } else {
                    billingApi.inAppPurchasesSubject
                }

                purchasesSubject
                        .take(1)
                        .singleOrError()
                        .map { purchases ->
                            // Pick the purchase of the bought product
                            purchases.first {
                                it.billingSku == lastBillingSku
                            }
                        }
                        .subscribeBy(
                                onError = onPurchaseResultError(this),
                                onSuccess = onPurchaseResultSuccess(this)
                        )
                        .addTo(compositeDisposable)

                // Trigger the purchases request that feeds the subject above
                billingApi.requestPurchases()
            }
        }

    /**
     * Thrown from a gilmour backend call when the receipt failed to associate to the user
     */
    class ReceiptAssociationException(
        code: Int = 5,
        message: String,
        cause: Exception? = null
    ) : ExceptionWithCode(code, message, cause)

    class PurchaseStillPendingException : Exception()

    class QaForcedReceiptFailureException(message: String) : ExceptionWithCode(8, message)
}
