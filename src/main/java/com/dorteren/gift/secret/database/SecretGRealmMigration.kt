/*
 * Upgrades the Realm schema of Person step by step: from version 0 it adds phoneNumber and then
 * the exclusions list, and from version 1 it adds only exclusions. The steps run in version order,
 * so every older schema ends at the same shape. equals and hashCode make all instances of this
 * class equal to each other.
 */
package com.dorteren.gift.secret.database

import io.realm.DynamicRealm
import io.realm.RealmMigration
import io.realm.RealmSchema

class SecretGRealmMigration : RealmMigration {

    /**
     * A null realm gives a null schema, and every step then does nothing through the safe calls.
     */
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        if (oldVersion == 0L) {
            migrateToVersion1(realm?.schema)
            migrateToVersion2(realm?.schema)
        }

        if (oldVersion == 1L) {
            migrateToVersion2(realm?.schema)
        }
    }

    // This migration will updates from version 0 to 1.
    private fun migrateToVersion1(schema: RealmSchema?) {
        val person = schema?.get("Person")
        person?.addField("phoneNumber", String::class.java)
    }

    // Adds the exclusions list to Person.
    private fun migrateToVersion2(schema: RealmSchema?) {
        val person = schema?.get("Person")
        // Adds exclusions as a list of RealmString objects, which needs the RealmString class to
        // exist in the schema.
        person?.addRealmListField("exclusions", schema?.get("RealmString"))
    }

    override fun hashCode(): Int {
        return SecretGRealmMigration::class.java.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other is SecretGRealmMigration
    }


}
