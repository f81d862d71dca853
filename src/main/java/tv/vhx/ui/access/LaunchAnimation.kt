package tv.vhx.ui.access

import androidx.fragment.app.FragmentTransaction
import tv.vhx.R

/** How a gate or a step comes in and goes out: enter, exit, pop enter, pop exit. */
enum class LaunchAnimation(val animationArray: IntArray) {
    FADE(intArrayOf(R.anim.fade_in, 0, 0, R.anim.fade_out)),
    GATE(intArrayOf(R.anim.fade_in_fast, R.anim.fade_out_fast, R.anim.fade_in_fast, R.anim.fade_out_fast)),
    SLIDE(intArrayOf(R.anim.push_up_in, 0, 0, R.anim.push_down_out));

    /**
     * The array order is enter, exit, pop enter, pop exit; a 0 means that change is not animated.
     */
    fun applyToTransaction(fragmentTransaction: FragmentTransaction) {
        fragmentTransaction.setCustomAnimations(animationArray[0], animationArray[1], animationArray[2], animationArray[3])
    }
}
