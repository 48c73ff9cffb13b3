// Stand-in for Realm's RealmList (io.realm): a plain list, stored inside the object that holds it.
package io.realm

class RealmList<E> : ArrayList<E>()
