/*
 * Restores a store subscription to a customer account. verifyPurchase asks BillingViewModel for
 * the subscription receipts and passes the first one to AuthViewModel.findCustomer. Subclasses get
 * the outcome through the abstract and open callbacks: customer found, no customer linked, no
 * receipt, or fetch error. Both subscriptions are added to compositeDisposable.
 */
package tv.vhx.ui.access

import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.ReceiptData
import tv.vhx.ui.subscription.stepviews.StepFragment

abstract class RestoreStepFragment : StepFragment() {
    abstract fun onCustomerAssociatedFound(customer: CustomerWithOAuth)
    abstract fun onNoCustomerAssociatedFound()

    open fun onNoReceiptFound() {
        showShortMessage(if (VHXApplication.wasInstalledFromAmazon) R.string.subscription_restore_failed_message_error_amazon else R.string.subscription_restore_failed_message_error_google)
    }

    open fun onReceiptsFetchError(throwable: Throwable) {
        showMessage(storeUnavailableMessage)
    }

    open fun onCustomerFetchError(throwable: Throwable) {
        hideLoading()
        showShortMessage(R.string.general_no_connection_error)
    }

    /**
     * Scoped to the parent fragment when there is one, otherwise to this fragment, so steps under
     * the same parent share one AuthViewModel.
     */
    protected val authViewModel: AuthViewModel by viewModels(ownerProducer = { parentFragment ?: this })

    protected val billingViewModel: BillingViewModel by activityViewModels()

    /**
     * Chosen once at construction: the Amazon or the Google message, depending on the install
     * source.
     */
    private val storeUnavailableMessage = if (VHXApplication.wasInstalledFromAmazon) {
        R.string.general_errors_store_unavailable_title_error_amazon
    } else {
        R.string.general_errors_store_unavailable_title_error_google
    }

    fun verifyPurchase() {
        // Only the first receipt is used. An empty list goes to onNoReceiptFound, and a failed
        // request goes to onReceiptsFetchError.
        val subscription = billingViewModel.requestSubscriptionPurchases()
            .subscribeBy(onSuccess = {
                it.firstOrNull()?.let { receiptData ->
                    findCustomer(receiptData)
                } ?: onNoReceiptFound()
            }, onError = {
                onReceiptsFetchError(it)
            })

        compositeDisposable.add(subscription)
    }

    private fun findCustomer(receiptData: ReceiptData) {
        showLoading()

        val subscription = authViewModel.findCustomer(receiptData)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { customer, e ->
                if (customer != null) {
                    hideLoading()
                    onCustomerAssociatedFound(customer)
                } else if (e is HttpException && e.code() == 404) {
                    onNoCustomerAssociatedFound()
                } else {
                    // Any other failure, including non-404 HTTP codes, lands here. By default this
                    // hides loading and shows the no-connection message.
                    onCustomerFetchError(e)
                }
            }

        compositeDisposable.add(subscription)
    }
}
