// Stand-in for Google Play services' LocationSettingsRequest and its Builder: the location requests
// whose settings LocationServices.SettingsApi.checkLocationSettings checks.
package com.google.android.gms.location

class LocationSettingsRequest private constructor(val locationRequests: List<LocationRequest>) {

    class Builder {
        private val locationRequests = ArrayList<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { locationRequests.add(request) }

        fun build() = LocationSettingsRequest(locationRequests)
    }
}
