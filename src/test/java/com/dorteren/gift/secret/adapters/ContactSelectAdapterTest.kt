/*
 * Robolectric tests for how ContactSelectAdapter filters contacts and which contact a tap selects.
 * The filter helper starts the adapter's Filter, idles the main looper until the completion
 * callback has run, and then reads the ids left in allContacts. The first test checks matches on
 * name, phone and mail regardless of case, and which of two callbacks fires for each result. The
 * second test checks that tapping a row in a filtered list selects the contact shown in that row.
 */
package com.dorteren.gift.secret.adapters

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorteren.gift.secret.entities.PhoneContact
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactSelectAdapterTest {

    /**
     * The getter calls RuntimeEnvironment.getApplication() on each access, so every use gets the
     * application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    // Filters, waits for the result to be published and returns the shown ids.
    private fun ContactSelectAdapter.filter(text: String): List<String> {
        var done = false
        filter.filter(text) { done = true }
        val end = System.currentTimeMillis() + 10_000
        // Filter results are posted back to the main looper, so idling it is what lets the
        // callback set done; the loop stops after 10 seconds at most, so a filter that never
        // finishes cannot hang the test.
        while (!done && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return allContacts.map { it.id }
    }

    @Test
    fun filterMatchesNamePhoneOrMailIgnoringCaseAndKeepsTheFullList() {
        val all = listOf(PhoneContact("1", "Joanna", "5512345678", "jo@mail.com", false),
            PhoneContact("2", "Luis", "5599990000", "LUIS@Work.org", false))
        var found = ""
        // Each filter call fires one of the two callbacks: the fourth argument (appending "+")
        // when something matches, the third (appending "-") when nothing does.
        val adapter = ContactSelectAdapter(app, all, { found += "-" }, { found += "+" }, false, {})
        // "ANN" matches "Joanna" only when case is ignored.
        assertEquals(listOf("1"), adapter.filter("ANN"))
        assertEquals(listOf("2"), adapter.filter("9999"))
        assertEquals(listOf("2"), adapter.filter("work.ORG"))
        assertEquals(emptyList<String>(), adapter.filter("zz"))
        assertEquals(listOf("1", "2"), adapter.filter(""))
        // Traced: ANN, 9999 and work.ORG each find one contact ("+++"), zz finds none ("-"), and
        // the empty text shows both ("+").
        assertEquals("+++-+", found)
        // Filtering only narrows the shown list; phoneContacts still holds both contacts.
        assertEquals(2, adapter.phoneContacts.size)
    }

    // J8: the contact tapped in a filtered list is the one chosen.
    @Test
    fun contactTappedInAFilteredListIsTheChosenOne() {
        // Ids "0", "1" and "2" for Ana, Bo and Coco. Filtering on "o" drops Ana, so Bo becomes the
        // first row.
        val all = listOf("Ana", "Bo", "Coco").mapIndexed { i, name -> PhoneContact("$i", name, "551234567$i", "", false) }
        val adapter = ContactSelectAdapter(app, all, {}, {}, false, {})
        adapter.filter("o")
        val list = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app); this.adapter = adapter }
        // RecyclerView creates its child views only after an exact measure and layout; without
        // this pass getChildAt(0) would return null.
        fun layout() = list.apply { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 1920) }
        layout().getChildAt(0).performClick()
        layout()
        // Bo was the first row of the filtered list, and Ana holds position 0 in the full list, so
        // a match here shows the tap was mapped through the filtered list.
        assertEquals("Bo", adapter.itemSelected.name)
    }
}
