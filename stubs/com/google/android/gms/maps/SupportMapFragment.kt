// Stand-in for Google Play services' maps SupportMapFragment (plain map stand-in): a fragment, held
// by a layout's <fragment> tag, whose view draws no map; getMapAsync calls back with the GoogleMap
// once the view exists, and the map turns taps on that view into points.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null
    private val waiting = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return View(inflater.context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val map = GoogleMap(view)
        this.map = map
        waiting.forEach { it.onMapReady(map) }
        waiting.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        map = null
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        map?.let { callback.onMapReady(it) } ?: waiting.add(callback)
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}
