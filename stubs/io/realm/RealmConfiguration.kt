// Stand-in for Realm's RealmConfiguration (io.realm): the store's file name, schema version and migration.
package io.realm

class RealmConfiguration private constructor(
        val name: String,
        val schemaVersion: Long,
        val migration: RealmMigration?) {

    class Builder {
        private var name = Realm.DEFAULT_REALM_NAME
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun name(name: String) = apply { this.name = name }

        /**
         * A negative version is accepted here, unlike Realm, which throws.
         */
        fun schemaVersion(schemaVersion: Long) = apply { this.schemaVersion = schemaVersion }

        fun migration(migration: RealmMigration) = apply { this.migration = migration }

        fun build() = RealmConfiguration(name, schemaVersion, migration)
    }
}
