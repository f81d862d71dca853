/*
 * Binds one browse cell, either a row thumbnail or the featured hero, to an Item, filling only
 * those optional views the inflated layout actually contains. The constructor looks each view up
 * once and wires debounced click listeners that report the holder's row and adapter position to
 * the action listener. bind sizes the cell and picks thumbnail art from the parent collection's
 * thumbnail type, then dispatches on the item's runtime type to the collection, purchase or video
 * binder; videos carrying live info continue into the live setup, which picks badge state and
 * buttons from the live status. My-list and play-state subscriptions accumulate in disposables,
 * which only clear() empties along with resetting the shared visible state.
 */
package tv.vhx.browse

import android.content.res.Configuration
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.view.RxView
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.formattedCount
import tv.vhx.api.models.collection.thumbnailTypeOrDefault
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.item.fullTakeoverThumbnail
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.item.squareThumbnailOrBlank
import tv.vhx.api.models.item.verticalThumbnailOrBlank
import tv.vhx.api.models.live.LiveInfo
import tv.vhx.api.models.live.liveInfo
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.tvod.formattedCount
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedSuffixed
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.home.HomeActivity
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.AspectRatioImageView
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.VideoDetailFragment

/**
 * isFeaturedCell selects the hero behaviour for the holder's whole life; onActionListener is read
 * only when a click happens, so it can be assigned after construction.
 */
class BrowseItemHolder(
    itemView: View,
    private val isFeaturedCell: Boolean,
    var onActionListener: BrowseAdapter.OnActionListener? = null
) : RecyclerView.ViewHolder(itemView) {

    companion object {
        /**
         * bind sets shared-element transition names only for rows with a greater index, so
         * thumbnails in this row never get one.
         */
        const val FEATURED_ROW_INDEX = 0
    }

    /**
     * clear() disposes what bind adds here but leaves the container open, so a recycled holder can
     * keep adding subscriptions after being cleared.
     */
    val disposables = CompositeDisposable()

    /**
     * Every view is nullable because each cell layout holds only some of them; all uses go through
     * safe calls, so a missing view is simply skipped.
     */
    private val title: TextView? = itemView.findViewById(R.id.browse_cell_title)
    private val subtitle: TextView? = itemView.findViewById(R.id.browse_cell_subtitle)
    private val thumb: AspectRatioImageView? = itemView.findViewById(R.id.browse_cell_thumbnail)
    private val fullTakeover: ImageView? = itemView.findViewById(R.id.full_takeover)
    private val duration: TextView? = itemView.findViewById(R.id.browse_cell_duration)
    private val description: TextView? = itemView.findViewById(R.id.browse_cell_description)
    private val progressBar: ProgressBar? = itemView.findViewById(R.id.browse_cell_continue_progress)
    private val lock: View? = itemView.findViewById(R.id.lock_overlay)
    private val scheduleEventButton: View? = itemView.findViewById(R.id.schedule_event_button)
    private val watchNowButton: TextView? = itemView.findViewById(R.id.watch_now_button)
    private val trailerButton: View? = itemView.findViewById(R.id.watch_trailer_button)
    private val addToMyList: TextView? = itemView.findViewById(R.id.my_list_button)
    private val liveBadgeView: LiveBadgeView? = itemView.findViewById(R.id.live_badge_view)

    /**
     * Stays -1 until the first bind, so a click arriving before any bind reports row -1.
     */
    var rowPosition = -1

    init {
        // Row cells only shrink the live badge label to 12sp; featured cells instead anchor the
        // thumbnail's aspect ratio to its height on tablets and to its width everywhere else.
        if (!isFeaturedCell) {
            liveBadgeView?.labelTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        } else if (Device.getType() == Device.Type.TABLET) {
            thumb?.aspectRatioConstraintBase = AspectRatioImageView.AspectRatioConstraintBase.HEIGHT
        } else {
            thumb?.aspectRatioConstraintBase = AspectRatioImageView.AspectRatioConstraintBase.WIDTH
        }

        val clickDelayInMillis = TimeUnit.SECONDS.toMillis(1)

        //Debounce all clicks on mobile devices
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // On mobile the cell disables itself and a posted runnable re-enables it one
                // second later, so taps inside that window are dropped; on other device types
                // every click goes through.
                if (Device.isMobile) {
                    itemView.isClickable = false
                    itemView.postDelayed({ itemView.isClickable = true }, clickDelayInMillis)
                }
                // adapterPosition is read at click time, so it reflects the holder's current place
                // in the adapter rather than the place it had when bound.
                onActionListener?.onItemClick(itemView, rowPosition, adapterPosition)
            }
        })

        // The watch now button, when present, needs its own click listener
        itemView.findViewById<View>(R.id.watch_now_button)?.let { watchNowButton ->
            val clickDelayInMillis = TimeUnit.SECONDS.toMillis(1)

            //Debounce all clicks on mobile devices
            watchNowButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (Device.isMobile) {
                        watchNowButton.isClickable = false
                        watchNowButton.postDelayed({ watchNowButton.isClickable = true }, clickDelayInMillis)
                    }
                    onActionListener?.onItemClick(itemView, rowPosition, adapterPosition)
                }
            })
        }
    }

    /**
     * Must run on the main thread since it touches views; browseItemWidth is the base width that
     * row cells scale by their thumbnail type, and isContinueWatching changes only the video
     * subtitle.
     */
    fun bind(
        item: Item?,
        rowIndex: Int,
        parentCollection: Collection?,
        browseItemWidth: Int,
        isContinueWatching: Boolean
    ) {
        rowPosition = rowIndex
        // Called on a possibly null collection, so a missing parent still yields a thumbnail type
        // for sizing and art.
        val thumbnailType = parentCollection.thumbnailTypeOrDefault
        // Set thumbnail cell width
        if (!isFeaturedCell) {
            // For example, a base width of 300 px with a modifier of 1.5 gives 450 px; featured
            // cells keep their layout width.
            itemView.layoutParams.width = (browseItemWidth * thumbnailType.cellWidthModifier).roundToInt()
            thumb?.aspectRatio = thumbnailType.aspectRatio
        }

        if (item != null) {
            title?.text = item.title
            lock?.visibility = if (item.isLocked) View.VISIBLE else View.GONE
            // The name takes the form "<id>_row_<row>", so item 42 in row 3 becomes "42_row_3",
            // keeping the same item distinct when it appears in several rows.
            if (rowIndex > FEATURED_ROW_INDEX) {
                thumb?.let { thumb ->
                    ViewCompat.setTransitionName(thumb, "${item.id}_row_$rowPosition")
                }
            }
            if (isFeaturedCell) {
                val fullTakeoverThumbnail = item.fullTakeoverThumbnail
                // The takeover art is used only when the item has it and the layout has the view;
                // otherwise the list thumbnail goes into thumb and the takeover view is hidden.
                if (fullTakeoverThumbnail != null && fullTakeover != null) {
                    fullTakeover.loadImage(fullTakeoverThumbnail, R.drawable.black_placeholder)
                    fullTakeover.visibility = View.VISIBLE
                } else {
                    thumb?.loadImage(item.listThumbnailOrBlank, R.drawable.black_placeholder)
                    fullTakeover?.visibility = View.GONE
                }
            } else {
                // Browsing needs to display different thumbnail resolutions and crop modes
                when (thumbnailType) {
                    ThumbnailType.SQUARE -> thumb?.loadImage(item.squareThumbnailOrBlank)
                    ThumbnailType.VERTICAL -> thumb?.loadImage(item.verticalThumbnailOrBlank)
                    else -> thumb?.loadImage(item.listThumbnailOrBlank)
                }
            }

            // Item types other than these three get only the common title, lock and thumbnail
            // binding, since this when is not exhaustive.
            when (item) {
                is Collection -> bindCollection(item)
                is Tvod -> bindPurchase(item)
                is Video -> bindVideo(item, parentCollection?.id, isContinueWatching)
            }
        } else {
            // Only the image is replaced here: themed placeholder for row cells, black for
            // featured. Text and badges keep what clear() or an earlier bind left.
            thumb?.apply {
                setImageResource(if (!isFeaturedCell) {
                    ThemeManager.getPlaceholderDrawable(context)
                } else {
                    R.drawable.black_placeholder
                })
            }
        }
    }

    /**
     * Resets views a recycled holder could carry into its next item; subtitle, duration and
     * progress become INVISIBLE so they keep their layout space, while lock and badge are removed
     * from layout. Description and buttons are not touched here because each binder sets them
     * again.
     */
    fun clear() {
        thumb?.setImageDrawable(null)
        title?.setText("")
        lock?.visibility = View.GONE
        subtitle?.visibility = View.INVISIBLE
        liveBadgeView?.visibility = View.GONE
        duration?.visibility = View.INVISIBLE
        progressBar?.visibility = View.INVISIBLE
        disposables.clear()
    }

    /**
     * All three binders hide the description in this orientation, whatever its text.
     */
    private fun isTabletOnPortrait() = Device.getType() == Device.Type.TABLET &&
            Device.orientation == Configuration.ORIENTATION_PORTRAIT

    private fun bindPurchase(item: Tvod) {
        duration?.visibility = View.INVISIBLE

        val formattedCount = item.formattedCount
        subtitle?.text = formattedCount
        // A blank count is removed from layout only on tablets; on phones the empty subtitle stays
        // visible and keeps its space.
        subtitle?.visibility = if (formattedCount.isBlank() && Device.getType() == Device.Type.TABLET) View.GONE else View.VISIBLE

        description?.apply {
            text = item.descriptionPlainText
            // The text is read back after assignment, so a null description also hides the view.
            visibility = if (!text.isNullOrBlank() && !isTabletOnPortrait()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // Purchases never offer the my-list button, unlike collections and videos.
        addToMyList?.visibility = View.GONE

        watchNowButton?.let {
            it.visibility = View.VISIBLE
            it.setText(R.string.browse_featured_watch_now_button)
        }
        scheduleEventButton?.visibility = View.GONE

        trailerButton?.let { trailerButton ->
            val trailerId = item.trailerVideoId?.takeIf { it > 0 }
            if (trailerId == null) {
                trailerButton.visibility = View.GONE
            } else {
                trailerButton.visibility = View.VISIBLE
                val clickDelayInMillis = TimeUnit.SECONDS.toMillis(1)

                //Debounce all clicks on mobile devices
                trailerButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (Device.isMobile) {
                            trailerButton.isClickable = false
                            trailerButton.postDelayed({ trailerButton.isClickable = true }, clickDelayInMillis)
                        }
                        // Navigation happens only when the cell lives in a HomeActivity, with the
                        // trailer id doubling as the fragment tag; in any other context the tap
                        // does nothing beyond the debounce.
                        if (itemView.context is HomeActivity) {
                            (itemView.context as HomeActivity).navigateToFragment(
                                VideoDetailFragment.newInstanceForTrailer(trailerId), trailerId.toString())
                        }
                    }
                })
            }
        }
    }

    private fun bindCollection(item: Collection) {
        duration?.visibility = View.INVISIBLE
        val formattedCount = item.formattedCount
        subtitle?.text = formattedCount
        subtitle?.visibility = if (formattedCount.isBlank() && Device.getType() == Device.Type.TABLET) View.GONE else View.VISIBLE

        description?.apply {
            text = item.descriptionPlainText
            visibility = if (!text.isNullOrBlank() && !isTabletOnPortrait()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        trailerButton?.let { trailerButton ->
            val trailerId = item.getTrailerIdOrZero()
            if (trailerId > 0) {
                trailerButton.visibility = View.VISIBLE
                val clickDelayInMillis = TimeUnit.SECONDS.toMillis(1)

                //Debounce all clicks on mobile devices
                trailerButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (Device.isMobile) {
                            trailerButton.isClickable = false
                            trailerButton.postDelayed({ trailerButton.isClickable = true }, clickDelayInMillis)
                        }
                        if (itemView.context is HomeActivity) {
                            (itemView.context as HomeActivity).navigateToFragment(
                                VideoDetailFragment.newInstanceForTrailer(trailerId), trailerId.toString())
                        }
                    }
                })
            } else {
                trailerButton.visibility = View.GONE
            }
        }

        watchNowButton?.let {
            it.visibility = View.VISIBLE
            it.setText(R.string.browse_featured_watch_now_button)
        }

        // Collections are passed with no parent collection id.
        setupMyListButton(item, null)

        // Collections never show the live badge or the calendar button, even when recycled from a
        // live video.
        liveBadgeView?.visibility = View.GONE
        scheduleEventButton?.visibility = View.GONE
    }

    private fun bindVideo(item: Video, parentCollectionId: Long?, isContinueWatching: Boolean) {
        subtitle?.let { subtitle ->
            val subtitleText = when {
                isContinueWatching -> item.parentName
                !isFeaturedCell -> item.description
                else -> {
                    val shortDescription = item.shortDescription
                    when {
                        Device.getType() == Device.Type.PHONE && !shortDescription.isNullOrBlank() -> shortDescription
                        !item.isLiveVideo -> item.duration.formattedSuffixed
                        item.liveInfo?.status == LiveStatus.ENDED -> item.liveInfo?.description
                        else -> null
                    }
                }
            }
            subtitle.text = subtitleText
            // Only featured cells drop a blank subtitle; row cells keep it visible even when
            // empty.
            subtitle.visibility = if (isFeaturedCell && subtitleText.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        description?.apply {
            text = item.shortDescription
            visibility = if (!text.isNullOrBlank() && !isTabletOnPortrait()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        trailerButton?.visibility = View.GONE
        setupMyListButton(item, parentCollectionId)

        // Live videos hand off to setupLiveInfo; every other video gets the watch-now button, its
        // duration and play-state progress.
        item.liveInfo?.let { liveInfo ->
            setupLiveInfo(item, liveInfo)
        } ?: run {
            scheduleEventButton?.visibility = View.GONE
            liveBadgeView?.visibility = View.GONE
            watchNowButton?.let {
                it.visibility = View.VISIBLE
                it.setText(R.string.browse_featured_watch_now_button)
            }
            duration?.apply {
                // formatElapsedTime renders the duration's seconds as M:SS or H:MM:SS, for example
                // 125 as "02:05" and 3725 as "1:02:05".
                text = DateUtils.formatElapsedTime(item.duration.seconds)
                visibility = View.VISIBLE
            }
            progressBar?.let {
                // The sync call may return no subscription; only a returned one is tracked, so
                // clear() stops it before the bar is reused.
                VimeoOTTApiClient.PlayStateApiClient.syncWithPlayStateFor(it, item.id)?.addTo(disposables)
            }
        }
    }

    /**
     * The button appears only for logged-in users, and its selected state shows membership at the
     * moment of binding.
     */
    private fun setupMyListButton(item: Item, parentCollectionId: Long?) {
        val myListManager = VimeoOTTApiClient.brandedProductApiClient.myListManager

        addToMyList?.let { addToMyList ->
            addToMyList.visibility = if (VHXApplication.preferences.isLoggedIn) View.VISIBLE else View.GONE
            addToMyList.isSelected = myListManager.isOnMyList(item)
            // debounce turns a burst of taps into one emission 500 ms after the last tap.
            // Membership is checked again at that point, so the toggle follows the current list
            // rather than the bind-time state. The request then emits whether it added, and that
            // value reaches the main thread so the view can be updated there.
            val clicks = RxView.clicks(addToMyList)
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .flatMapSingle {
                        val isAdding = !myListManager.isOnMyList(item)
                        val myListRequest = if (isAdding) {
                            myListManager.addToWatchlist(item, parentCollectionId, Screen.BROWSE)
                        } else {
                            myListManager.removeFromWatchlist(item, parentCollectionId, Screen.BROWSE)
                        }
                        myListRequest.toSingle { isAdding }
                    }
                    .observeOn(AndroidSchedulers.mainThread())

            // Each call adds a new subscription; onNext mirrors the newly committed membership
            // into the selected state.
            disposables.add(clicks.subscribeBy(
                    onNext = { addToMyList.isSelected = it },
                    onError = {
                        // The selected state still shows the membership the failed request meant
                        // to change.
                        if (!addToMyList.isSelected) {
                            VHXApplication.showToast(R.string.general_actions_my_list_add_error)
                        } else if (addToMyList.isSelected) {
                            VHXApplication.showToast(R.string.general_actions_my_list_remove_error)
                        }
                        // The failure ended the click stream: listen again for the next tap
                        setupMyListButton(item, parentCollectionId)
                    }
            ))
        }
    }

    /**
     * Live videos never show duration or progress; the badge label is reset first so text from an
     * earlier bind cannot linger, and the badge reads as live only while the event is started or
     * disconnected.
     */
    private fun setupLiveInfo(item: Video, liveInfo: LiveInfo) {
        duration?.visibility = View.INVISIBLE
        progressBar?.visibility = View.INVISIBLE

        liveBadgeView?.let { badgeView ->
            // Clear the label
            badgeView.label = null
            badgeView.visibility = View.VISIBLE
            badgeView.isLive = liveInfo.status in listOf(LiveStatus.STARTED, LiveStatus.DISCONNECTED)
        }

        // Only featured items get the live buttons
        if (isFeaturedCell) {
            // Row cells stop after the badge: their watch-now and calendar buttons are left as
            // they were.
            when (liveInfo.status) {
                // Live event is in progress
                LiveStatus.STARTED, LiveStatus.DISCONNECTED -> {
                    watchNowButton?.visibility = View.VISIBLE
                    watchNowButton?.setText(R.string.browse_featured_watch_live_button)
                    scheduleEventButton?.visibility = View.GONE
                }
                // Event has ended
                LiveStatus.ENDED -> {
                    liveBadgeView?.label = liveBadgeView?.context?.getString(R.string.video_player_live_event_ended_text)
                    scheduleEventButton?.visibility = View.GONE
                    watchNowButton?.visibility = View.VISIBLE
                    watchNowButton?.setText(R.string.browse_featured_watch_now_button)
                }
                // Any other status: show the event description and a calendar button
                else -> {
                    // The description takes the badge label here, typically for events that have
                    // not started.
                    liveBadgeView?.label = liveInfo.description

                    watchNowButton?.visibility = View.GONE
                    scheduleEventButton?.visibility = View.VISIBLE
                    scheduleEventButton?.let { button ->
                        val clickDelayInMillis = TimeUnit.SECONDS.toMillis(1)

                        //Debounce all clicks on mobile devices
                        button.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                if (Device.isMobile) {
                                    button.isClickable = false
                                    button.postDelayed({ button.isClickable = true }, clickDelayInMillis)
                                }

                                // The app name and the page URL, or an empty string when the URL
                                // is null, fill the calendar entry's description; a null title
                                // likewise becomes an empty string.
                                val description = button.context.getString(R.string.general_live_calendar_event_description_text,
                                    Branded.appName,
                                    item.pageUrl ?: "")

                                val intent = liveInfo.createCalendarIntent(
                                        item.title ?: "", description)

                                button.context.startActivity(intent)
                            }
                        })
                    }
                }
            }
        }
    }
}
