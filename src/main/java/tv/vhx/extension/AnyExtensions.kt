package tv.vhx.extension

import android.util.Log
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Logs at debug level, tagged with the receiver: a String receiver is the tag itself, anything
 * else is tagged with its class name.
 */
fun Any.debugLog(message: String, throwable: Throwable? = null) {
    debugLog(this, message, throwable)
}

/** Logs at debug level under the tag of [tag] (see [debugLog]). */
@JvmName("debugLogWithTag")
fun debugLog(tag: Any, message: String, throwable: Throwable? = null) {
    // Android log tags may be at most 23 characters, so longer names are cut. A class
    // tv.vhx.comment.CommentBox is tagged "CommentBox".
    val tagText = tag as? String ?: tag.getStackTag().substringAfterLast('.')
    Log.d(tagText.take(23), message, throwable)
}

/**
 * The tag under which a fragment or dialog is added and put on the back stack: its class name. On
 * a companion object it is the class name of the companion's owner, so `X.getStackTag()` equals
 * `x.getStackTag()` for any instance x of X.
 */
fun Any.getStackTag(): String {
    val type = javaClass
    val owner = type.enclosingClass
    // A Kotlin companion is a static field of its owner, named with the companion's simple name.
    // Only that exact instance counts, and any reflection failure falls back to the receiver's own
    // class.
    val isCompanion = owner != null && runCatching { owner.getDeclaredField(type.simpleName).apply { isAccessible = true }.get(null) === this }.getOrDefault(false)
    // Binary name, so nested classes keep their "$", e.g. "a.B$C".
    return (if (isCompanion) owner!! else type).name
}

/** The function form of [getStackTag]. */
@JvmName("stackTagOf")
fun getStackTag(any: Any): String = any.getStackTag()

/** The property form of [getStackTag]. */
val Any.stackTag: String
    @JvmName("stackTagProperty") get() = getStackTag()

fun Int?.orZero(): Int = this ?: 0

fun Long?.orZero(): Long = this ?: 0L

fun Boolean.asInt(): Int = if (this) 1 else 0

fun Disposable.addToContainer(container: CompositeDisposable): Disposable = also { container.add(it) }
