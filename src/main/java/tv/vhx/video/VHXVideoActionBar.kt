/*
 * A Toolbar for a video screen that inflates its own title and subtitle layout plus a menu whose
 * watch list, download (sync) and share items are driven by action providers. setVideo hands the
 * current video to each provider and starts the sync button tracking it, while setActionCallback
 * sends the close-icon press and provider events through one callback as Action values. Three
 * flags record whether the close icon, title block and action buttons are shown, and the whole bar
 * fades out only when all three are off.
 */
package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat

import com.valrebex.player.ott.models.video.OttVideo

import tv.vhx.R
import tv.vhx.util.Branded
import tv.vhx.util.download.ui.VideoSyncButton

class VHXVideoActionBar : Toolbar {

    /**
     * Events delivered through the action callback; Forbidden carries which feature, watch list or
     * download, was refused.
     */
    sealed class Action {
        object MinimizeButtonPressed : Action()
        class Forbidden(val target: Target) : Action() {
            enum class Target { WATCH_LIST, DOWNLOAD }
        }

        object DialogDismiss: Action()
    }

    private val titleContainer: LinearLayout by lazy { findViewById<LinearLayout>(R.id.video_actionbar_titles) }
    private val titleTextView: TextView by lazy { findViewById<TextView>(R.id.video_actionbar_title) }
    private val subtitleTextView: TextView by lazy { findViewById<TextView>(R.id.video_actionbar_subtitle) }

    /**
     * All start true because everything is shown after construction; updateBarVisibility reads all
     * three together.
     */
    private var showingMinimizeButton = true
    private var showingTitleContainer = true
    private var showingActionButtons = true

    private var actionCallback: ((Action) -> Unit)? = null
    private var video: OttVideo? = null

    /**
     * Resolved on first access from the menu the constructor inflates; the `as` casts below throw
     * ClassCastException if the menu declares a different provider type.
     */
    private val watchListMenuItem: MenuItem by lazy { menu.findItem(R.id.menu_watchlist) }
    private val watchListActionProvider: WatchListActionProvider by lazy {
        MenuItemCompat.getActionProvider(watchListMenuItem) as WatchListActionProvider
    }

    private val syncMenuItem: MenuItem by lazy { menu.findItem(R.id.menu_sync) }
    private val syncButton: VideoSyncButton by lazy { syncMenuItem.actionView as VideoSyncButton }
    private val syncButtonActionProvider: SyncVideoActionProvider
        by lazy { MenuItemCompat.getActionProvider(syncMenuItem) as SyncVideoActionProvider }

    private val shareMenuItem: MenuItem by lazy { menu.findItem(R.id.menu_share) }
    private val shareButtonActionProvider: ShareActionProvider
        by lazy { MenuItemCompat.getActionProvider(shareMenuItem) as ShareActionProvider }

    /**
     * The three constructors perform the same setup.
     */
    constructor(context: Context) : super(context) {
        // Attaching to this makes the custom title views findable by the lazy lookups.
        LayoutInflater.from(context).inflate(R.layout.video_actionbar, this, true)

        setNavigationIcon(R.drawable.ic_close)
        setNavigationOnClickListener { actionCallback?.invoke(Action.MinimizeButtonPressed) }
        inflateMenu(R.menu.menu_video)
        // Delegates each tap to the item's action provider, so tapping and the perform methods
        // share one code path; items with no provider do nothing, and returning true marks every
        // click handled.
        setOnMenuItemClickListener {
            MenuItemCompat.getActionProvider(it)?.onPerformDefaultAction()
            true
        }

        // Reading shareMenuItem here resolves its lazy value before removal, so later share calls
        // keep acting on that same item object.
        if (!Branded.enableAnalyticsTools) {
            menu.removeItem(shareMenuItem.itemId)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.video_actionbar, this, true)

        setNavigationIcon(R.drawable.ic_close)
        setNavigationOnClickListener { actionCallback?.invoke(Action.MinimizeButtonPressed) }
        inflateMenu(R.menu.menu_video)
        setOnMenuItemClickListener {
            MenuItemCompat.getActionProvider(it)?.onPerformDefaultAction()
            true
        }

        if (!Branded.enableAnalyticsTools) {
            menu.removeItem(shareMenuItem.itemId)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(context).inflate(R.layout.video_actionbar, this, true)

        setNavigationIcon(R.drawable.ic_close)
        setNavigationOnClickListener { actionCallback?.invoke(Action.MinimizeButtonPressed) }
        inflateMenu(R.menu.menu_video)
        setOnMenuItemClickListener {
            MenuItemCompat.getActionProvider(it)?.onPerformDefaultAction()
            true
        }

        if (!Branded.enableAnalyticsTools) {
            menu.removeItem(shareMenuItem.itemId)
        }
    }

    /**
     * Writes into the custom title view instead of the Toolbar's built-in title.
     */
    override fun setTitle(title: CharSequence?) {
        titleTextView.text = title
    }

    override fun setTitle(resId: Int) {
        titleTextView.setText(resId)
    }

    /**
     * Fades the bar out only when all three parts are hidden; with the title hidden but the close
     * icon shown, it stays visible.
     */
    private fun updateBarVisibility() {
        toggleViewVisibilityAnimated(
            this,
            if (showingMinimizeButton || showingTitleContainer || showingActionButtons) View.VISIBLE else View.INVISIBLE
        )
    }

    /**
     * For a fade-in, visibility becomes VISIBLE at the start so the fade can be seen; for a
     * fade-out, the view keeps its visibility until alpha reaches 0. INVISIBLE keeps the view's
     * layout space.
     */
    private fun toggleViewVisibilityAnimated(view: View?, visibility: Int) {
        val alpha = if (visibility == View.VISIBLE) 1f else 0f
        view?.animate()
            ?.alpha(alpha)
            ?.setDuration(ANIMATION_DURATION)
            ?.withStartAction {
                if (alpha == 1f) {
                    view.visibility = View.VISIBLE
                }
            }
            ?.withEndAction {
                view.visibility = visibility
            }
    }

    fun setVideo(video: OttVideo, parentCollectionId: Long?, parentTvodId: Long?) {
        this.video = video

        // Tracking is keyed on the video id.
        syncButton.startTracking(video.id)

        syncButtonActionProvider.videoId = video.id
        syncButtonActionProvider.parentTvodId = parentTvodId

        watchListActionProvider.video = video
        watchListActionProvider.parentCollectionId = parentCollectionId

        shareButtonActionProvider.item = video
    }

    /**
     * The same callback goes to the close icon and all three providers; the default is a no-op.
     */
    fun setActionCallback(actionCallback: (Action) -> Unit = {}) {
        this.actionCallback = actionCallback
        watchListActionProvider.onActionListener = actionCallback
        syncButtonActionProvider.onActionListener = actionCallback
        shareButtonActionProvider.onActionListener = actionCallback
    }

    fun setDescription(description: String?) {
        // A null or blank description leaves the previous subtitle in place.
        if (!description.isNullOrBlank()) {
            subtitleTextView.text = description
        }
    }

    fun setDescription(resId: Int) {
        setDescription(context.getString(resId))
    }

    fun setTitleVisible(visible: Boolean) {
        // Acting only on a real change avoids restarting fades.
        if (showingTitleContainer != visible) {
            showingTitleContainer = visible
            toggleViewVisibilityAnimated(titleContainer, if (visible) View.VISIBLE else View.INVISIBLE)
            updateBarVisibility()
        }
    }

    fun setMinimizeButtonVisible(visible: Boolean) {
        if (showingMinimizeButton != visible) {
            showingMinimizeButton = visible
            // The close icon is swapped out at once rather than faded.
            navigationIcon = if (visible) ContextCompat.getDrawable(context, R.drawable.ic_close) else null
            updateBarVisibility()
        }
    }

    fun setActionButtonsVisible(visible: Boolean) {
        if (showingActionButtons != visible) {
            showingActionButtons = visible
            // Each item is then recomputed with its enabled flag, so a disabled item stays hidden:
            // with sync disabled, setActionButtonsVisible(true) gives false && true = false.
            menu.setGroupVisible(R.id.video_menu_group, visible)
            syncMenuItem.isVisible = syncMenuItem.isEnabled && visible
            watchListMenuItem.isVisible = watchListMenuItem.isEnabled && visible
            shareMenuItem.isVisible = shareMenuItem.isEnabled && visible
            updateBarVisibility()
        }
    }

    fun setShareButtonVisible(visible: Boolean) {
        shareMenuItem.isVisible = shareMenuItem.isEnabled && visible

    }

    /**
     * Enabling does not reshow the item; a later setShareButtonVisible(true) is needed.
     */
    fun setShareButtonEnabled(enabled: Boolean) {
        shareMenuItem.isEnabled = enabled
        if (!enabled) shareMenuItem.isVisible = false
    }

    fun setSyncButtonVisible(visible: Boolean) {
        syncMenuItem.isVisible = syncMenuItem.isEnabled && visible
    }

    fun setSyncButtonEnabled(enabled: Boolean) {
        syncMenuItem.isEnabled = enabled
        if (!enabled) syncMenuItem.isVisible = false
    }

    fun setWatchlistButtonVisible(visible: Boolean) {
        watchListMenuItem.isVisible = watchListMenuItem.isEnabled && visible
    }

    fun setWatchListButtonEnabled(enabled: Boolean) {
        watchListMenuItem.isEnabled = enabled
        if (!enabled) watchListMenuItem.isVisible = false
    }

    fun setWatchlistButtonSelected(selected: Boolean) {
        watchListActionProvider.selected = selected
    }

    /**
     * Runs the provider's default action, the same as tapping the item.
     */
    fun performWatchlistAction() {
        watchListActionProvider.onPerformDefaultAction()
    }

    fun performDownloadAction() {
        syncButtonActionProvider.onPerformDefaultAction()
    }

    companion object {
        /**
         * Fade length in milliseconds.
         */
        private const val ANIMATION_DURATION = 300L
    }
}
