/*
 * Tests two field helpers. toZeroString pads a number to two digits, and validateEmpty returns
 * true and sets the given error only when the checked text is empty.
 */
package com.dorteren.gift.secret.common

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExtensionsFieldTest {

    @Test
    fun toZeroStringPadsOneDigit() {
        assertEquals("00", 0.toZeroString())
        assertEquals("07", 7.toZeroString())
        // Numbers that already have two digits are left as they are.
        assertEquals("10", 10.toZeroString())
    }

    @Test
    fun validateEmptyFlagsTheFieldOnlyWhenEmpty() {
        val field = EditText(RuntimeEnvironment.getApplication())
        assertTrue(field.validateEmpty("required"))
        assertEquals("required", field.error.toString())

        field.setText("x")
        // The error is cleared by hand first, so the null check below shows that validateEmpty
        // sets no error for a filled field.
        field.error = null
        assertFalse(field.validateEmpty("required"))
        assertNull(field.error)

        // The two-argument form checks the given text (a price without its "$"), not the field's.
        field.setText("$")
        // The field holds "$", which is not empty, yet the empty text passed in is what decides
        // the result.
        assertTrue(field.validateEmpty("", "price"))
        assertEquals("price", field.error.toString())
        field.error = null
        assertFalse(field.validateEmpty("5", "price"))
        assertNull(field.error)
    }
}
