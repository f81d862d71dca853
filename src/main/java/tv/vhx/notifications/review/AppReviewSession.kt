/*
 * Runs a short in-app rating prompt as three steps shown in a notification view holder. The prompt
 * starts on Enjoying. A positive answer moves to Review and a negative one moves to Suggestion.
 * Each step change stores the new step and calls start() again. bindViewHolder copies the current
 * step's texts onto the holder, and uses the holder's tag, which holds the last bound step, to
 * decide whether to fade the old content out first. Every exit goes through finishSession, which
 * saves the review version before the base class finishes.
 */
package tv.vhx.notifications.review

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.notifications.NotificationSession
import tv.vhx.notifications.NotificationViewHolder
import tv.vhx.util.Branded

class AppReviewSession(notificationViewHolder: NotificationViewHolder, onSessionFinished: () -> Unit) :
    NotificationSession(notificationViewHolder, onSessionFinished) {
    /**
     * Each step is a singleton whose texts are read from resources when the object is first
     * accessed. Review and Suggestion share the same button labels.
     */
    sealed class ReviewStep(
        val title: String,
        val positiveTitle: String,
        val negativeTitle: String
    ) {
        /* Enjoying the app? => Yes / No */
        object Enjoying : ReviewStep(
            title = String.format(
                VHXApplication.getString(R.string.browse_notification_review_message_text),
                Branded.appName
            ),
            positiveTitle = VHXApplication.getString(R.string.general_yes_button),
            negativeTitle = VHXApplication.getString(R.string.general_no_button)
        )

        /* Willing to leave a review? => opens the store page */
        object Review : ReviewStep(
            title = VHXApplication.getString(R.string.browse_notification_review_liked_message_text),
            positiveTitle = VHXApplication.getString(R.string.browse_notification_review_positive_button),
            negativeTitle = VHXApplication.getString(R.string.browse_notification_review_negative_button)
        )

        /* Provide App Feedback */
        object Suggestion : ReviewStep(
            title = VHXApplication.getString(R.string.browse_notification_review_disliked_title_text) + "\n" +
                    VHXApplication.getString(R.string.browse_notification_review_disliked_message_text),
            positiveTitle = VHXApplication.getString(R.string.browse_notification_review_positive_button),
            negativeTitle = VHXApplication.getString(R.string.browse_notification_review_negative_button)
        )
    }

    /**
     * Declared above the init block so it is already set when init runs, because property
     * initializers and init blocks execute in declaration order.
     */
    private var currentStep: ReviewStep = ReviewStep.Enjoying

    /**
     * Besides the three texts, stores the step itself as the holder tag so that the next
     * bindViewHolder can tell whether the step changed.
     */
    private fun applyBind(holder: NotificationViewHolder, session: AppReviewSession) {
        holder.title = session.currentStep.title
        holder.positiveButtonTitle = session.currentStep.positiveTitle
        holder.negativeButtonTitle = session.currentStep.negativeTitle
        holder.tag = session.currentStep
        holder.itemView.fadeIn()
    }

    override fun bindViewHolder(
        notificationViewHolder: NotificationViewHolder
    ) {
        // animate out current step and bind new step
        notificationViewHolder.tag?.let {
            // If the tag equals the current step, nothing changed, so the holder is rebound
            // without fading out. A different step fades the old content out and binds inside the
            // fade-out callback.
            if (it == currentStep) {
                applyBind(notificationViewHolder, this)
            } else {
                notificationViewHolder.itemView.fadeOut {
                    applyBind(notificationViewHolder, this@AppReviewSession)
                }
            }
        } ?: kotlin.run {
            // A null tag means the holder has not shown any step yet, so there is nothing to fade
            // out.
            applyBind(notificationViewHolder, this)
        }
    }


    init {
        changeStep(ReviewStep.Enjoying)
    }

    /**
     * Actions are read per step. On Enjoying, POSITIVE leads to Review, NEGATIVE leads to
     * Suggestion, and any other action ends the session. On Review and Suggestion, POSITIVE first
     * opens the store page or the feedback screen, and every action ends the session.
     */
    override fun handleAction(action: NotificationViewHolder.Action) {
        when (currentStep) {
            ReviewStep.Enjoying -> {
                when (action) {
                    NotificationViewHolder.Action.POSITIVE -> {
                        changeStep(ReviewStep.Review)
                    }
                    NotificationViewHolder.Action.NEGATIVE -> {
                        changeStep(ReviewStep.Suggestion)
                    }
                    else -> {
                        finishSession()
                    }
                }
            }
            ReviewStep.Review -> {
                when (action) {
                    NotificationViewHolder.Action.POSITIVE -> {
                        VHXApplication.openAppPageOnGooglePlay()
                        finishSession()
                    }
                    else -> {
                        finishSession()
                    }
                }
            }
            ReviewStep.Suggestion -> {
                when (action) {
                    NotificationViewHolder.Action.POSITIVE -> {
                        VHXApplication.openZendeskActivityOrEmail(
                            notificationViewHolder.itemView.context
                        )
                        finishSession()
                    }
                    else -> {
                        finishSession()
                    }
                }
            }
        }
    }

    /**
     * Saves the version on every exit, whichever step or action ended the session.
     */
    override fun finishSession() {
        VHXApplication.preferences.saveAppReviewVersion()
        super.finishSession()
    }

    /**
     * start() runs again on each step change, including the initial Enjoying step set from init.
     */
    private fun changeStep(step: ReviewStep) {
        currentStep = step
        start()
    }
}
