// Stand-in for Realm's @Ignore (io.realm.annotations): a field the store does not write.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Ignore
