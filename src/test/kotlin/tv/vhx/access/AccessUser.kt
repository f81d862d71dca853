/*
 * Drives the app's access screens from a Robolectric test as a user would, and plays the Play
 * Store's side of billing. A launch method stores the built activity in controller, which every
 * other member reads through activity, so launchPhone or launchTv must run first. Lookups walk the
 * view trees of showing dialogs and then the activity window, keeping only shown views. Taps climb
 * to the nearest parent with a click listener, then let the app idle. The store members reach the
 * billing client inside the activity's BillingViewModel by reflection and feed it plan lists,
 * in-app products and purchase updates.
 */
package tv.vhx.access

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.plugins.RxJavaPlugins
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.AppHost
import tv.vhx.billing.BillingProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.GoogleBillingApi
import tv.vhx.billing.SubscriptionsBillingProducts
import tv.vhx.home.HomeActivity
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.subscription.utils.LineEditText

/** What a user sees and does on the access screens (views found by text or id), and the store's part. */
internal object AccessUser {
    lateinit var controller: ActivityController<out FragmentActivity>
    val activity: FragmentActivity get() = controller.get()

    fun launchPhone(): HomeActivity {
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        AppHost.idle(20)
        return activity as HomeActivity
    }

    fun launchTv(): TvHomeActivity {
        controller = Robolectric.buildActivity(TvHomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)).setup()
        AppHost.idle(20)
        return activity as TvHomeActivity
    }

    fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /**
     * Dialog windows come before the activity's window, so a label on an open dialog is found
     * ahead of the same label behind it.
     */
    private fun roots(): List<View> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } + activity.window.decorView

    /**
     * Lazy depth-first walk: a parent is yielded before its children, so firstOrNull stops as soon
     * as a match is met.
     */
    private fun all(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(all(view.getChildAt(i)))
    }

    /**
     * isShown is false if the view or any ancestor is not visible, so hidden subtrees never match.
     */
    private fun shown(): Sequence<View> = roots().asSequence().flatMap { all(it) }.filter { it.isShown }

    /** A shown view whose text (or, as on TV cards, content description) is [label]. */
    fun find(label: String): View? = shown().firstOrNull { (it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label }

    fun shows(label: String): Boolean = find(label) != null

    fun waitFor(label: String, seconds: Int = 10): View {
        AppHost.waitUntil(seconds) { shows(label) }
        // If the label is still not shown when the wait ends, the !! throws.
        return find(label)!!
    }

    /** Clicks the shown view with [label], or its clickable parent. */
    fun click(label: String) = press(waitFor(label))

    /**
     * Throws NoSuchElementException when no shown view has this id.
     */
    fun view(id: Int): View = shown().first { it.id == id }

    fun press(id: Int) = press(view(id))

    private fun press(target: View) {
        var view: View? = target
        // If no view up the chain has a listener, view ends as null and the !! below throws.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        AppHost.idle()
    }

    /**
     * Fails with a cast error if the id is not a LineEditText; the text goes into its inner edit
     * text.
     */
    fun type(id: Int, text: String) {
        (view(id) as LineEditText).editText!!.setText(text)
        AppHost.idle(2)
    }

    /**
     * Fragments being removed are dropped, so a screen that was just replaced is not returned.
     */
    fun fragments(): List<Fragment> = AppHost.fragments(activity).filter { it.isAdded && !it.isRemoving }

    inline fun <reified T : Fragment> fragment(): T? = fragments().filterIsInstance<T>().lastOrNull()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The app's Play Billing client (the store of BillingViewModel): a test plays the Play Store's part on it. */
    val store: GoogleBillingApi
        get() = BillingViewModel::class.java.getDeclaredField("billingApi").let {
            // billingApi is read reflectively from BillingViewModel's declared field, so
            // accessibility must be turned on first.
            it.isAccessible = true
            // The provider returns the activity-scoped BillingViewModel, the same one the
            // activity's screens get from it.
            it.get(ViewModelProvider(activity)[BillingViewModel::class.java]) as GoogleBillingApi
        }

    /** The store answers the subscription plans it sells. */
    fun storeLists() {
        // postValue delivers on the main looper, which is why the idle below is needed before the
        // plans show.
        store.subscriptionsLiveData.postValue(SubscriptionsBillingProducts(
            BillingProduct("streaming.monthly", "$4.99", "Monthly", "Monthly plan", "streaming.monthly", -1, "7 days", "month"),
            BillingProduct("streaming.yearly", "$49.99", "Yearly", "Yearly plan", "streaming.yearly", -1, null, "year")
        ))
        AppHost.idle(2)
    }

    /** The store lists [products] whenever the app asks it for in-app products (before the unreachable Play Store's empty answer). */
    fun storeSellsInApps(vararg products: BillingProduct) {
        val subject = store.inAppsSubject
        // This hook is global RxJava state; any subscription to a source other than the in-app
        // subject gets its observer back unchanged.
        RxJavaPlugins.setOnObservableSubscribe { source, observer ->
            if (source !== subject) observer else object : Observer<Any?> by observer.unchecked() {
                override fun onSubscribe(d: Disposable) {
                    observer.onSubscribe(d)
                    // The products reach the observer right after it subscribes, ahead of anything
                    // the subject emits later.
                    observer.unchecked().onNext(products.toSet())
                }
            }
        }
    }

    /**
     * Lets onNext take the product set whatever the observer's declared type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Observer<*>.unchecked() = this as Observer<Any?>

    /** The store reports a purchase to the billing client's listener, as Google Play does. */
    fun storeReports(sku: String, token: String, pending: Boolean = false, accountId: String? = null, productId: Long? = null) {
        // Purchase parses this JSON; with pending true the purchaseState of 4 makes it report a
        // pending purchase.
        val json = JSONObject().put("orderId", "GPA.$token").put("packageName", activity.packageName).put("productId", sku)
            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", if (pending) 4 else 0).put("purchaseToken", token)
            .put("autoRenewing", true).put("acknowledged", false)
        // Optional keys are added only when given, so a null leaves the key absent rather than
        // null.
        accountId?.let { json.put("obfuscatedAccountId", it) }
        productId?.let { json.put("obfuscatedProfileId", it.toString()) }
        // The listener is called directly with an OK result and a purchase with an empty
        // signature.
        store.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf(Purchase(json.toString(), "")))
        AppHost.idle(2)
    }
}
