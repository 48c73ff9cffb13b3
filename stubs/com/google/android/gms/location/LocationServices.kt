// Stand-in for Google Play services' LocationServices (API, FusedLocationApi, SettingsApi): it hands
// on to Android's LocationManager. The last location is the newest last known fix of the enabled
// providers, updates come from the enabled GPS and network providers on the main looper, and the
// settings check answers SUCCESS when one of those providers is on, RESOLUTION_REQUIRED otherwise.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status

@SuppressLint("MissingPermission")
object LocationServices {
    val API = Api()

    object FusedLocationApi {
        private val forwarders = HashMap<LocationListener, android.location.LocationListener>()

        fun getLastLocation(client: GoogleApiClient?): Location? {
            val manager = locationManager(client)
            return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        }

        fun requestLocationUpdates(
            client: GoogleApiClient?, request: LocationRequest?, listener: LocationListener
        ): PendingResult<Status> {
            removeLocationUpdates(client, listener)
            val manager = locationManager(client)
            val forwarder = android.location.LocationListener { listener.onLocationChanged(it) }
            forwarders[listener] = forwarder
            enabledProviders(manager).forEach {
                // Only interval is used here; the fused provider also honours fastestInterval and
                // priority.
                manager.requestLocationUpdates(it, request!!.interval, 0f, forwarder, Looper.getMainLooper())
            }
            return PendingResult(Status(LocationSettingsStatusCodes.SUCCESS))
        }

        fun removeLocationUpdates(client: GoogleApiClient?, listener: LocationListener): PendingResult<Status> {
            forwarders.remove(listener)?.let { locationManager(client).removeUpdates(it) }
            return PendingResult(Status(LocationSettingsStatusCodes.SUCCESS))
        }
    }

    object SettingsApi {
        fun checkLocationSettings(
            client: GoogleApiClient?, request: LocationSettingsRequest?
        ): PendingResult<LocationSettingsResult> {
            // The request is ignored here; only enabled providers count.
            val on = enabledProviders(locationManager(client)).isNotEmpty()
            return PendingResult(LocationSettingsResult(Status(
                if (on) LocationSettingsStatusCodes.SUCCESS else LocationSettingsStatusCodes.RESOLUTION_REQUIRED
            )))
        }
    }

    private fun locationManager(client: GoogleApiClient?) =
        client!!.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun enabledProviders(manager: LocationManager) =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { manager.isProviderEnabled(it) }
}
