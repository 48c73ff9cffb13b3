/*
 * Shows a map in a dialog where the user taps to drop one marker, then returns the typed label and
 * the chosen coordinates through mapDialogListener. On start it fills the label from the arguments
 * and centres the camera on one of three sources: the arguments, the service's last location, or a
 * fixed fallback point. It also registers a LocationUpdateService callback that recentres once on
 * the first location fix. Every map access goes through the googleMap extension, which runs its
 * block asynchronously once the embedded map is ready. selectedLocation is shared: markLocation
 * writes it, and validate and the action button read it.
 */
package com.dorteren.gift.secret.dialogs

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.dorteren.gift.secret.R
import com.elravex.interfaces.DorterenPermissionListener
import com.elravex.services.LocationUpdateService
import kotlinx.android.synthetic.main.dialog_map.*

class MapDialogFragment : BaseDialogFragment(), LocationListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    DorterenPermissionListener {
    override fun permissionAccepted() {
    }

    override fun permissionDenied() {
    }

    private var mGoogleApiClient: GoogleApiClient? = null

    override fun onConnected(bundle: Bundle?) {}

    override fun onConnectionSuspended(i: Int) {}

    override fun onConnectionFailed(connectionResult: ConnectionResult) {}

    override fun onLocationChanged(location: Location) {}

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    // Set to true once the camera has been centred on a device location, so later location updates
    // stop moving the camera. Nothing resets it for the life of the fragment.
    var mapMoved: Boolean = false
    // Both show overloads set this to true, and nothing here sets it back to false.
    var isShowing = false
    // Stays null until a marker is placed. While it is null, validate refuses to confirm.
    var selectedLocation: LatLng? = null
    // The caller must assign this before the action button is tapped. It receives the label text
    // and the selected coordinates.
    lateinit var mapDialogListener: (String, LatLng) -> Unit

    // The fragment is registered both as the connection callbacks and as the failure listener, and
    // @Synchronized locks on the fragment instance.
    @Synchronized
    protected fun buildGoogleApiClient() {
        mGoogleApiClient = GoogleApiClient.Builder(context!!)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        // Removing the title must happen before the dialog's content is set, which is why it is
        // done here rather than in onCreateView.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_map, container, true)
    }

    override fun onStart() {
        super.onStart()

        // When arguments are present they carry "place", "latitude" and "longitude" for an
        // existing point.
        arguments?.let {
            txtLocation.setText(it.getString("place", ""))
        }

        // This runs on every location update, but only the first one moves the camera, at zoom 10.
        // The permission check comes before enabling the my-location layer, which needs fine or
        // coarse location permission.
        LocationUpdateService.locationCallback = { location ->
            if (!mapMoved) {
                googleMap {
                    this.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(location.latitude, location.longitude),
                            10f
                        )
                    )

                    mapMoved = true

                    if (ActivityCompat.checkSelfPermission(
                            activity!!,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(
                            activity!!,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) return@googleMap

                    isMyLocationEnabled = true
                }
            }
        }

        // With no arguments and a known last location, the camera goes to that location at zoom 12
        // and mapMoved becomes true. With no arguments and no location, it goes to the fallback at
        // zoom 10 and the callback recentres later. With arguments, the point is shown at zoom 10
        // and marked. That sets selectedLocation, so the user can confirm without tapping, and
        // leaves mapMoved false.
        googleMap {
            if (arguments == null) {
                if (LocationUpdateService.lastLocation != null) {
                    this.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                LocationUpdateService.lastLocation!!.latitude,
                                LocationUpdateService.lastLocation!!.longitude
                            ), 12f
                        )
                    )

                    mapMoved = true

                    isMyLocationEnabled = true
                } else {
                    this.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                19.432949,
                                -99.133172
                            ), 10f
                        )
                    )
                }
            } else {
                this.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            arguments!!.getDouble("latitude"),
                            arguments!!.getDouble("longitude")
                        ), 10f
                    )
                )

                markLocation(
                    this,
                    LatLng(
                        arguments!!.getDouble("latitude"),
                        arguments!!.getDouble("longitude")
                    )
                )
            }

            val settings = uiSettings
            settings.isMapToolbarEnabled = false
        }

        googleMap {
            // Each tap replaces the previous marker and overwrites selectedLocation.
            this.setOnMapClickListener {
                markLocation(this, it)
            }
        }

        btnCancel.setOnClickListener {
            dismiss()
        }

        btnAction.setOnClickListener {
            if (validate()) {
                try {
                    mapDialogListener(txtLocation.text.toString(), selectedLocation!!)
                    dismiss()
                } catch (e: Exception) {
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Clears the callback so the service stops driving this dialog's map after it closes.
        LocationUpdateService.locationCallback = null
    }

    // The text is checked first, and the toast about the location appears only when the text is
    // present. For example, an empty label with no point shows just the field error.
    private fun validate(): Boolean {
        var valid = true
        if (txtLocation.text!!.isEmpty()) {
            valid = false
            txtLocation.error = getString(R.string.err_event_name)
        }

        if (valid && selectedLocation == null) {
            valid = false
            Toast.makeText(context!!, getString(R.string.err_map_place), Toast.LENGTH_LONG).show()
        }

        return valid
    }

    internal fun markLocation(map: GoogleMap, latLng: LatLng) {
        // clear removes every marker, so at most one marker stays on the map, always matching
        // selectedLocation.
        map.clear()
        this.selectedLocation = latLng
        map.addMarker(
            MarkerOptions()
                .position(latLng)
        )
    }

    // Does the same as markLocation, but uses the fixed fallback coordinate.
    private fun markStartLocation(map: GoogleMap) {
        map.clear()
        this.selectedLocation = LatLng(19.432949, -99.133172)
        map.addMarker(
            MarkerOptions()
                .position(selectedLocation!!)
        )
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        isShowing = true
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        isShowing = true
        return super.show(transaction, tag)
    }

    // Removes the nested map fragment so that a later inflation of dialog_map does not meet a
    // fragment already registered under R.id.mapFragment.
    override fun onDestroyView() {
        super.onDestroyView()
        try {
            if (fragmentManager!!.findFragmentById(R.id.mapFragment) != null) {
                fragmentManager!!.beginTransaction()
                    .remove(fragmentManager!!.findFragmentById(R.id.mapFragment)!!).commit()
            }
        } catch (e: Exception) {
        }
    }
}

// Runs the given block once the embedded map fragment's map is ready
fun MapDialogFragment.googleMap(block: GoogleMap.() -> Unit) {
    (fragmentManager!!.findFragmentById(R.id.mapFragment) as SupportMapFragment).getMapAsync { map ->
        map.block()
    }
}
