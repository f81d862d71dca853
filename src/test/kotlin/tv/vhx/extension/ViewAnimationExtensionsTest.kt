package tv.vhx.extension

import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ViewAnimationExtensionsTest {
    @Test
    fun fadeOutHidesAndFadeInShows() {
        val view = View(RuntimeEnvironment.getApplication())
        view.fadeOut(duration = 10)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertEquals(View.GONE, view.visibility)
        view.fadeIn(duration = 10)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(1f, view.alpha)
    }
}
