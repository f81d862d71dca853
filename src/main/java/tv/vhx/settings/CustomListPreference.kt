/*
 * Provides a list preference whose row shows the stored value, an optional tinted arrow and
 * configurable dividers, with a picker dialog that uses its own radio-button list. The XML
 * constructor reads the arrow and divider flags, and onBindViewHolder applies them to the widget
 * layout each time the row is bound. The nested Dialog builds a themed AlertDialog and, in
 * onPrepareDialogBuilder, pairs entries with entryValues into Items for the Adapter. The Adapter
 * checks each radio button by comparing the getSelectedValue callback with the item value. A tap
 * reports the row position, which the dialog maps to its entry value and hands to
 * itemSelectedListener before dismissing.
 */
package tv.vhx.settings

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.preference.ListPreference
import androidx.preference.ListPreferenceDialogFragmentCompat
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.google.android.material.color.MaterialColors
import com.google.android.material.divider.MaterialDivider
import tv.vhx.R
import tv.vhx.extension.inflate

class CustomListPreference: ListPreference {

    // Divider visibility, read from the CustomPreference attributes
    var showTopDivider: Boolean = false
    var showBottomDivider: Boolean = false

    var arrowIsVisible: Boolean = false

    /**
     * The setter is renamed because its JVM signature would otherwise clash with the explicit
     * setGetSelectedValue function below.
     */
    @set:JvmName("assignGetSelectedValue")
    var getSelectedValue: ( () -> String?)? = null

    /**
     * Renamed for the same reason, since it would otherwise clash with setItemSelectedListener.
     */
    @set:JvmName("assignItemSelectedListener")
    var itemSelectedListener: ((String) -> Unit)? = null

    fun setGetSelectedValue(block: () -> String?) { getSelectedValue = block }
    /**
     * Returns null when no callback has been assigned.
     */
    fun getSelectedValue(): String? = getSelectedValue?.invoke()
    fun setItemSelectedListener(listener: (String) -> Unit) { itemSelectedListener = listener }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        // Shows the stored value string, not its entry title.
        holder?.itemView?.findViewById<TextView>(R.id.pref_value)?.text = this.value

        holder?.itemView?.findViewById<ImageView>(R.id.iv_arrow)?.apply {
            visibility = if (arrowIsVisible) VISIBLE else GONE
        }

        // Show/hide dividers and tint the arrow with the theme's secondary text color
        holder?.itemView?.apply {
            val topDivider = findViewById<MaterialDivider>(R.id.divider_top)
            val singleDivider = findViewById<MaterialDivider>(R.id.divider)
            val arrow = findViewById<ImageView>(R.id.iv_arrow)
            // The arrow and dividers are looked up without null checks, so the bound layout must
            // contain all four ids or binding throws.
            arrow.setColorFilter(MaterialColors.getColor(this, R.attr.secondaryTextColor), PorterDuff.Mode.MULTIPLY)

            topDivider.visibility = if (showTopDivider) VISIBLE else GONE
            val bottomDivider = findViewById<MaterialDivider>(R.id.divider_bottom).apply {
                visibility = if (showBottomDivider) VISIBLE else GONE
            }

            // Hide the single divider when the bottom divider is shown
            singleDivider.visibility = if (bottomDivider.visibility == VISIBLE) {
                GONE
            } else {
                VISIBLE
            }
        }
    }


    constructor(context: Context) : super(context) {
        // Both constructors set the same widget layout so that pref_value and iv_arrow exist when
        // binding.
        widgetLayoutResource = R.layout.preference_with_value
    }

    // Parse custom xml layout & style attributes
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        widgetLayoutResource = R.layout.preference_with_value

        // Each flag defaults to false when its attribute is absent, and the finally block recycles
        // the TypedArray even if a read throws.
        val customPreferenceAttributes = context.obtainStyledAttributes(attrs, R.styleable.CustomPreference, 0, 0)
        try {
            arrowIsVisible = customPreferenceAttributes.getBoolean(R.styleable.CustomPreference_settingsShowArrow, false)
            showTopDivider = customPreferenceAttributes.getBoolean(R.styleable.CustomPreference_settingsShowTopDivider, false)
            showBottomDivider = customPreferenceAttributes.getBoolean(R.styleable.CustomPreference_settingsShowBottomDivider, false)
        } finally {
            customPreferenceAttributes.recycle()
        }
    }

    /**
     * title is what the row shows, and value is what gets compared with the selected value.
     */
    data class Item(val title: CharSequence, val value: CharSequence)

    private class Adapter(
        private val dataSet: List<Item>,
        val getSelectedValue: ( () -> String?)?,
        val itemSelectedListener:  ((Int) -> Unit)?,
    ): BaseAdapter() {
        override fun getCount(): Int = dataSet.size
        override fun getItem(position: Int): Item = dataSet[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused, so the title, checked state and both click listeners are
            // reset on every call.
            val view = convertView ?: parent.inflate(R.layout.custom_prefrence_list_row)
            with(view) {
                findViewById<TextView>(R.id.pref_title)?.apply {
                    text = dataSet[position].title
                }
                // notifyDataSetChanged redraws every row so the checks are recomputed from
                // getSelectedValue, then the position is reported.
                val clickAction: (View) -> Unit = {
                    notifyDataSetChanged()
                    itemSelectedListener?.invoke(position)
                }
                findViewById<RadioButton>(R.id.pref_radio_btn)?.apply {
                    // With no callback the result is null, so no row with a non-null value is
                    // checked.
                    isChecked = getSelectedValue?.invoke() == dataSet[position].value
                    setOnClickListener { clickAction(it) }
                }
                setOnClickListener { clickAction(it) }
            }
            return view
        }
    }
    class Dialog : ListPreferenceDialogFragmentCompat() {
        override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
            // The themed wrapper is used for both the builder and the inflated content view, so
            // the dialog picks up ThemedDialog styling.
            val context = ContextThemeWrapper(context, R.style.ThemedDialog)
            val builder = AlertDialog.Builder(context)
                .setTitle(preference.dialogTitle)
                .setIcon(preference.dialogIcon)
                .setPositiveButton(preference.positiveButtonText, this)
                .setNegativeButton(preference.negativeButtonText, this)

            val contentView = onCreateDialogView(context)
            if (contentView != null) {
                onBindDialogView(contentView)
                builder.setView(contentView)
            } else {
                builder.setMessage(preference.dialogMessage)
            }

            // Runs last, so the adapter list is set after the title, icon and buttons.
            onPrepareDialogBuilder(builder)

            // Create the dialog
            return builder.create()
        }

        override fun onPrepareDialogBuilder(builder: AlertDialog.Builder?) {
            super.onPrepareDialogBuilder(builder)

            // Any other preference type gets only the superclass setup.
            val listPrefs = (preference as? CustomListPreference) ?: return
            // entries and entryValues are read by the same index, so entryValues must be at least
            // as long as entries.
            val dataSet = listPrefs.entries.mapIndexed { index, title -> Item(title, listPrefs.entryValues[index]) }
            val adapter = Adapter(
                dataSet,
                listPrefs.getSelectedValue,
                // Forward the picked entry's value to the preference and close the dialog
                { position ->
                    listPrefs.itemSelectedListener?.invoke(listPrefs.entryValues[position].toString())
                    dismiss()
                }
            )

            // The click listener is null because the rows handle their own clicks through the
            // Adapter.
            builder?.setAdapter(adapter, null)
        }

        fun show(fm: FragmentManager) {
            // The tag includes the preference key from the arguments, or the text "null" if it is
            // absent.
            this.show(fm, "CustomListPreference_${arguments?.getString(KEY)}")
        }

        companion object {

            const val KEY = "key"

            /**
             * Only the key is stored, under "key", which the base dialog fragment reads to find
             * its preference.
             */
            fun newInstance(preference: Preference): Dialog {
                val fragment = Dialog()

                fragment.arguments = Bundle().apply {
                    putString(KEY, preference.key)
                }

                return fragment
            }
        }
    }
}
