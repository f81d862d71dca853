/*
 * Shows a titleless dialog that lists actions for one item, below a header row that displays the
 * item itself. showFor packs the item id, a type code and the option identifiers into the fragment
 * arguments, stores the selection callback on the instance and shows the dialog. Once the view
 * exists, loadArgs fetches the item on an io thread, combines it with its download status and My
 * List membership into an ItemOptionsAdapter, and sets that adapter on the RecyclerView on the
 * main thread. Tapping an option row dismisses the dialog and then hands the chosen Option to the
 * callback.
 */
package tv.vhx.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.Video
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.debugLog
import tv.vhx.extension.getAsActivity
import tv.vhx.extension.inflate
import tv.vhx.util.Device
import tv.vhx.util.download.getAsyncDownloadStatus
import tv.vhx.util.download.manager.productApiClient
import tv.vhx.util.ui.theme.ThemeManager

class ItemOptionsDialog : DialogFragment() {

    /**
     * Holds the fetch subscription from loadArgs so that onDestroy can dispose it, which stops a
     * late result from touching a destroyed fragment.
     */
    private var disposable: Disposable? = null

    /**
     * Set by showFor and invoked only from the adapter's row listener, after dismiss.
     */
    var onOptionSelectedCallback: ((Option<*>) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_item_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run after the view exists, because onSuccess looks up the RecyclerView through view
        // and would silently set nothing if it were null.
        loadArgs()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Window features can only be requested before content is added, and at this point the
            // dialog has no content yet.
            window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    private fun loadArgs() {
        // Without arguments nothing is fetched, and the list stays without an adapter.
        val args = arguments ?: return
        val itemId = args.getLong(ITEM_ID_ARG_KEY)
        val itemType = args.getInt(ITEM_TYPE_ARG_KEY)
        // A missing array gives an empty list, and an empty list makes the adapter report zero
        // rows, so not even the header is shown.
        val options = args.getIntArray(OPTIONS_ARG_KEY)?.map {
            Option.fromIdentifier(it)
        } ?: emptyList()

        // The type code picks the source: 0 loads a video, 1 loads a collection, and any other
        // value, including PURCHASE_TYPE, goes to the TVOD client. My List membership is read
        // once, at this point, so labels reflect the state at load time.
        disposable = when (itemType) {
            VIDEO_TYPE -> productApiClient.video(itemId).get()
            COLLECTION_TYPE -> productApiClient.collection(itemId).get()
            else -> VimeoOTTApiClient.TvodApiClient.getTvod(itemId)
        }.flatMap { item ->
            item.getAsyncDownloadStatus().map { downloadStatus ->
                ItemOptionsAdapter(item, productApiClient.myListManager.isOnMyList(itemId), downloadStatus, options) {
                    // The dialog is dismissed before the callback runs, so the callback is free to
                    // show other UI.
                    dismiss()
                    onOptionSelectedCallback?.invoke(it)
                }
            }
        }.subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
         .subscribeBy(
             onError = {
                 args.debugLog("ERROR", it)
                 VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                 dismissAllowingStateLoss()
             },
             onSuccess = {
                 view?.findViewById<RecyclerView>(R.id.dialog_item_options_list)?.adapter = it
             }
         )
    }

    /**
     * Row 0 is the item header and rows 1 to n hold the options; every label comes from the state
     * passed in at construction.
     */
    class ItemOptionsAdapter(private val item: Item, private val isOnMyList: Boolean, private val downloadStatus: DownloadStatus, private val availableOptions: List<Option<*>>, val itemSelectedListener: ((option: Option<*>) -> Unit)?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            /**
             * The layout resource ids also serve as view types, which lets onCreateViewHolder
             * inflate viewType directly.
             */
            @LayoutRes
            private val HEADER = R.layout.phone_collection_item_layout
            @LayoutRes
            private val OPTION = R.layout.dialog_item_options_button
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The header reuses a list-item layout; it gets the divider colour as its background
            // and has its own options button hidden.
            return if (viewType == HEADER) {
                val view = parent.inflate(viewType).apply {
                    setBackgroundColor(ThemeManager.getAttributeColor(context, R.attr.optionsDialogDividerColor))
                    findViewById<View>(R.id.collection_item_options).visibility = View.GONE
                }
                VHXListItemHolder(view, null, Screen.NONE)
            } else {
                OptionViewHolder(parent.inflate(viewType))
            }
        }

        // The first row is the item header, followed by one row per option.
        override fun getItemCount(): Int {
            // For example, three options give four rows.
            return if (availableOptions.isEmpty()) 0 else availableOptions.size + 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is VHXListItemHolder -> {
                    holder.bind(item, true)
                    holder.itemView.findViewById<View>(R.id.collection_item_options).visibility = View.GONE
                }
                is OptionViewHolder -> {
                    // The header shifts indices by one, so position 1 reads option index 0.
                    val option = availableOptions[position - 1]
                    // The when is exhaustive over the sealed subclasses, and each option gets the
                    // state its label depends on: the membership flag, the download status or the
                    // item; Share needs none.
                    val menuOption = when (option) {
                        is Option.MyList -> option.getMenuOption(isOnMyList)
                        is Option.Share -> option.getMenuOption()
                        is Option.Download -> option.getMenuOption(downloadStatus)
                        is Option.Remove -> option.getMenuOption(item)
                    }

                    // With three options itemCount is 4, so only position 3 hides its separator.
                    holder.bind(menuOption, position == itemCount - 1)

                    holder.itemView.run {
                        val oneSecondInMillis = TimeUnit.SECONDS.toMillis(1)
                        setOnClickListener {
                            // On mobile, further taps are ignored for a second after a selection.
                            if (Device.isMobile()) {
                                // The tap that triggered this still reaches the listener; only
                                // later taps are blocked until the posted runnable restores
                                // clickability 1000 ms later. On non-mobile devices there is no
                                // throttle.
                                this.isClickable = false
                                this.postDelayed({
                                    this.isClickable = true
                                }, oneSecondInMillis)
                            }
                            itemSelectedListener?.invoke(option)
                        }
                    }
                }
            }
        }

        /**
         * View types follow position alone, so any non-zero position is an option row.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) HEADER else OPTION
        }
    }

    /**
     * The three views are looked up once per holder and reused on every bind.
     */
    class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val iconImageView: ImageView = itemView.findViewById(R.id.dialog_item_options_button_icon)
        private val labelTextView: TextView = itemView.findViewById(R.id.dialog_item_options_button_label)
        private val separatorView: View = itemView.findViewById(R.id.dialog_item_options_button_separator)

        fun bind(menuOption: Option.MenuOption, isLastItem: Boolean) {
            itemView.run {
                // The icon is tinted with the theme's primary text colour, so a single drawable
                // works in both light and dark themes.
                iconImageView.setImageDrawable(ThemeManager.getTintedDrawable(context, menuOption.iconResourceId, ThemeManager.getAttributeColor(context, R.attr.primaryTextColor)))
                labelTextView.text = menuOption.title
                // INVISIBLE keeps the separator's space, so the last row keeps the same height as
                // the others.
                separatorView.visibility = if (isLastItem) View.INVISIBLE else View.VISIBLE
            }
        }
    }

    /**
     * Each option carries an id resource and an integer identifier; the identifier is what travels
     * through the Bundle. T is the kind of state getMenuOption needs to choose an icon and title.
     */
    sealed class Option<T>(@IdRes val id: Int, val identifier: Int) {

        data class MenuOption(@DrawableRes val iconResourceId: Int, val title: String)

        abstract fun getMenuOption(value: T): MenuOption

        object MyList : Option<Boolean>(R.id.options_popup_my_list, 100) {
            override fun getMenuOption(value: Boolean): MenuOption {
                // True means the item is already on the list, so the row offers removal.
                return if (value) {
                    MenuOption(R.drawable.ic_watchlist_on_light, VHXApplication.getString(R.string.general_actions_remove_from_my_list_button))
                } else {
                    MenuOption(R.drawable.ic_watchlist_off_light, VHXApplication.getString(R.string.general_actions_add_to_my_list_button))
                }
            }
        }

        object Download : Option<DownloadStatus>(R.id.options_popup_download, 101) {
            override fun getMenuOption(value: DownloadStatus): MenuOption {
                // Statuses collapse into four actions: remove a finished download, wait for Wi-Fi,
                // stop an active or queued download, or start a download.
                return when (value) {
                    DownloadStatus.COMPLETED -> MenuOption(R.drawable.ic_sync_remove, VHXApplication.getString(R.string.general_remove_button))
                    DownloadStatus.WAITING_CONNECTION -> MenuOption(R.drawable.ic_sync_wifi, VHXApplication.getString(R.string.library_offline_waiting_wifi_button))
                    DownloadStatus.QUEUED, DownloadStatus.STARTING, DownloadStatus.IN_PROGRESS -> MenuOption(R.drawable.ic_sync_stop, VHXApplication.getString(R.string.library_offline_stop_download_button))
                    DownloadStatus.NONE, DownloadStatus.PAUSED, DownloadStatus.FAILED, DownloadStatus.STOPPED -> MenuOption(R.drawable.ic_sync_down, VHXApplication.getString(R.string.general_actions_download_button))
                }
            }
        }

        object Share : Option<Any>(R.id.options_popup_share, 102) {
            override fun getMenuOption(value: Any): MenuOption {
                return MenuOption(R.drawable.ic_share_small_light, VHXApplication.getString(R.string.general_actions_share_button))
            }

            /**
             * The value is ignored, so the object passes itself to satisfy the Any parameter.
             */
            fun getMenuOption() = this.getMenuOption(this)
        }

        object Remove : Option<Item>(R.id.options_popup_delete, 103) {
            override fun getMenuOption(value: Item): MenuOption {
                return MenuOption(R.drawable.ic_close, VHXApplication.getString(R.string.general_remove_button))
            }
        }

        companion object {
            /**
             * Turns a stored identifier back into its object. Any unmatched value falls through to
             * Remove, so 103 and 999 both yield Remove.
             */
            fun fromIdentifier(identifier: Int): Option<*> {
                return when (identifier) {
                    MyList.identifier -> MyList
                    Download.identifier -> Download
                    Share.identifier -> Share
                    else -> Remove
                }
            }
        }
    }

    companion object {

        /**
         * Used as the fragment tag and as the prefix of each argument key, for example
         * "ItemOptionsDialog.Item.Id".
         */
        private const val ITEM_OPTIONS_DIALOG_KEY = "ItemOptionsDialog"

        private const val ITEM_ID_ARG_KEY = "$ITEM_OPTIONS_DIALOG_KEY.Item.Id"
        private const val ITEM_TYPE_ARG_KEY = "$ITEM_OPTIONS_DIALOG_KEY.Item.Type"
        private const val OPTIONS_ARG_KEY = "$ITEM_OPTIONS_DIALOG_KEY.Options"

        /**
         * Type codes written into the arguments by showFor and read back by loadArgs to choose the
         * fetch.
         */
        private const val VIDEO_TYPE = 0
        private const val COLLECTION_TYPE = 1
        private const val PURCHASE_TYPE = 2

        /**
         * Preset option lists for callers; list order becomes row order below the header.
         */
        val all: List<ItemOptionsDialog.Option<*>> by lazy { listOf(ItemOptionsDialog.Option.MyList, ItemOptionsDialog.Option.Download, ItemOptionsDialog.Option.Share) }
        val onlyShare: List<ItemOptionsDialog.Option.Share> by lazy { listOf(ItemOptionsDialog.Option.Share) }
        val onlyDownload: List<ItemOptionsDialog.Option.Download> by lazy { listOf(ItemOptionsDialog.Option.Download) }
        val noDownload: List<ItemOptionsDialog.Option<*>> by lazy { listOf(ItemOptionsDialog.Option.MyList, ItemOptionsDialog.Option.Share) }
        val noWatchList: List<ItemOptionsDialog.Option<*>> by lazy { listOf(ItemOptionsDialog.Option.Download, ItemOptionsDialog.Option.Share) }
        val onlyRemove: List<ItemOptionsDialog.Option.Remove> by lazy { listOf(ItemOptionsDialog.Option.Remove) }
        /**
         * An empty list makes the adapter show no rows at all.
         */
        val none: List<ItemOptionsDialog.Option<*>> = emptyList()

        fun showFor(context: Context, item: Item, withOptions: List<Option<*>>, onOptionSelectedCallback: (option: Option<*>) -> Unit): ItemOptionsDialog {
            return ItemOptionsDialog().apply {
                arguments = Bundle().apply {
                    putLong(ITEM_ID_ARG_KEY, item.id)
                    // OttVideo maps to 0, Collection to 1, and any other Item to 2, which loadArgs
                    // handles through its else branch.
                    putInt(ITEM_TYPE_ARG_KEY, when (item) {
                        is OttVideo -> VIDEO_TYPE
                        is Collection -> COLLECTION_TYPE
                        else -> PURCHASE_TYPE
                    })
                    // Options are stored as their integer identifiers so they fit in the Bundle;
                    // fromIdentifier rebuilds them.
                    putIntArray(OPTIONS_ARG_KEY, withOptions.map { it.identifier }.toIntArray())
                }
                // The callback lives on the instance, not in the arguments. The dialog is shown
                // only when the context resolves to an AppCompatActivity; otherwise an exception
                // is logged to analytics, but the instance is still returned.
                this.onOptionSelectedCallback = onOptionSelectedCallback
                (context.getAsActivity() as? AppCompatActivity)?.supportFragmentManager?.run {
                    this@apply.show(this, ITEM_OPTIONS_DIALOG_KEY)
                } ?: AnalyticsClient.logException(NullPointerException())
            }
        }
    }
}
