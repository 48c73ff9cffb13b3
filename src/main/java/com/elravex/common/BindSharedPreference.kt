package com.elravex.common

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty

/**
 * Binds a Boolean property to the preference key, e.g.
 * `var hasRated by bindSharedPreference("hasRated", false)` in an activity. The context is read
 * only when the property is first used, so it can be declared where the activity is built.
 */
fun Context.bindSharedPreference(key: String, defaultValue: Boolean): ReadWriteProperty<Any, Boolean> =
        SharedPreferenceDelegate(this, defaultValue, SharedPreferences::getBoolean, SharedPreferences.Editor::putBoolean, key)
