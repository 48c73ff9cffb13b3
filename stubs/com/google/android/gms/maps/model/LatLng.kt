// Stand-in for Google Play services' maps LatLng: a point in degrees.
package com.google.android.gms.maps.model

/**
 * Unlike the maps LatLng, latitude is not clamped to ±90 nor longitude wrapped.
 */
data class LatLng(val latitude: Double, val longitude: Double)
