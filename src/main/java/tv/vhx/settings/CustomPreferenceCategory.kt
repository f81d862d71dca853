package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceCategory

/** A heading that groups rows of the settings screens (settings XML). */
class CustomPreferenceCategory(context: Context, attrs: AttributeSet?) : PreferenceCategory(context, attrs)
