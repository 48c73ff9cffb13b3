// Stand-in for Realm's RealmObject (io.realm): base of the stored classes. It holds no field, so
// Gson writes nothing of it.
package io.realm

abstract class RealmObject {

    /**
     * Removes any object by its key; Realm throws for an object it does not manage.
     */
    fun deleteFromRealm() {
        Realm.getDefaultInstance().remove(this)
    }
}
