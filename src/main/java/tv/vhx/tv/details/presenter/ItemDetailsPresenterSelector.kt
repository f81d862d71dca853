package tv.vhx.tv.details.presenter

import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import tv.vhx.VHXApplication
import tv.vhx.R
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.presenter.NoShadowListRowPresenter

/**
 * The presenters of a details screen: the overview of the item, whose actions go to [listener],
 * and the rows of its items (cards of the TVOD [tvodId] show whether they are locked).
 */
class ItemDetailsPresenterSelector(val tvodId: Long?, val listener: TvItemDetailsFragment) : PresenterSelector() {

    /**
     * Clicks on the overview's actions go to the details fragment.
     */
    private val overviewPresenter = FullWidthDetailsOverviewRowPresenter(ItemDetailsDescriptionPresenter()).apply {
        onActionClickedListener = listener
        backgroundColor = VHXApplication.context.getColor(R.color.tv_card_background)
        actionsBackgroundColor = VHXApplication.context.getColor(R.color.core_dark_background)
    }

    private val rowPresenter = NoShadowListRowPresenter()

    /**
     * Only the overview row is a DetailsOverviewRow; every other row is a ListRow of items.
     */
    override fun getPresenter(item: Any?): Presenter = if (item is DetailsOverviewRow) overviewPresenter else rowPresenter

    /**
     * Lists every presenter getPresenter can return.
     */
    override fun getPresenters(): Array<Presenter> = arrayOf(overviewPresenter, rowPresenter)
}
