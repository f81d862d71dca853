package tv.vhx.ui.access

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import tv.vhx.R
import tv.vhx.ui.collections.PurchaseProductDialogControllerDelegate

/**
 * The phone's buy-or-rent dialog of a TVOD product (argument [TVOD_ACCESS_INFO]); the choice goes to
 * the gate that shows it as a step event.
 */
class PurchaseProductDialog : DialogFragment() {

    companion object {
        const val TVOD_ACCESS_INFO = "PurchaseProductDialogController.tvodAccessInfo"
    }

    /**
     * Not saved with the dialog, so a recreated dialog has no callback until it is set again.
     */
    var onDismissed: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.purchase_product_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound once the view exists, because the details fill the inflated layout.
        PurchaseProductDialogControllerDelegate().bindDetails(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissed?.invoke()
    }
}
