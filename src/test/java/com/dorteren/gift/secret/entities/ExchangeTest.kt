/*
 * Tests Exchange.make and the split of persons by excluded mails. For 2 to 6 persons, every draw
 * must form one closed circle in which each person's receiver fields and the receiver's giver
 * fields point back at each other.
 */
package com.dorteren.gift.secret.entities

import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExchangeTest {

    @Test
    fun makeLinksEveryoneInOneClosedCircle() {
        // Each size from 2 to 6 is drawn 20 times, and every draw must pass the circle check.
        for (n in 2..6) repeat(20) {
            val persons = RealmList<Person>().apply { (0 until n).forEach { add(Person(_id = it, _name = "P$it", _email = "p$it@x.com")) } }
            val drawn = Exchange.make(persons)
            assertEquals(n, drawn.size)
            // Receivers are looked up by mail, because _to_mail is what links a giver to the
            // person they give to.
            val byMail = drawn.associateBy { it._email }
            // From the first person, each gives to one other person; n steps visit everyone once and close.
            val seen = mutableSetOf<String>()
            var giver = drawn[0]
            repeat(n) {
                // add returns false for a person already visited, so a shorter circle inside the
                // draw fails here.
                assertTrue(seen.add(giver._email))
                val receiver = byMail.getValue(giver._to_mail)
                assertEquals(receiver._name, giver._to)
                assertEquals(giver._email, receiver._from_mail)
                assertEquals(giver._name, receiver._from)
                giver = receiver
            }
            // After exactly n steps the walk must be back at the first giver, which closes the
            // circle over all n persons.
            assertSame(drawn[0], giver)
        }
    }

    @Test
    fun capableAndNotCapableSplitThePersonsByTheExcludedMails() {
        val persons = listOf("a", "b", "c").map { Person(_name = it, _email = "$it@x.com") }
        val exclude = listOf(Person(_name = "B", _email = "b@x.com"))
        assertEquals(listOf("a", "c"), Exchange.personsCapable(persons, exclude).map { it._name })
        assertEquals(listOf("b"), Exchange.personsNotCapable(persons, exclude).map { it._name })
    }
}
