/*
 * Realm migration that adds a String field named "phone" to the Person class when upgrading from
 * schema version 0; no other starting version changes anything. equals and hashCode make all
 * instances equal, with one shared hash code.
 */
package com.dorteren.gift.secret.common

import io.realm.DynamicRealm
import io.realm.RealmMigration

class SecretGiftMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        val schema = realm?.schema
        if(oldVersion == 0L) {
            schema?.get("Person")
                ?.addField("phone",
                    String::class.java)
        }
    }

    override fun hashCode(): Int {
        return SecretGiftMigration::class.java.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other != null && other is SecretGiftMigration;
    }

}
