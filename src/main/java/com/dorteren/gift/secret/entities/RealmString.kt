/*
 * Wraps one String as a Realm object; the default supplies Realm's required no-arg constructor.
 */
package com.dorteren.gift.secret.entities

import io.realm.RealmObject

open class RealmString(
        var string: String = ""
) : RealmObject() {

}
