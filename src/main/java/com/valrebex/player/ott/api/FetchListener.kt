/*
 * Reports a fetch's result: the item, or a throwable that may be null.
 */
package com.valrebex.player.ott.api

interface FetchListener<T> {
    fun onSuccess(item: T)
    fun onFailure(throwable: Throwable?)
}
