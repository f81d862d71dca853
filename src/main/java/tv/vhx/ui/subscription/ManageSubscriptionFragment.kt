/*
 * Fills the manage-subscription screen according to the stored subscription platform. A null, web
 * or API platform makes the button open the branded site. The Android platform shows a platform
 * message and makes the button open the store's subscriptions page. Any other platform shows the
 * message and hides the button. The screen analytics event is sent after this setup. Both views
 * are nullable and used through let, so a missing view just skips its step.
 */
package tv.vhx.ui.subscription

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.extension.lazyBind
import tv.vhx.util.Branded
import tv.vhx.util.Device

class ManageSubscriptionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
            = inflater.inflate(R.layout.fragment_manage_subscriptions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val platform = VHXApplication.preferences.subscriptionPlatform
        if (platform == null || platform == SubscriptionPlatform.WEB.platform || platform == SubscriptionPlatform.API.platform) {
            manageSubscriptionButton?.let {
                setupClickToOpen(it, SITE_DOMAIN_URI)
            }
        } else if (platform == SubscriptionPlatform.ANDROID.platform) {
            manageSubscriptionMessage?.let {
                setupTextForPlaform(it, platform)
            }

            manageSubscriptionButton?.let {
                setupClickToOpen(it, GOOGLE_PLAY_SUBS_URI)
            }
        } else {
            manageSubscriptionMessage?.let {
                setupTextForPlaform(it, platform)
            }

            manageSubscriptionButton?.let {
                // INVISIBLE hides the button but keeps its space, so the message layout does not
                // shift.
                it.visibility = View.INVISIBLE
            }
        }

        AnalyticsClient.sendScreenEvent(Screen.SETTINGS_MANAGE_SUBSCRIPTION)
    }

    private fun setupTextForPlaform(view: TextView, platform: String) {
        // Inserts the raw platform string into the localized message template.
        view.text = String.format(getString(R.string.settings_manage_subscription_platforms_message_text), platform)
    }

    private fun setupClickToOpen(view: View, uri: String) {
        // Each tap on mobile disables the view for 1000 ms before starting the browser or store
        // intent, so a double tap does not open it twice.
        val timerDelayInMillis = TimeUnit.SECONDS.toMillis(1)
        view.setOnClickListener {
            if (Device.isMobile) {
                view.isClickable = false
                view.postDelayed({ view.isClickable = true }, timerDelayInMillis)
            }
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }
    }

    private val manageSubscriptionButton: View? by lazyBind(R.id.manage_subscription_button)

    private val manageSubscriptionMessage: TextView? by lazyBind(R.id.manage_subscription_message)

    companion object {

        const val GOOGLE_PLAY_SUBS_URI = "https://play.google.com/store/account/subscriptions"

        val SITE_DOMAIN_URI = "https://${Branded.siteDomain}"
    }
}
