/*
 * Builds the empty-library step screen and plugs it into a leanback browse host. createContentView
 * picks the title, description and button from whether the user is logged in, and the button sends
 * its click to TvHomeActivity. onViewCreated then reports the view as created and its data as
 * ready, both at once, because the page has nothing to load.
 */
package tv.vhx.tv.home.library

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * The library page when it has nothing to show: a signed-in user is sent exploring, a signed-out
 * one is offered to sign in.
 */
class TvLibraryEmptyFragment : StepFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    /**
     * Handed to BrowseSupportFragment through getMainFragmentAdapter. fragmentHost may still be
     * null, so the notifications below use safe calls.
     */
    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter<Fragment>(this)

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> = mainFragmentAdapter

    override fun createContentView(container: ViewGroup) {
        // Read once per built view. The click listener captures this value, so the button acts on
        // the login state from when the view was built.
        val loggedIn = VHXApplication.preferences.isLoggedIn
        title = getString(R.string.tv_library_empty_title_text)
        description = getString(if (loggedIn) R.string.library_empty_state_my_list_text else R.string.library_empty_state_sign_in_text)
        container.addView(Button(container.context).apply {
            setText(if (loggedIn) R.string.library_empty_state_explore_button else R.string.subscription_sign_in_button)
            setOnClickListener {
                // Under any other activity, the click does nothing.
                val home = activity as? TvHomeActivity ?: return@setOnClickListener
                if (loggedIn) {
                    home.showBrowse()
                } else {
                    home.navigateToFragment(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN))
                }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainFragmentAdapter.fragmentHost?.notifyViewCreated(mainFragmentAdapter)
        mainFragmentAdapter.fragmentHost?.notifyDataReady(mainFragmentAdapter)
    }
}
