package tv.vhx.extension

import com.google.gson.Gson
import java.net.HttpURLConnection
import retrofit2.HttpException
import tv.vhx.api.response.ErrorResponse

/** HTTP 451: the API refuses content that is not available in the viewer's country. */
private const val HTTP_UNAVAILABLE_FOR_LEGAL_REASONS = 451

/** The API's error body of a failed HTTP call, or null when there is none or it is not JSON. */
val Throwable.errorResponse: ErrorResponse?
    get() {
        // Not an HTTP error, or no error body: null.
        val body = (this as? HttpException)?.response()?.errorBody() ?: return null
        return runCatching {
            // Peeking leaves the body readable for other handlers.
            val source = body.source().apply { request(Long.MAX_VALUE) }
            // Reads a copy of the fully buffered body. Text that is not valid JSON gives null
            // instead of throwing.
            Gson().fromJson(source.buffer.clone().readUtf8(), ErrorResponse::class.java)
        }.getOrNull()
    }

val Throwable.isForbiddenException: Boolean
    get() = (this as? HttpException)?.code() == HttpURLConnection.HTTP_FORBIDDEN

fun Throwable?.isGeoBlockingException(): Boolean =
        (this as? HttpException)?.code() == HTTP_UNAVAILABLE_FOR_LEGAL_REASONS
