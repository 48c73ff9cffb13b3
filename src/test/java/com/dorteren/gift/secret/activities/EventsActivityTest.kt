/*
 * Tests the events list in EventsActivity: how stored events are shown with their dates, opening
 * one for editing and reloading when it returns, deleting several rows through action mode and the
 * last one through the row popup, keeping a chosen row highlighted, and which popup items show.
 * Events are stored with DataHandler before the activity is built. rows() measures and lays out
 * the RecyclerView at a fixed 1080 by 1920 size so its child views exist and can be read or
 * clicked.
 */
package com.dorteren.gift.secret.activities

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.adapters.EventAdapter
import com.dorteren.gift.secret.database.DataHandler
import com.dorteren.gift.secret.dialogs.ActionDialog
import com.dorteren.gift.secret.entities.Event
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class EventsActivityTest {

    /**
     * Runs every task already queued on the main looper, such as adapter updates and dialog
     * transactions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun recycler(activity: EventsActivity) = activity.findViewById<RecyclerView>(R.id.recyclerEvents)

    // The laid-out rows of the list.
    private fun rows(activity: EventsActivity): List<View> {
        idle()
        val list = recycler(activity)
        // Exact specs give the list a fixed size, so layout produces child rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun texts(activity: EventsActivity) = rows(activity).map {
        it.findViewById<TextView>(R.id.lblEvent).text.toString() to it.findViewById<TextView>(R.id.lblDate).text.toString()
    }

    // Presses the OK button of the newest confirmation dialog.
    private fun confirm(activity: EventsActivity) {
        idle()
        // Takes the newest ActionDialog, since earlier ones may still be held by the fragment
        // manager.
        activity.supportFragmentManager.fragments.filterIsInstance<ActionDialog>().last().btnAction!!.performClick()
        idle()
    }

    // J3
    @Test
    fun listsEventsWithDatesOpensOneAndRefreshesOnReturn() {
        // GregorianCalendar months count from zero, so 11 is December, shown as "24 de Diciembre
        // 2024".
        val date = GregorianCalendar(2024, 11, 24).time
        val id = DataHandler.addEvent(Event(_title = "Navidad", _when = date))
        DataHandler.addEvent(Event(_title = "Reyes"))
        val activity = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
        // The undated event shows the pending label and is listed first, even though the dated one
        // was stored first.
        assertEquals(listOf("Reyes" to activity.getString(R.string.pending), "Navidad" to "24 de Diciembre 2024"), texts(activity))

        // Row 1 is the dated event; its click opens the edit screen with that event's id.
        rows(activity)[1].performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(AddEventActivity::class.java.name, open.component!!.className)
        assertEquals(id, open.getIntExtra("eventId", -1))
        // Stores a new title under the same id, standing in for an edit made on the opened screen.
        DataHandler.addEvent(Event(_id = id, _title = "Nochebuena", _when = date))
        // A RESULT_OK return makes the list reload from the database.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, null)
        assertEquals(listOf("Reyes", "Nochebuena"), texts(activity).map { it.first })
    }

    // J4
    @Test
    fun deletesChosenEventsThenTheLastByPopupAndShowsNoInfo() {
        listOf("A", "B", "C").forEach { DataHandler.addEvent(Event(_title = it)) }
        val activity = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
        // A long click starts selection with the first row; the plain click on the third row then
        // adds it to the selection.
        rows(activity)[0].performLongClick()
        rows(activity)[2].performClick()
        val adapter = recycler(activity).adapter as EventAdapter
        // The test relies on the first action-mode menu item being the delete action.
        adapter.actionMode!!.menu.performIdentifierAction(adapter.actionMode!!.menu.getItem(0).itemId, 0)
        confirm(activity)
        assertEquals(listOf("B"), DataHandler.getAllEvents().map { it._title })
        assertEquals(listOf("B"), texts(activity).map { it.first })

        rows(activity)[0].findViewById<View>(R.id.imgUserOptions).performClick()
        assertTrue(activity.deleteDialog!!.popup!!.isShowing)
        activity.deleteDialog!!.lblDelete!!.performClick()
        confirm(activity)
        assertTrue(DataHandler.getAllEvents().isEmpty())
        // Deleting the last event finishes the list and starts NoInfoActivity.
        assertTrue(activity.isFinishing)
        assertEquals(NoInfoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    // J4: a chosen row keeps its highlight when it is bound again.
    @Test
    fun chosenRowStaysHighlightedWhenRebound() {
        listOf("A", "B").forEach { DataHandler.addEvent(Event(_title = it)) }
        val activity = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
        rows(activity)[0].performLongClick()
        // Forces the selected row to be bound again before its background is read.
        recycler(activity).adapter!!.notifyItemChanged(0)
        val background = rows(activity)[0].findViewById<View>(R.id.rllEventContainer).background as ColorDrawable
        assertEquals(ContextCompat.getColor(activity, R.color.deleteSelection), background.color)
    }

    // The one popup of the list shows the drawn event's rows after a not drawn event's.
    @Test
    fun popupShowsTheDrawnEventsRowsAfterANotDrawnOne() {
        DataHandler.addEvent(Event(_title = "A"))
        DataHandler.addEvent(Event(_title = "B", _exchange = true))
        val activity = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
        val popup = activity.deleteDialog!!
        // Sorting by title opens the popup for the not drawn "A" first, then for the drawn "B",
        // hiding it in between.
        rows(activity).sortedBy { it.findViewById<TextView>(R.id.lblEvent).text.toString() }
            .forEach { it.findViewById<View>(R.id.imgUserOptions).performClick(); popup.hideDeleteDialog() }
        // The drawn event's popup must show the resend and result items.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(popup.lblResendEmail!!, popup.lblResult!!).map { it.visibility })
    }
}
