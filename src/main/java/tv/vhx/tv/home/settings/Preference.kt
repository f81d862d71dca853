package tv.vhx.tv.home.settings

/**
 * A value a settings card shows and changes: a switch, one choice of a list, or the list itself.
 */
sealed class Preference(val name: String) {

    /**
     * Nothing is cached: every read and write goes through to the stored setting.
     */
    class BooleanPreference(name: String, private val read: () -> Boolean, private val write: (Boolean) -> Unit) : Preference(name) {
        fun getValue(): Boolean = read()
        fun setValue(value: Boolean) = write(value)
    }

    /** One choice: [getValue] is the value it stands for, [setValue] stores a value. */
    class StringPreference(name: String, private val value: String, private val write: (String) -> Unit, private val current: () -> String?) : Preference(name) {
        /**
         * The value this choice stands for, not the stored one.
         */
        fun getValue(): String = value
        fun setValue(value: String) = write(value)

        /** Whether this choice is the stored value. */
        val isSelected: Boolean get() = current() == value
    }

    /**
     * Holds no value of its own; the chosen item is the option whose isSelected is true.
     */
    class ListPreference(name: String, val options: List<StringPreference>) : Preference(name)
}
