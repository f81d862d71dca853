/*
 * Checks the phone video screen's error and access branches: a stream error that a retry clears, a
 * locked video that opens the subscription gate, a rental that leaves the screen for a purchase
 * dialog, and a signed-out watchlist tap that takes effect after sign-in. Each test launches the
 * home through PhoneUser or AccessUser, opens a title by its text and waits on views, fragments or
 * the stub server's watchlist.
 */
package tv.vhx.video

import android.media.MediaPlayer
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.access.AccessUser
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.video.PhoneUser.fragments
import tv.vhx.video.PhoneUser.tap
import tv.vhx.video.PhoneUser.tapAction

/** V7: errors and access on the video screen. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class VideoAccessTest {

    @Test
    fun streamErrorShowsErrorViewAndRetryPlays() {
        val home = PhoneUser.launch()
        // The media info provider reads `failing` each time media is prepared, so clearing it
        // before the retry gives the next player media without the error.
        var failing = true
        // Robolectric's player runs only the events after its position: the error comes 1 s in.
        ShadowMediaPlayer.setMediaInfoProvider {
            ShadowMediaPlayer.MediaInfo(60_000, 0).apply { if (failing) scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO) }
        }
        home.tap("The First Climb")
        val errorView = home.findViewById<VideoErrorView>(R.id.video_error_view)
        AppHost.waitUntil { errorView.isShown }
        // An IO media error is expected to map to the generic error type.
        assertEquals(VideoErrorView.ErrorType.GENERIC, errorView.errorType)

        failing = false
        errorView.action.performClick()
        AppHost.waitUntil { home.currentPlayer?.isPlaying == true }
        // The extra idle lets the error view be hidden once playback has started.
        AppHost.idle()
        assertFalse(errorView.isShown)
    }

    @Test
    fun lockedVideoAsksForSubscription() {
        val home = PhoneUser.launch("guest@example.com", "guest-1234")
        home.tap("The First Climb")
        home.findViewById<View>(R.id.play_button).performClick()
        AppHost.waitUntil { home.fragments().any { it is SubscriptionGateFragment } }
        // The gate opens instead of playback, so the player is not playing.
        assertFalse(home.currentPlayer?.isPlaying == true)
    }

    @Test
    fun rentalVideoOpensThePurchase() {
        val home = PhoneUser.launch("guest@example.com", "guest-1234")
        // Scrolls the featured list to position 2 so that The Long Descent's tile is laid out and
        // shown, since `tap` finds only shown views.
        home.findViewById<RecyclerView>(R.id.featured_collection_view).scrollToPosition(2)
        AppHost.idle()
        home.tap("The Long Descent")
        AppHost.idle(20)
        // The title appears more than once, so the id picks the item-title view.
        home.tap("The Long Descent", R.id.item_title)
        AppHost.idle(10)
        home.findViewById<View>(R.id.play_button).performClick()
        // Play on a rental leaves the video screen, and a dialog is showing in its place.
        AppHost.waitUntil { home.fragments().none { it is VideoDetailFragment } }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /** A signed-out viewer's watchlist tap opens the sign-in gate; once signed in, the video is added. */
    @Test
    fun signedOutWatchlistTapIsDoneAfterSignIn() {
        AppHost.start()
        val home = AccessUser.launchPhone()
        AccessUser.press(R.id.start_browse_button)
        home.tap("The First Climb")
        AppHost.idle(20)
        // While signed out, the watchlist tap leads to the sign-in gate instead of adding the
        // video.
        home.tapAction(R.id.menu_watchlist)
        AccessUser.click(AccessUser.string(R.string.subscription_sign_in_button))
        AccessUser.type(R.id.signin_email, "viewer@example.com")
        AccessUser.press(R.id.signin_login)
        AccessUser.type(R.id.sign_in_password_field, "watch-1234")
        AccessUser.press(R.id.sign_in_password_continue)
        // Passes only once the server holds a watchlist row for customer 1001 and item 201, so the
        // tap made while signed out was carried out after sign-in.
        AppHost.waitUntil {
            AppHost.server.state.objects("watchlist").any { it.get("customer_id").asLong == 1001L && it.get("item_id").asLong == 201L }
        }
    }
}
