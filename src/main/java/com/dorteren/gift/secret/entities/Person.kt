/*
 * Person is a Realm-stored participant whose _to, _to_mail, _from and _from_mail are written by
 * Exchange.make when the circle is built. Gson writes most fields to JSON under @Expose, and
 * Serializable lets it pass through Java serialization too.
 */
package com.dorteren.gift.secret.entities

import com.google.gson.annotations.Expose

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

import java.io.Serializable

open class Person(
        @Expose(serialize = true, deserialize = false)
        @PrimaryKey
        var _id: Int = 0,
        @Expose(serialize = true, deserialize = false)
        var _name: String = "",
        @Expose(serialize = true, deserialize = false)
        var _email: String = "",
        @Expose(serialize = false, deserialize = false)
        var _giftsR: RealmList<RealmString>? = null,
        @Expose(serialize = true, deserialize = false)
        var _from: String = "",
        @Expose(serialize = true, deserialize = false)
        var _to: String = "",
        @Expose(serialize = true, deserialize = false)
        var _to_mail: String = "",
        @Expose(serialize = true, deserialize = false)
        var _from_mail: String = "",
        @Expose(serialize = true, deserialize = false)
        @Ignore
        var _gifts: ArrayList<String>? = null,
        @Expose(serialize = true, deserialize = false)
        var phoneNumber: String? = null,
        @Expose(serialize = true, deserialize = false)
        var exclusions: RealmList<RealmString>? = null
) : RealmObject(), Serializable
