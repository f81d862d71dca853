/*
 * Wraps each sub-page's preference list in a vertical layout under a toolbar. CustomListPreference
 * rows open that class's own dialog, and every other preference falls back to the library default.
 */
package tv.vhx.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import tv.vhx.R

/**
 * A settings page opened from [SettingsFragment]: a toolbar titled [getTitleResId] whose back arrow
 * returns, above the preference list. List preferences open in [CustomListPreference.Dialog].
 */
abstract class SubSettingsFragment : PreferenceFragmentCompat() {

    @StringRes
    abstract fun getTitleResId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val page = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        page.addView(Toolbar(inflater.context).apply {
            setTitle(getTitleResId())
            setNavigationIcon(R.drawable.ic_arrow_back_light)
            setNavigationOnClickListener { activity?.onBackPressed() }
        })
        // The library's list view is created with the new layout as its parent, then added below
        // the toolbar.
        page.addView(super.onCreateView(inflater, page, savedInstanceState))
        return page
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference is CustomListPreference) {
            CustomListPreference.Dialog.newInstance(preference).also {
                // Library preference dialogs look up their preference through the target fragment;
                // the call is deprecated, hence the suppression.
                @Suppress("DEPRECATION")
                it.setTargetFragment(this, 0)
            }.show(parentFragmentManager)
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
