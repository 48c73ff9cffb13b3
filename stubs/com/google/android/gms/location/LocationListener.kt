// Stand-in for Google Play services' location LocationListener: receives the updates that
// LocationServices.FusedLocationApi.requestLocationUpdates asks for.
package com.google.android.gms.location

import android.location.Location

interface LocationListener {
    fun onLocationChanged(location: Location?)
}
