/*
 * Forwards the address and coordinates picked in the map dialog to the activity's onMapReturn
 * through the owning listener.
 */
package com.dorteren.gift.secret.activities

import com.google.android.gms.maps.model.LatLng

internal class LocationClickListenerMapCallback(private val listener: LocationClickListener) :
    (String, LatLng) -> Unit {

    override fun invoke(address: String, latLng: LatLng) {
        listener.activity.onMapReturn(address, latLng)
    }

}
