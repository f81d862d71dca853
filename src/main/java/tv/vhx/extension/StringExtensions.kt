package tv.vhx.extension

import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.Patterns

/**
 * Surrounding spaces are ignored; null, empty or blank text is never an email.
 */
fun CharSequence?.isEmail(): Boolean =
        !isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(this.trim()).matches()

@JvmName("isEmailValue")
fun isEmail(value: CharSequence?): Boolean = value.isEmail()

val CharSequence?.valueOrEmpty: String
    get() = this?.toString().orEmpty()

/** This text with its first occurrence of [part] underlined; the text alone if [part] is absent. */
fun String.underline(part: String): CharSequence = SpannableString(this).apply {
    val start = indexOf(part)
    // An empty part would match at 0 with zero length, so nothing is underlined.
    if (start >= 0 && part.isNotEmpty()) {
        setSpan(UnderlineSpan(), start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

/**
 * Underlines the whole string.
 */
fun String.underline(): CharSequence = underline(this)

/**
 * Legacy mode keeps the parsing of the API that older versions use.
 */
@Suppress("DEPRECATION")
fun String.toHtml(): Spanned =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(this)

/** The URL without its scheme, e.g. "https://example.com/help" gives "example.com/help". */
fun removeHttp(url: String): String = url.replace(Regex("https?://"), "")
