package tv.vhx.video

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.view.View
import com.valrebex.player.ott.models.video.ContentType
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.video.getFormattedDuration
import tv.vhx.api.models.video.getParentName
import tv.vhx.api.models.video.updateLicense
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.extension.isGeoBlockingException
import tv.vhx.util.Branded
import tv.vhx.util.ClickableTextSpan
import tv.vhx.util.DateUtils
import tv.vhx.util.download.manager.offlineContentApi
import tv.vhx.video.playback.TrackInfo

class VideoDetailFragment: ModalBaseFragment() {

    companion object

    private var currentTrackInfo: TrackInfo? = null

    var video: OttVideo? = null
        private set
    private var playWhenReady = false
    private var initialTime: Long = -1
    internal var fixedFullscreenMode = false

    private var customAccentColor: Int? = null

    private val productApiClient: VimeoOTTApiClient.ProductApiClient = VimeoOTTApiClient.product()
    private val disposables = CompositeDisposable()

    private fun loadVideo(videoId: Long, args: Bundle) {
        // Refreshes the DRM license of a completed offline download in the background. Errors are
        // swallowed so a failed renewal never blocks loading the detail screen.
        context?.let { context: Context ->
            offlineContentApi.get(videoId).subscribeOn(Schedulers.io())
                .filter { it.isCompleted && it.hasDrm }
                .flatMapSingle { it.updateLicense(context) }
                .subscribeBy(
                    onError = { }
                )?.let { disposables.add(it) }
        }

        val caller = productApiClient.video(videoId)

        // If the remote fetch fails for any reason other than geoblocking, the locally stored
        // offline copy of the video is used instead, so downloaded content still opens without a
        // network.
        val videoObs = caller.get(true).map { it as OttVideo }
            .onErrorResumeNext { error: Throwable ->
                if (error.isGeoBlockingException()) {
                    // Geoblocking is rethrown as its own type so the error handler can tell it
                    // apart and show the geoblock message, not the generic one.
                    Single.error(GeoBlockedContentException())
                } else {
                    offlineContentApi.get(videoId).map { it }
                }
            }
            .toObservable()

        val textTrackObs = caller
                .apiTextTracks()
                .onErrorReturn { listOf() }
                .toObservable()

        // Completed videos start over; in fixed fullscreen mode the given initial time is used
        val localPlayStateObs = caller.playState()
                .map { if (it.completed) 0L else if (fixedFullscreenMode) initialTime else it.timecode }
                .onErrorReturn { initialTime }
                .toObservable()

        // combineLatest waits until all three sources have emitted once. Text tracks and play
        // state fall back to defaults on error, so only a video failure reaches onError.
        val cancellableLoadVideoObs = Observable.combineLatest(videoObs, textTrackObs, localPlayStateObs, { video: OttVideo, textTracks: List<TextTrack>, localPlayState: Long ->
            this.video = video
            AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, parentCollectionId, videoId, parentTvodId)
            currentTrackInfo = TrackInfo(
                    videoId = video.id,
                    timecode = localPlayState,
                    textTracks = textTracks,
                    itemTitle = video.title,
                    itemDescription = video.getDescriptionPlainText(),
                    itemDuration = video.duration,
                    imageUrl = video.getListThumbnailOrBlank(),
                    customAccentColor = String.format("#%06X", 0xFFFFFF and (customAccentColor ?: Branded.getFocusColor())),
                    userTitle = video.getParentName(),
                    contentType = (if (fixedFullscreenMode) ContentType.TRAILER else video.contentType).value,
                    isLiveVideo = video.isLiveVideo,
                    vastUrl = video.customAdsUrl ?: Branded.getVastUrl())
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())

        // With a video already shown, a later failure shows a generic error and closes the screen.
        // Before any video loads, a failure only tries to start playback if it was requested.
        cancellableLoadVideoObs.subscribeBy(
                onError = { error ->
                    if (error is GeoBlockedContentException) {
                        AnalyticsClient.sendScreenEvent(Screen.UNAVAILABLE_GEOBLOCKED, parentCollectionId, video?.id, parentTvodId)
                        VHXApplication.showToast(R.string.video_player_errors_geoblocked_message_error)
                        activity?.onBackPressed()
                    } else if (video != null) {
                        VHXApplication.showToast(R.string.general_content_load_title_error)
                        activity?.onBackPressed()
                    } else if (playWhenReady) {
                        startPlayer()
                    }
                },
                onNext = {
                    this.video?.let {
                        setupViewsWithVideo(args, it)
                    }

                    if (playWhenReady) {
                        startPlayer()
                    }
                }
        )?.let { disposables.add(it) }
    }

    private fun setupTitle(video: OttVideo) {
        metadata_parent_title?.text = video.metadata?.parentName
        video.metadata?.series?.id?.let { id ->
            metadata_parent_title?.setOnClickListener {
                val fragment = CollectionDetailsFragment.newInstance(id, canonicalCollectionId = video.canonicalCollectionId)
                homeActivity?.navigateToFragment(fragment, id.toString())
            }
        }

        // Hidden when there is no parent name, so no empty line takes up space.
        if (metadata_parent_title?.text.isNullOrBlank()) {
            metadata_parent_title?.visibility = View.GONE
        } else {
            metadata_parent_title?.visibility = View.VISIBLE
        }

        video_info_title?.text = video.title
        collapsed_title?.text = video.title
    }

    private fun setupSubtitle(video: OttVideo) {
        val subtitleParts: MutableList<CharSequence?> = mutableListOf()
        val collapsedSubtitleParts = mutableListOf<String>()

        val number = video.metadata?.season?.number
        if (number != null) {
            val seasonNumberText = getString(R.string.general_item_detail_season_number_suffix_text)
                    .format(number)
            collapsedSubtitleParts += seasonNumberText

            val seasonNumber = SpannableString(seasonNumberText)
            // The season label becomes a link to the parent collection; -1 is passed when no
            // parent collection id is set.
            if (video.metadata?.series != null) {
                // Only clickable when the video belongs to a series
                val clickSpan = ClickableTextSpan {
                    homeActivity?.navigateToFragment(
                        CollectionDetailsFragment.newInstance(parentCollectionId ?: -1, tvodId = parentTvodId),
                        "Series ${parentCollectionId ?: -1}"
                    )
                }
                seasonNumber.setSpan(
                        clickSpan,
                        0,
                        seasonNumber.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }

            subtitleParts += seasonNumber

            video.metadata?.season?.episodeNumber?.let {
                val episodeNumberText = getString(R.string.general_item_detail_episode_number_suffix_text)
                        .format(it)
                val episodeNumber: CharSequence = SpannableString(episodeNumberText)
                subtitleParts += episodeNumber
                collapsedSubtitleParts += episodeNumberText
            }
        } else if (video.duration.seconds > 0) {
            subtitleParts += getFormattedDuration(video)
        }
        video.metadata?.genres?.forEach { genre ->
            val genreClickSpan = ClickableTextSpan {
                homeActivity?.navigateToFragment(
                    CollectionDetailsFragment.newInstance(
                        genreId = genre.id,
                        genreTitle = genre.name
                    )
                )
            }
            subtitleParts += SpannableString(genre.name).apply {
                setSpan(genreClickSpan, 0, this.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
        // Only the first rating is shown.
        video.metadata?.ratings?.map { it.rating }?.firstOrNull()?.let { rating ->
            subtitleParts += rating
        }
        // The scheduled start time matters only for a live event that hasn't begun yet.
        if (video.isLiveVideo && video.liveStatus == LiveStatus.PENDING) {
            video.scheduledAt?.let {
                subtitleParts += "${getString(R.string.video_player_live_event_scheduled_text)} ${DateUtils.getFormattedDateTime(it, true)}"
            }
        }
        video.metadata?.releaseDates?.firstOrNull()?.date?.let {
            subtitleParts += SimpleDateFormat.getDateInstance().format(it)
        }

        // Nothing else to show and the video isn't live, so fall back to the duration
        if (subtitleParts.isEmpty() && !video.isLiveVideo) {
            subtitleParts += getFormattedDuration(video) ?: ""
        } else {
            video_info_subtitle?.movementMethod = LinkMovementMethod.getInstance()
        }

        // joinTo keeps each part's spans and separates the parts with ", ". The collapsed subtitle
        // holds plain text with just season and episode.
        video_info_subtitle?.text = SpannedString(subtitleParts.joinTo(SpannableStringBuilder()))
        collapsed_subtitle?.text = collapsedSubtitleParts.joinToString()
    }

}
