package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference

/** An action row of the settings screens (settings XML). */
class CustomPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs)
