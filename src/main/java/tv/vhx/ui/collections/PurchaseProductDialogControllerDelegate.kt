/*
 * Fills a purchase dialog for a title that can be bought, rented or both, using the TvodAccessInfo
 * in the dialog's arguments. It picks a title, shows a priced button for each in-app product and
 * hides the rest, then adds a legal notice with terms and privacy links. A tap logs the product to
 * analytics and, if the product has an id, posts that id as a fragment result for a listener on
 * "GateFragment.stepEvent". bindDetails reads dialog.view, so it only does work once the view
 * exists.
 */
package tv.vhx.ui.collections

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.billing.BillingProduct
import tv.vhx.extension.linkify
import tv.vhx.ui.access.TvodAccessInfo
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager
import java.util.concurrent.TimeUnit

class PurchaseProductDialogControllerDelegate : PurchaseProductDialogController {

    override fun bindDetails(dialog: DialogFragment) {
        // Without a view there is nothing to bind, so the call silently does nothing.
        val view = dialog.view ?: return
        val dialogData = dialog.arguments

        val tvodAccessData =
            dialogData?.getParcelable<TvodAccessInfo>("PurchaseProductDialogController.tvodAccessInfo")

        val buyProduct = tvodAccessData?.buyInApp
        val rentProduct = tvodAccessData?.rentInApp

        view.findViewById<TextView>(R.id.titleTextView).setText(
            when {
                buyProduct != null && rentProduct != null -> R.string.product_buy_or_rent_text
                buyProduct != null -> R.string.product_buy_title_text
                rentProduct != null -> R.string.product_rent_title_text
                else -> {
                    // With neither product there is nothing to offer, so the dialog closes and no
                    // other view is bound.
                    dialog.dismiss()
                    return
                }
            }
        )

        val context = view.context

        val buyButton = view.findViewById<TextView>(R.id.buyButton)
        val buyPrice = buyProduct?.price

        // A product with a null price is hidden the same way as a missing product.
        if (buyProduct != null && buyPrice != null) {
            buyButton.setTextColor(ThemeManager.getTextColor(Branded.focusColor))
            buyButton.text = context.getString(R.string.product_buy_text, buyPrice)
            // On mobile the button is disabled for 1000 ms after each tap, so a quick double tap
            // sends only one purchase request. Other devices get no such delay.
            val clickPreventionInterval = TimeUnit.SECONDS.toMillis(1)
            buyButton.setOnClickListener {
                if (Device.isMobile()) {
                    buyButton.isClickable = false
                    buyButton.postDelayed({ buyButton.isClickable = true },
                        clickPreventionInterval
                    )
                }
                // The last argument is true here and false for a rent tap.
                AnalyticsClient.lastTappedInApp(tvodAccessData!!.productId, buyProduct, true)
                // A product with a null id is still logged but posts no result.
                buyProduct.id?.let { onBillingProductClicked(dialog, it) }
            }
        } else {
            buyButton.visibility = View.GONE
        }

        val rentButton = view.findViewById<TextView>(R.id.rentButton)
        val rentalDisclaimerTextView = view.findViewById<TextView>(R.id.rentalDisclaimerTextView)

        val rentPrice = rentProduct?.price
        if (rentProduct != null && rentPrice != null) {
            rentButton.text = context.getString(R.string.product_rent_text, rentPrice)
            val clickPreventionInterval = TimeUnit.SECONDS.toMillis(1)
            rentButton.setOnClickListener {
                if (Device.isMobile()) {
                    rentButton.isClickable = false
                    rentButton.postDelayed({ rentButton.isClickable = true },
                        clickPreventionInterval
                    )
                }
                AnalyticsClient.lastTappedInApp(tvodAccessData!!.productId, rentProduct, false)
                rentProduct.id?.let { onBillingProductClicked(dialog, it) }
            }
            // The number of rental days is filled into the disclaimer string.
            rentalDisclaimerTextView.text = context.getString(
                R.string.product_rent_disclaimer_text, tvodAccessData!!.rentDurationInDays
            )
        } else {
            rentButton.visibility = View.GONE
            rentalDisclaimerTextView.visibility = View.GONE
        }

        // Legal text: ToS / Privacy
        val tosTextView = view.findViewById<TextView>(R.id.tosTextView)
        val tosLabel = context.getString(R.string.general_terms_of_service_text)
        val privacyLabel = context.getString(R.string.general_privacy_policy_text)
        // Both labels are put into the combined text first, so the linkify calls below can find
        // each label in the text and attach its URL.
        val linkedTosLabel = context.getString(
            R.string.subscription_terms_and_privacy_text, tosLabel, privacyLabel
        )
        tosTextView.text = context.getString(R.string.product_terms_and_privacy_notice_text, linkedTosLabel)
        tosTextView.linkify(tosLabel, Branded.getTermsOfServiceUrl())
        tosTextView.linkify(privacyLabel, Branded.getPrivacyPolicyUrl())
    }

    private fun onBillingProductClicked(dialog: DialogFragment, sku: String) {
        // The result key is also used as a bundle key, with the step name as its value. The sku is
        // stored under its own key.
        dialog.setFragmentResult("GateFragment.stepEvent", bundleOf(
            "GateFragment.stepEvent" to "GateFragment.skuPurchaseRequested",
            "SubscriptionGateFragment.subscriptionSku" to sku
        ))
    }
}
