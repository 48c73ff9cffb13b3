/*
 * Tests how events move from the old DatabaseHandler store into DataHandler, how each Realm
 * migration adds its field to the Person class, and how DataHandler.addEvent assigns ids. The
 * migration test writes to the old store, migrates twice with an extra event added in between, and
 * then checks every copied field and person.
 */
package com.dorteren.gift.secret.database

import com.dorteren.gift.secret.common.SecretGiftMigration
import com.dorteren.gift.secret.entities.Event
import com.dorteren.gift.secret.entities.Person
import io.realm.DynamicRealm
import io.realm.RealmMigration
import io.realm.RealmSchema
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DataHandlerTest {

    @Test
    fun migrationCopiesOldRowsWithTheirPersonsOnlyOnce() {
        val app = RuntimeEnvironment.getApplication()
        val old = DatabaseHandler(app)
        val date = Date(1703376000000)
        old.addEvent(Event(_id = 5, _title = "Navidad", _details = "Cena", _when = date, _location = "Casa", _latitude = 19.4,
                _longitude = -99.1, _giftOptions = true, _minPrice = 10.0, _maxPrice = 20.5, _hour = 21, _minute = 30))
        // The gift text is split on "|" with empty parts dropped, which leaves the two gifts
        // checked further down.
        old.addPerson(Person(1, "Ana", "ana@x.mx").apply { _to = "Luis"; _from = "luis@x.mx" }, 5, "libro|taza||")
        old.addEvent(Event(_id = 6, _title = "Reyes"))
        old.addPerson(Person(2, "Beto", "beto@x.mx"), 6, "")
        DataHandler.migration(app)
        old.addEvent(Event(_id = 7, _title = "Tarde"))
        // The second call copies nothing: event 7, added after the first call, does not appear,
        // and events 5 and 6 are not duplicated.
        DataHandler.migration(app)

        val stored = DataHandler.getAllEvents().sortedBy { it._id }
        assertEquals(listOf(5, 6), stored.map { it._id })
        val e = stored[0]
        // _exchange comes out true for event 5, whose person has a receiver, and false for event
        // 6, whose person has none.
        assertEquals(listOf("Navidad", "Cena", "Casa", date, true, true, false),
                listOf(e._title, e._details, e._location, e._when, e._giftOptions, e._exchange, stored[1]._exchange))
        assertEquals(listOf(19.4, -99.1, 10.0, 20.5), listOf(e._latitude, e._longitude, e._minPrice, e._maxPrice))
        assertEquals(listOf(21, 30), listOf(e._hour, e._minute))
        val p = e._persons!!.single()
        assertEquals(listOf(1, "Ana", "ana@x.mx", "Luis", "luis@x.mx"), listOf(p._id, p._name, p._email, p._to, p._from))
        assertEquals(listOf("libro", "taza"), p._giftsR!!.map { it.string })
        // A person stored without a receiver or giver gets empty strings after the move.
        assertEquals("" to "", stored[1]._persons!!.single().let { it._to to it._from })
    }

    @Test
    fun realmMigrationsAddTheirFieldsToTheStoredPersonClass() {
        fun migrated(migration: RealmMigration, from: Long): Set<String> {
            // The schema starts with a Person class holding only _name, so whatever else is in its
            // key set was added by the migration running from the given version up to 3.
            val schema = RealmSchema(listOf("Person", "RealmString"))
            schema.get("Person")!!.addField("_name", String::class.java)
            migration.migrate(DynamicRealm(schema), from, 3L)
            return schema.get("Person")!!.fields.keys
        }
        // SecretGRealmMigration, starting at version 1, adds "exclusions", and
        // SecretGiftMigration, starting at 0, adds "phone".
        assertEquals(setOf("_name", "exclusions"), migrated(SecretGRealmMigration(), 1L))
        assertEquals(setOf("_name", "phone"), migrated(SecretGiftMigration(), 0L))
    }

    @Test
    fun addEventGivesTheNextIdAfterTheHighestStored() {
        // With an empty store, the first event gets id 1.
        assertEquals(1, DataHandler.addEvent(Event(_title = "A")))
        DataHandler.addEvent(Event(_id = 7, _title = "B"))
        // The highest stored id is 7, so the next event gets 8 and not 2.
        assertEquals(8, DataHandler.addEvent(Event(_title = "C")))
        // Adding with an id already in use replaces that event and returns its id, which is why
        // "B" is gone from the list below.
        assertEquals(7, DataHandler.addEvent(Event(_id = 7, _title = "B2")))
        assertEquals(listOf(1 to "A", 7 to "B2", 8 to "C"), DataHandler.getAllEvents().map { it._id to it._title }.sortedBy { it.first })
    }
}
