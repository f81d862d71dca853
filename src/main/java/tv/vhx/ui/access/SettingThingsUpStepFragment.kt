package tv.vhx.ui.access

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.PurchaseResult
import tv.vhx.billing.ReceiptData
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.util.Branded

/**
 * "Setting things up": buys a store product ([Task.PURCHASE]), associates the user's store receipt
 * with their account ([Task.ASSOCIATION], also after a purchase) or reads a restored account's
 * access ([Task.ACCOUNT_SETUP]). A failure shows the error code with a retry; the receipt stays
 * unsent until the server has it, so that it can be associated later.
 */
class SettingThingsUpStepFragment : TransactionStepFragment() {

    enum class Task {
        PURCHASE,
        ASSOCIATION,
        ACCOUNT_SETUP
    }

    companion object {
        private const val TASK = "SettingThingsUpStepFragment.task"
        private const val SKU = "SettingThingsUpStepFragment.sku"
        private const val PRODUCT_ID = "SettingThingsUpStepFragment.productId"
        private const val PURCHASED = "SettingThingsUpStepFragment.purchased"

        /**
         * The task goes in by name and is read back with valueOf. productId defaults to the
         * subscription; a TVOD gate passes its own product.
         */
        fun newInstance(task: Task, sku: String? = null, productId: Long = Branded.productId) = SettingThingsUpStepFragment().apply {
            arguments = bundleOf(TASK to task.name, SKU to sku, PRODUCT_ID to productId)
        }
    }

    private val billingViewModel: BillingViewModel by activityViewModels()

    private val authViewModel: AuthViewModel by viewModels(ownerProducer = { requireParentFragment() })

    /**
     * Without arguments the task is ACCOUNT_SETUP.
     */
    private val task: Task
        get() = Task.valueOf(arguments?.getString(TASK) ?: Task.ACCOUNT_SETUP.name)

    /** Whether the store purchase of a [Task.PURCHASE] is done, so that only the association remains. */
    private var purchased = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored so that a recreated PURCHASE step does not buy again but goes straight to the
        // association.
        purchased = savedInstanceState?.getBoolean(PURCHASED) ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(PURCHASED, purchased)
    }

    override fun startTransaction() {
        // Drops any earlier run, so a retry never has two transactions running at once.
        disposable?.dispose()
        disposable = when {
            // A PURCHASE that is already bought falls through to the association.
            task == Task.PURCHASE && !purchased -> buy()
            task == Task.ACCOUNT_SETUP -> setUpAccount()
            else -> associate()
        }
        // A transaction still running after the timeout may be left for later.
        view?.postDelayed({
            // Only while no error is shown and the transaction has not finished.
            if (state == State.INITIAL && disposable?.isDisposed == false) showCancelTransactionButton()
        }, RETRY_TIMEOUT_MILLIS)
    }

    /**
     * A missing SKU is passed on as an empty string.
     */
    private fun buy() = billingViewModel.buy(requireActivity(), arguments?.getString(SKU).orEmpty(), arguments?.getLong(PRODUCT_ID) ?: Branded.productId)
        .subscribe { result, _ ->
            when {
                // A null result counts as a failure. Only failures other than a cancel show a
                // message, and both end the step.
                result?.type != PurchaseResult.Type.SUCCESS -> {
                    if (result?.type != PurchaseResult.Type.CANCELED) showShortMessage(R.string.subscription_purchase_failed_message_error)
                    onTransactionCanceled()
                }
                // purchased is set before associating, so a retry or a recreation only associates.
                VHXApplication.preferences.isLoggedIn -> {
                    purchased = true
                    disposable = associate()
                }
                // The receipt waits, unsent, for the account that the user creates or signs in to.
                else -> {
                    purchased = true
                    sendStepEvent(StepGateFragment.ACCOUNT_REQUIRED)
                }
            }
        }

    /**
     * Signs in the customer of the user's store subscription unless somebody is signed in, then
     * reads their access. A subscription without a customer waits, unsent, for a new account.
     */
    private fun setUpAccount(): Disposable {
        val restore = if (VHXApplication.preferences.isLoggedIn) {
            Completable.complete()
        } else {
            billingViewModel.requestSubscriptionPurchases().flatMapCompletable { purchases ->
                val receiptData = purchases.firstOrNull() ?: return@flatMapCompletable Completable.error(NoSuchElementException())
                authViewModel.findCustomer(receiptData)
                    .doOnSuccess { authViewModel.signCustomerIn(it) }
                    .doOnError { if ((it as? HttpException)?.code() == 404) VHXApplication.preferences.setUnsentReceiptData(receiptData, Branded.productId) }
                    .ignoreElement()
            }
        }
        // Permissions are read for whoever is signed in now, whether they were signed in already
        // or by the restore.
        return restore.andThen(AccessApiClient.updateUserPermissions())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sendStepEvent(GateFragment.ALL_SET) }, { error ->
                when {
                    error is NoSuchElementException -> {
                        showShortMessage(if (VHXApplication.wasInstalledFromAmazon) R.string.subscription_restore_failed_message_error_amazon else R.string.subscription_restore_failed_message_error_google)
                        onTransactionCanceled()
                    }
                    (error as? HttpException)?.code() == 404 -> sendStepEvent(StepGateFragment.ACCOUNT_REQUIRED)
                    else -> onTransactionError(error)
                }
            })
    }

    /**
     * The unsent receipt is cleared only after the server has taken it; on an error it stays for a
     * later try.
     */
    private fun associate() = receiptToAssociate()
        .flatMap { billingViewModel.associatePendingReceipt(it) }
        .doOnSuccess { VHXApplication.preferences.setUnsentReceiptData(null, null) }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ sendStepEvent(GateFragment.RECEIPT_ASSOCIATED) }, ::onTransactionError)

    /** The stored unsent receipt, else the user's latest store subscription, kept as unsent. */
    private fun receiptToAssociate(): Single<ReceiptData> = VHXApplication.preferences.unsentReceiptData?.let { Single.just(it) }
        ?: billingViewModel.requestSubscriptionPurchases().map { purchases ->
            purchases.first().also { VHXApplication.preferences.setUnsentReceiptData(it, Branded.productId) }
        }

    private fun onTransactionError(error: Throwable) {
        // A Throwable that is not an Exception passes null.
        setErrorCodeText(error as? Exception)
        state = State.ERROR
        sendStepEvent(GateFragment.ASSOCIATION_ERROR)
    }

    override fun onTransactionCanceled() {
        disposable?.dispose()
        // A purchase not yet made goes back to the previous step when there is one. Once bought,
        // or as the only step, the gate finishes later.
        if (task == Task.PURCHASE && !purchased && parentFragmentManager.backStackEntryCount > 1) {
            parentFragmentManager.popBackStackAllowingStateLoss()
        } else {
            sendStepEvent(GateFragment.FINISH_LATER)
        }
    }

    /**
     * Only the finish-later button shows, so the user can leave a slow transaction.
     */
    override fun showCancelTransactionButton() {
        (parentFragment as? GateFragment)?.setVisibleNavButtons(null, GateFragment.NavButton.FINISH_LATER)
    }
}
