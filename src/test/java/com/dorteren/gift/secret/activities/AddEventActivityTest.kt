/*
 * Checks the event form of AddEventActivity: loading a stored event into its fields, saving fields
 * to Realm as focus moves, the date and time pickers, saving on back, picking a place on the map
 * from a LocationUpdateService fix, and the order of the save button's validation errors. Each
 * test stores an event with DataHandler.addEvent and opens it in edit mode, the same way the list
 * screens do. It then works the widgets and, through stored(), reloads the row from Realm, so the
 * checks are on what was persisted rather than on what the widgets show.
 */
package com.dorteren.gift.secret.activities

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.database.DataHandler
import com.dorteren.gift.secret.dialogs.MapDialogFragment
import com.dorteren.gift.secret.entities.Event
import com.elravex.services.LocationUpdateService
import com.vicpin.krealmextensions.queryFirst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AddEventActivityTest {

    // Stores the event and opens it the way EventsActivity and NoInfoActivity do.
    private fun open(event: Event): AddEventActivity {
        // The id returned by addEvent is what the intent passes as eventId.
        val id = DataHandler.addEvent(event)
        val intent = Intent(RuntimeEnvironment.getApplication(), AddEventActivity::class.java)
            .putExtra("eventId", id).putExtra("editMode", true)
        return Robolectric.buildActivity(AddEventActivity::class.java, intent).setup().get()
    }

    /**
     * Queries Realm again by the presenter's event id, so each call sees the latest saved state;
     * the !! throws if the row is missing.
     */
    private fun stored(a: AddEventActivity) = Event().queryFirst { equalTo("_id", a.addEventPresenter.event!!._id) }!!

    /**
     * Every field this test reads is assumed to be an EditText.
     */
    private fun AddEventActivity.text(id: Int) = findViewById<EditText>(id)

    /**
     * With the default of 0 ms only tasks already due are run; the pickers need 150 ms before
     * their dialogs can be found.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun editsAndSavesTheEvent() { // J5
        // With both prices set the price switch starts on. The minimum 1234.5 is shown as
        // "$1,234.50", with grouping and two decimals.
        val a = open(Event(_title = "Party", _minPrice = 1234.5, _maxPrice = 2000.0))
        val sw = a.findViewById<Switch>(R.id.swPrice)
        assertEquals("Party", a.text(R.id.txtEventName).text.toString())
        assertTrue(sw.isChecked)
        assertEquals("$1,234.50", a.text(R.id.txtEventPriceFrom).text.toString())
        assertEquals("$2,000.00", a.text(R.id.txtEventPriceTo).text.toString())
        // Switching the price off hides the price row, and switching it back on shows it again.
        sw.isChecked = false
        assertEquals(View.GONE, a.findViewById<View>(R.id.lnlPrice).visibility)
        sw.isChecked = true
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.lnlPrice).visibility)

        // Each field is saved when it loses focus.
        a.text(R.id.txtEventName).apply { requestFocus(); setText("Xmas") }
        a.text(R.id.txtEventDescription).apply { requestFocus(); setText("Bring a gift") }
        a.text(R.id.txtEventPriceFrom).apply { requestFocus(); setText("50") }
        // Moving focus to the maximum price makes the minimum field lose focus, which saves it and
        // reformats the typed "50" as "$50".
        a.text(R.id.txtEventPriceTo).requestFocus()
        assertEquals("$50", a.text(R.id.txtEventPriceFrom).text.toString())
        stored(a).let {
            assertEquals("Xmas", it._title)
            assertEquals("Bring a gift", it._details)
            assertEquals(50.0, it._minPrice, 0.0)
        }

        // The year comes from the current calendar, so the expected strings match whatever year
        // the test runs in.
        val year = Calendar.getInstance().get(Calendar.YEAR) + 1
        a.text(R.id.txtEventDate).performClick()
        idle(150)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Calendar months count from zero, so DECEMBER shows as 12 in the dd/MM/yyyy text
            // below.
            updateDate(year, Calendar.DECEMBER, 24)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        a.text(R.id.txtEventHour).performClick()
        idle(150)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            // 20 hours and 5 minutes must show with a padded minute, as "20:05".
            updateTime(20, 5)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        assertEquals("24/12/$year", a.text(R.id.txtEventDate).text.toString())
        assertEquals("20:05", a.text(R.id.txtEventHour).text.toString())
        stored(a).let {
            // _when is formatted back with the same US-locale pattern to compare the stored day.
            assertEquals("24/12/$year", SimpleDateFormat("dd/MM/yyyy", Locale.US).format(it._when!!))
            assertEquals(20, it._hour)
            assertEquals(5, it._minute)
        }

        // Back saves what is still being typed.
        a.text(R.id.txtEventPriceTo).setText("75")
        // The maximum price never lost focus, so only the back press can have saved the 75.
        a.onBackPressed()
        assertEquals(75.0, stored(a)._maxPrice, 0.0)
        assertTrue(a.isFinishing)
    }

    @Test
    fun placeIsPickedOnTheMapAtTheServiceFix() { // J6
        val app = RuntimeEnvironment.getApplication()
        // Both location permissions are granted so the service and the map are allowed to receive
        // fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The service is created and started before the screen opens, and it is destroyed at the
        // end of the test.
        val service = Robolectric.buildService(LocationUpdateService::class.java).create().startCommand(0, 0)
        val a = open(Event(_title = "Party"))
        val place = a.text(R.id.txtEventPlace)
        // Focusing the place field opens the MapDialogFragment under the "loading" tag; the cast
        // fails if some other fragment holds that tag.
        fun openMap(): MapDialogFragment {
            place.requestFocus()
            idle()
            return a.supportFragmentManager.findFragmentByTag("loading") as MapDialogFragment
        }

        // Cancelling leaves the event as it was, and the map opens again.
        var map = openMap()
        map.dialog!!.findViewById<Button>(R.id.btnCancel).performClick()
        idle()
        assertNull(a.supportFragmentManager.findFragmentByTag("loading"))
        // After a cancel the stored location is still the empty string.
        assertEquals("", stored(a)._location)
        map = openMap()

        // The map moves to the service's fix; a tap on its centre marks that point.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.4168; longitude = -3.7038; time = System.currentTimeMillis()
        })
        idle()
        val mapView = a.supportFragmentManager.findFragmentById(R.id.mapFragment)!!.requireView()
        // Both touch events share one down time, as a single tap does.
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and then an up at the centre of the view form a tap on the point the map
            // moved to.
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, mapView.width / 2f, mapView.height / 2f, 0))
        }

        val name = map.dialog!!.findViewById<EditText>(R.id.txtLocation)
        val ok = map.dialog!!.findViewById<Button>(R.id.btnAction)
        ok.performClick()
        // Confirming with no place name is refused with an error on the name field, and the dialog
        // stays open.
        assertEquals(a.getString(R.string.err_event_name), name.error.toString())
        name.setText("Plaza Mayor")
        ok.performClick()
        idle()
        // A named place closes the dialog and copies the name into the form.
        assertFalse(map.isAdded)
        assertEquals("Plaza Mayor", place.text.toString())
        stored(a).let {
            assertEquals("Plaza Mayor", it._location)
            // The stored coordinates must match the simulated fix within 1e-6 degrees.
            assertEquals(40.4168, it._latitude, 1e-6)
            assertEquals(-3.7038, it._longitude, 1e-6)
        }
        service.destroy()
    }

    @Test
    fun drawIsRefusedUntilTheFormIsValid() {
        // An empty title makes the name check fail first.
        val a = open(Event(_title = ""))
        val save = a.findViewById<Button>(R.id.btnSave)
        fun error(id: Int) = a.text(id).error?.toString()
        // With the switch on, the two price fields take part in validation.
        a.findViewById<Switch>(R.id.swPrice).isChecked = true

        // Name and both prices are flagged together; date is not reached.
        save.performClick()
        assertEquals(a.getString(R.string.err_event_required), error(R.id.txtEventName))
        assertEquals(a.getString(R.string.err_min_price_required), error(R.id.txtEventPriceFrom))
        assertEquals(a.getString(R.string.err_max_price_required), error(R.id.txtEventPriceTo))
        assertNull(error(R.id.txtEventDate))

        a.text(R.id.txtEventName).setText("Xmas")
        a.text(R.id.txtEventPriceFrom).setText("200")
        // A minimum of 200 with a maximum of 100 fails the range check on the maximum field.
        a.text(R.id.txtEventPriceTo).setText("100")
        save.performClick()
        assertEquals(a.getString(R.string.err_max_minus), error(R.id.txtEventPriceTo))
        assertNull(error(R.id.txtEventDate))

        // An equal max passes; then date, hour and place, one at a time.
        a.text(R.id.txtEventPriceTo).setText("200")
        save.performClick()
        assertEquals(a.getString(R.string.date_event_required), error(R.id.txtEventDate))
        assertNull(error(R.id.txtEventHour))
        // The date and hour are typed directly into their fields instead of going through the
        // pickers.
        a.text(R.id.txtEventDate).setText("24/12/2030")
        save.performClick()
        assertEquals(a.getString(R.string.time_event_required), error(R.id.txtEventHour))
        assertNull(error(R.id.txtEventPlace))
        a.text(R.id.txtEventHour).setText("20:05")
        save.performClick()
        assertEquals(a.getString(R.string.place_name_required), error(R.id.txtEventPlace))

        // A valid form reaches the draw's own check (three persons).
        a.text(R.id.txtEventPlace).setText("Home")
        save.performClick()
        // The event has no persons, so a valid form ends in the three-persons toast.
        assertEquals(a.getString(R.string.three_persons), ShadowToast.getTextOfLatestToast())
    }
}
