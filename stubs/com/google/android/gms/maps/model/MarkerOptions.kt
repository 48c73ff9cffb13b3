// Stand-in for Google Play services' maps MarkerOptions: where a marker goes.
package com.google.android.gms.maps.model

class MarkerOptions {
    var position: LatLng? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
}
