/*
 * Shows the help center: it asks the activity-scoped view model to load sections and fills the
 * article list from the delivered sections, hiding the loading spinner. Load errors from the model
 * bring up a network error overlay, whose retry either reopens the pending article or reloads the
 * list. Tapping an article records it in articleToOpen, has the model cache it, and then launches
 * the article viewer. errorView and articleToOpen are shared state: while both are set, toolbar
 * navigation only dismisses the overlay instead of leaving the screen. The contact support button
 * opens either an email chooser or a support fragment, depending on a brand flag.
 */
package tv.vhx.support

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import java.util.concurrent.TimeUnit
import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.connectivity.NetworkErrorView
import tv.vhx.util.download.observeOnce
import zendesk.support.guide.ViewArticleActivity

class HelpCenterFragment : Fragment() {

  /**
   * Scoped to the host activity, so any other fragment of that activity asking for this view model
   * type gets the same instance and the same LiveData.
   */
  private val model: HelpCenterViewModel by activityViewModels()
  private var errorView: NetworkErrorView? = null
  /**
   * True exactly while an overlay view is held: showNoNetworkOverlay sets errorView and
   * hideNoNetworkOverlay clears it.
   */
  private val isShowingNetworkOverlay: Boolean get() {
    return errorView != null
  }
  /**
   * Article id whose opening is pending. Retry reads it to choose between reopening the article
   * and reloading the list. It is cleared when the article opens or the overlay is hidden.
   */
  private var articleToOpen: Long? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_help_center, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    requireView().findViewById<Toolbar?>(R.id.toolbar)?.setNavigationOnClickListener {
      // Navigation leaves the screen unless an article's load failed; then it only cancels the
      // pending article and its overlay.
      if (articleToOpen == null || !isShowingNetworkOverlay) {
        activity?.onBackPressed()
      } else {
        hideNoNetworkOverlay()
      }
    }

    requireView().findViewById<ImageView>(R.id.contact_support_button)?.let { button ->
      val delayMillis = TimeUnit.SECONDS.toMillis(1)
      button.setOnClickListener {
        if (Device.isMobile()) {
          // Block repeated taps until the delay has passed
          button.isClickable = false
          button.postDelayed({ button.isClickable = true }, delayMillis)
        }
        openContactSupport(button)
      }
    }

    // Each load error calls showNoNetworkOverlay, which reuses an existing overlay, so repeated
    // errors only stop its retry spinner.
    model.loadErrorLiveData.observe(viewLifecycleOwner) {
      showNoNetworkOverlay()
      // Hide the loading spinner in case it's showing
      requireView().findViewById<FrameLayout>(R.id.loadingView)?.visibility = View.GONE
    }


    // Paired with the decrement inside the observer below; if sections are never delivered, the
    // counter stays raised.
    EspressoIdlingResource.increment()
    model.helpCenterSectionsLiveData.observeOnce(viewLifecycleOwner) {
      // Set the LinearLayoutManager that this RecyclerView will use.
      requireView().findViewById<RecyclerView?>(R.id.help_center_article_list)?.layoutManager =
        SafeLinearLayoutManager(context)

      // Connect the adapter and data to the recycler view
      requireView().findViewById<RecyclerView?>(R.id.help_center_article_list)?.adapter =
        HelpCenterAdapter(it, ::openArticle)

      // Hide the loading spinner
      requireView().findViewById<FrameLayout?>(R.id.loadingView)?.visibility = View.GONE
      // A successful load also dismisses an overlay left by an earlier failure, and clears
      // articleToOpen with it.
      hideNoNetworkOverlay()
      EspressoIdlingResource.decrement()
    }

    // Load all help center articles
    model.loadArticles()
  }

  override fun onResume() {
    super.onResume()
    // A null view fails this comparison too, so no screen event is sent then.
    if (view?.visibility == View.VISIBLE) {
      AnalyticsClient.sendScreenEvent(Screen.KNOWLEDGE_BASE)
    }
  }

  /**
   * Opens the contact support screen. If Zendesk is opted out, this function
   * starts an e-mail chooser addressed to the brand's support e-mail instead.
   */
  internal fun openContactSupport(view: View?) {
    if (Branded.zendeskOptOut) {
      startActivity(openFeedbackEmailIntent())
    } else {
      // Added to the back stack, so back navigation returns to this fragment.
      parentFragmentManager
        .beginTransaction()
        .replace(com.zendesk.sdk.R.id.container, ContactSupportFragment())
        .addToBackStack(HelpCenterFragment::class.java.simpleName)
        .setReorderingAllowed(true)
        .commit()
    }
  }

  private fun openFeedbackEmailIntent(): Intent {
    val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
      // ACTION_SENDTO with a mailto: URI limits handlers to email apps; the recipient comes from
      // EXTRA_EMAIL.
      data = Uri.parse("mailto:")
      putExtra(Intent.EXTRA_EMAIL, arrayOf(Branded.supportEmail))
      putExtra(
        Intent.EXTRA_SUBJECT, VHXApplication.res.getString(
          R.string.settings_contact_support_email_title,
          "${Branded.appName} - Android ${VHXApplication.versionName}"
        )
      )
      putExtra(
        Intent.EXTRA_TEXT, getSupportEmailBody()
      )
    }
    // The chooser has no title and starts in a new task.
    return Intent.createChooser(emailIntent, null).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
  }

  private fun getSupportEmailBody(): String {
    val manufacturer = Build.MANUFACTURER
    // trimMargin strips everything up to each "|", and the body starts with an empty line. The
    // manufacturer's first letter is uppercased, e.g. "samsung" becomes "Samsung".
    return """
                  |
                  |${VHXApplication.getString(R.string.settings_contact_support_email_placeholder_message)}
                  |- - -
                  |${Branded.appName}
                  |${manufacturer.substring(0, 1).uppercase(Locale.getDefault()) + manufacturer.substring(1)} ${Build.MODEL}
                  |${VHXApplication.version}
                  |Android ${Build.VERSION.RELEASE}
                  """.trimMargin()
  }

  /**
   * Caches the specified article and then opens it in the Zendesk article
   * viewer, showing the loading spinner meanwhile.
   */
  internal fun openArticle(articleId: Long) {
    // Recorded before any check, so a retry after a failure reopens this article.
    articleToOpen = articleId

    // Exit function if the article list isn't there
    if (requireView().findViewById<RecyclerView?>(R.id.help_center_article_list) == null) return

    // With an overlay showing, the overlay's own loading state (started in onNetworkRetry) stands
    // in for the spinner.
    if (!isShowingNetworkOverlay) {
      // Show the loading spinner
      requireView().findViewById<FrameLayout>(R.id.loadingView).post {
        requireView().findViewById<FrameLayout>(R.id.loadingView).visibility =
          View.VISIBLE
      }
    }

    // Open the article once it has been cached
    model
      .cacheArticle(articleId)
      .observeOnce(viewLifecycleOwner) {
        // hideNoNetworkOverlay already nulls articleToOpen, so the assignment below repeats it
        // when no overlay existed.
        hideNoNetworkOverlay()
        requireView().findViewById<FrameLayout>(R.id.loadingView).visibility = View.GONE

        articleToOpen = null

        // Launched with the list's context, and with the viewer's contact button hidden.
        ViewArticleActivity.builder(articleId)
          .withContactUsButtonVisible(false)
          .show(requireView().findViewById<RecyclerView>(R.id.help_center_article_list).context)

      }
  }

  /**
   * Both overlay methods lock on the fragment instance, so showing and hiding never interleave.
   */
  @Synchronized
  private fun showNoNetworkOverlay() {
    // If either view is missing, it returns without creating an overlay.
    val rootView = requireView().findViewById<CoordinatorLayout>(R.id.container) ?: return
    val context = requireView().findViewById<RecyclerView>(R.id.help_center_article_list)?.context
      ?: return

    // Only one overlay exists at a time; later errors reuse it.
    if (!isShowingNetworkOverlay) {
      errorView = NetworkErrorView(context).apply {
        showOnContainer(rootView)
        setOnRetryButtonListener {
          onNetworkRetry()
        }
      }
    }

    // Runs for new and reused overlays alike, ending a loading state started by a retry.
    errorView?.stopLoading()
  }

  @Synchronized
  private fun hideNoNetworkOverlay() {
    errorView?.dismiss()
    errorView = null
    // Clearing the pending article restores normal back navigation, and makes a later retry reload
    // the list.
    articleToOpen = null
  }

  private fun onNetworkRetry() {
    errorView?.startLoading()

    // For example, if articleToOpen is 42, the retry calls openArticle(42); if it is null, it
    // calls loadArticles.
    articleToOpen?.let {
      openArticle(it)
    } ?: model.loadArticles()
  }
}
