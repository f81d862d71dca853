package tv.vhx.comment

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.extension.hideKeyboard
import tv.vhx.permission.PermissionManager
import tv.vhx.tvod.TvodManager

/**
 * The field where a viewer writes a comment on a video and posts it. Only a signed-in viewer with
 * access to the video (or to its parent TVOD) may write: a tap from anyone else reports the
 * action that would grant it, and the field stays closed.
 */
class CommentBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * What the callback receives. The box never opens a sign-in or purchase screen itself.
     */
    sealed class Action {
        /** Signed in without access: a subscription is needed. */
        object Forbidden : Action()
        /** Signed out: the viewer must sign in (and may then have access). */
        object RequestPermission : Action()
        /**
         * Sent only after the server accepted the comment, once the field has been emptied.
         */
        object CommentPosted : Action()
    }

    private val input: EditText
    private val postButton: Button

    private var video: OttVideo? = null
    private var parentTvodId: Long? = null
    private var callback: ((Action) -> Unit)? = null
    private var postDisposable: Disposable? = null

    /**
     * Computed on each read, so a sign-in or unlock is seen at the next tap. With a parent TVOD,
     * only its unlock counts and the video's own permission is not checked.
     */
    private val canComment: Boolean
        get() {
            val tvodId = parentTvodId
            return VHXApplication.preferences.isLoggedIn &&
                if (tvodId != null) TvodManager.isUnlocked(tvodId) else PermissionManager.hasPermission(video)
        }

    init {
        orientation = HORIZONTAL
        inflate(context, R.layout.comment_box, this)
        input = findViewById(R.id.comment_box_input)
        postButton = findViewById(R.id.comment_box_post)
        input.setOnTouchListener { _, event ->
            // A viewer who may not comment gets the way to access instead of the keyboard.
            if (!canComment && event.action == MotionEvent.ACTION_UP) requestAccess()
            // Returning true consumes the touch, so a viewer who may not comment gets no focus and
            // no keyboard.
            !canComment
        }
        postButton.setOnClickListener { if (canComment) post() else requestAccess() }
    }

    /**
     * Cancels a post still running and empties the field, so a draft never moves to another video.
     */
    fun configureForVideo(video: OttVideo, parentCollectionId: Long?, parentTvodId: Long?, callback: (Action) -> Unit) {
        this.video = video
        this.parentTvodId = parentTvodId
        this.callback = callback
        postDisposable?.dispose()
        input.text = null
        updateCommentBoxPermissions()
    }

    fun updateCommentBoxPermissions() {
        // Without access the field cannot take focus from a touch, and any focus it already has is
        // dropped.
        input.isFocusableInTouchMode = canComment
        if (!canComment) input.clearFocus()
    }

    /** Opens the field for a new comment, or asks for access when the viewer may not write. */
    fun startComment() {
        // Returns Unit either way; the keyboard opens only for a viewer who may comment.
        if (!canComment) return requestAccess()
        input.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard() {
        input.hideKeyboard()
    }

    private fun requestAccess() {
        // A signed-in viewer lacks access to the video itself, so signing in again would not help.
        callback?.invoke(if (VHXApplication.preferences.isLoggedIn) Action.Forbidden else Action.RequestPermission)
    }

    private fun post() {
        val videoId = video?.id ?: return
        val content = input.text?.toString()?.trim().orEmpty()
        // A blank comment is not sent, and a tap while a post is running is ignored.
        if (content.isEmpty() || postDisposable?.isDisposed == false) return
        // Re-enabled in doFinally, which runs on success, on error and on dispose.
        postButton.isEnabled = false
        postDisposable = VimeoOTTApiClient.brandedProductApiClient.video(videoId).addComment(content)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { postButton.isEnabled = true }
            .subscribe({
                input.text = null
                hideKeyboard()
                callback?.invoke(Action.CommentPosted)
            }, {
                // The text stays in the field, so the viewer can post it again.
                VHXApplication.showToast(R.string.item_details_comments_error)
            })
    }
}
