/*
 * Robolectric test of LocationUpdateService's lifecycle. Setting up NoInfoActivity starts the
 * service, and the service, built and started by hand, seeds the static lastLocation from the
 * provider's last known fix. A simulated fix then reaches the static locationCallback and replaces
 * lastLocation. After the screen pauses, the service is stopped and destroyed, and a later fix
 * must reach no callback.
 */
package com.elravex.services

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.dorteren.gift.secret.activities.NoInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocationUpdateServiceTest {

    /**
     * This builds a GPS fix at the given latitude and time, stamped with the current elapsed
     * realtime so it reads as a fresh fix.
     */
    private fun fix(lat: Double, time: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 2.0; this.time = time; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun runsWithTheScreensKeepsTheLastFixAndPassesNewOnes() { // L8
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(10.0, 1))
        // The static is cleared so that the check on latitude 10.0 proves this run's service set
        // it.
        LocationUpdateService.lastLocation = null

        val screen = Robolectric.buildActivity(NoInfoActivity::class.java).setup()
        // The activity only asks for the service, and Robolectric does not create it, so the
        // service is built and started by hand.
        assertEquals(LocationUpdateService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = Robolectric.buildService(LocationUpdateService::class.java).create().startCommand(0, 0)
        assertEquals(10.0, LocationUpdateService.lastLocation!!.latitude, 0.0)

        val passed = ArrayList<Double>()
        LocationUpdateService.locationCallback = { passed.add(it.latitude) }
        shadowOf(lm).simulateLocation(fix(20.0, 2))
        // Updates are posted to the main looper, so it is idled before passed is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(20.0), passed)
        assertEquals(20.0, LocationUpdateService.lastLocation!!.latitude, 0.0)

        screen.pause()
        assertEquals(LocationUpdateService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS) // past the update interval
        shadowOf(lm).simulateLocation(fix(30.0, 3))
        ShadowLooper.idleMainLooper()
        // passed still holding only 20.0 shows that destroy() removed the updates and the 30.0 fix
        // went nowhere.
        assertEquals(listOf(20.0), passed)
        // The static callback is cleared so it does not outlive this test.
        LocationUpdateService.locationCallback = null
    }
}
