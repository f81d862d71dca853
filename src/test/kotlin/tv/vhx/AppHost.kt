package tv.vhx

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Single
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.server.LocalApiServer
import stubs.server.long
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.video.playback.VHXPlayerService
import java.io.File
import java.time.Duration

/**
 * Plays the host's part for tests and the start command (classes under @LazyApplication(ON)):
 * starts the local API server, saves the app's base-URL setting as a device would have it before
 * the app starts, lets Robolectric create the application from the manifest, binds the player
 * service as the system would, and gives media files their videos' lengths.
 */
object AppHost {
    lateinit var server: LocalApiServer
        private set

    fun start(): Application {
        // Tests of one JVM share the app's statics (RestClient, OttClient … built on the first
        // start): a later test gets a fresh server on the same port, so that they still reach it.
        val port = if (::server.isInitialized) server.url.trimEnd('/').substringAfterLast(':').toInt().also { server.stop() } else 0
        // Port 0 on the first start lets the server pick a free one.
        server = LocalApiServer.start(port = port)
        // The preferences file must exist before getApplication creates the app, so that the app
        // reads this base URL when it starts.
        val dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("tv.vhx-dataDir").toFile()
        File(dataDir, "shared_prefs").mkdirs()
        File(dataDir, "shared_prefs/tv.vhx.preferences.xml").writeText(
            "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n" +
                "<string name=\"base_url\">${server.url.trimEnd('/')}</string>\n</map>\n"
        )
        val app = RuntimeEnvironment.getApplication()
        // Binding to the player service from the app returns this instance's binder, as the system
        // would.
        val service = Robolectric.setupService(VHXPlayerService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VHXPlayerService::class.java), service.onBind(Intent(app, VHXPlayerService::class.java))
        )
        // The length is in milliseconds; the second value is the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(mediaLength(it), 0) }
        return app
    }

    /**
     * Reads Robolectric's private field that holds the media's URI string.
     */
    private val dataSource = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }

    /** A stream's media is as long as its video on the server (a minute where the server gives no length). */
    private fun mediaLength(media: DataSource): Int {
        // A URI containing "/media/42" gives video 42; without such a part there is no video.
        val videoId = Regex("/media/(\\d+)").find(dataSource.get(media) as String)?.groupValues?.get(1)?.toLong()
        val seconds = videoId?.let { server.state.find("videos", it) }?.getAsJsonObject("duration")?.long("seconds")
        // 95 seconds gives 95000 ms; a missing, zero or negative length gives 60000.
        return seconds?.takeIf { it > 0 }?.toInt()?.times(1000) ?: 60_000
    }

    /** Runs the main looper and lets background work (the local server, Rx io threads) finish. */
    fun idle(times: Int = 10) = repeat(times) {
        // Advances the looper's clock by 100 ms and runs what falls due; the sleep gives real
        // threads time to post results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }

    /** Idles until [condition] holds; fails after [seconds]. */
    fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
        // Wall time, not the looper's clock, which idle advances faster.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            // Fails with IllegalStateException once the time is up.
            check(System.currentTimeMillis() < end) { "condition not met within $seconds s" }
            idle(1)
        }
    }

    /** The value of [single], idling the main looper while it runs. */
    fun <T : Any> await(single: Single<T>, seconds: Int = 10): T {
        var result: Result<T>? = null
        single.subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        waitUntil(seconds) { result != null }
        // Rethrows the error the single failed with.
        return result!!.getOrThrow()
    }

    /** The activity's fragments and, depth first, the fragments of each. */
    fun fragments(activity: FragmentActivity): List<Fragment> = tree(activity.supportFragmentManager.fragments)

    /**
     * Each fragment comes before its children.
     */
    private fun tree(list: List<Fragment>): List<Fragment> = list.flatMap { listOf(it) + tree(it.childFragmentManager.fragments) }

    /** A QA user's stored server, for which the settings offer their QA rows; the API calls still reach the local server. */
    fun storeQaServer() {
        // Calls still go to the local server while the stored URL looks like a QA one.
        RestClient.TEST_URL = server.url.trimEnd('/')
        VHXApplication.preferences.baseUrl = RestClient.QA_SERVER.format(1)
    }

    /** Signs a stored customer in as the password step and the auth gate do (token, then permissions). */
    fun signIn(email: String = "viewer@example.com", password: String = "watch-1234") {
        VHXApplication.preferences.subscriptionEmail = email
        // The token first; permissions are asked for only after it succeeds.
        await(AuthViewModel().authenticate(password))
        await(AccessApiClient.updateUserPermissions())
    }
}
