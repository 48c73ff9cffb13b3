/*
 * Checks that getMonthString names each month in the language given by the context's language
 * string. Spanish names come from the default resources, and English names come from a wrapped
 * context that answers "en" for that string.
 */
package com.dorteren.gift.secret.common

import android.content.ContextWrapper
import android.content.res.Resources
import com.dorteren.gift.secret.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {

    @Test
    fun getMonthStringNamesEachMonthInTheLanguageString() {
        val app = RuntimeEnvironment.getApplication()
        // The same app with its `language` string read as "en".
        val english = object : ContextWrapper(app) {
            // The Resources are built from the app's own assets, metrics and configuration, so
            // only the language string changes; every other id still goes to super.
            val res = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                override fun getString(id: Int) = if (id == R.string.language) "en" else super.getString(id)
            }
            override fun getResources() = res
        }
        // GregorianCalendar months run from 0 to 11, so this makes the first day of each month of
        // 2024.
        val months = (0..11).map { GregorianCalendar(2024, it, 1).time }
        // With the app's own language string, the names come out in Spanish.
        assertEquals(listOf("Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre",
                "Octubre", "Noviembre", "Diciembre"), months.map { it.getMonthString(app) })
        assertEquals(listOf("January", "February", "March", "April", "May", "June", "July", "August", "September",
                "October", "November", "December"), months.map { it.getMonthString(english) })
    }
}
