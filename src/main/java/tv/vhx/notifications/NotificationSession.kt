package tv.vhx.notifications

/**
 * A conversation held in one notification row: [start] binds the row and routes its button taps
 * to [handleAction] until [finishSession] hands the row back through onSessionFinished.
 */
abstract class NotificationSession(
    protected val notificationViewHolder: NotificationViewHolder,
    private val onSessionFinished: () -> Unit
) {
    abstract fun bindViewHolder(notificationViewHolder: NotificationViewHolder)

    abstract fun handleAction(action: NotificationViewHolder.Action)

    fun start() {
        // Taps are routed here before the row is bound, so none arrive unhandled.
        notificationViewHolder.onActionCallback = ::handleAction
        bindViewHolder(notificationViewHolder)
    }

    open fun finishSession() {
        // The row is detached first, so a finished session receives no more actions.
        notificationViewHolder.onActionCallback = null
        onSessionFinished()
    }
}
