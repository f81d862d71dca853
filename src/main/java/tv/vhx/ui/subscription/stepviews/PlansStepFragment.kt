/*
 * Builds the subscription plan screen, which acts as a plan picker for new users and as a renewal
 * gate when a subscription status is already stored. createContentView inflates the layout and
 * sets the disclaimer, title, description and button visibility, then hands off to
 * setupSubscriptions. On Amazon installs, setupSubscriptions clicks a single parent-SKU button
 * automatically; otherwise it fills the monthly and yearly buttons from the billing products as
 * they are observed. A plan tap stores the SKU in pendingBundle and calls verifyPurchase, and the
 * overridden restore callbacks then move the flow on, always through sendStepEvent string keys.
 */
package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.billing.BillingProduct
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.extension.underline
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.ui.access.RestoreStepFragment
import tv.vhx.ui.access.SubscriptionStatus
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.ui.subscription.utils.formattedDescription
import tv.vhx.ui.subscription.utils.formattedTitle
import tv.vhx.util.Branded
import tv.vhx.util.Device

class PlansStepFragment : RestoreStepFragment() {
	/**
	 * Stays null until a plan button is pressed, and nothing here clears it afterwards.
	 * onNoReceiptFound reads it to choose between a purchase request and the parent's default
	 * handling, so a restore-button tap made before any plan tap takes the parent path.
	 */
	var pendingBundle: Bundle? = null

	override val screen: Screen
		get() = if (renewingSubscription) Screen.RENEWAL_GATE else Screen.PLAN_SELECTION


	/**
	 * True for any stored status other than NONE. It is read from preferences on every access, so
	 * the screen, title and buttons each use the status as it is at that moment.
	 */
	private val renewingSubscription: Boolean
		get() = VHXApplication.preferences.subscriptionStatus != SubscriptionStatus.NONE

	override fun createContentView(container: ViewGroup) {
		View.inflate(context, R.layout.subscription_plans_layout, container)

		// Processing the disclaimer button
		findViewById<TextView>(R.id.subscription_plans_terms_button)?.apply {
			val resource = if (VHXApplication.wasInstalledFromAmazon) R.string.subscription_plans_subscription_disclaimer_text_amazon else R.string.subscription_plans_subscription_disclaimer_text_google
			text = VHXApplication.context.getString(resource).format(Branded.appName)
		}

		// Processing the free account button
		findViewById<View>(R.id.subscription_plans_free_account_button)?.apply {
			// On mobile, each tap disables the button for 1000 ms, so a second tap inside that
			// window cannot send a duplicate accountRequired event.
			val delay: Long = TimeUnit.SECONDS.toMillis(1)
			setOnClickListener {
				if (Device.isMobile()) {
					isClickable = false
					postDelayed({ isClickable = true }, delay)
				}
				sendStepEvent("SubscriptionGateFragment.accountRequired")
			}
		}

		// Processing the plan alert label
		findViewById<View>(R.id.subscription_plans_already_subscribed_label)?.let {
			it.visibility = if (renewingSubscription) View.VISIBLE else View.GONE
		}

		// Processing the restore subscriptions button
		findViewById<View>(R.id.subscription_plans_restore_button)?.apply {
			if (this is TextView) {
				text = context.getString(R.string.subscription_restore_button).underline()
			}

			val delay: Long = TimeUnit.SECONDS.toMillis(1)
			setOnClickListener {
				if (Device.isMobile()) {
					isClickable = false
					postDelayed({ isClickable = true }, delay)
				}
				verifyPurchase()
			}

			// The restore button and the already-subscribed label are shown only on the renewal
			// gate.
			visibility = if (renewingSubscription) View.VISIBLE else View.GONE
		}

		setTitle(if (renewingSubscription) VHXApplication.context.getString(R.string.subscription_plans_renew_title_text, Branded.appName) else VHXApplication.context.getString(R.string.subscription_plans_title_text))

		// Branch order decides the text. Renewal wins over everything, so a renewing Fire TV user
		// gets the renew message, while a non-renewing Fire TV user gets no description before the
		// isTv check is ever reached.
		when {
			renewingSubscription -> setDescription(R.string.general_renew_message_tv_text)
			Branded.isFree() || Device.isFireTv() -> setDescription(null)
			Device.isTv() -> when (Branded.freeTrial) {
				true -> setDescription(R.string.subscription_plans_subscription_disclaimer_trial_tv_text_google)
				false -> setDescription(R.string.subscription_plans_subscription_disclaimer_tv_text_google)
			}
			Device.isMobile() -> when (Branded.freeTrial) {
				//if the app has a free trial we need to change the description text, otherwise we do not
				true -> setDescription(R.string.subscription_plans_description_text_free_trial)
				else -> setDescription(R.string.subscription_description_text)
			}
			else -> setDescription(null)
		}

		setupSubscriptions()
	}

	/**
	 * With a pending SKU, the missing receipt means the user may buy, so the purchase is requested
	 * with that bundle. Without one, the parent class handles the plain restore check.
	 */
	override fun onNoReceiptFound() {
		val bundle = pendingBundle
		when (bundle) {
			null -> super.onNoReceiptFound()
			else -> sendStepEvent("GateFragment.skuPurchaseRequested", bundle)
		}
	}

	/**
	 * A logged-in user only needs the store purchase linked to their account. Otherwise a dialog
	 * offers to continue into account creation.
	 */
	override fun onNoCustomerAssociatedFound() = when (VHXApplication.preferences.isLoggedIn) {
		true -> sendStepEvent("GateFragment.associationRequested")
		else -> showRestoreDialog(VHXApplication.getString(R.string.subscription_sign_up_dialog_pending_subscription_message_error)) {
			sendStepEvent("SubscriptionGateFragment.accountRequired")
		}
	}

	override fun onCustomerAssociatedFound(customer: CustomerWithOAuth) {
		// If the customer's email matches the stored user email, the pending-subscription message
		// is shown. Any other email, or none, gets the already-subscribed message formatted with
		// the app name.
		showRestoreDialog(when (customer.email) {
			VHXApplication.preferences.userEmail -> VHXApplication.getString(R.string.subscription_sign_up_dialog_pending_subscription_message_error)
			else -> VHXApplication.res.getString(R.string.subscription_sign_up_dialog_already_subscribed_message_error, Branded.appName)
		}) {
			// Confirming the dialog signs the found customer in, sets the shared customer value
			// back to null, and then requests the restore step.
			authViewModel.signCustomerIn(customer)
			AccessApiClient.customerLiveData.value = null
			sendStepEvent("GateFragment.restoreRequested")
		}
	}

	// region Subscription handling

	private fun onPurchaseButtonPressed(view: View) {
		// Amazon always uses the fixed parent SKU. Google needs the BillingProduct tag set by
		// setupForSubscription; without that tag the method returns before setting pendingBundle
		// or verifying anything.
		val sku = when (VHXApplication.wasInstalledFromAmazon) {
			true -> Branded.amazonParentSubscriptionId
			false -> (view.tag as? BillingProduct)?.let {
				AnalyticsClient.lastTappedSubscription(it, screen)
				it.id
			} ?: return
		}
		pendingBundle = bundleOf("SubscriptionGateFragment.subscriptionSku" to sku)

		verifyPurchase()
	}

	private fun setupSubscriptions() {
		when {
			// Only the Amazon renew button is configured on this path, so the visibility check
			// below always yields VISIBLE here.
			VHXApplication.wasInstalledFromAmazon -> findViewById<TvIasActionView>(R.id.subscription_plans_renew_amazon)?.let {

				when (renewingSubscription) {
					true -> it.setTitle(VHXApplication.getString(R.string.subscription_plans_renew_button_amazon))
					else -> it.setTitle(VHXApplication.getString(R.string.subscription_plans_view_options_button_amazon))
				}

				it.visibility = if (VHXApplication.wasInstalledFromAmazon) View.VISIBLE else View.GONE

				val delay: Long = TimeUnit.SECONDS.toMillis(1)
				it.setOnClickListener { _ ->
					if (Device.isMobile()) {
						it.isClickable = false
						it.postDelayed({ it.isClickable = true }, delay)
					}
					onPurchaseButtonPressed(it)
				}
				hideLoading()
				// Clicking programmatically starts the Amazon purchase check as soon as the screen
				// is built, once loading has been hidden.
				it.callOnClick()
			}
			else -> {
				when {
					// Can't see plans unless products are ready to sell
					Branded.isPaid() && billingViewModel.subscriptionsLiveData.value == null -> {
						val resource = if (VHXApplication.wasInstalledFromAmazon) R.string.general_errors_store_unavailable_title_error_amazon else R.string.general_errors_store_unavailable_title_error_google
						showMessage(resource) {
							activity?.onBackPressed()
						}
					}
					else -> billingViewModel.subscriptionsLiveData.observe(viewLifecycleOwner) { products ->
						products?.monthly?.let { setupForSubscription(it) }
						products?.yearly?.let { setupForSubscription(it) }
					}
				}
			}
		}
	}

	private fun setupForSubscription(subscription: BillingProduct) {
		// The product id is matched against the branded monthly and yearly ids. Any other id
		// returns early, so an unknown product never changes a button.
		val view: View? = when (subscription.id) {
			Branded.monthlySubscriptionId -> this.monthlyButton
			Branded.yearlySubscriptionId -> this.yearlyButton
			else -> return
		}?.also {
			when (it) {
				is IconDescriptionButton -> {
					it.setTitle(subscription.formattedTitle(renewingSubscription))
					it.setDescription(subscription.formattedDescription(renewingSubscription))
				}
				is TvIasActionView -> {
					it.setTitle(subscription.formattedTitle(renewingSubscription))
					it.setDescription(subscription.formattedDescription(renewingSubscription))
				}
			}

		}

		if (view != null) {
			// The tag carries the product that onPurchaseButtonPressed later reads to get the SKU
			// and report analytics.
			view.tag = subscription
			view.visibility = View.VISIBLE

			val delay: Long = TimeUnit.SECONDS.toMillis(1)
			view.setOnClickListener { _ ->
				if (Device.isMobile()) {
					view.isClickable = false
					view.postDelayed({ view.isClickable = true }, delay)
				}
				onPurchaseButtonPressed(view)
			}
		}

		// Hides the free account button while the yearly button exists but isn't visible, and
		// shows it again once the yearly plan is set up after the monthly one
		yearlyButton?.let {
			findViewById<View>(R.id.subscription_plans_free_account_button)?.visibility = if (it.visibility == View.VISIBLE) View.VISIBLE else View.INVISIBLE
		}
	}

	// endregion

	// region Dialog

	private fun showRestoreDialog(message: String, restoreAction: () -> Unit) {
		// TV devices show a full-screen dialog on the parent fragment manager. Other devices build
		// an alert through showDialogIfNotFinishing, and nothing is shown when the fragment has no
		// context.
		when (Device.type) {
			Device.Type.TV -> TvFullScreenDialog()
					.setHeader(R.string.subscription_sign_up_dialog_already_subscribed_title_error)
					.setTitle(message)
					.setPositiveButton(R.string.subscription_restore_button, restoreAction)
					.setNegativeButton(R.string.general_cancel_button)
					.also { it.show(parentFragmentManager) }
			else -> context?.showDialogIfNotFinishing {
				setTitle(R.string.subscription_sign_up_dialog_already_subscribed_title_error)
				setMessage(message)
				setCancelable(true)
				setPositiveButton(R.string.subscription_restore_button) { _, _ -> restoreAction() }
				setNegativeButton(R.string.general_cancel_button, null)
			}
		}
	}

	// endregion

	private val monthlyButton: View?
		get() = findViewById<View>(R.id.subscription_plans_monthly_button)

	/**
	 * Looked up on every access, so these getters return null until the layout is inflated or when
	 * the layout has no such button.
	 */
	private val yearlyButton: View?
		get() = findViewById<View>(R.id.subscription_plans_yearly_button)
}
