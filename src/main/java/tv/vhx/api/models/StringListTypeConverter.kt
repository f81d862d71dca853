/*
 * Lets Room store a list of strings in one column by joining it with commas and splitting it back.
 */
package tv.vhx.api.models

import androidx.room.TypeConverter

class StringListTypeConverter {
    @TypeConverter
    fun toStringList(value: String?): List<String>? {
        return value?.split(",")
    }

    @TypeConverter
    fun toString(value: List<String>?): String? {
        return value?.joinToString(",")
    }
}
