package tv.vhx

import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient

/**
 * Tells UI tests when the app is busy: while a counted task runs (between [increment] and
 * [decrement]) or while a registered HTTP client has calls in flight.
 */
object EspressoIdlingResource {

    private val counter = AtomicInteger()
    /**
     * A plain map, so every access is synchronized on the map itself.
     */
    private val httpClients = mutableMapOf<String, OkHttpClient>()

    val isIdleNow: Boolean
        get() = counter.get() == 0 && synchronized(httpClients) {
            httpClients.values.all { it.dispatcher.runningCallsCount() == 0 }
        }

    fun increment() {
        counter.incrementAndGet()
    }

    /** Never goes below zero, so an extra decrement cannot hide a later busy period. */
    fun decrement() {
        while (true) {
            val count = counter.get()
            // A lost compareAndSet race retries with the fresh count.
            if (count == 0 || counter.compareAndSet(count, count - 1)) return
        }
    }

    fun registerHttpClient(name: String, client: OkHttpClient) {
        // Registering a name again replaces its earlier client.
        synchronized(httpClients) { httpClients[name] = client }
    }
}
