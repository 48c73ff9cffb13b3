/*
 * Gives every screen a loading dialog, confirmation dialogs and a location update service that
 * lives only while the screen is in the foreground. Each resume asks for fine and coarse location,
 * and a later fine-location grant starts LocationUpdateService. Each pause stops that service.
 * Every permission result that reaches onRequestPermissionsResult goes to permissionAccepted or
 * permissionDenied, whatever its request code, so overriding those two changes how the screen
 * handles any permission answer.
 */
package com.dorteren.gift.secret.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.util.Log
import com.dorteren.gift.secret.dialogs.ActionDialog
import com.dorteren.gift.secret.dialogs.LoadingDialog
import com.elravex.activities.DorterenActivity
import com.elravex.common.DorterenHelper
import com.elravex.interfaces.DorterenPermissionListener
import com.elravex.services.LocationUpdateService

abstract class BaseActivity : DorterenActivity(), DorterenPermissionListener {

    /**
     * Owned by this screen, so dismissLoading() closes the dialog that this screen's loading()
     * showed.
     */
    protected var loadingDialog: LoadingDialog? = null

    /**
     * Each call builds a new LoadingDialog and replaces the field, so dismissLoading acts only on
     * the most recent one. It is shown through fragmentManager, while the action dialogs below use
     * supportFragmentManager.
     */
    fun loading(){
        loadingDialog = LoadingDialog()
        loadingDialog!!.show(fragmentManager, "loading")
    }

    /**
     * Dismissal runs 700 ms later on a Handler tied to the calling thread's looper, and only if
     * the dialog exists and is visible. If dismiss throws, onDestroy is called on the dialog
     * instead.
     */
    fun dismissLoading(){
        try{
            Handler().postDelayed({
                try {
                    if(loadingDialog != null)
                        if(loadingDialog!!.isVisible)
                            loadingDialog!!.dismiss()
                } catch (e: Exception){
                    loadingDialog!!.onDestroy()
                }

            }, 700)
        } catch (ex: Exception){
            //Do nothing
        }
    }

    /**
     * Listeners go in through both build and the setters before show(). Any failure is logged
     * under the tag ExceptionDialog, and then no dialog appears.
     */
    fun showInfoDialog(type: Int, actionOk: (ActionDialog) -> Unit, actionCancel: (ActionDialog) -> Unit){
        try {
            val dialog = ActionDialog()
            dialog.build(type, actionOk, actionCancel)
            dialog.setOnOkListener(actionOk)
            dialog.setOnCancelListener(actionCancel)
            dialog.show(supportFragmentManager, "actionDialog")
        } catch (e: Exception){
            Log.e("ExceptionDialog", "Error " + e.message)
        }
    }

    /**
     * Unlike the overload above, listeners are attached after show().
     */
    fun showInfoDialog(type: Int, message: String, actionOk: (ActionDialog) -> Unit, actionCancel: (ActionDialog) -> Unit){
        try {
            val dialog = ActionDialog()
            dialog.build(type, message, actionOk, actionCancel)
            dialog.show(supportFragmentManager, "actionDialog")
            dialog.setOnOkListener(actionOk)
            dialog.setOnCancelListener(actionCancel)
        } catch (ex: Exception){
            Log.e("ExceptionDialog", "Error " + ex.message)
        }
    }


    override fun permissionAccepted() {
        startLocationService()
    }

    /**
     * Empty, so a denial from any request does nothing here.
     */
    override fun permissionDenied() {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // True only when every result is PERMISSION_GRANTED; an empty grantResults (a cancelled
        // request) counts as denied.
        val permit = grantResults.isNotEmpty() && grantResults.map { it != PackageManager.PERMISSION_GRANTED }.all { !it }
        if (permit) permissionAccepted() else permissionDenied()
    }

    override fun useMaterialDialogTheme(): Boolean {
        return true
    }

    /**
     * Asking on every resume pairs with onPause stopping the service. Location updates therefore
     * run only between resume and pause.
     */
    override fun onResume() {
        super.onResume()
        askForLocationPermissions()
    }

    override fun onPause() {
        super.onPause()
        try{
            stopService(Intent(this, LocationUpdateService::class.java))
        } catch (ex: Exception){

        }

    }

    /**
     * The listener starts the service alone, so a screen's own permissionAccepted does not run by
     * it; once the request is answered, the screen comes back through onResume and asks again.
     */
    private fun askForLocationPermissions() {
        DorterenHelper.requestPermission(this, arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), 69, object : DorterenPermissionListener {
            override fun permissionAccepted() = startLocationService()
            override fun permissionDenied() {}
        })
    }

    /**
     * Passes this activity as the listener with request code 79. Because
     * onRequestPermissionsResult ignores the code, a contacts grant also reaches
     * startLocationService, which starts nothing unless fine location is already granted.
     */
    fun askForReadContactsPermission(){
        DorterenHelper.requestPermission(this, arrayOf(Manifest.permission.READ_CONTACTS), 79, this)
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked, so a coarse-only grant leaves the service stopped.
     * Exceptions are printed and dropped.
     */
    private fun startLocationService() {
        try {


            val status = DorterenHelper.getPermissionStatus(this, Manifest.permission.ACCESS_FINE_LOCATION)
            if (status == PackageManager.PERMISSION_GRANTED) {
                startService(Intent(this, LocationUpdateService::class.java))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
