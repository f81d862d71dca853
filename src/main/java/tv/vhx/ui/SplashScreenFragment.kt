package tv.vhx.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import tv.vhx.R

/**
 * The launch screen: the app's name over the brand background. HomeActivity adds it at start in
 * the gate container and pops it once the splash duration has passed.
 */
class SplashScreenFragment : Fragment() {

    /**
     * Not attached here; the fragment manager adds the view to its container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_splash_screen, container, false)
}
