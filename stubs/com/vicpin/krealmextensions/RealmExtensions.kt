// Replacement for com.vicpin.krealmextensions (not served): Kotlin extensions that query, save and
// delete RealmObjects on the default Realm store (stubs/io/realm).
package com.vicpin.krealmextensions

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery

fun <T : RealmObject> T.queryAll(): List<T> = RealmQuery(javaClass).findAll()

fun <T : RealmObject> T.queryFirst(query: RealmQuery<T>.() -> Unit): T? = RealmQuery(javaClass).apply(query).findFirst()

fun <T : RealmObject> T.save() = Realm.getDefaultInstance().save(this)

fun <T : RealmObject> T.createOrUpdate() = Realm.getDefaultInstance().save(this)

fun <T : RealmObject> Collection<T>.saveAll() = forEach { it.save() }

fun <T : RealmObject> T.delete(query: (RealmQuery<T>) -> Unit) = RealmQuery(javaClass).also(query).deleteAll()
