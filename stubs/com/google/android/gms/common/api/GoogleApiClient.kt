// Stand-in for Google Play services' GoogleApiClient: connect() reports onConnected to the
// connection callbacks (there is no Play services process to bind to), disconnect() ends the
// connection; the location calls take the client's context from it.
package com.google.android.gms.common.api

import android.content.Context
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult

class GoogleApiClient private constructor(
    val context: Context,
    private val connectionCallbacks: List<ConnectionCallbacks>
) {
    private var connected = false

    fun connect() {
        if (connected) return
        connected = true
        // Called within connect() here; the real client reports onConnected later, asynchronously.
        connectionCallbacks.forEach { it.onConnected(null) }
    }

    fun disconnect() {
        connected = false
    }

    interface ConnectionCallbacks {
        fun onConnected(bundle: Bundle?)
        fun onConnectionSuspended(cause: Int)
    }

    interface OnConnectionFailedListener {
        fun onConnectionFailed(connectionResult: ConnectionResult)
    }

    class Builder(private val context: Context) {
        private val connectionCallbacks = ArrayList<ConnectionCallbacks>()

        fun addConnectionCallbacks(callbacks: ConnectionCallbacks) = apply { connectionCallbacks.add(callbacks) }

        fun addOnConnectionFailedListener(listener: OnConnectionFailedListener) = this

        fun addApi(api: Api) = this

        fun build() = GoogleApiClient(context, connectionCallbacks)
    }
}
