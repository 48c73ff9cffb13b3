// Stand-in for Google Play services' LocationRequest: how often updates are wanted (intervals in
// milliseconds) and how accurate.
package com.google.android.gms.location

class LocationRequest {
    var interval = 3_600_000L
    var fastestInterval = 600_000L
    /**
     * The real request defaults to balanced power accuracy.
     */
    var priority = PRIORITY_HIGH_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
    }
}
