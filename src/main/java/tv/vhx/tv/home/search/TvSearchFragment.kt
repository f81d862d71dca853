/*
 * Hosts the search screen: a search bar with optional voice input above rows of matching videos
 * and collections. The rows adapter and search state live in a view model scoped to the activity,
 * so results and the last query outlive the fragment's view. State changes from that adapter
 * switch the spinner, the search bar and an error panel, while submitted queries go back to the
 * model to rebuild its data sources and refresh. The speech recognizer is created in onResume and
 * destroyed in onPause. Focus moves between the bar and the rows through the hosting activity
 * calling onKeyDown.
 */
package tv.vhx.tv.home.search

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SearchBar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.fragment_tv_search.*
import kotlinx.android.synthetic.main.fragment_tv_search.view.*
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.extension.children
import tv.vhx.extension.inflate
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.setMargins
import tv.vhx.extension.showErrorFragment
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.search.TvSearchAdapter.SearchState
import tv.vhx.util.Branded
import tv.vhx.util.SwitchApiBaseUrl

class TvSearchFragment : RowsSupportFragment(),
    SearchBar.SearchBarPermissionListener, SearchBar.SearchBarListener {

    /**
     * Focus indices used by focusedRowIndex, where 0 stands for the search bar and result rows
     * start at 1.
     */
    companion object {
        const val AUDIO_PERMISSION_REQUEST_CODE: Int = 0
        const val COLLECTIONS_ROW: Int = 2
        const val SEARCH_BAR_ROW: Int = 0
        const val VIDEOS_ROW: Int = 1
    }

    private var speechRecognizer: SpeechRecognizer? = null
    private var spinner: View? = null
    /**
     * Vertical offset shared by the search bar and its title. It is kept on the fragment so a
     * recreated view can restore the same offset.
     */
    private var searchBarTranslationY: Float = 0f
    internal lateinit var model: TvSearchViewModel
    /**
     * Returns 0 when the bar has focus, otherwise the 1-based position of the focused view among
     * the grid's children. For example, focus in the second child gives 2.
     */
    private val focusedRowIndex: Int
        get() {
            if (searchBar.hasFocus()) {
                return SEARCH_BAR_ROW
            }

            verticalGridView!!.children()
                .forEachIndexed { index, view ->
                    if (view.hasFocus()) {
                        return index + 1
                    }
                }

            // no row holds the focus
            return 0
        }

    /**
     * Returning null means this fragment offers no MainFragmentRowsAdapter to a hosting browse
     * fragment.
     */
    override fun getMainFragmentRowsAdapter(): BrowseSupportFragment.MainFragmentRowsAdapter<*>? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The subscription observer re-binds every row so items refresh when subscription status
        // changes. The model comes from the activity so its adapter survives view recreation, and
        // it must be set before the next statement reads it.
        activity?.let { activity ->
            AccessApiClient.subscriptionStatusLiveData.observe(this) {
                adapter?.apply { notifyItemRangeChanged(0, size()) }
            }
            model = ViewModelProviders.of(activity).get(TvSearchViewModel::class.java)
        }
        adapter = model.adapter
        onItemViewClickedListener = ItemViewClickedListener()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The rows view is placed inside resultsContainer, and the loading overlay is added after
        // it so it draws on top.
        return inflater.inflate(R.layout.fragment_tv_search, container, false).also { root ->
            root.resultsContainer?.let { group ->
                group.addView(super.onCreateView(inflater, container, savedInstanceState))
                val spinner = group.inflate(R.layout.loading_overlay)
                // The bottom margin is four times margin_32dp, so a 32dp dimension gives 128dp.
                spinner.setMargins(
                    bottom = spinner.resources.getDimensionPixelSize(R.dimen.margin_32dp) * 4)
                // Initial visibility follows the current state so the spinner is correct before
                // the observer in onViewCreated runs.
                spinner.visibility = if (model.adapter.searchState.value == SearchState.SEARCHING) {
                    VISIBLE
                } else {
                    INVISIBLE
                }
                this.spinner = spinner
                group.addView(spinner)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ERROR hides the bar and shows a retry panel that calls model.refresh(). A finished
        // search, with or without results, removes any error panel and shows the bar again.
        model.adapter.searchState.observe(viewLifecycleOwner) {
            when (it) {
                SearchState.SEARCHING -> {
                    setSearchBarVisible(true)
                    spinner?.visibility = VISIBLE
                }
                SearchState.ERROR -> {
                    spinner?.visibility = INVISIBLE
                    setSearchBarVisible(false)
                    showErrorFragment(R.id.errorContainer, retryAction = { model.refresh() })
                }
                SearchState.RESULTS, SearchState.NO_RESULTS -> {
                    setSearchBarVisible(true)
                    spinner?.visibility = INVISIBLE
                    removeErrorFragment(null)
                }
                else -> {
                    // no state yet, nothing to update
                }
            }
        }

        // An empty adapter resets the offset to 0; otherwise the offset from the previous view is
        // reused.
        searchBarTranslationY = if (adapter.size() == 0) 0f else searchBarTranslationY
        searchBar.translationY = searchBarTranslationY
        searchTitle.translationY = searchBarTranslationY
        setupSearchUi()
        onItemViewSelectedListener = OnItemViewSelectedListener { itemViewHolder,
            item,
            rowViewHolder,
            row ->
            model.adapter.onItemSelected(itemViewHolder, item, rowViewHolder, row as? ListRow)
        }

        // Tells a hosting fragment that the view exists and its data is ready.
        mainFragmentAdapter?.fragmentHost?.let {
            it.notifyViewCreated(mainFragmentAdapter)
            it.notifyDataReady(mainFragmentAdapter)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Without a previous query, any restored text is cleared and focus goes to the search bar.
        if (model.adapter.lastQuery.isNullOrEmpty()) {
            view?.searchBar?.searchField?.text?.clear()
            view?.searchFrame?.setFocusSearchBar(true)
        }
    }

    override fun onResume() {
        super.onResume()

        // A recognizer is created only when none exists and voice search is allowed.
        if (speechRecognizer == null && searchBar.allowVoiceSearch) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
            searchBar.setSpeechRecognizer(speechRecognizer)
        }
    }

    override fun onPause() {
        releaseRecognizer()
        super.onPause()
    }

    /**
     * Left empty so calls from a host change nothing in this fragment's layout.
     */
    override fun setExpand(expand: Boolean) {
    }

    override fun setAlignment(windowAlignOffsetFromTop: Int) {
    }

    override fun requestAudioPermission() {
        // The fragment's own request routes the answer to onRequestPermissionsResult below,
        // matched by request code 0.
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), AUDIO_PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An index of -1 means RECORD_AUDIO was not part of this result, and nothing happens.
        val index = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
        activity?.let { activity ->
            if (index >= 0) {
                val granted = grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
                // After a denial, a false rationale answer is treated as a permanent denial and
                // handled by the else branch.
                val shouldDisplay = !granted && ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.RECORD_AUDIO)
                when {
                    granted -> {
                        // Once access is granted, the speech orb is clicked after 500 ms to start
                        // listening.
                        searchBar?.postDelayed({
                            searchBar?.speechOrb?.performClick()
                        }, 500)
                    }
                    shouldDisplay -> {
                        val message = getString(
                            R.string.search_dialog_record_audio_permission_denied_message_text)
                        // The retry button asks for the permission again, which reopens this flow.
                        val fragment = TvFullScreenDialog.newInstance("", message)
                            .setNegativeButton(R.string.general_cancel_button)
                            .setPositiveButton(R.string.general_retry_button) {
                                requestAudioPermission()
                            }
                        fragment.show(activity.supportFragmentManager)
                    }
                    else -> {
                        // Permission denied permanently
                        val message = getString(
                            R.string.search_dialog_record_audio_permission_denied_permanently_message_text)
                        val fragment = TvFullScreenDialog.newInstance("", message)
                            .setNegativeButton(R.string.general_cancel_button)
                            .setPositiveButton(
                                R.string.search_dialog_record_audio_permission_denied_permanently_settings_button) {
                                context?.let { context ->
                                    val intent = Intent()
                                    intent.action =
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    // Opens the system details page for the app id given by
                                    // Branded, where the permission can be granted by hand.
                                    intent.data = Uri.fromParts("package", Branded.appId, null)
                                    context.startActivity(intent)
                                }
                            }
                        fragment.show(activity.supportFragmentManager)
                    }
                }
            }
        }
    }

    override fun onSearchQueryChange(query: String?) {
    }

    override fun onSearchQuerySubmit(query: String?) {
        // Passed to SwitchApiBaseUrl.check; when run, it signs out through TvHomeActivity.
        val callback: () -> Unit = {
            activity?.let { activity ->
                if (activity is TvHomeActivity) {
                    activity.signOut()
                }
            }
        }
        query?.let {
            // A null query, or one equal to the last query, starts no new search. When check
            // returns true, the query is not searched.
            if (query != model.adapter.lastQuery) {
                if (!SwitchApiBaseUrl.check(query, callback)) {
                    model.setupSearchDataSources(query)
                    model.refresh()
                }
            }
        }
    }

    override fun onKeyboardDismiss(query: String?) {
    }

    private fun setSearchBarVisible(visible: Boolean) {
        if (visible) {
            // INVISIBLE keeps the bar's layout space, so the rows below do not shift.
            searchBar.visibility = VISIBLE
        } else {
            searchBar.visibility = INVISIBLE
        }
    }

    private fun releaseRecognizer() {
        // The recognizer is detached from the bar before it is destroyed, and the reference is
        // nulled so onResume can create a new one.
        if (null != speechRecognizer) {
            searchBar.setSpeechRecognizer(null)
            speechRecognizer?.destroy()
            speechRecognizer = null
        }
    }

    private fun setupSearchUi() {
        searchBar.setSearchBarListener(this)
        searchBar.setPermissionListener(this)
        // Puts the last query back into a recreated bar.
        model.adapter.lastQuery?.let { searchQuery ->
            searchBar.setSearchQuery(searchQuery)
        }

        // The frame is told the bar lost focus only when focus has moved into the grid.
        searchBar.setOnFocusChanged { hasFocus ->
            if (hasFocus) {
                searchFrame.setFocusSearchBar(true)
            } else if (verticalGridView?.hasFocus() == true) {
                searchFrame.setFocusSearchBar(false)
            }
        }

        verticalGridView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The bar and its title move with the list by the scroll delta; the value is kept
                // so a recreated view can be restored to the same offset.
                searchBar.translationY = searchBar.translationY - dy
                searchBarTranslationY = searchBar.translationY
                searchTitle.translationY = searchBarTranslationY
            }
        })
    }

    private inner class ItemViewClickedListener : OnItemViewClickedListener {

        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {

            // Videos pass the row id on to the details screen, while collections do not. Items of
            // other types are ignored.
            if (item is Video) {
                AnalyticsClient.sendEvent(
                    platformEventType = PlatformEventType.SEARCH_ITEM_SELECTED,
                    videoId = item.id,
                    videoTitle = item.title)
                (activity as? TvHomeActivity)?.navigateToFragment(
                    TvItemDetailsFragment.newInstance(item, row.id))
            } else if (item is Collection) {
                AnalyticsClient.sendEvent(
                    platformEventType = PlatformEventType.SEARCH_ITEM_SELECTED,
                    collectionId = item.id,
                    collectionTitle = item.title)
                (activity as? TvHomeActivity)?.navigateToFragment(
                    TvItemDetailsFragment.newInstance(item))
            }
        }
    }

    /**
     * Returns true when the key is handled and false when default focus movement should apply. The
     * result is null when the grid is missing on a down press.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean? {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Focus below the first row returns false. From the bar or the first row, focus
                // goes to the speech orb, or to the text field when there is no orb.
                return if (focusedRowIndex > 1) {
                    false
                } else {
                    searchBar.speechOrb?.requestFocus()
                        ?: searchBar.searchField.requestFocus()
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Left moves focus from the text field to the orb and right moves it back,
                // matching the bar's layout.
                if (searchBar.searchField.hasFocus()) {
                    searchBar.speechOrb?.requestFocus() ?: false
                } else {
                    false
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (searchBar.speechOrb?.hasFocus() == true) {
                    searchBar.searchField.requestFocus()
                } else {
                    false
                }
            }
            // Down is handled only from the bar. With NO_RESULTS the key is consumed so focus
            // stays on the bar; otherwise focus goes to the grid.
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (!searchBar.hasFocus()) {
                    false
                } else {
                    if (model.adapter.searchState.value == SearchState.NO_RESULTS) {
                        true
                    } else {
                        verticalGridView?.requestFocus()
                    }
                }
            }
            else -> {
                false
            }
        }
    }
}
