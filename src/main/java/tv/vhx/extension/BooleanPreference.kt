/*
 * Specializes Preference for Boolean values, reading and writing propertyKey in the named
 * preference file through SharedPreferences.
 */
package tv.vhx.extension

import android.content.Context
import android.content.SharedPreferences

/**
 * A missing key reads as false; the optional isValueAcceptable check is passed to Preference
 * unchanged.
 */
class BooleanPreference(
        context: Context,
        private val preferenceFile: String,
        private val propertyKey: String,
        private val isValueAcceptable: ((Boolean) -> Boolean)? = null
) : Preference<Boolean>(
        context = context,
        preferenceFile = preferenceFile,
        propertyKey = propertyKey,
        isValueAcceptable = isValueAcceptable,
        valueReader = { preferences: SharedPreferences -> preferences.getBoolean(propertyKey, false) },
        valueWriter = { editor: SharedPreferences.Editor, value: Boolean -> editor.putBoolean(propertyKey, value) }
)
