// Stand-in for Realm's migration API (io.realm): RealmMigration, DynamicRealm, RealmSchema and the
// object schema. The store runs the migration when its file is of a lower schema version; the schema
// only records the classes and fields, as the JSON store needs no change for them.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long)
}

class DynamicRealm(val schema: RealmSchema)

class RealmSchema(classNames: Collection<String>) {

    private val classes = classNames.associateWithTo(LinkedHashMap()) { RealmObjectSchema(it) }

    fun get(className: String): RealmObjectSchema? = classes[className]

    fun create(className: String) = RealmObjectSchema(className).also { classes[className] = it }
}

class RealmObjectSchema(val className: String) {

    val fields = LinkedHashMap<String, Any?>()

    fun addField(fieldName: String, fieldType: Class<*>) = apply { fields[fieldName] = fieldType }

    fun addRealmListField(fieldName: String, objectSchema: RealmObjectSchema?) = apply { fields[fieldName] = objectSchema }
}
