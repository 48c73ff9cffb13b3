// Stand-in for Realm's RealmQuery (io.realm): equalTo conditions on fields, run on the default store.
package io.realm

class RealmQuery<T : RealmObject>(private val clazz: Class<T>) {

    private val conditions = ArrayList<Pair<String, Any?>>()

    fun equalTo(fieldName: String, value: Any?): RealmQuery<T> = apply { conditions.add(fieldName to value) }

    fun findAll(): List<T> = Realm.getDefaultInstance().all(clazz).filter { matches(it) }

    fun findFirst(): T? = findAll().firstOrNull()

    fun deleteAll() = Realm.getDefaultInstance().delete(clazz) { matches(it) }

    /**
     * An unknown field fails here, at find time; Realm rejects it in equalTo.
     */
    private fun matches(obj: T) = conditions.all { (fieldName, value) ->
        clazz.getDeclaredField(fieldName).apply { isAccessible = true }.get(obj) == value
    }
}
