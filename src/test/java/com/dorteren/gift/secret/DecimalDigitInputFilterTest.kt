package com.dorteren.gift.secret

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DecimalDigitInputFilterTest {

    private fun field(text: String = "") = EditText(RuntimeEnvironment.getApplication()).apply {
        setText(text)
        // As the asserts show, at most 3 digits are allowed before the separator and 2 after it.
        filters = arrayOf(DecimalDigitInputFilter(3, 2))
    }

    // Types one character at a time, as a keyboard does; a refused character is dropped.
    private fun type(keys: String) = field().apply { keys.forEach { text.append(it) } }.text.toString()

    @Test
    fun keepsOnlyAPriceWithTheAllowedDigits() {
        assertEquals("$123.56", type("$1234.567"))
        assertEquals("1,23", type("1,234"))
        assertEquals("0.5", type("0a1.5"))
        // A second separator is refused.
        assertEquals(".", type(".."))
        // An edit inside the text is checked as the text would read after it.
        val price = field("$12.5")
        price.text.insert(1, "9")
        price.text.insert(1, "9")
        assertEquals("$912.5", price.text.toString())
        // This replaces "912", so the digit count before the point drops from 3 to 1.
        price.text.replace(1, 4, "7")
        assertEquals("$7.5", price.text.toString())
    }
}
