/*
 * Shows a single comment above a comment box, with its state passed in through arguments. The
 * video id, the comment as Gson JSON, and the collection and TVOD ids go into the arguments
 * bundle. The callback is only a field set by newInstance, so on an instance created any other way
 * it is null and every `callback?.invoke` does nothing. Closing the detail, deleting the comment
 * or posting a new one all lead to dismiss(). dismiss() pops this fragment's back-stack entry and
 * reports DISMISS. A box action other than a post is passed up as REQUEST_PERMISSION.
 */
package tv.vhx.comment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import tv.vhx.R
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.video.VideoDetailFragment

/**
 * One comment in full over the video's details, with its options and a box to add a comment to
 * the video. It is a child of the [VideoDetailFragment] that shows the video.
 */
class CommentDetailFragment : Fragment() {

    enum class Action {
        /** The viewer needs access to comment. */
        REQUEST_PERMISSION,
        /** The detail closed; the comment list may have changed. */
        DISMISS
    }

    companion object {
        /**
         * The keys are prefixed with the class name so they cannot clash with other entries in the
         * same bundle.
         */
        private const val VIDEO_ID = "CommentDetailFragment.CommentVideoId"
        private const val COMMENT = "CommentDetailFragment.Comment"
        private const val COLLECTION_ID = "CommentDetailFragment.CollectionId"
        private const val TVOD_ID = "CommentDetailFragment.TvodId"

        fun newInstance(
            videoId: Long,
            comment: Comment,
            parentCollectionId: Long?,
            parentTvodId: Long?,
            callback: (Action) -> Unit
        ) = CommentDetailFragment().apply {
            // bundleOf stores a null id as a null entry. getLong would read that back as 0, so
            // onViewCreated reads the ids with get() and a safe cast to keep null.
            arguments = bundleOf(
                VIDEO_ID to videoId,
                COMMENT to Gson().toJson(comment),
                COLLECTION_ID to parentCollectionId,
                TVOD_ID to parentTvodId
            )
            this.callback = callback
        }
    }

    private var callback: ((Action) -> Unit)? = null
    private var commentBox: CommentBox? = null

    /**
     * getLong is safe here because newInstance always stores a non-null Long under this key.
     */
    private val videoId: Long get() = requireArguments().getLong(VIDEO_ID)
    /**
     * Every read parses the JSON again and returns a new object.
     */
    private val comment: Comment get() = Gson().fromJson(requireArguments().getString(COMMENT), Comment::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_comment_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once, so the holder and the options menu work on the same parsed comment.
        val comment = comment
        CommentHolder(view.findViewById(R.id.comment_detail_comment)).bind(comment)
        view.findViewById<View>(R.id.comment_detail_close).setOnClickListener { dismiss() }
        // Deleting the shown comment closes the detail, because nothing is left to show.
        view.findViewById<View>(R.id.comment_detail_options).setOnClickListener { anchor ->
            showCommentOptions(anchor, videoId, comment) { dismiss() }
        }
        commentBox = view.findViewById<CommentBox>(R.id.comment_detail_box).apply {
            // The parent's video is reused only when its id matches. If the parent is not a
            // VideoDetailFragment, or it shows another video, the box is hidden.
            val video = (parentFragment as? VideoDetailFragment)?.video?.takeIf { it.id == videoId }
            if (video == null) {
                visibility = View.GONE
            } else {
                val args = requireArguments()
                configureForVideo(video, args.get(COLLECTION_ID) as? Long, args.get(TVOD_ID) as? Long) { action ->
                    when (action) {
                        // Both CommentBox.Action.Forbidden and RequestPermission fall into the
                        // else branch and become REQUEST_PERMISSION.
                        CommentBox.Action.CommentPosted -> dismiss()
                        else -> callback?.invoke(Action.REQUEST_PERMISSION)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // The keyboard is hidden while the input still has a window. The reference is then dropped
        // so the box is not held after its view is gone.
        commentBox?.hideKeyboard()
        commentBox = null
        super.onDestroyView()
    }

    /** Reads the viewer's access to the comment box again, after access was granted. */
    fun updateCommentPermissions() {
        // Does nothing between onDestroyView and the next view creation, because commentBox is
        // null then.
        commentBox?.updateCommentBoxPermissions()
    }

    private fun dismiss() {
        // The delete callback can arrive after this fragment was removed. Without this check,
        // parentFragmentManager would throw.
        if (!isAdded) return
        // INCLUSIVE pops the entry named by this fragment's tag and every entry above it. This
        // assumes the fragment was added to the back stack under its tag.
        parentFragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        callback?.invoke(Action.DISMISS)
    }
}
