/*
 * Covers creating an event through the CreateEventDialog, kept under the "addEvent" tag, from both
 * NoInfoActivity and EventsActivity. The test rejects an empty name, stores a named event and
 * checks that the edit screen is opened with its id. It then passes the edit screen's back result
 * to NoInfoActivity by hand, which must finish and start the events list.
 */
package com.dorteren.gift.secret.activities

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.database.DataHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoInfoActivityTest {

    // Types the name into the shown CreateEventDialog and presses its create button.
    private fun create(host: FragmentActivity, name: String): EditText {
        // Lets the dialog fragment's transaction run so its view exists.
        shadowOf(Looper.getMainLooper()).idle()
        val view = host.supportFragmentManager.findFragmentByTag("addEvent")!!.requireView()
        val field = view.findViewById<EditText>(R.id.txtEventName)
        field.setText(name)
        view.findViewById<View>(R.id.btnAction).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return field
    }

    // J2
    @Test
    fun createsEventFromBothScreensAndOpensIt() {
        val noInfo = Robolectric.buildActivity(NoInfoActivity::class.java).setup().get()
        noInfo.findViewById<View>(R.id.fabCreate).performClick()
        // An empty name is refused on the field itself and nothing is stored.
        assertEquals(noInfo.getString(R.string.err_event_required), create(noInfo, "").error)
        assertTrue(DataHandler.getAllEvents().isEmpty())
        create(noInfo, "Navidad")
        val open = shadowOf(noInfo).nextStartedActivity
        assertEquals(AddEventActivity::class.java.name, open.component!!.className)
        // The id in the started intent must be the id the stored event got.
        assertEquals(listOf(open.getIntExtra("eventId", -1) to "Navidad"), DataHandler.getAllEvents().map { it._id to it._title })

        // The edit screen is built from the very intent NoInfoActivity started.
        val edit = Robolectric.buildActivity(AddEventActivity::class.java, open).setup().get()
        edit.onBackPressed()
        // Robolectric does not route results between activities, so the edit screen's result code
        // is passed back by hand.
        shadowOf(noInfo).receiveResult(open, shadowOf(edit).resultCode, null)
        assertTrue(noInfo.isFinishing)
        assertEquals(EventsActivity::class.java.name, shadowOf(noInfo).nextStartedActivity.component!!.className)

        val events = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
        events.findViewById<View>(R.id.btnAddEvent).performClick()
        create(events, "Reyes")
        // The second event gets id 2, and the list already shows both rows.
        assertEquals(2, shadowOf(events).nextStartedActivity.getIntExtra("eventId", -1))
        assertEquals(2, events.findViewById<RecyclerView>(R.id.recyclerEvents).adapter!!.itemCount)
    }
}
