// Stand-in for the Zendesk SDK's callback types (the SDK is not served; see zendesk/support).
package com.zendesk.service

/** Receives the result of a support call, on the main thread. */
abstract class ZendeskCallback<T> {
    abstract fun onSuccess(result: T?)
    abstract fun onError(errorResponse: ErrorResponse?)
}

/** A failed call: the server's response body, or the connection error's message. */
class ErrorResponse(val responseBody: String?)
