package tv.vhx.api.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StringListTypeConverterTest {
    private val converter = StringListTypeConverter()

    @Test
    fun roundTripKeepsEveryElement() {
        val list = listOf("drama", "comedy", "sci-fi")
        assertEquals(list, converter.toStringList(converter.toString(list)))
        assertNull(converter.toString(null))
        assertEquals(listOf(""), converter.toStringList(""))
    }
}
