/*
 * A started service that keeps receiving fused location fixes and hands each one to a static
 * callback. onCreate builds the API client, a high-accuracy request and a settings request that
 * wraps it. onStartCommand connects the client, and onConnected stores the last known location and
 * checks the device's location settings. Only a SUCCESS result from that check registers this
 * service for updates. Fixes are kept in the companion's lastLocation, and status holds the last
 * settings code until onDestroy stops the updates and resets it to -1.
 */
package com.elravex.services

import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.elravex.common.DorterenLogger

class LocationUpdateService : Service(),
    GoogleApiClient.ConnectionCallbacks,
    LocationListener,
    GoogleApiClient.OnConnectionFailedListener {


    /**
     * Built in onCreate and used by onConnected, startLocationUpdates and stopLocationUpdates, so
     * every location call goes through this one client.
     */
    protected var mGoogleApiClient: GoogleApiClient? = null

    /**
     * Filled by createLocationRequest, which has to run before buildLocationSettingsRequest
     * because that method force-unwraps this field.
     */
    protected var mLocationRequest: LocationRequest? = null

    /**
     * Checked against the device's settings in startLocationUpdates before any updates are
     * requested.
     */
    protected var mLocationSettingsRequest: LocationSettingsRequest? = null

    override fun onCreate() {
        super.onCreate()
        // The order matters: the settings request is built from the location request, so building
        // it first would throw on the null request.
        buildGoogleApiClient()
        createLocationRequest()
        buildLocationSettingsRequest()
    }

    /**
     * Each start command reconnects the client, and the connection reaches onConnected.
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startid: Int): Int {
        super.onStartCommand(intent, flags, startid)
        mGoogleApiClient?.connect()
        return Service.START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Runs once connect succeeds. getLastLocation may return null when no fix is cached, so
     * lastLocation can stay null until the first update arrives.
     */
    override fun onConnected(bundle: Bundle?) {

        if (mGoogleApiClient != null) {
            lastLocation =
                LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            startLocationUpdates()
        } else {
            buildGoogleApiClient()
            mGoogleApiClient!!.connect()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Updates are removed before disconnecting because removeLocationUpdates needs the client
        // that registered them.
        stopLocationUpdates()
        mGoogleApiClient?.disconnect()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    override fun onConnectionSuspended(cause: Int) {
        // The connection is asked back; onConnected then starts the updates again.
        mGoogleApiClient!!.connect()
    }

    /**
     * Null fixes are ignored. Each non-null fix replaces lastLocation and is passed to
     * locationCallback, if one is set.
     */
    override fun onLocationChanged(location: Location?) {
        location?.let {
            lastLocation = it
            locationCallback?.invoke(lastLocation!!)
        }

    }

    @Synchronized
    protected fun buildGoogleApiClient() {
        // The service registers itself for both connection callbacks and connection failures.
        mGoogleApiClient = GoogleApiClient.Builder(this@LocationUpdateService)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API).build()
    }

    /**
     * With an interval of 3000 ms, the fastest interval is 3000 / 2 = 1500 ms, so fixes may arrive
     * as often as every 1.5 s.
     */
    protected fun createLocationRequest() {
        mLocationRequest = LocationRequest()
        mLocationRequest?.let {
            it.interval =
                UPDATE_INTERVAL_IN_MILLISECONDS
            it.fastestInterval =
                FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
            it.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

    }

    protected fun buildLocationSettingsRequest() {
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest!!)
        mLocationSettingsRequest = builder.build()
    }

    protected fun startLocationUpdates() {
        // The settings check is asynchronous, so updates start only from inside the result
        // callback, not when this method returns.
        val result = LocationServices.SettingsApi.checkLocationSettings(
            mGoogleApiClient,
            mLocationSettingsRequest
        )

        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {

            override fun onResult(locationSettingsResult: LocationSettingsResult) {
                val status = locationSettingsResult.status
                // Written through Companion because the local val status shadows the companion
                // field here.
                Companion.status = status.statusCode

                when (status.statusCode) {
                    LocationSettingsStatusCodes.SUCCESS -> {
                        DorterenLogger.logDebug(
                            applicationContext, "Location", "All location settings are satisfied."
                        )
                        // Only this branch requests updates. The listener is this service, so
                        // fixes arrive in onLocationChanged.
                        LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient, mLocationRequest, this@LocationUpdateService
                        )
                    }
                    // Every other code is only logged, and no updates are requested.
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                        DorterenLogger.logDebug(applicationContext, "Location", "Upgrade.")
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        DorterenLogger.logDebug(
                            applicationContext, "Location",
                            "Location settings are inadequate, and cannot be fixed here. Fix in Settings."
                        )
                    }
                    else ->
                        DorterenLogger.logDebug(
                            applicationContext,
                            "Location",
                            "Error: $locationSettingsResult"
                        )
                }
            }
        })
    }

    protected fun stopLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this
            ).setResultCallback(object : ResultCallback<Status> {
                override fun onResult(status: Status) {

                }
            })
            // Resetting to -1 restores the initial value, so readers see no settings result once
            // updates are stopped; any exception from the removal is swallowed.
            status = -1
        } catch (ex: Exception) {

        }
    }

    companion object {

        /**
         * Companion values are shared across instances and read without binding, since onBind
         * returns null.
         */
        val UPDATE_INTERVAL_IN_MILLISECONDS: Long = 3000
        val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2
        var status = -1

        var lastLocation: Location? = null

        /**
         * Set by outside code and invoked on every non-null fix.
         */
        var locationCallback: ((location: Location) -> Unit)? = null

    }

}
