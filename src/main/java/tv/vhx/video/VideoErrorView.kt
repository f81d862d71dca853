/*
 * Shows a playback error as an overlay with a title and one action button, both chosen by an
 * ErrorType. The view starts transparent and invisible. showAs sets the texts and fades the view
 * in after a delay, and hide fades it out. Taps on the button run the actionPressed callback.
 */
package tv.vhx.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorCompat
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.util.Device

class VideoErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val FADE_DURATION = 300L
    }

    var actionPressed: (() -> Unit)? = null
    var errorType: ErrorType? = null
        set(value) {
            value?.apply {
                title.setText(titleResId)
                action.setText(actionResId)
            }
            field = value
        }

    val title: TextView by lazy { findViewById<TextView>(R.id.video_error_title) }
    val action: Button by lazy { findViewById<Button>(R.id.video_error_action) }

    init {
        inflate(context, R.layout.video_error_layout, this)

        action.setOnClickListener(object : OnClickListener {
            // On mobile, the button stays unclickable for this one second (1000 ms) after each
            // tap.
            private val toMillis = TimeUnit.SECONDS.toMillis(1)
            override fun onClick(v: View?) {
                if (Device.isMobile()) {
                    // Block repeated taps for a moment on mobile
                    action.isClickable = false
                    action.postDelayed({ action.isClickable = true }, toMillis)
                }
                actionPressed?.invoke()
            }
        })

        // Starting fully transparent and INVISIBLE means showAs can fade in from zero, and isShown
        // reports false until then.
        alpha = 0f
        visibility = INVISIBLE
    }

    fun showAs(errorType: ErrorType) {
        this.errorType = errorType
        // Handler() with no arguments binds to the calling thread's Looper and fails when there is
        // none. Preparing one here lets showAs be called from a thread without a Looper.
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }
        // The fade-in starts after FADE_DURATION, so the view is fully opaque about 600 ms after
        // the call. It becomes VISIBLE only when the fade begins.
        Handler().postDelayed({
            alpha(1f)
                    .setDuration(FADE_DURATION)
                    .withStartAction {
                        visibility = VISIBLE
                    }
        }, FADE_DURATION)
    }

    /**
     * hide has no delay. The view stays VISIBLE while it fades and turns INVISIBLE only when the
     * animation ends.
     */
    fun hide() {
        alpha(0f)
                .setDuration(FADE_DURATION)
                .withEndAction {
                    visibility = INVISIBLE
                }
    }

    override fun isShown(): Boolean {
        // A fully faded-out view does not count as shown
        return alpha > 0f && super.isShown()
    }

    /**
     * Both actions start as no-ops. showAs and hide then replace the one they need.
     */
    fun View.alpha(value: Float): ViewPropertyAnimatorCompat =
            ViewCompat.animate(this)
                    .alpha(value)
                    .withStartAction {}
                    .withEndAction {}

    /**
     * GENERIC and TIMEOUT show the same texts. HDCP and both cast types offer OK instead of retry.
     */
    enum class ErrorType(@StringRes val titleResId: Int, @StringRes val actionResId: Int) {
        GENERIC(R.string.video_player_playback_generic_message_error, R.string.general_retry_button),
        NETWORK(R.string.general_no_connection_error, R.string.general_retry_button),
        HDCP(R.string.video_player_drm_error_insufficient_protection_description_text, R.string.general_ok_button),
        CAST(R.string.video_player_chromecast_cast_error, R.string.general_ok_button),
        CAST_NOT_SUPPORTED(R.string.video_player_drm_chromecast_not_supported_error, R.string.general_ok_button),
        TIMEOUT(R.string.video_player_playback_generic_message_error, R.string.general_retry_button)
    }
}
