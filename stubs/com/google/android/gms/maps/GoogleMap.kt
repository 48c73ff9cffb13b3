// Stand-in for Google Play services' maps GoogleMap and UiSettings (plain map stand-in): it draws
// nothing; it keeps the camera, the markers and the settings, and reports a tap on the map's view to
// the click listener as the point under the tap, reckoned in web-mercator around the camera's
// target at its zoom (256 dp for the whole world at zoom 0).
package com.google.android.gms.maps

import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

class GoogleMap internal constructor(view: View) {
    private var target = LatLng(0.0, 0.0)
    private var zoom = 2f
    private var clickListener: OnMapClickListener? = null
    val uiSettings = UiSettings()
    var isMyLocationEnabled = false
    val markers = ArrayList<MarkerOptions>()

    init {
        view.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                clickListener?.onMapClick(pointAt(v, event.x - v.width / 2.0, event.y - v.height / 2.0))
            }
            true
        }
    }

    fun moveCamera(update: CameraUpdate) {
        target = update.target
        zoom = update.zoom
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        clickListener = listener
    }

    fun clear() {
        markers.clear()
    }

    fun addMarker(options: MarkerOptions) {
        markers.add(options)
    }

    private fun pointAt(view: View, dx: Double, dy: Double): LatLng {
        val world = 256.0 * view.resources.displayMetrics.density * 2.0.pow(zoom.toDouble())
        val sinLat = sin(Math.toRadians(target.latitude))
        val x = (target.longitude + 180) / 360 * world + dx
        val y = (0.5 - ln((1 + sinLat) / (1 - sinLat)) / (4 * PI)) * world + dy
        val longitude = (x / world * 360 + 360) % 360 - 180
        return LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y / world)))), longitude)
    }

    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }
}

class UiSettings {
    var isMapToolbarEnabled = true
}
