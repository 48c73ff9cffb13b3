/*
 * Robolectric tests for the event dialogs on NoInfoActivity. CreateEventDialog refuses an empty
 * name when the keyboard's done action is pressed and passes any other name to its callback, then
 * closes. Dialogs rebuilt by recreating the activity must not stay on screen, and a BaseDialog
 * subclass must show on the display it is given.
 */
package com.dorteren.gift.secret.dialogs

import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.activities.NoInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreateEventDialogTest {

    @Test
    fun doneRefusesAnEmptyNameAndCreatesAnyOther() {
        val host = Robolectric.buildActivity(NoInfoActivity::class.java).setup().get()
        val names = mutableListOf<String>()
        val dialog = CreateEventDialog { names.add(it) }
        dialog.show(host.supportFragmentManager, "addEvent")
        // Idling the main looper runs the pending fragment transaction, so the dialog's view
        // exists before it is searched.
        shadowOf(Looper.getMainLooper()).idle()
        val field = dialog.requireView().findViewById<EditText>(R.id.txtEventName)

        // On an empty field, done sets err_event_required on the field, does not call the
        // callback, and leaves the dialog added.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(host.getString(R.string.err_event_required), field.error)
        assertTrue(names.isEmpty() && dialog.isAdded)

        // A single space is accepted and passed on untrimmed, so only fully empty text is refused.
        field.setText(" ")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The dismissal is posted, so it has to run before isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(" "), names)
        assertFalse(dialog.isAdded)
    }

    // Re-created by the system (rotation), the dialogs have lost their listeners and close.
    @Test
    fun reCreatedDialogsClose() {
        val controller = Robolectric.buildActivity(NoInfoActivity::class.java).setup()
        controller.get().openAddEventDialog()
        controller.get().showInfoDialog(ActionDialog.eventDelete, {}, {})
        shadowOf(Looper.getMainLooper()).idle()
        // Recreating the activity restores its fragments through the system, without the listeners
        // given when they were opened.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Fragment>(), controller.get().supportFragmentManager.fragments.filterIsInstance<DialogFragment>())
    }

    @Test
    fun baseDialogShowsOnTheGivenDisplay() {
        val host = Robolectric.buildActivity(NoInfoActivity::class.java).setup().get()
        // An anonymous subclass supplies its layout through getResourceView and is given the
        // activity's default display and the roundedDialog style.
        val dialog = object : BaseDialog(host, host.windowManager.defaultDisplay, R.style.roundedDialog) {
            override fun getResourceView() = R.layout.dialog_loading
        }
        dialog.show()
        assertTrue(dialog.isShowing)
    }
}
