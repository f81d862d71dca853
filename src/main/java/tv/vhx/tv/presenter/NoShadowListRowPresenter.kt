package tv.vhx.tv.presenter

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.RowHeaderPresenter

/**
 * A list row without the card shadows, optionally with its own header presenter.
 */
open class NoShadowListRowPresenter() : ListRowPresenter(FocusHighlight.ZOOM_FACTOR_SMALL) {

    init {
        // Applies to both constructors, since the secondary one delegates to this one.
        shadowEnabled = false
    }

    /**
     * Replaces the default header presenter, e.g. with NoAlphaRowHeaderPresenter.
     */
    constructor(headerPresenter: RowHeaderPresenter) : this() {
        this.headerPresenter = headerPresenter
    }
}
