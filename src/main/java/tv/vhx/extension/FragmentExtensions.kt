package tv.vhx.extension

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.tv.TvErrorFragment

/**
 * The lookup is deferred until first use. Before the fragment has a view, findViewById gets a null
 * view and returns null.
 */
fun <T : View> Fragment.lazyBind(resourceId: Int): LazyBinder<T> = LazyBinder({view?.findViewById(it)}, resourceId)

inline fun <T : View> Fragment.scheduleStartPostponedTransition(sharedElement: T) {
    sharedElement.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // The listener removes itself first, so the postponed transition starts only once, on
            // the first pre-draw.
            sharedElement.viewTreeObserver.removeOnPreDrawListener(this)
            startPostponedEnterTransition()
            return true
        }
    })
}

/**
 * Whether app currently is on PiP mode. Always false for API levels lower than O.
 */
fun Fragment.isInPictureInPictureMode(): Boolean {
    // The version check comes first, because the Activity property needs API level 26 (Android O)
    // or higher.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity?.isInPictureInPictureMode == true
}

/**
 * Displays an error fragment on the specified [container]
 */
fun Fragment.showErrorFragment(
    container: Int,
    fragmentManager: FragmentManager? = null,
    customizationBlock: TvErrorFragment.() -> Unit = {},
    retryAction: () -> Unit = {}
) {
    // When no manager is given, the fragment's child manager is used.
    val manager: FragmentManager = fragmentManager ?: childFragmentManager
    // An existing error fragment is reused. Its retry action is updated, but customizationBlock is
    // applied only to a new instance.
    val errorFragment: TvErrorFragment? = (manager.fragments.firstOrNull { it is TvErrorFragment } as? TvErrorFragment)?.apply {
        stopLoading()
        setRetryAction(retryAction)
    }
    (errorFragment ?: TvErrorFragment.newInstance(retryAction).apply(customizationBlock))
        .also { fragment ->
            manager.beginTransaction()
                .replace(container, fragment)
                .setReorderingAllowed(true)
                .commit()
        }
}

/**
 * Removes TvErrorFragment from [fragmentManager], or replaces it with [replacement] when one is given.
 */
fun Fragment.removeErrorFragment(
    replacement: Fragment? = this,
    fragmentManager: FragmentManager? = null
) {
    val manager: FragmentManager = fragmentManager ?: childFragmentManager
    // The last error fragment is taken, so the most recently added one wins when several exist.
    val lastErrorFragment: Fragment? = manager.fragments.lastOrNull { it is TvErrorFragment }
    (lastErrorFragment as? TvErrorFragment)?.apply {
        stopLoading()
    }
    lastErrorFragment?.takeIf {
        // Only an added, visible error fragment is swapped out. Otherwise only its loading is
        // stopped.
        it.isAdded && it.isVisible
    }?.also { errorFragment ->
        manager.beginTransaction().apply {
            replacement?.also { thisFragment ->
                // Reuse the container the error fragment is shown in
                replace((errorFragment.view?.parent as? ViewGroup)?.id ?: 0, thisFragment)
            } ?: remove(errorFragment)
            setReorderingAllowed(true)
        }.commit()
    }
}

/**
 * Avoids IllegalStateException from [FragmentManager.popBackStack] being
 * called after onSaveInstanceState.
 *
 * Invokes [FragmentManager.popBackStack]
 *
 * @param logError [Boolean] switch to turn on/off error logging.
 *                           True/logging on by default.
 * @return [Boolean] True if popBackStack succeeded; false if the state was already saved or an exception occurred.
 */
fun FragmentManager.popBackStackAllowingStateLoss(
    logError: Boolean = true
): Boolean {
    // After the state is saved, popBackStack is never called. An exception is created instead so
    // the failure is logged and false is returned.
    val e = if (!this.isStateSaved) {
        runCatching { popBackStack() }.exceptionOrNull()
    } else {
        IllegalStateException("Tried to invoke popBackStack after onSaveInstanceState")
    }
    // Errors are printed and logged only when logError is true. The return value does not depend
    // on that flag.
    if (logError && e != null) {
        e.printStackTrace()
        AnalyticsClient.logException(e)
    }
    return e == null
}
