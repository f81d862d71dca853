package tv.vhx.ui.collections

import androidx.fragment.app.DialogFragment

/** Fills a buy-or-rent dialog's view from the TvodAccessInfo in its arguments. */
interface PurchaseProductDialogController {
    /**
     * PurchaseProductDialog calls it from onViewCreated, once the dialog's view exists.
     */
    fun bindDetails(dialog: DialogFragment)
}
