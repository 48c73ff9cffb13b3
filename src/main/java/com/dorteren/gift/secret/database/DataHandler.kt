/*
 * Singleton access point for stored events and their persons. Saves, deletes and full reads go to
 * RealmHandler, but the lookups by id search the in-memory eventsAux list, which only migration
 * fills here.
 */
package com.dorteren.gift.secret.database

import android.content.Context
import com.dorteren.gift.secret.entities.Event
import com.dorteren.gift.secret.entities.Person
import com.elravex.common.Global
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.save
import io.realm.RealmList

object DataHandler {
    private val friends: ArrayList<String>? = null
    /**
     * Loaded on first access and never refreshed; events with a null _when sort last.
     */
    val events: List<Event> by lazy {
        Event().queryAll().sortedByDescending { it._when?.time }
    }
    /**
     * Starts as an empty list, so a lookup before migration returns null instead of throwing.
     */
    var eventsAux: List<Event>? = ArrayList()

    fun getAllEvents(): List<Event> {
        return RealmHandler.getEvents()
    }

    fun findEvent(eventId: Int): Event? {
        var returnEvent: Event? = null
        // Linear scan that returns the first event whose _id matches.
        for (j in eventsAux!!.indices) {
            if (eventsAux!![j]._id == eventId) {
                returnEvent = eventsAux!![j]
                break
            }
        }
        return returnEvent
    }

    fun findPerson(eventId: Int, personId: Int): Person? {
        val event = findEvent(eventId = eventId)
        // An unknown eventId makes findEvent return null, and this !! then throws.
        val list = event!!._persons
        var returnPerson: Person? = null
        for (i in list!!.indices) {
            if (list[i]._id == personId) {
                returnPerson = list[i]
                break
            }
        }
        return returnPerson
    }

    fun getPersonsByEventId(eventId: Int): RealmList<Person> {
        val event = findEvent(eventId = eventId)
        return event!!._persons!!
    }

    fun deleteEvent(event: Event): Boolean {
        return RealmHandler.deleteEvent(event)
    }

    fun deletePerson(event: Event, person: Person): Boolean {
        return RealmHandler.deletePerson(event = event, person = person)
    }

    fun addEvent(event: Event): Int {
        return RealmHandler.saveEvent(event)
    }

    fun migration(context: Context) {
        // Once the "migration" flag is true, later calls skip the copy and leave eventsAux as it
        // is.
        if (!Global.getBooleanKey(context, "migration")) {
            eventsAux = DatabaseHandler(context).events
            if (eventsAux != null && !eventsAux!!.isEmpty()) {
                // Each legacy event is saved into Realm; an empty legacy list still sets the flag.
                for (event in eventsAux!!) {
                    event.save()
                }
            }
            Global.setBooleanKey(context, "migration", true)
        }
    }
}
