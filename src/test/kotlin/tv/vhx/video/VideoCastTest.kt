package tv.vhx.video

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import tv.vhx.AppHost
import tv.vhx.video.PhoneUser.tap

/** V10: where Play services are missing, as under Robolectric, videos play on the device. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class VideoCastTest {

    @Test
    fun withoutPlayServicesTheVideoPlaysLocally() {
        val home = PhoneUser.launch()
        home.tap("The First Climb")
        AppHost.waitUntil { home.currentPlayer?.isPlaying == true }
        var castManagerGiven = false
        home.requestCastManager { castManagerGiven = true }
        assertFalse(castManagerGiven)
        assertFalse(home.currentPlayer!!.isCasting())
        assertTrue(home.currentPlayer!!.isPlaying)
    }
}
