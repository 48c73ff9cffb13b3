/*
 * Robolectric tests for MapDialogFragment, which returns a place name and a map point through
 * mapDialogListener. show builds an activity, attaches the dialog with the given arguments, and
 * idles the looper so the map fragment's view exists. Accepting checks the name first, then the
 * point, and only then calls the listener and closes. The static
 * LocationUpdateService.lastLocation is set by one test and cleared after each test so that other
 * tests do not see it.
 */
package com.dorteren.gift.secret.dialogs

import android.location.Location
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.dorteren.gift.secret.R
import com.elravex.services.LocationUpdateService
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapDialogFragmentTest {

    /**
     * Records each (name, point) pair the dialog hands to its listener, for the assertions.
     */
    private val picked = ArrayList<Pair<String, LatLng>>()

    @After
    fun forgetLocation() {
        LocationUpdateService.lastLocation = null
    }

    private fun show(args: Bundle?): Pair<FragmentActivity, MapDialogFragment> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The listener is set directly on the instance; args is either null or a bundle with the
        // keys "latitude", "longitude" and "place".
        val map = MapDialogFragment().apply { arguments = args; mapDialogListener = { n, p -> picked.add(n to p) } }
        map.show(activity.supportFragmentManager, "map")
        ShadowLooper.idleMainLooper()
        return activity to map
    }

    private fun MapDialogFragment.field() = dialog!!.findViewById<EditText>(R.id.txtLocation)
    private fun MapDialogFragment.accept() = dialog!!.findViewById<Button>(R.id.btnAction).performClick()

    @Test
    fun nameFirstThenAPointAreRequired() {
        // The last location is set before the dialog is shown, since the map centres on it when
        // there is no event point.
        LocationUpdateService.lastLocation = Location("gps").apply { latitude = 48.8584; longitude = 2.2945 }
        val (activity, map) = show(null)

        // With both the name and the point missing, only the name error shows and no toast
        // appears, so the name is checked first.
        map.accept()
        assertEquals(activity.getString(R.string.err_event_name), map.field().error.toString())
        assertEquals(0, ShadowToast.shownToastCount())

        map.field().setText("Tower")
        // With a name but no point, the err_map_place toast shows and the listener is not called.
        map.accept()
        assertEquals(activity.getString(R.string.err_map_place), ShadowToast.getTextOfLatestToast())
        assertTrue(picked.isEmpty())

        // With no event point the map is centred on the service's last location.
        val view = activity.supportFragmentManager.findFragmentById(R.id.mapFragment)!!.requireView()
        // A down and an up at the same time and at the centre of the map view act as a tap at the
        // map's centre, which is the last location set above.
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.width / 2f, view.height / 2f, 0))
        }
        map.accept()
        // The dismissal is posted, so the looper must run before isAdded is checked.
        ShadowLooper.idleMainLooper()
        assertEquals("Tower", picked.single().first)
        // The chosen point matches the centre location within 1e-6 degrees.
        assertEquals(48.8584, picked.single().second.latitude, 1e-6)
        assertEquals(2.2945, picked.single().second.longitude, 1e-6)
        assertFalse(map.isAdded)
    }

    @Test
    fun theEventsPointIsKeptWithoutATap() {
        // When the arguments carry a point and a place, the field is filled in and accepting
        // returns that point with no tap.
        val (_, map) = show(Bundle().apply {
            putDouble("latitude", 19.4); putDouble("longitude", -99.1); putString("place", "Zocalo")
        })
        assertEquals("Zocalo", map.field().text.toString())
        map.accept()
        assertEquals(listOf("Zocalo" to LatLng(19.4, -99.1)), picked)
    }
}
