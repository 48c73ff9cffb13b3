package com.dorteren.gift.secret.adapters

import android.os.Looper
import com.dorteren.gift.secret.entities.PhoneContact
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactSelectAdapterTest {

    @Test
    fun filterMatchesNamePhoneOrMailIgnoringCaseAndKeepsTheFullList() {
        val all = listOf(PhoneContact("1", "Joanna", "5512345678", "jo@mail.com", false),
            PhoneContact("2", "Luis", "5599990000", "LUIS@Work.org", false))
        var found = ""
        val adapter = ContactSelectAdapter(RuntimeEnvironment.getApplication(), all, { found += "-" }, { found += "+" }, false, {})
        fun filter(text: String): List<String> {
            var done = false
            adapter.filter.filter(text) { done = true }
            val end = System.currentTimeMillis() + 10_000
            while (!done && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            return adapter.allContacts.map { it.id }
        }
        assertEquals(listOf("1"), filter("ANN"))
        assertEquals(listOf("2"), filter("9999"))
        assertEquals(listOf("2"), filter("work.ORG"))
        assertEquals(emptyList<String>(), filter("zz"))
        assertEquals(listOf("1", "2"), filter(""))
        assertEquals("+++-+", found)
        assertEquals(2, adapter.phoneContacts.size)
    }
}
