/*
 * Each test starts the host afresh with AppHost.start and launches the app through the AccessUser
 * helpers. It then acts as a user would, clicking texts, typing into fields and pressing views.
 * Checks look in three places: the fragments that show, the stored preferences, and the local
 * server's state objects (customers, receipts, purchases, outbox). Store answers are staged
 * through AccessUser before the action that needs them, and server state is changed before launch
 * where a case needs it. Where the outcome depends on server calls on background threads, the
 * tests wait with AppHost.waitUntil.
 */
package tv.vhx.access

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import stubs.server.bool
import stubs.server.customerByEmail
import stubs.server.json
import stubs.server.long
import stubs.server.str
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.access.AccessUser.click
import tv.vhx.access.AccessUser.fragment
import tv.vhx.access.AccessUser.launchPhone
import tv.vhx.access.AccessUser.press
import tv.vhx.access.AccessUser.shows
import tv.vhx.access.AccessUser.string
import tv.vhx.access.AccessUser.type
import tv.vhx.access.AccessUser.view
import tv.vhx.access.AccessUser.waitFor
import tv.vhx.billing.BillingProduct
import tv.vhx.extension.isFullyEnabled
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SettingThingsUpStepFragment
import tv.vhx.ui.access.SsoStepFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.SubscriptionStatus
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.subscription.ManageSubscriptionFragment
import tv.vhx.ui.subscription.stepviews.PlansStepFragment
import tv.vhx.ui.subscription.stepviews.StartStepFragment
import tv.vhx.ui.subscription.stepviews.TvBuyOrRentStepFragment
import tv.vhx.ui.subscription.stepviews.signin.PasswordRecoveryDialog
import tv.vhx.ui.subscription.stepviews.signin.SignInMagicLinkStepFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInPasswordStepFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInStepFragment
import tv.vhx.ui.subscription.stepviews.signup.SignUpStepFragment

/** Jobs A1–A9 from the app's start: the access gates, sign-in and sign-up, subscribing, TVOD purchase. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AccessJobsTest {
    /**
     * Read on each use rather than once, so it is only looked up inside a test, after
     * AppHost.start.
     */
    private val preferences get() = VHXApplication.preferences

    private fun assertViewerSubscribed() {
        assertEquals("viewer@example.com", preferences.userEmail)
        assertEquals(SubscriptionStatus.ACTIVE, preferences.subscriptionStatus)
    }

    /**
     * Any exception from view counts as not shown, so this gives false instead of failing the
     * test.
     */
    private fun shownId(id: Int) = runCatching { view(id) }.isSuccess

    /**
     * Goes from the start step's sign-in button through the email step to the password step. It
     * does not wait for the answer, so callers wait themselves.
     */
    private fun signInWith(email: String, password: String) {
        click(string(R.string.subscription_sign_in_button))
        type(R.id.signin_email, email)
        press(R.id.signin_login)
        type(R.id.sign_in_password_field, password)
        press(R.id.sign_in_password_continue)
    }

    /**
     * Fills the three fields without pressing continue, so a test can check the button state first
     * or press it itself.
     */
    private fun fillSignUp(name: String, email: String, password: String) {
        type(R.id.new_account_name_field, name)
        type(R.id.new_account_email_field, email)
        type(R.id.new_account_password_field, password)
    }

    /** What the store sells of the product "The Long Descent". */
    private val buyOffer = BillingProduct("streaming.long_descent.buy", "$14.99", "Buy", "The film", "streaming.long_descent.buy", -1, null, null)
    /**
     * The same title under the rent SKU at the lower price; the TVOD tests expect both prices on
     * screen.
     */
    private val rentOffer = BillingProduct("streaming.long_descent.rent", "$3.99", "Rent", "The film", "streaming.long_descent.rent", -1, null, null)

    /** A user opens [url] (a mailed link, or a page in the browser) and gets the status and the redirect. */
    private fun open(url: String): Pair<Int, String?> = (URL(url).openConnection() as HttpURLConnection).run {
        // Redirects are not followed, so a 302 and its Location come back as they are; the SSO
        // test needs the redirect URI itself.
        instanceFollowRedirects = false
        // Location is null when the response has no redirect, as with the mailed magic link, which
        // answers 200.
        responseCode to getHeaderField("Location")
    }

    /**
     * Back on the password step returns to the email step. Close on the auth gate returns to the
     * start step. System back from there dismisses the whole gate and turns browsing on.
     */
    @Test
    fun a1GatesStepBackCloseAndLeaveTheWelcomeGate() {
        AppHost.start()
        launchPhone()
        assertNotNull(fragment<RoadblockGateFragment>())
        // The first gate offers no close button.
        assertFalse(shownId(R.id.gate_fragment_close_button))

        click(string(R.string.subscription_sign_in_button))
        type(R.id.signin_email, "viewer@example.com")
        press(R.id.signin_login)
        assertNotNull(fragment<SignInPasswordStepFragment>())
        press(R.id.gate_fragment_back_button)
        assertNull(fragment<SignInPasswordStepFragment>())
        assertNotNull(fragment<SignInStepFragment>())

        press(R.id.gate_fragment_close_button)
        assertNull(fragment<AuthGateFragment>())
        assertNotNull(fragment<StartStepFragment>())

        // onBackPressed is called on the activity directly, and the idle lets the fragment
        // transactions run before the checks.
        AccessUser.activity.onBackPressed()
        AppHost.idle()
        assertNull(fragment<GateFragment>())
        assertTrue(preferences.isBrowsingEnabled)
    }

    /**
     * Covers the start step's three buttons and browse dismissing the roadblock. On the profile
     * tab it checks the version text, and that the sign-up entry there opens the subscription
     * gate.
     */
    @Test
    fun a2StartStepOffersSignUpSignInBrowseRestoreAndTheVersion() {
        AppHost.start()
        val home = launchPhone()
        listOf(R.string.subscription_create_account_button_free_trial, R.string.subscription_sign_in_button,
            R.string.subscription_restore_button).forEach { assertTrue(shows(string(it))) }
        press(R.id.start_browse_button)
        assertNull(fragment<RoadblockGateFragment>())

        // The tab is selected on the home screen that launchPhone returned; the idle lets the
        // switch settle before waiting for the text.
        home.selectTab(HomeTabBarFragment.HomeTabBarItem.PROFILE)
        AppHost.idle()
        waitFor(VHXApplication.displayVersion)
        click(string(R.string.subscription_create_account_button_free_trial))
        assertNotNull(fragment<SubscriptionGateFragment>())
    }

    /**
     * A wrong password shows the recovery dialog and leaves the user signed out. Try again closes
     * it, and the same password step then takes the right password.
     */
    @Test
    fun a3SignInWithPasswordAfterAWrongOne() {
        AppHost.start()
        launchPhone()
        signInWith("viewer@example.com", "not-my-password")
        // Waits because the password is checked by the server off the main thread.
        AppHost.waitUntil { fragment<PasswordRecoveryDialog>() != null }
        assertFalse(preferences.isLoggedIn)
        click(string(R.string.general_try_again_button))

        type(R.id.sign_in_password_field, "watch-1234")
        press(R.id.sign_in_password_continue)
        AppHost.waitUntil { fragment<GateFragment>() == null }
        assertViewerSubscribed()
    }

    /**
     * Continue stays disabled for an empty email and for one without an @, and pressing it then
     * creates nothing. A valid email creates the customer with the typed name, signed in but
     * EXPIRED.
     */
    @Test
    fun a4SignUpKeepsContinueDisabledUntilTheEmailIsValid() {
        AppHost.start()
        launchPhone()
        AccessUser.storeLists()
        click(string(R.string.subscription_create_account_button_free_trial))
        click(string(R.string.subscription_plans_free_account_button))
        assertNotNull(fragment<SignUpStepFragment>())

        fillSignUp("Nora New", "", "secret-99")
        assertFalse(view(R.id.new_account_continue_button).isFullyEnabled)
        type(R.id.new_account_email_field, "nora.example.com")
        assertFalse(view(R.id.new_account_continue_button).isFullyEnabled)
        // Pressing the disabled button must not reach the server: no customer exists under the bad
        // email afterwards.
        press(R.id.new_account_continue_button)
        assertNull(AppHost.server.state.customerByEmail("nora.example.com"))

        type(R.id.new_account_email_field, "nora@example.com")
        assertTrue(view(R.id.new_account_continue_button).isFullyEnabled)
        press(R.id.new_account_continue_button)
        // Both must hold, as the plans step may show before the sign-in is stored.
        AppHost.waitUntil { preferences.isLoggedIn && fragment<PlansStepFragment>()?.isVisible == true }
        assertEquals("Nora New", AppHost.server.state.customerByEmail("nora@example.com")!!.str("name"))
        assertEquals(SubscriptionStatus.EXPIRED, preferences.subscriptionStatus)
    }

    /**
     * A purchase from the plans step fails in the store. A failure toast follows, the setting-up
     * step goes and the plans show again. Neither a pending receipt nor a server receipt is left.
     */
    @Test
    fun a6PlansListTheStoresProductsAndAPurchaseAttemptEndsUnpaid() {
        AppHost.start()
        launchPhone()
        AccessUser.storeLists()
        click(string(R.string.subscription_create_account_button_free_trial))
        // The prices come from the staged store list, so their text is waited for before one is
        // clicked.
        waitFor("$49.99 / year")
        click("$4.99 / month")

        AppHost.waitUntil { AccessUser.toast() == string(R.string.subscription_purchase_failed_message_error) }
        AppHost.waitUntil { fragment<SettingThingsUpStepFragment>() == null && fragment<PlansStepFragment>()?.isVisible == true }
        assertNull(preferences.unsentReceiptData)
        assertTrue(AppHost.server.state.objects("receipts").isEmpty())
    }

    /**
     * Asking for a link puts one mail in the server's outbox and stores a status URL while the
     * user stays signed out. Opening the link completes the sign-in, and the status URL is then
     * cleared.
     */
    @Test
    fun a3MagicLinkSignsInOnceTheMailedLinkIsOpened() {
        AppHost.start()
        launchPhone()
        click(string(R.string.subscription_sign_in_button))
        type(R.id.signin_email, "viewer@example.com")
        press(R.id.signin_login)
        press(R.id.sign_in_password_magic_link_button)
        AppHost.waitUntil { AppHost.server.state.objects("outbox").isNotEmpty() && preferences.statusUrl != null }
        assertNotNull(fragment<SignInMagicLinkStepFragment>())
        assertFalse(preferences.isLoggedIn)

        // single() also checks that exactly one mail was sent.
        assertEquals(200, open(AppHost.server.state.objects("outbox").single().str("link")!!).first)
        // Waits up to 20 s, twice the default, for the app to notice the opened link.
        AppHost.waitUntil(20) { fragment<GateFragment>() == null }
        assertViewerSubscribed()
        assertNull(preferences.statusUrl)
    }

    @Test
    fun a5SsoSignsInWithTheCodeTheSignInPageSendsBack() {
        val app = AppHost.start()
        // SSO is switched on in the server's site configuration before launch, so the sign-in
        // button leads to the SSO step instead of the email step.
        AppHost.server.state.site.getAsJsonObject("configuration").addProperty("sso_enabled", true)
        // A browser to show the sign-in page.
        val browser = ComponentName("org.example.browser", "org.example.browser.Main")
        // Installs a browser package whose activity handles http and https views, so the auth
        // library finds a browser to open the sign-in page in.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = browser.packageName; signatures = arrayOf(Signature("0102")) })
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
        })
        launchPhone()
        click(string(R.string.subscription_sign_in_button))
        assertNotNull(fragment<SsoStepFragment>())

        // The SSO step starts the auth library's management activity for a result; the test builds
        // that activity from the same intent to get the page it opens.
        val signInScreen = shadowOf(AccessUser.activity).nextStartedActivityForResult.intent
        val management = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, signInScreen).setup()
        val page = shadowOf(management.get()).nextStartedActivity.data!!
        // The query is left out of the comparison; only the authorize endpoint on the local server
        // is checked.
        assertEquals(AppHost.server.url.trimEnd('/') + "/v1/sso/authorize", page.buildUpon().clearQuery().build().toString())
        // The credentials go to the page as query parameters; a 302 to the app's redirect URI
        // means they were accepted.
        val (status, redirect) = open(page.buildUpon().appendQueryParameter("email", "viewer@example.com").appendQueryParameter("password", "watch-1234").build().toString())
        assertEquals(302, status)

        // The redirect goes to the library's receiver activity, as from a browser. The receiver
        // starts the management activity again with the response, which the test delivers through
        // newIntent. The management activity's result is then handed to the app's activity as the
        // answer to its request.
        val receiver = Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).create()
        management.pause().newIntent(shadowOf(receiver.get()).nextStartedActivity).resume()
        shadowOf(AccessUser.activity).receiveResult(signInScreen, shadowOf(management.get()).resultCode, shadowOf(management.get()).resultIntent)
        AppHost.waitUntil { fragment<GateFragment>() == null }
        assertViewerSubscribed()
    }

    @Test
    fun a6RestoreSignsInTheCustomerOfTheStoresSubscription() {
        AppHost.start()
        AppHost.server.state.add("receipts", json("customer_id" to 1001L, "product_id" to 10L, "purchase_token" to "gp-token-7", "billing_sku" to "streaming.monthly"))
        launchPhone()
        // The store reports the owned subscription before restore is pressed.
        AccessUser.storeReports("streaming.monthly", "gp-token-7")
        click(string(R.string.subscription_restore_button))
        AppHost.waitUntil { fragment<GateFragment>() == null }
        assertViewerSubscribed()
        assertNull(preferences.unsentReceiptData)
    }

    @Test
    fun a6AFailedAssociationShowsItsErrorCodeAndIsRetried() {
        AppHost.start()
        // With failSubscription set to unknown_error the association fails, and the gate shows
        // error code 000-008.
        preferences.failSubscription = "unknown_error"
        launchPhone()
        AccessUser.storeReports("streaming.monthly", "gp-token-8")
        click(string(R.string.subscription_restore_button))
        // No receipt on the server has this token, so restore leads to sign-up instead of a
        // sign-in.
        AppHost.waitUntil { fragment<SignUpStepFragment>() != null }
        fillSignUp("Nora New", "nora@example.com", "secret-99")
        press(R.id.new_account_continue_button)

        waitFor(string(R.string.subscription_setting_things_up_error_code_text) + "000-008")
        assertTrue(shownId(R.id.gate_fragment_finish_later_button))
        // The receipt is kept on the device while the association has not gone through.
        assertNotNull(preferences.unsentReceiptData)
        // Cleared before the retry, so the second attempt succeeds.
        preferences.failSubscription = null
        press(R.id.new_account_retry_button)
        AppHost.waitUntil { preferences.subscriptionStatus == SubscriptionStatus.ACTIVE && fragment<GateFragment>() == null }
        // single() checks that the retry left exactly one receipt on the server.
        assertEquals("gp-token-8", AppHost.server.state.objects("receipts").single().str("purchase_token"))
        assertNull(preferences.unsentReceiptData)
    }

    @Test
    fun a7APurchaseFromTheStoreIsAssociatedWithTheNewAccountAndUnlocksTheSubscription() {
        AppHost.start()
        launchPhone()
        AccessUser.storeReports("streaming.monthly", "gp-token-1")
        click(string(R.string.subscription_restore_button))
        AppHost.waitUntil { fragment<SignUpStepFragment>() != null }

        fillSignUp("Nora New", "nora@example.com", "secret-99")
        press(R.id.new_account_continue_button)
        // Up to 15 s, as sign-up, association and the status update all run one after another.
        AppHost.waitUntil(15) { preferences.subscriptionStatus == SubscriptionStatus.ACTIVE && fragment<GateFragment>() == null }
        val customer = AppHost.server.state.customerByEmail("nora@example.com")!!
        assertTrue(customer.bool("subscribed"))
        assertEquals("android", customer.str("platform"))
        // The new customer's id is on the receipt carrying gp-token-1.
        assertEquals(customer.long("id"), AppHost.server.state.objects("receipts").single { it.str("purchase_token") == "gp-token-1" }.long("customer_id"))
        assertNull(preferences.unsentReceiptData)
    }

    @Test
    fun a8ManageSubscriptionShowsWhereItWasBought() {
        AppHost.start()
        // Set before sign-in, so the manage screen names ios and offers no manage button.
        AppHost.server.state.customerByEmail("viewer@example.com")!!.addProperty("platform", "ios")
        // Signing in before launch lets the app start signed in.
        AppHost.signIn()
        val home = launchPhone()
        home.selectTab(HomeTabBarFragment.HomeTabBarItem.PROFILE)
        AppHost.idle()
        click("Manage subscription")
        assertNotNull(fragment<ManageSubscriptionFragment>())
        waitFor(string(R.string.settings_manage_subscription_platforms_message_text, "ios"))
        assertFalse(shownId(R.id.manage_subscription_button))
    }

    @Test
    fun a9OnThePhoneTheDialogOffersToBuyOrRentAndTheRentalEndsUnpaid() {
        AppHost.start()
        // The purchases check at the end looks for customer 1002.
        AppHost.signIn("guest@example.com", "guest-1234")
        launchPhone()
        // Both offers are staged before the product is opened.
        AccessUser.storeSellsInApps(buyOffer, rentOffer)
        click("The Long Descent")
        AppHost.waitUntil { shownId(R.id.purchase_button) }
        press(R.id.purchase_button)
        assertNotNull(fragment<TvodGateFragment>())
        waitFor(string(R.string.product_buy_or_rent_text))
        assertTrue(shows(string(R.string.product_buy_text, "$14.99")))
        assertTrue(shows(string(R.string.product_rent_disclaimer_text, 2)))

        click(string(R.string.product_rent_text, "$3.99"))
        // The toast and the closed gate must both hold; then no purchase for 1002 and no pending
        // receipt may remain.
        AppHost.waitUntil { AccessUser.toast() == string(R.string.subscription_purchase_failed_message_error) && fragment<GateFragment>() == null }
        assertEquals(emptyList<Any>(), AppHost.server.state.objects("purchases").filter { it.long("customer_id") == 1002L })
        assertNull(preferences.unsentReceiptData)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun a9OnTvTheStepOffersToBuyOrRentAndThePurchaseEndsUnpaid() {
        AppHost.start()
        AppHost.signIn("guest@example.com", "guest-1234")
        AccessUser.launchTv()
        AccessUser.storeSellsInApps(buyOffer, rentOffer)
        click("The Long Descent")
        click(string(R.string.tv_action_unlock_text))
        // The TV step's title names the product and the rent price.
        waitFor(string(R.string.subscription_start_tvod_title_buy_or_rent_text, "The Long Descent", "$3.99"))
        assertTrue(shows(string(R.string.product_rent_text, "$3.99")))

        click(string(R.string.product_buy_text, "$14.99"))
        waitFor(string(R.string.subscription_purchase_failed_message_error))
        // The error needs an OK before the buy-or-rent step shows again.
        click(string(R.string.general_ok_button))
        AppHost.waitUntil { fragment<TvBuyOrRentStepFragment>()?.isVisible == true }
        assertEquals(emptyList<Any>(), AppHost.server.state.objects("purchases").filter { it.long("customer_id") == 1002L })
    }
}
