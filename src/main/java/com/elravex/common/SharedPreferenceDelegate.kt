/*
 * Backs a Kotlin delegated property with one SharedPreferences key. Reads go through the caller's
 * getter with the default value; writes go through the caller's setter on a fresh Editor, followed
 * by apply. The preferences open lazily on first access, in a private file named after the
 * app_name string.
 */
package com.elravex.common

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.elravex.R
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * SharedPreferences wrapper that takes care of opening and closing Editors
 * automatically.
 */
@SuppressLint("CommitPrefEdits")
internal class SharedPreferenceDelegate<T>(
        private val context: Context,
        private val defaultValue: T,
        private val getter: SharedPreferences.(key: String, defaultValue: T) -> T,
        private val setter: SharedPreferences.Editor.(key: String, value: T) -> SharedPreferences.Editor,
        private val key: String
) : ReadWriteProperty<Any, T> {
    private val safeContext by lazyFast { context.safeContext() }
    private val sharedPreferences: SharedPreferences by lazyFast {
        safeContext.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE) }

    override fun getValue(thisRef: Any, property: KProperty<*>): T =
            getter(sharedPreferences, key, defaultValue)

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously, so a read
     * right after a write already sees the new value.
     */
    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) =
            setter(sharedPreferences.edit(), key, value).apply()
}
