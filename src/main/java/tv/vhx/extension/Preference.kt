package tv.vhx.extension

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property stored under [propertyKey] in the SharedPreferences file [preferenceFile]. Every read
 * goes to the file, so all holders of the same key see the same value. A value that
 * [isValueAcceptable] refuses is not written.
 */
open class Preference<T>(
        context: Context,
        preferenceFile: String,
        propertyKey: String,
        private val isValueAcceptable: ((T) -> Boolean)? = null,
        private val valueReader: (SharedPreferences) -> T,
        private val valueWriter: (SharedPreferences.Editor, T) -> Unit
) : ReadWriteProperty<Any?, T> {

    private val sharedPreferences: SharedPreferences =
            context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE)

    /**
     * Reads the file every time, so a write through any holder of the key is seen at once.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = valueReader(sharedPreferences)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // With no check every value is written. A refused value is dropped silently and the old
        // value stays.
        if (isValueAcceptable?.invoke(value) == false) return
        // apply() updates memory at once and writes to disk in the background.
        sharedPreferences.edit().also { valueWriter(it, value) }.apply()
    }
}
