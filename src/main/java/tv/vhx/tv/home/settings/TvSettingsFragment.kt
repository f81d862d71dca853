package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.RestoreStepFragment

/**
 * The settings page of the TV home: the main settings grid, and restoring a store purchase from
 * it. A customer found for the receipt is signed in and the app restarts; a receipt with no
 * customer leads to creating an account.
 */
class TvSettingsFragment : RestoreStepFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter<Fragment>(this)

    override val screen: Screen get() = Screen.SETTINGS

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> = mainFragmentAdapter

    override fun createContentView(container: ViewGroup) {
        // Added only once: after re-creation the restored grid is kept, not replaced.
        if (childFragmentManager.findFragmentById(container.id) == null) {
            childFragmentManager.beginTransaction().replace(container.id, TvSettingsGridFragment()).commit()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing is loaded here, so the browse host is told at once that the page is ready.
        mainFragmentAdapter.fragmentHost?.notifyViewCreated(mainFragmentAdapter)
        mainFragmentAdapter.fragmentHost?.notifyDataReady(mainFragmentAdapter)
    }

    fun restorePurchase() = verifyPurchase()

    override fun onCustomerAssociatedFound(customer: CustomerWithOAuth) {
        // The customer is signed in and the customer live data cleared before the app restarts;
        // without an activity there is no restart.
        authViewModel.signCustomerIn(customer)
        AccessApiClient.customerLiveData.value = null
        activity?.let { VHXApplication.restart(it) }
    }

    /**
     * A receipt with no customer leads to the sign-up step of the auth gate.
     */
    override fun onNoCustomerAssociatedFound() {
        (activity as? TvHomeActivity)?.navigateToFragment(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP))
    }
}
