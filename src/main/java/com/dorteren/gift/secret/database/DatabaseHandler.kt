/*
 * Stores gift-exchange events and their participants in an SQLite database with two tables: one
 * row per event, and one row per participant linked to its event by event id. Each method opens
 * the writable database, runs a single query, insert, update or delete, and closes it again before
 * returning. The events getter reads all event rows and closes the database, then calls
 * getPersonsByEventId once per event, which opens and closes its own connection. An empty
 * recipient is written as the text "Null" and turned back into an empty string on read. Gift
 * options travel as one pipe-separated string.
 */
package com.dorteren.gift.secret.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.dorteren.gift.secret.entities.Event
import com.dorteren.gift.secret.entities.Person
import com.dorteren.gift.secret.entities.RealmString
import io.realm.RealmList
import java.util.Date

//TODO: DatabaseHandler No usage for this since Realm has surged

@Deprecated(
    message = "No usage for this since Realm has surged, Use RealmHandler instead",
    level = DeprecationLevel.WARNING,
    replaceWith = ReplaceWith("Realm Handler", "RealmHandler")
)
/**
 * Manager with the local database
 */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    /** Obtain all the Events from the Database */
    val events: ArrayList<Event>
        get() {
            val events = ArrayList<Event>()

            // The column order here fixes the cursor indexes 0 to 11 read below, so adding or
            // moving a column means shifting those indexes to match.
            val searchEvents = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s",
                    COLUMN_ID, COLUMN_NAME, COLUMN_DETAILS, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_GIFT_OPTIONS, COLUMN_MIN_PRICE, COLUMN_MAX_PRICE, COLUMN_HOUR, COLUMN_MINUTES, COLUMN_WHEN, COLUMN_LOCATION, TABLE_EVENTS)

            val db = this.writableDatabase
            val cursor = db.rawQuery(searchEvents, null)
            // On an empty table moveToFirst returns false, so the getter returns an empty list
            // without running any participant lookups.
            if (cursor.moveToFirst()) {
                do {
                    val e = Event()
                    e._id = cursor.getInt(0)
                    e._title = cursor.getString(1)
                    e._details = cursor.getString(2)
                    e._latitude = cursor.getDouble(3)
                    e._longitude = cursor.getDouble(4)
                    // Gift options are stored as 1 or 0 by addEvent and updateEvent, and any
                    // nonzero value reads back as true.
                    e._giftOptions = cursor.getInt(5) != 0
                    e._minPrice = cursor.getDouble(6)
                    e._maxPrice = cursor.getDouble(7)
                    e._hour = cursor.getInt(8)
                    e._minute = cursor.getInt(9)
                    // The date is stored as epoch milliseconds from Date.time.
                    e._when = Date(cursor.getLong(10))
                    e._location = cursor.getString(11)
                    events.add(e)
                } while (cursor.moveToNext())
            }
            // The cursor and database are closed before the loop below because each
            // getPersonsByEventId call opens and closes the database itself.
            cursor.close()
            db.close()

            for (i in events.indices) {
                events[i]._persons = getPersonsByEventId(events[i]._id)
                // The exchange flag is set only when the event has at least one participant and
                // the first one has a recipient. For example, a first participant stored with
                // To_Name "Null" reads back as "", so _exchange stays at its default.
                if (events[i]._persons != null && events[i]._persons!!.size != 0 && events[i]._persons!![0]._to.isNotEmpty()) {
                    events[i]._exchange = true
                }
            }
            return events
        }

    override fun onCreate(db: SQLiteDatabase) {
        // The tables have no primary key or autoincrement, so ids come from the caller. Queries
        // select columns by name, so the order here need not match the SELECT above.
        val createEventTableString = String.format("CREATE TABLE %s (%s INTEGER, %s TEXT, %s TEXT, %s LONG, %s LONG, %s TEXT, %s INTEGER, %s DOUBLE, %s DOUBLE, %s LONG, %s INTEGER, %s INTEGER)",
                TABLE_EVENTS, COLUMN_ID, COLUMN_NAME, COLUMN_DETAILS, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_LOCATION, COLUMN_GIFT_OPTIONS, COLUMN_MIN_PRICE, COLUMN_MAX_PRICE, COLUMN_WHEN, COLUMN_HOUR, COLUMN_MINUTES)
        // Id and Name are used by both tables; in this table Event_Id links each participant row
        // to its event.
        val createExchangeTableString = String.format("CREATE TABLE %s (%s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT)",
                TABLE_EXCHANGES, COLUMN_ID, COLUMN_EVENT_ID, COLUMN_NAME, COLUMN_MAIL, COLUMN_TO_NAME, COLUMN_TO_MAIL, COLUMN_OPTIONS)
        db.execSQL(createEventTableString)
        db.execSQL(createExchangeTableString)
    }

    /**
     * The schema version is 1 and no upgrade steps run, so raising DATABASE_VERSION would leave
     * existing tables as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** Add a new Event to the Database */
    fun addEvent(event: Event) {
        val db = this.writableDatabase
        val values = ContentValues()
        // The event's own id is written unchanged, so uniqueness depends on the caller.
        values.put(COLUMN_ID, event._id)
        values.put(COLUMN_NAME, event._title)
        values.put(COLUMN_DETAILS, event._details)
        values.put(COLUMN_LATITUDE, event._latitude)
        values.put(COLUMN_LONGITUDE, event._longitude)
        values.put(COLUMN_LOCATION, event._location)
        values.put(COLUMN_GIFT_OPTIONS, if (event._giftOptions) 1 else 0)
        values.put(COLUMN_MIN_PRICE, event._minPrice)
        values.put(COLUMN_MAX_PRICE, event._maxPrice)
        // A null date is written as SQL NULL.
        values.put(COLUMN_WHEN, event._when?.time)
        values.put(COLUMN_HOUR, event._hour)
        values.put(COLUMN_MINUTES, event._minute)

        // The row id that insert returns, or -1 when it fails, is not used.
        db.insert(TABLE_EVENTS, null, values)
        db.close()
    }

    /** Add a new Friend to the Database */
    fun addPerson(p: Person, eventId: Int, options: String) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(COLUMN_ID, p._id)
        values.put(COLUMN_EVENT_ID, eventId)
        values.put(COLUMN_NAME, p._name)
        values.put(COLUMN_MAIL, p._email)
        // An empty string is stored as the text "Null", which getPersonsByEventId maps back to "".
        values.put(COLUMN_TO_NAME, if (p._to == "") "Null" else p._to)
        values.put(COLUMN_TO_MAIL, if (p._from == "") "Null" else p._from)
        values.put(COLUMN_OPTIONS, options)
        db.insert(TABLE_EXCHANGES, null, values)
        db.close()
    }

    /** Obtain all the Friends of a specific Event from the Database (Using Event Id)*/
    fun getPersonsByEventId(eventId: Int): RealmList<Person> {
        val friends = RealmList<Person>()
        // The event id is formatted into the SQL text with %d, so only rows whose Event_Id equals
        // that integer are returned.
        val searchFriends = String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %d",
                COLUMN_ID, COLUMN_NAME, COLUMN_MAIL, COLUMN_TO_NAME, COLUMN_TO_MAIL, COLUMN_OPTIONS, TABLE_EXCHANGES, COLUMN_EVENT_ID, eventId)
        val db = this.writableDatabase
        val cursor = db.rawQuery(searchFriends, null)
        if (cursor.moveToFirst()) {
            do {
                // Columns 0 to 2 (Id, Name, Mail) go to the Person constructor, and columns 3 to 5
                // are set as fields below.
                val p = Person(cursor.getInt(0), cursor.getString(1), cursor.getString(2))
                // The literal text "Null" that addPerson writes for an empty value reads back empty.
                p._to = cursor.getString(3).takeUnless { it == "Null" } ?: ""
                p._from = cursor.getString(4).takeUnless { it == "Null" } ?: ""

                // Gift options are stored pipe-separated; trailing empty entries are dropped
                val options = cursor.getString(5).split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
                // Each row gets a fresh list. For example "a|b|" splits to ["a", "b", ""] and
                // becomes two entries, while an empty Options value becomes no entries.
                p._giftsR = RealmList<RealmString>()
                options
                        .map { RealmString(it) }
                        .forEach { p._giftsR?.add(it) }

                friends.add(p)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return friends
    }

    /** Delete an Event from the Database (Using Id)*/
    fun deleteEventById(id: Int) {
        val db = this.writableDatabase
        // Participant rows go first, then the event row, both matched on the same id, so no
        // participants are left pointing at a deleted event.
        db.delete(TABLE_EXCHANGES, String.format("%s=?", COLUMN_EVENT_ID), arrayOf(id.toString() + ""))
        db.delete(TABLE_EVENTS, String.format("%s=?", COLUMN_ID), arrayOf(id.toString() + ""))
        db.close()
    }

    /** Delete a Friend from the DataBase (Using Id) */
    fun deletePersonById(id: Int) {
        val db = this.writableDatabase
        // The match is on participant Id alone, so rows with that id are removed from every event.
        db.delete(TABLE_EXCHANGES, String.format("%s=?", COLUMN_ID), arrayOf(id.toString() + ""))
        db.close()
    }

    /** Update an Event on the Database */
    fun updateEvent(event: Event) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(COLUMN_NAME, event._title)
        values.put(COLUMN_DETAILS, event._details)
        values.put(COLUMN_LATITUDE, event._latitude)
        values.put(COLUMN_LONGITUDE, event._longitude)
        values.put(COLUMN_LOCATION, event._location)
        values.put(COLUMN_GIFT_OPTIONS, if (event._giftOptions) 1 else 0)
        values.put(COLUMN_MIN_PRICE, event._minPrice)
        values.put(COLUMN_MAX_PRICE, event._maxPrice)
        values.put(COLUMN_HOUR, event._hour)
        values.put(COLUMN_MINUTES, event._minute)
        // The Id column is left out of the values.
        values.put(COLUMN_WHEN, event._when?.time)

        // The id is not in the values, so the row keeps its id.
        db.update(TABLE_EVENTS, values, "$COLUMN_ID=?", arrayOf(event._id.toString() + ""))
        db.close()
    }

    /** Update a Friend on the DataBase */
    fun updateFriend(p: Person, eventId: Int, options: String) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(COLUMN_NAME, p._name)
        values.put(COLUMN_MAIL, p._email)
        values.put(COLUMN_TO_NAME, if (p._to == "") "Null" else p._to)
        values.put(COLUMN_TO_MAIL, if (p._to_mail == "") "Null" else p._to_mail)
        values.put(COLUMN_OPTIONS, options)

        // Matching on both participant id and event id leaves a participant with the same id in
        // another event untouched.
        db.update(TABLE_EXCHANGES, values, "$COLUMN_ID = ? AND $COLUMN_EVENT_ID = ?", arrayOf(p._id.toString() + "", eventId.toString() + ""))
        db.close()
    }

    /**
     * Table and column names are shared by every query in this class, so renaming one here changes
     * the schema that onCreate builds and all the SQL that reads or writes it.
     */
    companion object {
        /**
         * SQLiteOpenHelper compares this number with the stored version to decide whether to call
         * onCreate or onUpgrade.
         */
        private val DATABASE_VERSION = 1
        private val DATABASE_NAME = "Gift_Exchange"
        //Tables
        private val TABLE_EVENTS = "Gift_Exchange_Events"
        private val TABLE_EXCHANGES = "Gift_Exchange_Exchanges"
        //Columns
        private val COLUMN_ID = "Id"
        private val COLUMN_NAME = "Name"
        private val COLUMN_DETAILS = "Details"
        private val COLUMN_LATITUDE = "Latitude"
        private val COLUMN_LONGITUDE = "Longitude"
        private val COLUMN_LOCATION = "Location"
        private val COLUMN_GIFT_OPTIONS = "Gifts"
        private val COLUMN_MIN_PRICE = "Min"
        private val COLUMN_MAX_PRICE = "Max"
        private val COLUMN_WHEN = "Event_Date"
        private val COLUMN_HOUR = "Hour"
        private val COLUMN_MINUTES = "Minutes"
        //Friend Columns
        private val COLUMN_EVENT_ID = "Event_Id"
        private val COLUMN_MAIL = "Mail"
        private val COLUMN_TO_NAME = "To_Name"
        private val COLUMN_TO_MAIL = "To_Mail"
        private val COLUMN_OPTIONS = "Options"
    }
}
