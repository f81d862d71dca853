/*
 * Shows the TV step where a viewer either buys or rents a TVOD product, or first creates an
 * account or signs in. Once the content view exists, two LiveData observers drive it: the
 * authentication state sets the description and the account buttons, and each new TVOD access info
 * starts a product fetch whose result sets the title and the buy and rent buttons. Every button
 * tap is passed on through sendStepEvent under a string key, and purchase taps also log the chosen
 * in-app to analytics. The fetch subscription is kept so that it can be replaced by the next
 * access info and dropped along with the view.
 */
package tv.vhx.ui.subscription.stepviews

import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.ui.access.TvodAccessInfo
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.getPriceValue
import tv.vhx.util.Branded
import tv.vhx.util.Device

class TvBuyOrRentStepFragment : StepFragment() {

    //region Views

    private var buyButton: TvIasActionView? = null
    private var rentButton: TvIasActionView? = null
    private var createAccountButton: TvIasActionView? = null
    private var signInButton: TvIasActionView? = null

    //endregion

    //region Disposables

    private var tvodDisposable: Disposable? = null

    //endregion

    override val screen: Screen? get() = null

    override fun onDestroyView() {
        super.onDestroyView()

        // The pending TVOD request goes with the view whose buttons it sets up; a recreated view
        // observes the access info again and so asks for the product again.
        tvodDisposable?.dispose()
    }

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, layoutResourceId, container)

        buyButton = findViewById(R.id.subscription_buy_button)
        rentButton = findViewById(R.id.subscription_rent_button)
        createAccountButton = findViewById(R.id.subscription_create_account)
        signInButton = findViewById(R.id.subscription_sign_in)

        // LiveData hands its current value to a new active observer, so the account buttons match
        // the stored state as soon as the view starts, and they update again on every later
        // change.
        AccessApiClient.getAuthenticatedLiveData().observe(viewLifecycleOwner, Observer { authenticated ->
            setupForAuthenticationState(authenticated)
        })

        AccessApiClient.lastTvodAccessLiveData.observe(viewLifecycleOwner, Observer { tvodAccessInfo ->
            tvodDisposable?.dispose()
            // The earlier request is disposed before a new one starts, so a slow response for an
            // older product cannot overwrite the buttons set up for a newer one.
            tvodDisposable = VimeoOTTApiClient.TvodApiClient.getTvod(tvodAccessInfo.productId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { tvod, error ->
                    if (tvod == null) return@subscribe showNetworkError()
                    // Both setup calls run only when a product arrived; a null product shows the
                    // network error and leaves the title and the buttons as they were.
                    setupTitle(tvod, tvodAccessInfo)
                    setupForInApps(tvod, tvodAccessInfo)
                }
        })
    }

    /**
     * The description has three cases: a signed-in user sees the terms notice, a signed-out user
     * with sign-up disabled sees the sign-in-only subtitle, and everyone else sees the general
     * subtitle.
     */
    private fun setupForAuthenticationState(authenticated: Boolean) {
        setDescription(when {
            authenticated -> VHXApplication.context.getString(R.string.product_terms_and_privacy_notice_text, VHXApplication.context.getString(R.string.general_terms_of_service_text))
            Branded.disableSignUp -> VHXApplication.context.getString(R.string.subscription_start_tvod_subtitle_sign_in_only_text)
            else -> VHXApplication.context.getString(R.string.subscription_start_tvod_subtitle_text)
        })

        // Create account
        if (Branded.disableSignUp.not()) {
            // With sign-up disabled this block is skipped, so the create-account button keeps
            // whatever visibility the layout gives it.
            createAccountButton?.apply {
                visibility = if (authenticated) View.GONE else View.VISIBLE
                val delayTime = TimeUnit.SECONDS.toMillis(1)
                setOnClickListener {
                    if (Device.isMobile()) {
                        // On mobile the button stays unclickable for 1000 ms after a tap, so
                        // further taps within that second send no extra event.
                        isClickable = false
                        postDelayed({ isClickable = true }, delayTime)
                    }
                    sendStepEvent("GateFragment.signUpRequested")
                }
            }
        }

        // Sign in
        signInButton?.apply {
            visibility = if (authenticated) View.GONE else View.VISIBLE
            val delayTime = TimeUnit.SECONDS.toMillis(1)
            setOnClickListener {
                if (Device.isMobile()) {
                    isClickable = false
                    postDelayed({ isClickable = true }, delayTime)
                }
                sendStepEvent("GateFragment.signInRequested")
            }
        }

        when {
            // Create account takes focus before sign in; when the user is signed in, both buttons
            // are GONE and focus is left unchanged here.
            createAccountButton?.visibility == View.VISIBLE -> createAccountButton?.requestFocus()
            signInButton?.visibility == View.VISIBLE -> signInButton?.requestFocus()
        }
    }

    private fun setupTitle(tvod: Tvod, tvodAccessInfo: TvodAccessInfo?) {
        val buyInApp = tvodAccessInfo?.buyInApp
        val rentInApp = tvodAccessInfo?.rentInApp

        val title = when {
            // For example, with rent at "$3.99" and buy at "$9.99", minByOrNull on getPriceValue
            // picks the rental, so the title shows "$3.99".
            buyInApp != null && rentInApp != null ->
                // When user has both buy and rent options, we only show the cheapest price on the title
                VHXApplication.context.getString(R.string.subscription_start_tvod_title_buy_or_rent_text,
                        tvod.title,
                        listOfNotNull(rentInApp, buyInApp).minByOrNull { it.getPriceValue() }?.price.orEmpty())
            buyInApp != null ->
                VHXApplication.context.getString(R.string.subscription_start_tvod_title_buy_text,
                        tvod.title,
                        buyInApp.price)
            rentInApp != null ->
                VHXApplication.context.getString(R.string.subscription_start_tvod_title_rent_text,
                        tvod.title,
                        rentInApp.price)
            else -> null
        }

        // With neither a buy nor a rent option, the title is null.
        setTitle(title)
    }

    private fun setupForInApps(tvod: Tvod, tvodAccessInfo: TvodAccessInfo?) {
        val buyInApp = tvodAccessInfo?.buyInApp
        val rentInApp = tvodAccessInfo?.rentInApp

        // Buy
        buyButton?.setTitle(VHXApplication.context.getString(R.string.product_buy_text, buyInApp?.price))
        buyButton?.apply {
            // The authentication value is read only once, when the product arrives; the
            // authentication observer never changes these buttons, so signing in later does not
            // show them until another product fetch completes.
            visibility = if (buyInApp != null && AccessApiClient.getAuthenticatedLiveData().value == true) View.VISIBLE else View.GONE
            val delayTime = TimeUnit.SECONDS.toMillis(1)
            setOnClickListener {
                if (Device.isMobile()) {
                    isClickable = false
                    postDelayed({ isClickable = true }, delayTime)
                }
                // The boolean marks the tap as a purchase here and as a rental below; the bundle
                // carries the in-app id, which is null when no such in-app exists.
                AnalyticsClient.lastTappedInApp(tvod.id, buyInApp, true)
                sendStepEvent("GateFragment.skuPurchaseRequested", bundleOf(
                        "GateFragment.stepEvent" to "GateFragment.skuPurchaseRequested",
                        "SubscriptionGateFragment.subscriptionSku" to buyInApp?.id))
            }
        }

        // Rent
        rentButton?.setTitle(VHXApplication.context.getString(R.string.product_rent_text, rentInApp?.price))
        // The rental disclaimer uses the product's own access period in days, not a value taken
        // from the in-app.
        rentButton?.setDescription(VHXApplication.context.getString(R.string.product_rent_disclaimer_text, tvod.rentalAccessPeriodInDays))
        rentButton?.apply {
            visibility = if (rentInApp != null && AccessApiClient.getAuthenticatedLiveData().value == true) View.VISIBLE else View.GONE
            val delayTime = TimeUnit.SECONDS.toMillis(1)
            setOnClickListener {
                if (Device.isMobile()) {
                    isClickable = false
                    postDelayed({ isClickable = true }, delayTime)
                }
                AnalyticsClient.lastTappedInApp(tvod.id, rentInApp, false)
                sendStepEvent("GateFragment.skuPurchaseRequested", bundleOf(
                        "GateFragment.stepEvent" to "GateFragment.skuPurchaseRequested",
                        "SubscriptionGateFragment.subscriptionSku" to rentInApp?.id))
            }
        }

        when {
            // Buy takes focus before rent, so when both are visible, buy gets the focus.
            buyButton?.visibility == View.VISIBLE -> buyButton?.requestFocus()
            rentButton?.visibility == View.VISIBLE -> rentButton?.requestFocus()
        }
    }

    private val layoutResourceId: Int get() = R.layout.tv_subscription_buy_or_rent
}
