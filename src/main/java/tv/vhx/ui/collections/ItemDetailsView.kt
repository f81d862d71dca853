/*
 * Shows an item's details (description, watch/resume, purchase, my list and share buttons) inside
 * a ConstraintLayout inflated from one layout file. Assigning `item` calls setupViews, which
 * resets the buttons to a loading state and, for collections, starts an Rx load that fills
 * watchPlaylist. A tap on the watch button then sends StartWatching with that list through
 * onActionListener. Purchase buttons are set up only when a caller passes a TvodAccessInfo to
 * setupButtonsForProduct. Every subscription goes into one CompositeDisposable until dispose() is
 * called, and tablet button widths are set once, on the first pre-draw after layout.
 */
package tv.vhx.ui.collections

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.view.marginEnd
import androidx.core.view.marginStart
import com.valrebex.player.ott.models.Item
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.descriptionHtml
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.extension.getAsActivity
import tv.vhx.extension.debugLog
import tv.vhx.extension.hide
import tv.vhx.extension.lazyBind
import tv.vhx.extension.onClick
import tv.vhx.extension.orZero
import tv.vhx.extension.setPadding
import tv.vhx.extension.show
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.ui.access.TvodAccessInfo
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.download.enforceProgressIsVisible
import tv.vhx.util.share.ShareIntentBuilder
import tv.vhx.util.ui.ExpandableTextView
import tv.vhx.util.ui.theme.ThemeManager

/**
 * The JvmOverloads constructor lets XML inflation and code both create the view. The init block
 * needs resources and the inflated children, so everything it does runs during construction.
 */
class ItemDetailsView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Events passed to onActionListener. Only StartWatching carries data, which is the playlist to
     * play. The others are picked by the purchase-click branches, except PermissionRequired, which
     * is sent by a my-list tap from a logged-out user.
     */
    sealed class ActionType {
        class StartWatching(val watchList: List<Item>) : ActionType()
        object Purchase : ActionType()
        object WatchTrailer : ActionType()
        object ResumeRegistration : ActionType()
        object PurchasePending : ActionType()
        object PermissionRequired : ActionType()
    }

    companion object {
        /**
         * These are fractions of the space left for the buttons in setupTabletLayoutConstraints.
         * For example, with 1000 px free, each small button gets 280 px and the main button 360
         * px, so two small buttons plus the main one use 920 px.
         */
        const val TABLET_BIG_BUTTONS_WIDTH_RATIO = 0.36f
        const val TABLET_SMALL_BUTTONS_WIDTH_RATIO = 0.28f
    }

    /**
     * This is non-null only while `item` is a Collection. Both the resume load and the
     * start-watching load read from it.
     */
    private var collectionApiClient: VimeoOTTApiClient.CollectionApiClient? = null

    var item: Item? = null
        set(value) {
            // The field is set before setupViews, which reads it. Only Collection items get a
            // collection client; any other item drops the previous one.
            field = value
            collectionApiClient = if (value is Collection) {
                VimeoOTTApiClient.product(BrandedManager.brandedProduct).collection(value)
            } else null
            setupViews()
        }

    /**
     * If this is null, every action is silently dropped.
     */
    var onActionListener: ((ActionType) -> Unit)? = null

    /**
     * This is true only from the no-access branch of setupButtonsForProduct until the next
     * setUpDynamicButtons call. It gates purchaseButtonText.
     */
    private var purchaseAvailable = false
    /**
     * This is written by the resume and start-watching loads. While it is null, onWatchButtonClick
     * sends nothing.
     */
    private var watchPlaylist: List<Video>? = null

    private val aboutTextView: ExpandableTextView? by lazyBind(R.id.expandable_about)
    private val showLessText: TextView? by lazyBind(R.id.view_less_textview)

    private val mainButtonLayout: ConstraintLayout? by lazyBind(R.id.main_button_layout)
    private val watchButtonGroup: Group? by lazyBind(R.id.watch_button_group)
    private val watchButton: TextView? by lazyBind(R.id.watch_button)
    private val purchaseButtonGroup: Group? by lazyBind(R.id.purchase_button_group)
    private val purchaseButton: TextView? by lazyBind(R.id.purchase_button)
    private val progressBar: ProgressBar? by lazyBind(R.id.watch_button_progress)

    private val myListButton: TextView? by lazyBind(R.id.my_list_button)
    private val myListButtonIcon: ImageView? by lazyBind(R.id.my_list_button_icon)
    private val myListButtonGroup: Group? by lazyBind(R.id.my_list_button_group)

    private val shareButton: TextView? by lazyBind(R.id.share_button)
    private val shareButtonIcon: ImageView? by lazyBind(R.id.share_button_icon)
    private val shareButtonGroup: Group? by lazyBind(R.id.share_button_group)

    private val myListManager = VimeoOTTApiClient.brandedProductApiClient.myListManager
    /**
     * This holds every load and my-list request. dispose() clears it, which cancels pending work
     * but leaves it usable for new subscriptions.
     */
    private val disposables = CompositeDisposable()

    /**
     * The purchase button's text while it offers a purchase (a product without access), else null.
     */
    val purchaseButtonText: String?
        get() = if (purchaseAvailable) purchaseButton?.text?.toString() else null

    init {
        inflate(context, R.layout.collection_detail_view, this)

        val focusColor = Branded.focusColor
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // Converts 16 dp to pixels for the current display. At a density of 2.0 this gives 32 px
        // on each side.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, padding)

        setBackgroundResource(ThemeManager.getAttributeDrawable(context, R.attr.itemDetailBackgroundColor))
        watchButton?.setTextColor(ThemeManager.getTextColor(focusColor))
        progressBar?.enforceProgressIsVisible(focusColor)

        // On tablets the button widths depend on the measured width, so they are set later in a
        // pre-draw listener. On phones the main buttons only lose their padding.
        if (Device.type == Device.Type.TABLET) {
            setupTabletLayoutConstraints()
        } else {
            watchButton?.setPadding(0)
            purchaseButton?.setPadding(0)
        }

        // Made-for-kids builds never show sharing. On phones, the my-list button also loses its
        // padding.
        if (Branded.madeForKids) {
            shareButtonGroup?.visibility = View.GONE

            if (Device.type == Device.Type.PHONE) {
                myListButton?.setPadding(0)
            }
        }
    }

    /**
     * When access is granted, the watch button is loaded as for a collection start. Otherwise the
     * spinner and watch group are replaced by the purchase button, labelled from the access info.
     * Its click handler picks one outcome per tap, in order. The order matters: a pending receipt
     * must be checked before the plain non-null check, because both conditions hold for a pending
     * receipt.
     */
    fun setupButtonsForProduct(tvodAccessInfo: TvodAccessInfo, reload: () -> Unit) {
        if (tvodAccessInfo.hasAccess) {
            setupButtonsForStartWatching()
        } else {
            progressBar?.hide(animated = true)
            watchButtonGroup?.hide(animated = false)
            purchaseButtonGroup?.show(animated = true)
            purchaseAvailable = true
            purchaseButton?.apply {
                text = tvodAccessInfo.label

                onClick {
                    when {
                        // A missing receipt makes `isPending` null, which counts as false, so the
                        // tap falls through to the next branch.
                        VHXApplication.preferences.unsentReceiptData?.isPending ?: false -> onActionListener?.invoke(ActionType.PurchasePending)

                        VHXApplication.preferences.unsentReceiptData != null -> onActionListener?.invoke(ActionType.ResumeRegistration)

                        // If access info failed to load, the tap retries through the caller's
                        // reload instead of buying.
                        tvodAccessInfo.loadError != null -> reload()

                        // With no in-app buy or rent option, a dialog explains that purchase is
                        // unavailable and no action is sent.
                        tvodAccessInfo.buyInApp == null && tvodAccessInfo.rentInApp == null -> {
                            context?.showDialogIfNotFinishing {
                                setTitle(R.string.product_purchase_unavailable_error_title_text)
                                setMessage(R.string.product_purchase_unavailable_text)
                                setPositiveButton(R.string.general_ok_button, null)
                            }
                        }

                        else -> onActionListener?.invoke(ActionType.Purchase)
                    }
                }
            }
        }
    }

    /**
     * Logged-in users first get a resume list. Anyone else goes straight to the collection's item
     * list.
     */
    private fun setupButtonsForCollection() {
        if (VHXApplication.preferences.isLoggedIn) {
            setupButtonsForContinueWatching()
        } else {
            setupButtonsForStartWatching()
        }
    }

    private fun setupButtonsForContinueWatching() {
        // For a non-collection item this returns without loading anything.
        val collectionApi = collectionApiClient ?: return
        // Resume items are sorted newest play-state timestamp first, so the most recently played
        // video starts the playlist. Both an error and an empty result fall back to the
        // start-watching load.
        collectionApi.resume()
                .map { itemListPage -> itemListPage.items.sortedByDescending { video -> video.playState?.timestamp.orZero() } }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { throwable ->
                            debugLog("Error loading continue watching for collection: ${item?.id}", throwable)
                            setupButtonsForStartWatching()
                        },
                        onSuccess = { watchList ->
                            if (watchList.isNotEmpty()) {
                                watchPlaylist = watchList
                                progressBar?.hide()
                                // The same watch button doubles as resume. Only its label changes,
                                // and it still plays watchPlaylist.
                                watchButton?.setText(R.string.general_actions_resume_button)
                                watchButtonGroup?.show()
                            } else {
                                setupButtonsForStartWatching()
                            }
                        }
                )

                .addTo(disposables)
    }

    /**
     * The source is the collection's items if a collection client exists, otherwise the first page
     * of a Tvod's items, otherwise nothing. Extra files are removed, empty pages are dropped, and
     * repeated equal lists are skipped. If the first entry is itself a Collection, the list is
     * replaced by that nested collection's items. Each emission overwrites watchPlaylist with its
     * videos only, and the buttons change only on completion.
     */
    private fun setupButtonsForStartWatching() {
        (collectionApiClient?.items() ?: (item as? Tvod)?.let {
            VimeoOTTApiClient.TvodApiClient.items(it.id, page = 1).toFlowable()
        } ?: return)
                .map { page -> page.items.filter { item -> item !is ExtraFile } }
                .filter(List<Item>::isNotEmpty)
                .distinct()
                .flatMap { watchList ->
                    (watchList.firstOrNull() as? Collection)?.let { collection ->
                        VimeoOTTApiClient.brandedProductApiClient.collection(collection)
                                .items()
                                .map(ItemListPage<Item>::items)
                                .filter(List<Item>::isNotEmpty)
                                .distinct()
                    } ?: Flowable.just(watchList)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { throwable ->
                            debugLog("Error setting up for start watching", throwable)
                        },

                        onNext = { watchList -> watchPlaylist = watchList.filterIsInstance<Video>() },

                        onComplete = {
                            progressBar?.hide()

                            if (watchPlaylist?.isNotEmpty() == true) {
                                // The check reads the last emitted playlist. A list made only of
                                // non-video items ends up empty, so the button stays hidden.
                                watchButtonGroup?.show()
                            } else {
                                // On tablets, an empty playlist removes the whole main button
                                // area, not just the watch group.
                                if (Device.type == Device.Type.TABLET) {
                                    mainButtonLayout?.visibility = View.GONE
                                }

                                watchButtonGroup?.hide()
                            }
                        }
                )
                .addTo(disposables)
    }

    /**
     * The view argument is unused. Toggling requires a login, so guests trigger PermissionRequired
     * instead.
     */
    fun onMyListButtonClick(view: View) {
        if (VHXApplication.preferences.isLoggedIn) {
            item?.let(::toggleWatchlist)
        } else {
            onActionListener?.invoke(ActionType.PermissionRequired)
        }
    }

    /**
     * Only Collection and Tvod items have a share intent. Other items, or a context that yields no
     * activity, do nothing.
     */
    fun onShareButtonClick(view: View) {
        context.getAsActivity()?.let { activity ->
            when (val item = item) {
                is Collection -> {
                    ShareIntentBuilder().buildForCollection(activity, item).show()
                }

                is Tvod -> {
                    ShareIntentBuilder().buildForPurchase(activity, item).show()
                }
            }
        }
    }

    fun onWatchButtonClick(view: View) {
        watchPlaylist?.let { watchList ->
            onActionListener?.invoke(ActionType.StartWatching(watchList))
        }
    }

    /**
     * The messages default to the removal case and are switched only when adding. The membership
     * read before the request decides both the request and the messages.
     */
    private fun toggleWatchlist(vhxListItem: Item) {
        var successMessageResourceId = R.string.general_my_list_removed_message_text
        var errorMessageResourceId = R.string.general_actions_my_list_remove_error

        val onMyList = myListManager.isOnMyList(vhxListItem)

        val request = if (onMyList) {
            myListManager.removeFromWatchlist(vhxListItem, completion = null, screen = Screen.COLLECTION_DETAIL)

        } else {
            successMessageResourceId = R.string.general_my_list_added_message_text
            errorMessageResourceId = R.string.general_actions_my_list_add_error
            myListManager.addToWatchlist(vhxListItem, completion = null, screen = Screen.COLLECTION_DETAIL)
        }

        request
                .toSingle { !onMyList }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onSuccess = { onMyListAction ->
                            ToastHelper.showToast(context, successMessageResourceId)
                            myListButtonIcon?.isSelected = onMyListAction
                        },
                        onError = {
                            ToastHelper.showToast(context, errorMessageResourceId)
                        }
                ).addTo(disposables)
    }

    /**
     * This resets the view to a loading state: no purchase offer, spinner shown, and both button
     * groups hidden. Only collections start a load here. For other items the my-list button is
     * removed, and the buttons wait for setupButtonsForProduct.
     */
    fun setUpDynamicButtons() {
        purchaseAvailable = false
        mainButtonLayout?.visibility = View.VISIBLE
        progressBar?.show(animated = true)
        watchButtonGroup?.hide(animated = false)
        purchaseButtonGroup?.hide(animated = false)

        if (item is Collection) {
            setupButtonsForCollection()
        } else {
            myListButtonGroup?.visibility = View.GONE

            if (Device.type == Device.Type.PHONE) {
                shareButton?.setPadding(0)
            }
        }
    }

    fun dispose() {
        disposables.clear()
    }

    /**
     * Runs the same branch selection as a user tap on the purchase button.
     */
    fun triggerPurchaseDialog() {
        purchaseButton?.callOnClick()
    }

    /**
     * Returns early without an item. Otherwise it resets the buttons, sets the description and the
     * my-list icon state, and binds the click handlers. It runs again on every `item` assignment.
     */
    private fun setupViews() {
        val item = item ?: return

        setUpDynamicButtons()
        setupDescription(item)

        showLessText?.setOnClickListener {
            aboutTextView?.resetDescriptionView()
        }

        myListButtonIcon?.isSelected = myListManager.isOnMyList(item)

        myListButton?.apply {
            onClick {
                onMyListButtonClick(this)
            }
        }

        shareButton?.apply {
            onClick {
                onShareButtonClick(this)
            }
        }

        watchButton?.apply {
            onClick {
                onWatchButtonClick(this)
            }
        }
    }

    private fun setupDescription(item: Item) {
        // Emptiness is judged on the plain-text form, but the HTML form is what gets displayed.
        val blankDescription = item.descriptionPlainText.isEmpty()

        if (!blankDescription) {
            aboutTextView?.setDescriptionHtml(item.descriptionHtml)
        } else {
            aboutTextView?.visibility = View.GONE
        }

        // "Show less" is visible only while the text is expanded, and never for a blank
        // description.
        aboutTextView?.setOnViewStateChange { isExpanded ->
            showLessText?.visibility = if (isExpanded && !blankDescription) View.VISIBLE else View.GONE
        }
    }

    /**
     * The listener removes itself first, so the widths are set once, on the first frame after
     * layout, when `width` is known. For example, a width of 1200 px, padding of 64 px, no margins
     * and two 20 px gaps leave 1096 px. That gives small buttons 306 px and the main button 394
     * px. Returning true lets that frame draw.
     */
    private fun setupTabletLayoutConstraints() {
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                viewTreeObserver.removeOnPreDrawListener(this)

                val smallButtons = listOfNotNull(
                        myListButton,
                        shareButton
                )

                // Width left for the buttons after paddings, margins and gaps
                val spacing = smallButtons
                        .sumBy { button -> button.marginStart + button.marginEnd } +
                        mainButtonLayout?.run {
                            marginStart + marginEnd
                        }.orZero()

                val buttonsAvailableSpace = width - (paddingStart + paddingEnd) - spacing - smallButtons.size * context.resources.getDimensionPixelSize(R.dimen.collection_buttons_gap)

                val smallButtonWidth = (buttonsAvailableSpace * TABLET_SMALL_BUTTONS_WIDTH_RATIO).toInt()
                val goToLibButtonWidth = (buttonsAvailableSpace * TABLET_BIG_BUTTONS_WIDTH_RATIO).toInt()

                val set = ConstraintSet()
                // Cloning the current constraints keeps every other rule, so only the widths
                // change.
                set.clone(this@ItemDetailsView)

                smallButtons.forEach { button ->
                    set.constrainWidth(button.id, smallButtonWidth)
                }

                mainButtonLayout?.let { button ->
                    set.constrainWidth(button.id, goToLibButtonWidth)
                }

                // One row holds every small button plus the main button.
                findViewById<Flow>(R.id.buttons_flow).setMaxElementsWrap(smallButtons.size + 1)

                set.applyTo(this@ItemDetailsView)

                return true
            }
        })
    }

    /** The listener waiting for the width change of the last configuration change. */
    private var widthChangeListener: OnLayoutChangeListener? = null

    /**
     * After a configuration change, the next layout that moves the right edge rebuilds the
     * description for the current item. The listener then removes itself. Layouts that only move
     * the left, top or bottom edge keep it waiting.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A listener still waiting from an earlier change (the width did not change) is replaced.
        removeOnLayoutChangeListener(widthChangeListener)
        addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (right != oldRight) {
                    item?.let { currentItem ->
                        setupDescription(currentItem)
                    }
                    v.removeOnLayoutChangeListener(this)
                }
            }
        }.also { widthChangeListener = it })
    }
}
