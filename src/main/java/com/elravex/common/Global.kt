/*
 * Reads and writes strings, booleans, ints and string lists in a private SharedPreferences file
 * named after the R.string.app_name resource. The scalar getters and setters fall back to a
 * "dorteren_shared" file whenever that step throws. The list methods keep a whole list as one
 * joined string and do read-modify-write through getStringArrayKey and setStringArrayKey. Each
 * setter commits at once, so a value written is visible to the next read of the same file.
 */
package com.elravex.common

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.elravex.R
import java.util.LinkedList

/**
 * All members sit in the companion object, so callers use Global.getStringKey(...) with no
 * instance, and nothing is kept between calls except what is in the preferences files.
 */
class Global {

    companion object {
        fun getStringKey(ctx: Context, key: String): String? {
            val appName: String
            var value: String? = ""

            // When app_name cannot be read, values go to the "dorteren_shared" file instead, so a
            // read and a write only see each other if both resolve the same file.
            try {
                appName = ctx.getString(R.string.app_name)
                val ShPref = ctx.getSharedPreferences(appName, Context.MODE_PRIVATE)
                // A missing key gives the empty default. Because the catch takes any Exception, a
                // ClassCastException from a key that holds a non-string also sends the read to the
                // fallback file.
                value = ShPref.getString(key, "")
            } catch (ex: Exception) {
                DorterenLogger.logWarning(ctx, "app_name", "app_name not found in strings")
                val ShPref = ctx.getSharedPreferences("dorteren_shared", Context.MODE_PRIVATE)
                value = ShPref.getString(key, "")
            }

            return value

        }

        fun setStringKey(ctx: Context, key: String, value: String?) {
            val appName: String
            var scfg: SharedPreferences.Editor
            try {
                appName = ctx.getString(R.string.app_name)
                val ShPref = ctx.getSharedPreferences(appName, Context.MODE_PRIVATE)
                scfg = ShPref.edit()
            } catch (ex: Exception) {
                DorterenLogger.logWarning(ctx, "app_name", "app_name not found in strings")
                val ShPref = ctx.getSharedPreferences("dorteren_shared", Context.MODE_PRIVATE)
                scfg = ShPref.edit()
            }

            scfg.putString(key, value)

            // commit writes synchronously and returns a success flag, which is not checked here.
            scfg.commit()
        }

        fun getBooleanKey(ctx: Context, key: String): Boolean {
            val appName: String
            var scfg: SharedPreferences
            try {
                appName = ctx.getString(R.string.app_name)
                val ShPref = ctx.getSharedPreferences(appName, Context.MODE_PRIVATE)
                scfg = ShPref
                // The return sits inside the try, so the fallback branch runs only when resolving
                // the file or reading the boolean throws; an unset key reads as false.
                return scfg.getBoolean(key, false)
            } catch (ex: Exception) {
                DorterenLogger.logWarning(ctx, "app_name", "app_name not found in strings")
                scfg = ctx.getSharedPreferences("dorteren_shared", Context.MODE_PRIVATE)
                return scfg.getBoolean(key, false)
            }

        }

        fun setBooleanKey(ctx: Context, key: String, value: Boolean) {
            val appName: String
            var scfg: SharedPreferences.Editor
            try {
                appName = ctx.getString(R.string.app_name)
                val ShPref = ctx.getSharedPreferences(appName, Context.MODE_PRIVATE)
                scfg = ShPref.edit()
            } catch (ex: Exception) {
                DorterenLogger.logWarning(ctx, "app_name", "app_name not found in strings")
                val ShPref = ctx.getSharedPreferences("dorteren_shared", Context.MODE_PRIVATE)
                scfg = ShPref.edit()
            }

            scfg.putBoolean(key, value)

            scfg.commit()
        }

        fun getIntKey(ctx: Context, key: String): Int {
            val appName: String
            var scfg: SharedPreferences
            try {
                appName = ctx.getString(R.string.app_name)
                val ShPref = ctx.getSharedPreferences(appName, Context.MODE_PRIVATE)
                scfg = ShPref
                // The default is DorterenDefinitions.ZERO, which is -1, not 0, so an unset key
                // reads as -1.
                return scfg.getInt(key, DorterenDefinitions.ZERO)
            } catch (ex: Exception) {
                DorterenLogger.logWarning(ctx, "app_name", "app_name not found in strings")
                val ShPref = ctx.getSharedPreferences("dorteren_shared", Context.MODE_PRIVATE)
                scfg = ShPref
                return scfg.getInt(key, DorterenDefinitions.ZERO)
            }

        }

        fun setIntKey(ctx: Context, key: String, value: Int) {
            val appName: String
            var scfg: SharedPreferences.Editor
            try {
                appName = ctx.getString(R.string.app_name)
                val ShPref = ctx.getSharedPreferences(appName, Context.MODE_PRIVATE)
                scfg = ShPref.edit()
            } catch (ex: Exception) {
                DorterenLogger.logWarning(ctx, "app_name", "app_name not found in strings")
                val ShPref = ctx.getSharedPreferences("dorteren_shared", Context.MODE_PRIVATE)
                scfg = ShPref.edit()
            }

            scfg.putInt(key, value)

            scfg.commit()
        }

        /**
         * Only the file resolved here is emptied; entries in the other of the two possible files
         * stay.
         */
        fun clearAll(ctx: Context) {
            val appName: String
            var scfg: SharedPreferences.Editor
            try {

                appName = ctx.getString(R.string.app_name)
                val ShPref = ctx.getSharedPreferences(appName, Context.MODE_PRIVATE)
                scfg = ShPref.edit()
            } catch (ex: Exception) {
                DorterenLogger.logWarning(ctx, "app_name", "app_name not found in strings")
                val ShPref = ctx.getSharedPreferences("dorteren_shared", Context.MODE_PRIVATE)
                scfg = ShPref.edit()
            }

            scfg.clear()

            scfg.commit()
        }

        fun clear(ctx: Context, key: String) {
            // Passing null to putString removes the key, so a later getStringKey returns the empty
            // default, not null.
            setStringKey(ctx, key, null)
        }

        /**
         * Unlike the scalar setters, the list methods resolve the file from app_name with no
         * fallback, so a failure there reaches the caller. An empty list removes the key.
         */
        fun setStringArrayKey(ctx: Context, key: String, values: MutableList<String>) {
            if (values.size == 0) {
                val scfg = ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                scfg.putString(key, null)
                scfg.commit()
                return
            }

            val scfg = ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
            // For example, ["a", "b"] is stored as "apxlNullSeparatorb"; an element that itself
            // contains the separator reads back as more than one element.
            scfg.putString(key, TextUtils.join("pxlNullSeparator", values))
            scfg.commit()
        }

        /**
         * The value is appended even when it is already present, so the stored list can hold
         * duplicates; addUniqueToArrayKey avoids that.
         */
        fun addToArrayKey(ctx: Context, key: String, value: String) {
            var array = getStringArrayKey(ctx, key)
            if (array == null)
                array = ArrayList<String>()

            array.add(value)
            setStringArrayKey(ctx, key, array)
        }

        /**
         * Checks every element with no early exit and returns true if any one equals the value.
         */
        fun findItemInArray(ctx: Context, key: String, value: String): Boolean {
            val array = getStringArrayKey(ctx, key)
            var found = false

            if (array != null)
                for (i in array.size - 1 downTo 0) {
                    if (array[i].equals(value)) {
                        found = true
                    }
                }

            return found
        }

        fun removeItemFromArray(ctx: Context, key: String, value: String): Boolean {
            var array = getStringArrayKey(ctx, key)
            var found = false

            if (array != null)
                // Walking from the end means removeAt(i) shifts only elements already checked, so
                // every occurrence is removed; for ["a", "b", "a"] and "a", index 2 then 0 go,
                // leaving ["b"].
                for (i in array.size - 1 downTo 0) {
                    if (array[i].equals(value)) {
                        array.removeAt(i)
                        found = true
                    }
                }

            if (found)
                // The list is written back only when something was removed; removing the last
                // element stores an empty list, which deletes the key.
                setStringArrayKey(ctx, key, array!!)

            return found
        }

        /**
         * Splits the stored string on the separator and returns a new mutable list. A stored
         * "apxlNullSeparatorb" gives a LinkedList ["a", "b"], and a missing key gives an empty
         * ArrayList. Changes to the result persist only through setStringArrayKey.
         */
        fun getStringArrayKey(ctx: Context, key: String): MutableList<String> {
            var array: Array<out String>? = TextUtils.split(ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE)
                                                                    .getString(key, ""), "pxlNullSeparator")

            if (array!!.size == 1 && array[0].equals("")) {
                array = null
            }

            return if (array == null) ArrayList<String>()
            else LinkedList(array!!.toList())
        }

        /**
         * Returns true when the value was already present, with nothing written, and false when it
         * was appended and saved. For ["x"], adding "x" gives true and adding "y" gives false.
         */
        fun addUniqueToArrayKey(ctx: Context, key: String, value: String): Boolean {
            var array = getStringArrayKey(ctx, key)
            if (array == null)
                array = ArrayList<String>()


            var found = false
            for (item in array) {
                if (item == value) {
                    found = true
                    break
                }
            }

            if (!found) {
                array.add(value)
                setStringArrayKey(ctx, key, array)
            }

            return found
        }

    }

}
