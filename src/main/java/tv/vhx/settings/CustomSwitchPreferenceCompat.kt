package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.SwitchPreferenceCompat

/** A switch row of the settings screens (settings XML). */
class CustomSwitchPreferenceCompat(context: Context, attrs: AttributeSet?) : SwitchPreferenceCompat(context, attrs)
