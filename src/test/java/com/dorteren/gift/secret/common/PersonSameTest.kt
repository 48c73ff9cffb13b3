/*
 * Tests Person.same on a helper-built Person with fixed mail. The cases cover name, phone and gift
 * list, where the order of gifts matters.
 */
package com.dorteren.gift.secret.common

import com.dorteren.gift.secret.entities.Person
import com.dorteren.gift.secret.entities.RealmString
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersonSameTest {

    /**
     * By default the gifts are "Libro" then "Taza", wrapped as RealmString items in a RealmList.
     * Passing null leaves _giftsR null.
     */
    private fun p(name: String = "Ana", phone: String? = null, gifts: List<String>? = listOf("Libro", "Taza")) =
        Person(_name = name, _email = "ana@x.com", phoneNumber = phone,
            _giftsR = gifts?.let { RealmList<RealmString>().apply { it.forEach { g -> add(RealmString(g)) } } })

    @Test
    fun sameComparesNameMailPhoneAndGiftsByPosition() {
        assertEquals(true, p().same(p()))
        // A null phone and an empty phone count as the same.
        assertEquals(true, p().same(p(phone = "")))
        assertEquals(false, p(phone = "555").same(p(phone = "")))
        assertEquals(false, p().same(p(name = "Bea")))
        // The same gifts in a different order are not the same, so gifts are compared by position.
        assertEquals(false, p().same(p(gifts = listOf("Taza", "Libro"))))
        assertEquals(false, p().same(p(gifts = listOf("Libro"))))
        assertEquals(true, p(gifts = emptyList()).same(p(gifts = emptyList())))
        // A null gift list on the argument's side is not counted as a difference.
        assertEquals(true, p().same(p(gifts = null)))
    }
}
