// Stand-in for Google Play services' maps CameraUpdateFactory and CameraUpdate (plain map
// stand-in): a camera move to a target at a zoom, which GoogleMap.moveCamera applies.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class CameraUpdate internal constructor(internal val target: LatLng, internal val zoom: Float)
