/*
 * Keeps events in Realm through the krealmextensions helpers: reads all events ordered by date,
 * saves an event after giving new ones an id, and deletes whole events or single participants. The
 * delete methods catch any exception, log it and return false rather than throwing.
 */
package com.dorteren.gift.secret.database

import com.dorteren.gift.secret.entities.Event
import com.dorteren.gift.secret.entities.Person
import com.elravex.common.DorterenLogger
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.queryAll

object RealmHandler {

    fun getEvents(): List<Event> {
        return Event().queryAll().sortedBy { it._when }
    }

    fun saveEvent(event: Event): Int {
        // New events get the next id after the highest stored one
        if (event._id <= 0) {
            try {
                // With stored ids 3 and 7 a new event gets 8. With no events maxBy returns null,
                // the !! throws, and the catch gives id 1.
                event._id = Event().queryAll().maxBy { it._id }!!._id + 1
            } catch (ex: Exception) {
                event._id = 1
                DorterenLogger.logDebug(null, "Id-catch", event._id.toString())
            }
        }

        // With the id set, createOrUpdate overwrites a stored event that has the same id and
        // inserts otherwise.
        event.createOrUpdate()
        return event._id
    }

    fun deleteEvent(event: Event): Boolean {
        return try {
            Event().delete { it.equalTo("_id", event._id) }
            true
        } catch (ex: Exception) {
            DorterenLogger.logError(ex)
            false
        }
    }

    fun deletePerson(event: Event, person: Person): Boolean {
        return try {
            // A person not in the list gives index -1, so the lookup throws and the method returns
            // false.
            val position = event._persons!!.indexOf(person)
            event._persons!![position].deleteFromRealm()
            true
        } catch (ex: Exception) {
            DorterenLogger.logError(ex)
            false
        }
    }

}
