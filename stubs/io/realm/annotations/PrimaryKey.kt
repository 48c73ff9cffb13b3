// Stand-in for Realm's @PrimaryKey (io.realm.annotations): the field the store keys objects by.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
