package tv.vhx.ui.subscription.utils

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import tv.vhx.R

/**
 * A one-line text field of the access screens, with its own validation: [validate] (and, with
 * [validateWhileEditing], each change) checks the text with [textValidator] and shows
 * [errorMessage] under the field while it is invalid. The keyboard's done action hands the text to
 * [onEditingDoneAction].
 */
class LineEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    val editText: EditText? = EditText(context)

    private val errorTextView = TextView(context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.access_error_color))
        visibility = View.GONE
    }

    val text: String?
        get() = editText?.text?.toString()

    var textValidator: ((CharSequence?) -> Boolean)? = null

    var onTextChangedAction: ((CharSequence?) -> Unit)? = null

    /**
     * Gets the text and the key event, which may be null for the keyboard's done action.
     */
    var onEditingDoneAction: ((String?, Any?) -> Unit)? = null

    var validateWhileEditing: Boolean = true

    var errorMessage: String? = null

    init {
        orientation = VERTICAL
        editText?.apply {
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_DONE
            // After the single line, which would drop a password's masking.
            context.obtainStyledAttributes(attrs, R.styleable.LineEditText).also {
                hint = it.getString(R.styleable.LineEditText_android_hint)
                inputType = it.getInt(R.styleable.LineEditText_android_inputType, InputType.TYPE_CLASS_TEXT)
                it.recycle()
            }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    onTextChangedAction?.invoke(s)
                    // Without validation while editing, a change only clears the error once the
                    // text is valid; it never shows one.
                    if (validateWhileEditing) validate() else if (textValidator?.invoke(s) != false) showError(false)
                }
            })
            setOnEditorActionListener { _, actionId, event: KeyEvent? ->
                val done = actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER
                if (done) onEditingDoneAction?.invoke(this@LineEditText.text, event)
                // Returning true consumes the action, so the editor's own done handling is
                // skipped.
                done
            }
        }
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(errorTextView)
    }

    /** Checks the text, shows the error message while it is invalid; true when valid. */
    fun validate(): Boolean {
        // No validator counts as valid.
        val valid = textValidator?.invoke(editText?.text) ?: true
        showError(!valid)
        return valid
    }

    private fun showError(show: Boolean) {
        // The text is set on each call, so a changed errorMessage shows next time; a blank one
        // never shows.
        errorTextView.text = errorMessage
        errorTextView.visibility = if (show && !errorMessage.isNullOrBlank()) View.VISIBLE else View.GONE
    }
}
