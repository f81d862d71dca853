// Replacement for Kotlin Android Extensions (removed from Kotlin): the views of
// R.layout.fragment_contact_support, looked up by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_contact_support

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import tv.vhx.R

/**
 * Each access searches again through requireView(), which throws while the fragment has no view;
 * Kotlin Android Extensions cached views and gave null instead.
 */
val Fragment.nameField: EditText get() = requireView().findViewById(R.id.nameField)
val Fragment.emailField: EditText get() = requireView().findViewById(R.id.emailField)
val Fragment.issueField: EditText get() = requireView().findViewById(R.id.issueField)
val Fragment.detailsField: EditText get() = requireView().findViewById(R.id.detailsField)
val Fragment.nameLayout: TextInputLayout get() = requireView().findViewById(R.id.nameLayout)
val Fragment.emailLayout: TextInputLayout get() = requireView().findViewById(R.id.emailLayout)
val Fragment.issueLayout: TextInputLayout get() = requireView().findViewById(R.id.issueLayout)
val Fragment.toolbar: Toolbar get() = requireView().findViewById(R.id.toolbar)
val Fragment.issueClickArea: View get() = requireView().findViewById(R.id.issueClickArea)
val Fragment.sendButton: TextView get() = requireView().findViewById(R.id.sendButton)
val Fragment.detailsLabel: TextView get() = requireView().findViewById(R.id.detailsLabel)
val Fragment.loadingView: View get() = requireView().findViewById(R.id.loadingView)
