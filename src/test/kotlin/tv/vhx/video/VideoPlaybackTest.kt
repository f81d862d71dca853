/*
 * Runs the video screen end to end in a HomeActivity that Robolectric builds inside start().
 * Before building it, start() clears stored play states, hooks the media player and calls
 * AppHost.signIn. ShadowMediaPlayer gives each new player the MediaInfo that media returns for its
 * index and records its source, so a test can script buffering, errors or stalls per player and
 * check which stream was opened. Playback time moves with the main looper's idleFor, and playTo
 * works out each step from the player's own timecode. Assertions read the detail fragment's views,
 * the server's play_states rows and the app's preferences.
 */
package tv.vhx.video

import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.video.OttStreamProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import stubs.server.long
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import java.time.Duration
import kotlin.concurrent.thread

/**
 * Jobs V1–V5 from the app's start: a subscribed viewer opens videos from Browse; Robolectric's
 * MediaPlayer plays the stream the local server gives, driven by the main looper's clock.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class VideoPlaybackTest {
    /**
     * Set in start(); any helper that reaches activity before then throws, because the lateinit is
     * still unset.
     */
    private lateinit var controller: ActivityController<HomeActivity>
    private val activity get() = controller.get()
    /**
     * Sources in the order players received them; a source's index is the n that media was called
     * with.
     */
    private val sources = mutableListOf<DataSource>()
    /** The media the n-th player (0-based) is given. */
    private var media: (Int) -> MediaInfo = { MediaInfo(60_000, 0) }

    @Before
    fun resetQuality() {
        // forceSdQuality is set on the class rather than an instance, so a true left by the SD
        // fallback test would otherwise carry into later tests.
        OttStreamProvider.forceSdQuality = false
    }

    private fun start(beforeLaunch: () -> Unit = {}) {
        AppHost.start()
        // The tests of a class share the app's files: a play state an earlier test kept offline
        // would set where the video starts.
        thread { VHXApplication.offlineContentDatabase.playStates().deleteAll() }.join()
        // sources.size - 1 is the index of the source just added: the first player gets media(0),
        // a retry gets media(1), and so on.
        ShadowMediaPlayer.setMediaInfoProvider { source -> sources += source; media(sources.size - 1) }
        AppHost.signIn()
        // Runs after sign-in but before the activity exists, so server data changed here is
        // already in place when the first screen loads.
        beforeLaunch()
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        AppHost.idle(20)
    }

    /**
     * Depth-first search in child order over the whole tree; returns the first shown TextView
     * whose text equals text exactly, or null.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.isShown && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun tap(text: String) {
        var view = find(activity.window.decorView, text) ?: error("no \"$text\" on screen")
        // Climbs from the label to the nearest ancestor with a click listener. If no such ancestor
        // exists, the climb reaches the decor view, whose parent is not a View, and the cast
        // throws.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        AppHost.idle()
    }

    private fun tap(id: Int) {
        view<View>(id).performClick()
        AppHost.idle()
    }

    /**
     * Null whenever no fragment is attached under VideoDetailFragment.TAG; the dismiss tests
     * assert exactly that.
     */
    private fun detail() = activity.supportFragmentManager.findFragmentByTag(VideoDetailFragment.TAG) as VideoDetailFragment?
    private fun <T : View> view(id: Int): T = detail()!!.requireView().findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun player() = activity.currentPlayer
    /**
     * The URL a player should receive: for example, stream(201, "-sd") is the server's URL
     * followed by media/201-sd.mp4.
     */
    private fun stream(id: Long, quality: String = "") = DataSource.toDataSource(AppHost.server.url + "media/$id$quality.mp4")

    private fun openAndPlay(title: String, id: Long) {
        tap(title)
        // Requires both playing and the last source being this video's full-quality stream, so a
        // player still running the previous video does not satisfy it.
        AppHost.waitUntil { player()?.isPlaying == true && sources.lastOrNull() == stream(id) }
    }

    /** Moves the clock until the playback position reaches [millis]. */
    private fun playTo(millis: Long) {
        // The clock advances by the remaining distance: at timecode 10,000 ms, playTo(20_500)
        // idles 10,500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis - player()!!.currentTimecode))
    }

    private fun playState(videoId: Long): Long? = synchronized(AppHost.server.state) {
        // The last matching row is the newest report. Its timecode is in seconds: positions of
        // 10,500 ms and 20,500 ms are expected to store 10 and 20.
        AppHost.server.state.objects("play_states").lastOrNull { it.long("video_id") == videoId }?.long("timecode")
    }

    /**
     * Read from the app's own preferences file under video_views_<id>; a missing key counts as 0.
     */
    private fun views(videoId: Long) =
        RuntimeEnvironment.getApplication().getSharedPreferences("tv.vhx.preferences", 0).getInt("video_views_$videoId", 0)

    private fun scrollToEnd(id: Int) = (find(activity.window.decorView, id) as RecyclerView).let {
        // Scrolling to the last adapter position brings rows beyond the first screen into the
        // tree, so text search can find them.
        it.scrollToPosition(it.adapter!!.itemCount - 1)
        AppHost.idle()
    }

    /**
     * Unlike the text search, findViewById also matches views that are not shown.
     */
    private fun find(view: View, id: Int): View? = view.findViewById(id)

    /** Swipes the featured row of Browse to its [position]. */
    private fun featured(position: Int) {
        (find(activity.window.decorView, R.id.featured_collection_view) as RecyclerView).scrollToPosition(position)
        AppHost.idle()
    }

    // V1
    @Test
    fun videoOpensFromBrowseWithItsDetailsAndLoadsTheNextInPlace() {
        start()
        openAndPlay("The First Climb", 201)
        val screen = detail()
        assertEquals("The First Climb", text(R.id.video_info_title))
        assertTrue(text(R.id.video_info_subtitle).startsWith("Season 1, Episode 1"))
        assertEquals(View.VISIBLE, view<View>(R.id.video_thumbnail).visibility)
        // Besides its title, the opened screen must show the Up Next and Comments headings, the
        // next video Storm Front and the comment "What a view!".
        listOf("Up Next", "Comments", "Storm Front", "What a view!").forEach { assertTrue(it, find(activity.window.decorView, it) != null) }

        openAndPlay("Storm Front", 202)
        // The next video loads into the same fragment instance instead of a new one.
        assertSame(screen, detail())
        assertEquals("Storm Front", text(R.id.video_info_title))
    }

    // V2
    @Test
    fun playbackBuffersReportsPlayStateEveryTenSecondsAndCountsOneView() {
        // Every player gets a 60 s clip that stalls for 3 s starting at 25 s.
        media = { MediaInfo(60_000, 0).apply { scheduleBufferUnderrunAtOffset(25_000, 3_000) } }
        start()
        openAndPlay("The First Climb", 201)
        playTo(10_500)
        // Play state is reported every 10 s: a position of 10.5 s must be stored as 10, and 20.5 s
        // as 20.
        AppHost.waitUntil { playState(201) == 10L }
        playTo(20_500)
        AppHost.waitUntil { playState(201) == 20L }

        // 25.2 s falls inside the 3 s stall, so the buffering bar must show; idling 4 s more
        // carries past the stall's end, so the bar must go.
        playTo(25_200)
        assertEquals(View.VISIBLE, view<View>(R.id.buffering_progress_bar).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(view<View>(R.id.buffering_progress_bar).visibility != View.VISIBLE)

        playTo(50_000)
        AppHost.idle(5)
        // No view is counted at 50 s of 60, and exactly one by 58 s, so the counting point lies
        // between the two.
        assertEquals(0, views(201))
        playTo(58_000)
        AppHost.idle(5)
        assertEquals(1, views(201))
    }

    @Test
    fun playbackThatDoesNotStartTimesOut() {
        // A preparation delay of -1 makes the player never finish preparing, so playback cannot
        // start.
        media = { MediaInfo(60_000, -1) }
        start()
        tap("The First Climb")
        AppHost.waitUntil { sources.isNotEmpty() }
        assertFalse(view<View>(R.id.video_error_view).isShown)
        // The error view is hidden right after the source is set and must show once 16 s of clock
        // have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertTrue(view<View>(R.id.video_error_view).isShown)
    }

    @Test
    fun decryptionErrorFallsBackToSdOnceThenShowsTheError() {
        // Players 0 and 1 fail with extra code -2001, at 20,000 ms and 20,000 + 1 × 10,000 =
        // 30,000 ms; any later player plays without errors.
        media = { n -> MediaInfo(60_000, 0).apply { if (n < 2) scheduleErrorAtOffset(20_000 + n * 10_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, -2001) } }
        start()
        openAndPlay("The First Climb", 201)
        playTo(20_500)
        // The first error must bring a second source at SD quality, resumed no earlier than 19 s
        // and showing no error view.
        AppHost.waitUntil { sources.size == 2 && player()?.isPlaying == true }
        assertTrue(OttStreamProvider.forceSdQuality)
        assertEquals(stream(201, "-sd"), sources[1])
        assertTrue(player()!!.currentTimecode >= 19_000)
        assertFalse(view<View>(R.id.video_error_view).isShown)

        // The SD player's own error at 30 s is not retried: a dialog shows, and once it is
        // dismissed the error view stays.
        playTo(30_500)
        AppHost.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        AppHost.idle()
        assertTrue(view<View>(R.id.video_error_view).isShown)
    }

    @Test
    fun pendingAndEndedLiveEventsShowTheirMessage() {
        // Sets the live video's status on the server under the state's lock, so it can be changed
        // both before launch and between openings.
        val live = { status: String -> synchronized(AppHost.server.state) { AppHost.server.state.find("videos", 206)!!.addProperty("live_status", status) } }
        // The pending status and its scheduled time are written before the activity exists; the
        // shown message must start with Scheduled for.
        start { live("pending"); AppHost.server.state.find("videos", 206)!!.addProperty("scheduled_at", "2030-06-01T18:00:00Z") }
        // The live video sits at the end of the Browse list and has to be scrolled into the tree
        // before it can be tapped.
        scrollToEnd(R.id.browse_list)
        tap("Live: Summit Cam")
        AppHost.waitUntil { player()?.controls != null && text(R.id.controls_live_message).isNotEmpty() }
        assertTrue(text(R.id.controls_live_message).startsWith("Scheduled for"))
        assertEquals(View.VISIBLE, view<View>(R.id.controls_live_message).visibility)

        activity.onBackPressed()
        AppHost.idle()
        assertNull(detail())
        // The status becomes ended only after the screen is closed, so reopening it must show the
        // new state, Event ended.
        live("ended")
        tap("Live: Summit Cam")
        AppHost.waitUntil { player()?.controls != null && text(R.id.controls_live_message).isNotEmpty() }
        assertEquals("Event ended", text(R.id.controls_live_message))
    }

    // V3
    @Test
    fun pickedSubtitlesShowAndAreRememberedForTheVideo() {
        start()
        openAndPlay("The First Climb", 201)
        val cue = "The first climb of the season."
        fun subtitlesDialog(): AlertDialog {
            tap(R.id.controls_subtitles_button)
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        tap(R.id.controls_play_pause_button)
        // Playback is paused, then row 1 of the subtitles dialog is clicked as position 1, id 1;
        // playing again must bring the cue text on screen.
        subtitlesDialog().listView.let { it.performItemClick(it.getChildAt(1), 1, 1) }
        AppHost.idle()
        tap(R.id.controls_play_pause_button)
        AppHost.waitUntil { find(activity.window.decorView, cue) != null }

        activity.onBackPressed()
        AppHost.idle()
        assertNull(detail())
        // Browse's featured row is scrolled back to its first position so The First Climb can be
        // tapped again.
        featured(0)
        openAndPlay("The First Climb", 201)
        AppHost.waitUntil { find(activity.window.decorView, cue) != null }
        // On reopening, the cue shows without any new pick, and the dialog has row 1 checked.
        assertEquals(1, subtitlesDialog().listView.checkedItemPosition)
    }

    // V4
    @Test
    fun nextVideoStartsAtTheEndAndNextAndPreviousWork() {
        start()
        openAndPlay("The First Climb", 201)
        // At 55.2 s of a 60 s clip, 4.8 s remain and the popup reads 5 seconds; at 59.2 s, 0.8 s
        // remain and it reads 1 second.
        playTo(55_200)
        val popup = view<View>(R.id.controls_continuous_popup)
        assertEquals(View.VISIBLE, popup.visibility)
        assertEquals("River Run", text(R.id.continuous_popup_title))
        assertEquals("Up next in 5 seconds", text(R.id.continuous_popup_description))
        playTo(59_200)
        assertEquals("Up next in 1 second", text(R.id.continuous_popup_description))

        // Idling 2 s more runs past the end, so River Run (205) must start without any tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        AppHost.waitUntil { text(R.id.video_info_title) == "River Run" && player()?.isPlaying == true && sources.last() == stream(205) }
        // Once the finished video has moved on, its stored play state becomes 0.
        AppHost.waitUntil { playState(201) == 0L }

        // The player container is tapped before each of the previous and next buttons.
        tap(R.id.video_player_container)
        tap(R.id.controls_previous_button)
        AppHost.waitUntil { text(R.id.video_info_title) == "The First Climb" && player()?.isPlaying == true && sources.last() == stream(201) }
        tap(R.id.video_player_container)
        tap(R.id.controls_next_button)
        AppHost.waitUntil { text(R.id.video_info_title) == "River Run" && player()?.isPlaying == true && sources.last() == stream(205) }
    }

    // V5
    @Test
    fun playerCollapsesExpandsAndIsDismissed() {
        start()
        openAndPlay("The First Climb", 201)
        // Clicks the first clickable span of the tags text; getSpans()[0] throws if the text has
        // none. The click must collapse the screen and pause playback.
        val tagLink = { (view<TextView>(R.id.tags_metadata).text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java)[0] }.onClick(view(R.id.tags_metadata)); AppHost.idle() }
        tagLink()
        assertTrue(detail()!!.isCollapsed())
        assertEquals(View.VISIBLE, view<View>(R.id.collapsed_info_container).visibility)
        assertFalse(player()!!.isPlaying)

        tap(R.id.collapsed_info_container)
        assertFalse(detail()!!.isCollapsed())
        assertEquals(View.VISIBLE, view<View>(R.id.video_info_container).visibility)
        assertTrue(player()!!.isPlaying)

        tagLink()
        // Closing from the collapsed bar leaves the screen not collapsed, hides the bar and stops
        // playback; back then removes both the fragment and the player.
        tap(R.id.collapsed_close_button)
        assertFalse(detail()!!.isCollapsed())
        assertEquals(View.GONE, view<View>(R.id.collapsed_info_container).visibility)
        assertFalse(player()!!.isPlaying)
        activity.onBackPressed()
        AppHost.idle()
        assertNull(detail())
        assertNull(player())
    }

    @Test
    fun fullscreenFollowsRotationAndPictureInPictureKeepsPlaying() {
        start()
        openAndPlay("The First Climb", 201)
        tap(R.id.controls_fullscreen_button)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // Each pair of setQualifiers and configurationChange stands for a rotation: landscape
        // hides the info container, and portrait shows it again.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        AppHost.idle()
        assertEquals(View.GONE, view<View>(R.id.video_info_container).visibility)
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        AppHost.idle()
        assertEquals(View.VISIBLE, view<View>(R.id.video_info_container).visibility)
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        AppHost.idle()
        assertEquals(View.GONE, view<View>(R.id.video_info_container).visibility)

        // Back exits fullscreen instead of closing the screen, and it drops the landscape
        // orientation request.
        activity.onBackPressed()
        AppHost.idle()
        assertEquals(View.VISIBLE, view<View>(R.id.video_info_container).visibility)
        assertTrue(activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)

        // userLeaving must put the activity into picture-in-picture. The mode change is delivered
        // by hand and the activity paused, with the top bar hidden and the player still playing
        // until resume and the mode's end bring the bar back.
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        controller.pause()
        AppHost.idle()
        assertEquals(View.INVISIBLE, view<View>(R.id.video_top_bar).visibility)
        assertEquals(View.GONE, view<View>(R.id.video_info_container).visibility)
        assertTrue(player()!!.isPlaying)
        controller.resume()
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        AppHost.idle()
        assertEquals(View.VISIBLE, view<View>(R.id.video_top_bar).visibility)
    }

    @Test
    fun trailerPlaysInFixedFullscreenAndClosesAtItsEnd() {
        start()
        // The trailer is reached through the third featured item, at position 2.
        featured(2)
        tap("Trailer")
        AppHost.waitUntil { player()?.isPlaying == true && sources.lastOrNull() == stream(207) }
        AppHost.idle(10)
        assertEquals(View.GONE, view<View>(R.id.video_info_container).visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.GONE, view<View>(R.id.controls_fullscreen_button).visibility)

        // Moving past the end of the 60 s trailer removes both the detail fragment and the player.
        playTo(59_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        AppHost.idle()
        assertNull(detail())
        assertNull(player())
    }
}
