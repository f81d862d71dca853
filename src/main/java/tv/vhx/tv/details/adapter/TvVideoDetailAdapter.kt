/*
 * Works out the actions of a video's details screen. The first fetchNextPage and every
 * onShownAgain call loadPlayState. For a signed-in user this fetches the video's play state and
 * then calls updateActions; for others it calls updateActions at once. The play state chooses
 * between Watch, Resume with Start over, and Play again. Without access, the screen offers Unlock
 * for a TVOD video, else sign-in, subscribe or purchase actions.
 */
package tv.vhx.tv.details.adapter

import androidx.leanback.widget.Action
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.permission.PermissionManager
import tv.vhx.tv.details.presenter.ItemDetailsPresenterSelector
import tv.vhx.util.download.manager.productApiClient

/**
 * The details of a video: watch, resume or play again as far as the user got, or what to do to
 * get access (unlock its TVOD [tvodId], sign in, subscribe).
 */
class TvVideoDetailAdapter(
    private val video: Video,
    private val tvodId: Long?,
    presenterSelector: ItemDetailsPresenterSelector
) : TvItemDetailsAdapter(video, presenterSelector) {

    /** The label of the unlock action, as the TVOD's screen shows it. */
    var purchaseButtonText: String? = null
        set(value) {
            // Called by the TVOD's screen; the label is shown at once only once the actions exist,
            // otherwise the first updateActions picks it up.
            field = value
            if (started) updateActions()
        }

    /**
     * Starts from the play state carried by the video; a failed reload keeps the previous value.
     */
    private var playState: PlayState? = video.playState
    private var started = false

    override fun fetchNextPage() {
        if (started) return
        started = true
        loadPlayState()
    }

    override fun onShownAgain() = loadPlayState()

    private fun loadPlayState() {
        if (VHXApplication.preferences.isLoggedIn) {
            productApiClient.video(video.id).playState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ playState = it; updateActions() }, { updateActions() })
                .addTo(disposables)
        } else {
            // A signed-out user has no stored play state to fetch, so the video's own one is used.
            updateActions()
        }
    }

    override fun updateActions() {
        val list = ArrayList<Action>()
        // In a TVOD the video is watchable when it is free or the TVOD is marked unlocked in the
        // preferences; outside one, PermissionManager decides.
        val hasAccess = if (tvodId != null) video.isFree || VHXApplication.preferences.isUnlocked(tvodId) else PermissionManager.hasPermission(video)
        val state = playState
        when {
            // Completed is checked before position. Example: completed at position 0 gives Play
            // again; not completed at 0 gives Watch; position 120 gives Resume and Start over.
            hasAccess && state?.completed == true -> list.add(action(RESUME, R.string.tv_action_play_again_text))
            hasAccess && state != null && state.position > 0 -> {
                list.add(action(RESUME, R.string.general_actions_resume_button))
                list.add(action(START_OVER, R.string.tv_action_start_over_text))
            }
            hasAccess -> list.add(action(WATCH, R.string.tv_action_watch_text))
            // Uses the label handed over by the TVOD's screen, else the default unlock text.
            tvodId != null -> list.add(Action(UNLOCK, purchaseButtonText ?: VHXApplication.getString(R.string.tv_action_unlock_text)))
            else -> list.addAll(accessActions(video))
        }
        list.addAll(commonActions())
        setActions(list)
    }
}
