/*
 * Shows one item's details with a list of its children, and serves as a base for screens that
 * supply the item sources, the adapter, span sizes and a screen event. The enter transition is
 * postponed in onCreate. onViewCreated starts loadFromArguments, which shows the cached item or
 * falls back to the remote one, then refreshes from remote and redraws the subtitle. setupViews
 * loads the thumbnail, whose load or failure starts the transition, and wires a collapsing app bar
 * whose scroll fraction drives every fade and tint. The shared element callback records an
 * animation duration that setupSubtitle waits on, and all subscriptions live in disposables until
 * onDestroy.
 */
package tv.vhx.collection

import android.animation.ArgbEvaluator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.app.SharedElementCallback
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.Locale
import java.util.concurrent.TimeUnit

import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.getFormattedSeasonsText
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.branded.BrandedManager
import tv.vhx.extension.debugLog
import tv.vhx.extension.lazyBind
import tv.vhx.extension.orZero
import tv.vhx.extension.setMargins
import tv.vhx.extension.setPadding
import tv.vhx.util.ClickableTextSpan
import tv.vhx.util.Device
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.adapters.pagination.PaginatedAdapter
import tv.vhx.util.chromecast.ThemeMediaRouteButton
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.metadata.MetadataSearchFragment

/**
 *  Provides an abstract view for collections
 */
abstract class ItemDetailsFragment<T : Item> : ModalBaseFragment() {

    // region Variables & Constants

    abstract val cachedItem: Single<T>
    /**
     * After the cached item is shown, this is fetched as a refresh. If the cached lookup fails, it
     * is loaded alone. Only a failure in that second case is reported to the user.
     */
    abstract val remoteItem: Single<T>

    /**
     * A positive value shows the trailer button and is the id opened when it is tapped.
     */
    abstract val trailerId : Long?

    protected val product : Product by lazy { productFactory() }

    /**
     * Null until the first load emits, then replaced by the remote result. It is read by the
     * column count and by the metadata search.
     */
    protected var item : T? = null

    /**
     * Called once on the main thread, right after setupViews, for the first item that arrives.
     */
    abstract internal fun setupAdapter(): PaginatedAdapter<Item, RecyclerView.ViewHolder>
    abstract fun sendScreenEvent()

    /** The product whose catalogue this screen reads: the branded one unless a subclass says otherwise. */
    protected open fun productFactory(): Product = BrandedManager.brandedProduct

    /** Handles a toolbar menu item; true when it was handled. The cast item is handled by its own view. */
    open fun onToolbarOptionsItemSelected(menuItem: MenuItem): Boolean = false

    /**
     * Switches the layout, navigation icon, menu, grid and padding. Category screens skip the
     * collapsing toolbar and start their enter transition at once.
     */
    open val isCategoryFragment : Boolean = false

    /**
     * Fraction of the app bar scrolled away, from 0 when fully expanded to 1 when collapsed. It is
     * rewritten on every offset change.
     */
    private var appbarOffsetPercentage : Float = 0.0f
    /**
     * Milliseconds of the shared element's animation (duration plus start delay), captured in
     * onAttach's callback. It delays the animated subtitle and stays 0 without a transition name.
     */
    private var sharedElementAnimationDuration: Long = 0

    private val toolbar: Toolbar? by lazyBind(R.id.collection_toolbar)
    protected val trailerButton: TextView? by lazyBind(R.id.collection_info_trailer)
    protected val itemsRecyclerView: RecyclerView? by lazyBind(R.id.collection_items_view)

    /**
     * Holds the video fetch and the item load subscriptions, and is cleared in onDestroy.
     */
    protected var disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Set only on non-category screens. Its tint follows the app bar's scroll colour.
     */
    private var mediaRouteButton: ThemeMediaRouteButton? = null

    companion object {
        /**
         * Argument key for a video to open on arrival. It is read with getLong, so a missing key
         * gives 0 and nothing opens.
         */
        const val VIDEO_ID_EXTRA = "video.id"
    }

    // endregion Variables & Constants

    // region Lifecycle Methods

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // When the shared element is mapped, records how long its animation runs so that
        // setupSubtitle can wait for it. It returns early when no transition name was passed.
        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {
                super.onMapSharedElements(names, sharedElements)

                val transitionName = arguments?.getString("transition_name") ?: return

                sharedElements?.get(transitionName)?.let {
                    val animator = ViewCompat.animate(it)
                    sharedElementAnimationDuration = animator.duration + animator.startDelay
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Held until the thumbnail loads or fails (see setupViews), or released at once in
        // onViewCreated for category screens. This keeps the shared image from animating into an
        // empty view.
        postponeEnterTransition()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = if(isCategoryFragment) R.layout.fragment_generic_collection else R.layout.fragment_collection

        // Tablets show non-category detail screens as modals, while category screens never use the
        // modal layout.
        useModalLayout = Device.type == Device.Type.TABLET && !isCategoryFragment

        return inflate(inflater, layoutId, container)?.apply {
            val sharedElement = findViewById<View>(R.id.collection_thumb)
            val transitionName = arguments?.getString("transition_name")

            // Transitions are set only when both the thumbnail view and a non-empty transition
            // name exist.
            if (sharedElement != null && !transitionName.isNullOrEmpty()) {
                ViewCompat.setTransitionName(sharedElement, transitionName)

                sharedElementEnterTransition = TransitionInflater.from(this@ItemDetailsFragment.requireContext()).inflateTransition(R.transition.image_scale_transition)
                enterTransition = Fade().setStartDelay(50).setDuration(250)
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts the item load before the toolbar is built. setupViews runs later on the main
        // thread, once an item arrives.
        loadFromArguments()

        if(isCategoryFragment) {
            startPostponedEnterTransition()
        }

        // If a Video ID has been provided, fetch and open that video
        val videoId = arguments?.getLong(VIDEO_ID_EXTRA) ?: 0
        if(videoId > 0) {
            fetchAndOpenVideo(videoId)
        }

        toolbar?.apply {

            title = ""

            // Category screens take their back icon from the theme. Otherwise phones get a back
            // arrow and other devices, shown as modals, a close icon.
            when {
                isCategoryFragment -> setNavigationIcon(ThemeManager.getAttributeDrawable(context, R.attr.actionBarBackDrawable))
                Device.type == Device.Type.PHONE -> setNavigationIcon(R.drawable.ic_arrow_back_light)
                else -> setNavigationIcon(R.drawable.ic_close_light)
            }

            setNavigationOnClickListener { activity?.onBackPressed() }
            setOnMenuItemClickListener { menuItem ->
                onToolbarOptionsItemSelected(menuItem)
            }

            inflateMenu(if(isCategoryFragment) R.menu.menu_collection_with_filter else R.menu.menu_collection)

            menu?.let {

                // The cast button is wired in both menus, but only non-category screens keep a
                // reference so the scroll listener can re-tint it.
                getHomeActivity()?.setUpMediaRouteButton(it, R.id.action_cast)

                if(!isCategoryFragment) {
                    mediaRouteButton = it.findItem(R.id.action_cast)?.actionView as? ThemeMediaRouteButton
                    // Starts with the dark theme's primary text colour. Once the app bar moves,
                    // the offset listener replaces it with a blend from white to the bar tint.
                    mediaRouteButton?.setTintColor(ContextCompat.getColor(context, R.color.dark_theme_primary_text_color))
                }
            }
        }
    }

    // endregion Lifecycle Methods

    fun onFailedToLoadItem() {
        // Reached only when neither the cached nor the remote item loaded, and leaves the screen
        // through the activity's back handling.
        VHXApplication.showToast(R.string.general_content_load_title_error)
        activity?.onBackPressed()
    }

    private fun fetchAndOpenVideo(videoId : Long) {
        // Always asks the remote source. Each emission opens the video by id, and the fetched data
        // itself is not passed on. Errors are only logged.
        VimeoOTTApiClient.product(product)
                .video(videoId)
                .get(VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy.REMOTE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { debugLog("Could not open VideoDetailFragment", it) },
                        onNext = { open(videoId, this@ItemDetailsFragment) }
                ).addTo(disposables)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // On tablets, rotation changes the column count (3 in portrait, 4 in landscape), so the
        // layout manager is rebuilt. The return transition then fades without the thumbnail.
        if(Device.type == Device.Type.TABLET) {
            context?.let { setupRecyclerViewLayoutManager(it) }
            sharedElementReturnTransition = Fade().excludeTarget(R.id.collection_thumb, true)
        }
    }

    private fun showMetadataSearch(metadata: SearchableMetadata) {
        // Opens a search for one tag over the collection content, inside the child fragment
        // manager. The tag and back stack name match what onBackPressed looks up and pops.
        MetadataSearchFragment.newInstance(metadata, item?.id).apply {
            startObserving()

            this@ItemDetailsFragment.childFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)
                    .add(R.id.collection_content, this, "tv.vhx.video.metadata.MetadataSearchFragment")
                    .addToBackStack("tv.vhx.video.metadata.MetadataSearchFragment")
                    .setReorderingAllowed(true)
                    .commit()
        }
    }

    /**
     * Fills the header from the item, then sets up the list layout and trailer button. It must run
     * on the main thread after the view exists.
     */
    protected open fun setupViews(item: Item) {
        val thumbnailImageView = findViewById<ImageView>(R.id.collection_thumb)
        with(thumbnailImageView) {
            // Both callbacks start the postponed enter transition, so a failed image cannot hold
            // the screen. Returning false lets Glide handle the result as usual.
            ImageHelper.load(this, item.getListThumbnailOrBlank(), 0, object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                    startPostponedEnterTransition()
                    return false
                }

                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    startPostponedEnterTransition()
                    return false
                }
            })
        }

        val title = findViewById<TextView>(R.id.collection_info_title)?.apply {
            text = item.title

            val color = ThemeManager.getAttributeColor(context, R.attr.defaultBarColor)
            setTextColor(ThemeManager.getTextColor(color))
        }

        // Starts invisible, and the app bar listener fades it in only near full collapse.
        val collapsedTitle = findViewById<TextView>(R.id.collapsed_title)?.apply {
            text = item.title
            setTextColor(ThemeManager.getTextColor(ThemeManager.getActionBarColor(context)))
            alpha = 0.0f
        }

        setupSubtitle(item)

        // Category screens put the title in the toolbar instead of a collapsing header.
        if(isCategoryFragment) {
            toolbar?.title = item.title
        } else {
            setupCollapsingToolBar(thumbnailImageView, title, collapsedTitle)
        }

        context?.let { setupRecyclerViewLayoutManager(it) }

        setupTrailerButton()
    }

    /**
     * One listener, keyed on how far the app bar has scrolled, drives every fade and tint. Nothing
     * is wired when the layout has no app bar.
     */
    private fun setupCollapsingToolBar(thumbnailImageView: ImageView?, title: TextView?, collapsedTitle: TextView?) {
        val subtitle = findViewById<TextView>(R.id.collection_info_subtitle)
        val appBarLayout = findViewById<AppBarLayout>(R.id.collection_app_bar_layout)

        if(appBarLayout != null) {
            val dropShadow = findViewById<View>(R.id.collection_bottom_drop_shadow)

            val targetColorInt = ThemeManager.getActionBarTintColor(requireContext())
            val toolbarHeight = ThemeManager.getAttributeDimension(requireContext(), android.R.attr.actionBarSize)
            val toolbarHeightSize = resources.getDimension(toolbarHeight)

            appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, verticalOffset ->
                val totalScrollRange = layout.totalScrollRange
                // Fraction past which the collapsed title starts to show, which is the last
                // toolbar height of scroll. With a 600 px range and a 150 px toolbar it is 1 -
                // 150/600 = 0.75.
                val titleVisibleThreshold = 1f - (toolbarHeightSize / appBarLayout.totalScrollRange)

                // verticalOffset is 0 when expanded and negative when scrolled, so abs gives the
                // pixels hidden. For example, -300 of 600 gives 0.5.
                appbarOffsetPercentage = Math.abs(verticalOffset).toFloat() / totalScrollRange.toFloat()

                // Fades twice as fast as the scroll and is clamped at 0, so the shadow is gone by
                // half collapse. At 0.25 it is 0.5.
                var dropShadowAlpha = 1f - (appbarOffsetPercentage * 2)

                if (dropShadowAlpha < 0f) {
                    dropShadowAlpha = 0f
                }

                dropShadow?.apply {
                    alpha = dropShadowAlpha
                }

                // Scale the fade out from 1 to 0f
                thumbnailImageView?.apply {
                    alpha = 1.0f - appbarOffsetPercentage
                }

                val startColorInt = Color.WHITE

                // Blends from white at 0 to the action bar tint at 1, and at 0.5 sits midway on
                // each channel. The result tints both the navigation icon and the cast button.
                val calculatedColor = ArgbEvaluator().evaluate(appbarOffsetPercentage, startColorInt, targetColorInt) as Int
                toolbar?.navigationIcon?.apply {
                    colorFilter = PorterDuffColorFilter(calculatedColor, PorterDuff.Mode.SRC_IN)
                }

                toolbar?.background?.apply {
                    // Background alpha runs from 0 to 255. At 0.5 collapsed it is 127, and it is
                    // fully transparent once collapsed.
                    alpha = ((1f - appbarOffsetPercentage) * 255).toInt()
                }

                mediaRouteButton?.apply {
                    setTintColor(calculatedColor)
                }

                title?.apply {
                    this.alpha = 1.0f - appbarOffsetPercentage
                }

                subtitle?.apply {
                    this.alpha = 1.0f - appbarOffsetPercentage
                }

                // Stays 0 up to the threshold, then ramps linearly to 1 over the remaining scroll.
                // With a 600 px range and a 0.75 threshold, pxOffset is 450, so an offset of -525
                // gives (525 - 450) / 150 = 0.5 and -600 gives 1.
                collapsedTitle?.apply {
                    this.alpha = when {
                        appbarOffsetPercentage >= titleVisibleThreshold -> {
                            val pxOffset = (titleVisibleThreshold * totalScrollRange)
                            (Math.abs(verticalOffset) - pxOffset) / (totalScrollRange - pxOffset)
                        }
                        else -> 0.0f
                    }
                }
            })
        }
    }

    private fun setupTrailerButton() {
        trailerButton?.apply {

            // Shown only for a positive trailer id.
            visibility = when {
                trailerId.orZero() > 0L -> View.VISIBLE
                else -> View.GONE
            }

            val throttleMillis = TimeUnit.SECONDS.toMillis(1)

            // Ignore repeated clicks within the throttle interval
            setOnClickListener(object : View.OnClickListener {
                // Kept per listener and starts at 0. elapsedRealtime counts from boot, so the
                // first tap normally falls outside the window.
                private var lastClickTime = 0L

                override fun onClick(clicked: View?) {
                    val now = SystemClock.elapsedRealtime()
                    // A tap within 1000 ms of the last accepted one is dropped, and only accepted
                    // taps move the mark. Taps at 5000 and 5600 ms open once, and a tap at 6100 ms
                    // opens again.
                    if (now - lastClickTime < throttleMillis) {
                        return
                    }
                    lastClickTime = now

                    open(trailerId, this@ItemDetailsFragment, sharedElementName = resources.getString(R.string.image_transition_name))
                }
            })
        }
    }

    /**
     * Builds the subtitle from the item's tags, each opening its own metadata search, and for
     * series from the seasons text. It then shows or hides the subtitle view. With animation on,
     * the change waits for the shared element animation and is animated.
     */
    protected fun setupSubtitle(item: Item, animateSubtitleAppearance: Boolean = false) {
        // Each tag is embedded in a clickable span in order to handle
        // individual tag selections.
        val subtitle = findViewById<TextView>(R.id.collection_info_subtitle)
        val spannedStrings = arrayListOf<SpannableString>()

        (item as? Collection)?.let { collection ->
            collection.metadata?.tags?.forEach { tag ->

                val clickSpan = ClickableTextSpan { showMetadataSearch(tag) }

                val spannedString = SpannableString(tag.name)
                // The span covers the whole tag name, so a tap anywhere on it opens that tag's
                // search.
                spannedString.setSpan(clickSpan, 0, spannedString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                spannedStrings.add(spannedString)
            }
        }

        // joinTo's default separator joins the tags with ", ". An empty list gives an empty
        // builder.
        var spannedString = spannedStrings.joinTo(SpannableStringBuilder())

        (item as? Collection)?.let { collection ->

            if (collection.type == CollectionType.SERIES) {

                // For series, the lowercased seasons text comes first and the tags follow after a
                // comma when there are any. With no tags, the subtitle is the seasons text alone.
                val formattedSeriesSeasonsText = collection.getFormattedSeasonsText().lowercase(Locale.getDefault())

                spannedString = mutableListOf<CharSequence>().apply {

                    add(formattedSeriesSeasonsText)

                    if (spannedStrings.isNotEmpty()) {
                        add(spannedString)
                    }

                }.joinTo(SpannableStringBuilder())
            }
        }

        // When animating the subtitle, delay the re-layout until the shared element animation is done
        val duration = if(animateSubtitleAppearance) sharedElementAnimationDuration else 0L

        val root = findViewById<ViewGroup>(R.id.collection_content)

        // Skipped when the fragment has no view. With no animation the delay is 0, but the block
        // still runs on a later pass of the main loop.
        view?.postDelayed({

            // beginDelayedTransition animates the visibility and size changes made just below.
            if (animateSubtitleAppearance && root != null) {
                TransitionManager.beginDelayedTransition(root)
            }

            if (!spannedString.isBlank()) {
                subtitle?.apply {
                    // LinkMovementMethod is what routes taps to the clickable spans.
                    movementMethod = LinkMovementMethod.getInstance()
                    // Copied into an immutable SpannedString, keeping the spans.
                    text = SpannedString(spannedString)
                    visibility = View.VISIBLE
                }
            } else {

                findViewById<CollapsingToolbarLayout>(R.id.collection_collapsing_toolbar_layout)?.takeIf { it.tag == null }?.apply {
                    // With no subtitle, the expanded title's bottom margin is halved to take up
                    // the freed space, once per view (the tag marks it done).
                    expandedTitleMarginBottom /= 2
                    tag = true
                }

                subtitle?.apply {
                    visibility = View.GONE
                }
            }

        }, duration)
    }

    /**
     * Chooses the list layout for the current device and orientation and pads the views to match.
     * It is called from setupViews and on tablet configuration changes.
     */
    private fun setupRecyclerViewLayoutManager(context: Context) {
        if(isCategoryFragment) {
            // Phones get 1 column and other devices 3 in portrait or 4 otherwise. Vertical or
            // square thumbnails add one, so a landscape tablet with square thumbnails gets 5 and a
            // phone gets 2.
            val columnCount = when {
                Device.type == Device.Type.PHONE -> 1
                Device.orientation == Configuration.ORIENTATION_PORTRAIT -> 3
                else -> 4
            } .let {
                // Bump column count by one if the thumbnail type is vertical or square
                val verticalThumbnailTypes = setOf<ThumbnailType>(ThumbnailType.VERTICAL, ThumbnailType.SQUARE)
                val thumbnailType = (item as? Collection)?.thumbnailType

                if(verticalThumbnailTypes.contains(thumbnailType)) {
                    it + 1
                } else {
                    it
                }
            }

            itemsRecyclerView?.apply {
                layoutManager = GridLayoutManager(context, columnCount).apply {
                    // Span sizes come from the subclass, and null means one column.
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(pos: Int): Int {
                            return getSpanSize(pos, columnCount) ?: 1
                        }
                    }
                }
            }

            // Subtracts the per-item padding so that item padding plus list padding adds up to the
            // browse padding. For example, 24 - 8 gives 16 px on the list.
            val leftPadding = when(Device.type) {
                Device.Type.TABLET -> {
                    val tabletPadding = resources.getDimensionPixelSize(R.dimen.tablet_browse_padding)
                    val itemPadding = resources.getDimensionPixelSize(R.dimen.browse_item_padding)

                    tabletPadding - itemPadding
                }

                else -> {
                    val phonePadding = resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
                    val itemPadding = resources.getDimensionPixelSize(R.dimen.browse_item_padding)

                    phonePadding - itemPadding
                }
            }

            // Left, top and right get the computed padding, and the bottom keeps its current
            // value.
            itemsRecyclerView?.setPadding(leftPadding, leftPadding, leftPadding, itemsRecyclerView!!.paddingBottom)

        } else {
            itemsRecyclerView?.apply {
                layoutManager = SafeLinearLayoutManager(context)
            }

            // Only tablets indent the header, list and trailer button, while phones keep the
            // layout's own padding.
            if (Device.type == Device.Type.TABLET) {
                val leftPadding = resources.getDimensionPixelSize(R.dimen.phone_browse_padding)

                findViewById<View>(R.id.collection_info_title)?.apply {
                    setPadding(leftPadding, top = leftPadding / 2, right = leftPadding)
                }

                findViewById<View>(R.id.collection_info_subtitle)?.apply {
                    setPadding(leftPadding, right = leftPadding)
                }

                itemsRecyclerView?.apply {
                    setPadding(leftPadding, right = leftPadding)
                }

                trailerButton?.apply {
                    // Places the trailer button twice the padding in from the left and from the
                    // bottom.
                    setMargins(leftPadding * 2, bottom = leftPadding * 2)
                }
            }
        }
    }

    /**
     * Returns how many of columnsCount a list position spans. Null falls back to 1.
     */
    abstract fun getSpanSize(position: Int, columnsCount: Int): Int?

    // region Fragment Lifecycle

    override fun onResume() {
        super.onResume()

        // Reported on every resume and again on return to the foreground.
        sendScreenEvent()
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()

        sendScreenEvent()
    }

    // endregion Fragment Lifecycle

    override fun onDestroy() {
        super.onDestroy()

        // clear() disposes the current subscriptions but leaves the composite usable.
        disposables.clear()
    }

    /**
     * Consumes back only while the metadata search is showing, popping it and any entries above
     * it. Otherwise it returns false so the caller handles back.
     */
    override fun onBackPressed(): Boolean {
        return when(childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment")) {
            null -> false
            else -> childFragmentManager.popBackStack("tv.vhx.video.metadata.MetadataSearchFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE).let { true }
        }
    }

    /**
     * Shows the cached item first and then replaces it with the remote one. setupViews and the
     * adapter run once, and the refresh only redraws the subtitle with animation.
     */
    protected fun loadFromArguments() {
        // Becomes false when the cache lookup fails. In that case the remote item is loaded alone
        // and its error closes the screen. A failed refresh after a cached item leaves the cached
        // view in place.
        var foundCache = true
        cachedItem.observeOn(AndroidSchedulers.mainThread()).onErrorResumeNext { t: Throwable ->
            foundCache = false
            remoteItem
        }.flatMap { item ->
            this.item = item
            // Posted to the main thread with scheduleDirect, so views and the adapter are built
            // there whatever thread emitted.
            AndroidSchedulers.mainThread().scheduleDirect {
                setupViews(item)
                itemsRecyclerView?.adapter = setupAdapter()
            }
            // With a cached item shown, the remote item is fetched as a refresh. Otherwise the
            // item just shown is passed through unchanged.
            if (foundCache) remoteItem else Single.just(item)
        }.subscribeBy(
                onError = {
                    if (!foundCache) {
                        onFailedToLoadItem()
                    }
                },
                onSuccess = {
                    item = it
                    setupSubtitle(it, true)
                }
        )
        .addTo(disposables)
    }
}
