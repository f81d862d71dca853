package tv.vhx.ui.access

import android.view.View
import tv.vhx.VHXApplication
import tv.vhx.video.HideAfterFadeOutRunnable
import tv.vhx.video.PlayerClickReenableRunnable

// The actions of the gate's nav buttons. Re-enabling a click and hiding after a fade-out are the
// player's own runnables.

internal typealias ReenableClickBack = PlayerClickReenableRunnable
internal typealias ReenableClickClose = PlayerClickReenableRunnable
internal typealias ReenableClickFinishLater = PlayerClickReenableRunnable
internal typealias ShowNavButtonEnd = PlayerClickReenableRunnable
internal typealias HideNavButtonEnd = HideAfterFadeOutRunnable

/** Makes the nav button visible as its fade-in starts. */
internal class FadeInStart(private val view: View) : Runnable {
    override fun run() {
        view.visibility = View.VISIBLE
    }
}

/** Signs the user out of a gate (after an association failed) and starts the app again. */
internal class SignOutClickListener(private val button: View, private val delay: Long, private val gate: GateFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        // The button takes no clicks until PlayerClickReenableRunnable, posted after delay,
        // re-enables it, so a quick second tap does not sign out twice.
        button.isClickable = false
        button.postDelayed(PlayerClickReenableRunnable(button), delay)
        // Without an attached activity there is nothing to restart, so nothing is signed out
        // either.
        val activity = gate.activity ?: return
        // When the gate has no home activity, the app signs out itself and restarts from this
        // activity.
        gate.homeActivity?.signOut() ?: run {
            VHXApplication.signOut()
            VHXApplication.restart(activity)
        }
    }
}
