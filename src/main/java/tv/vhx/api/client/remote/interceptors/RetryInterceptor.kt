package tv.vhx.api.client.remote.interceptors

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retries a read (GET or HEAD) that failed on the network or got a 502/503/504, up to
 * [MAX_RETRIES] more times with a growing pause.
 */
class RetryInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Only reads are retried: a POST may already have reached the server, and repeating it
        // could apply it twice.
        if (request.method != "GET" && request.method != "HEAD") return chain.proceed(request)
        var attempt = 0
        while (true) {
            try {
                val response = chain.proceed(request)
                // The last attempt's response is returned even when it is a 502–504.
                if (response.code !in RETRIED_CODES || attempt >= MAX_RETRIES) return response
                // Closed so that chain.proceed can be called again; OkHttp refuses a new request
                // while the previous response is open.
                response.close()
            } catch (e: IOException) {
                // A cancelled call is not retried.
                if (attempt >= MAX_RETRIES || chain.call().isCanceled()) throw e
            }
            // Pauses 200 ms, then 400 ms, on the calling thread; at most 3 attempts in all.
            attempt++
            Thread.sleep(PAUSE_MS * attempt)
        }
    }

    companion object {
        const val MAX_RETRIES = 2
        private const val PAUSE_MS = 200L
        private val RETRIED_CODES = setOf(502, 503, 504)
    }
}
