/*
 * Checks Global's shared-preference helpers. It covers defaults for missing keys, set and get
 * round trips, clearing one key or all keys, string-list keys with add, unique add, find and
 * remove, and the bindSharedPreference delegate. Robolectric gives each test a fresh application,
 * so neither test sees keys the other wrote.
 */
package com.elravex.common

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GlobalTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    class Settings(ctx: Context) {
        // Stored under "seen" with false as the default. The check with a second Settings instance
        // shows the value lives in preferences, not in the object.
        var seen by ctx.bindSharedPreference("seen", false)
    }

    // L2
    @Test
    fun stringBooleanIntKeysAndTheBoundProperty() {
        // The defaults for missing keys are an empty string, false and -1.
        assertEquals("", Global.getStringKey(ctx, "name"))
        assertFalse(Global.getBooleanKey(ctx, "flag"))
        assertEquals(-1, Global.getIntKey(ctx, "count"))

        Global.setStringKey(ctx, "name", "Ana")
        Global.setBooleanKey(ctx, "flag", true)
        Global.setIntKey(ctx, "count", 3)
        Global.setStringArrayKey(ctx, "list", mutableListOf("a"))
        assertEquals("Ana", Global.getStringKey(ctx, "name"))
        assertTrue(Global.getBooleanKey(ctx, "flag"))
        assertEquals(3, Global.getIntKey(ctx, "count"))
        assertEquals(listOf("a"), Global.getStringArrayKey(ctx, "list"))

        Global.clear(ctx, "name")
        // clear removes only the named key, which reads back as its default again.
        assertEquals("", Global.getStringKey(ctx, "name"))

        val settings = Settings(ctx)
        assertFalse(settings.seen)
        settings.seen = true
        assertTrue(Settings(ctx).seen)

        Global.clearAll(ctx)
        assertFalse(Global.getBooleanKey(ctx, "flag"))
        // clearAll also empties list keys.
        assertEquals(emptyList<String>(), Global.getStringArrayKey(ctx, "list"))
    }

    @Test
    fun arrayKeys() {
        assertEquals(emptyList<String>(), Global.getStringArrayKey(ctx, "tags"))
        Global.addToArrayKey(ctx, "tags", "x")
        Global.addToArrayKey(ctx, "tags", "y")
        Global.addToArrayKey(ctx, "tags", "x")
        // addToArrayKey keeps duplicates and insertion order.
        assertEquals(listOf("x", "y", "x"), Global.getStringArrayKey(ctx, "tags"))

        // Returns true when the item is already there and nothing is added. It returns false after
        // adding a new item, which is why "z" is then found.
        assertTrue(Global.addUniqueToArrayKey(ctx, "tags", "y"))
        assertFalse(Global.addUniqueToArrayKey(ctx, "tags", "z"))
        assertTrue(Global.findItemInArray(ctx, "tags", "z"))
        assertFalse(Global.findItemInArray(ctx, "tags", "w"))

        // The first remove takes out every "x", turning [x, y, x, z] into [y, z], so a second
        // remove finds none and returns false.
        assertTrue(Global.removeItemFromArray(ctx, "tags", "x"))
        assertFalse(Global.removeItemFromArray(ctx, "tags", "x"))
        assertEquals(listOf("y", "z"), Global.getStringArrayKey(ctx, "tags"))

        // Storing an empty list reads back as an empty list, like a key never set.
        Global.setStringArrayKey(ctx, "tags", mutableListOf())
        assertEquals(emptyList<String>(), Global.getStringArrayKey(ctx, "tags"))
    }
}
