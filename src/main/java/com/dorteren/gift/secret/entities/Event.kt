/*
 * Event is a Realm-stored record of one gathering: title, details, date, place and coordinates,
 * its persons, gift price limits, time and language. Every field except _exchange carries @Expose
 * with serialize true and deserialize false. When Gson is set to honor @Expose, it writes those
 * fields to JSON but never reads them back, and it leaves _exchange out entirely.
 */
package com.dorteren.gift.secret.entities

import com.google.gson.annotations.Expose

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

/**
 * Realm needs the class open and a no-argument constructor, which the defaults supply; _minPrice,
 * _maxPrice, _hour and _minute start at -1, outside every valid hour and minute, and _language
 * starts as "es".
 */
open class Event(
        @Expose(serialize = true, deserialize = false)
        @PrimaryKey var _id: Int = 0,
        @Expose(serialize = true, deserialize = false)
        var _title: String = "",
        @Expose(serialize = true, deserialize = false)
        var _details: String = "",
        @Expose(serialize = true, deserialize = false)
        var _when: Date? = null,
        @Expose(serialize = true, deserialize = false)
        var _where: String = "",
        @Expose(serialize = true, deserialize = false)
        var _location: String = "",
        @Expose(serialize = true, deserialize = false)
        var _latitude: Double = 0.0,
        @Expose(serialize = true, deserialize = false)
        var _longitude: Double = 0.0,
        @Expose(serialize = true, deserialize = false)
        var _persons: RealmList<Person>? = null,
        @Expose(serialize = true, deserialize = false)
        var _giftOptions: Boolean = false,
        @Expose(serialize = true, deserialize = false)
        var _minPrice: Double = -1.0,
        @Expose(serialize = true, deserialize = false)
        var _maxPrice: Double = -1.0,
        @Expose(serialize = true, deserialize = false)
        var _hour: Int = -1,
        @Expose(serialize = true, deserialize = false)
        var _minute: Int = -1,
        @Expose(serialize = true, deserialize = false)
        var _language: String = "es",
        var _exchange: Boolean = false
) : RealmObject()
