package tv.vhx.tv.home.search

import android.content.Context
import android.speech.SpeechRecognizer
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import androidx.leanback.widget.SearchBar
import tv.vhx.R

/**
 * The leanback search bar with access to its text field and speech orb; the orb shows only where
 * speech recognition is available.
 */
class TvSearchBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SearchBar(context, attrs) {

    /**
     * Checked once, when the bar is built.
     */
    val allowVoiceSearch: Boolean = SpeechRecognizer.isRecognitionAvailable(context)

    val searchField: EditText get() = findViewById(R.id.lb_search_text_editor)

    /** The speech orb; null when voice search is not allowed. */
    val speechOrb: View? get() = if (allowVoiceSearch) findViewById(R.id.lb_search_bar_speech_orb) else null

    private var focusListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null

    init {
        // The orb comes with the leanback layout, so it must be hidden here as well as left out of
        // [speechOrb].
        if (!allowVoiceSearch) findViewById<View>(R.id.lb_search_bar_speech_orb)?.visibility = View.GONE
    }

    /** Calls [action] with whether the bar holds the focus, each time that changes. */
    fun setOnFocusChanged(action: (Boolean) -> Unit) {
        // Only the latest action is called; an earlier listener is removed first.
        focusListener?.let { viewTreeObserver.removeOnGlobalFocusChangeListener(it) }
        // The global listener fires for every focus move in the window, so the action runs only
        // when the bar itself gains or loses the focus.
        var hadFocus = hasFocus()
        focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ ->
            val focused = hasFocus()
            if (focused != hadFocus) {
                hadFocus = focused
                action(focused)
            }
        }.also { viewTreeObserver.addOnGlobalFocusChangeListener(it) }
    }

    override fun onDetachedFromWindow() {
        // Removed on detach so the tree observer no longer holds the bar or calls the action.
        focusListener?.let { viewTreeObserver.removeOnGlobalFocusChangeListener(it) }
        focusListener = null
        super.onDetachedFromWindow()
    }
}
