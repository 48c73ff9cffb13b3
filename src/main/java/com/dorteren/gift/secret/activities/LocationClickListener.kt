/*
 * Opens a map dialog from the add-event screen and connects the dialog back to the activity. run
 * builds the dialog, seeds it with a starting place when there is one, attaches the result and
 * dismiss callbacks, then shows it.
 */
package com.dorteren.gift.secret.activities

import android.os.Bundle

import androidx.appcompat.widget.AppCompatEditText

import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.dialogs.MapDialogFragment

internal class LocationClickListener(val activity: AddEventActivity) :
    Runnable {

    override fun run() {
        //Show Map
        val f = MapDialogFragment()
        f.mapDialogListener = LocationClickListenerMapCallback(this)
        // In edit mode the stored event's coordinates and place name always seed the map; the !!
        // calls throw if the presenter holds no event.
        if (activity.editMode) {
            val arg = Bundle()
            arg.putDouble("latitude", activity.addEventPresenter.event!!._latitude)
            arg.putDouble("longitude", activity.addEventPresenter.event!!._longitude)
            arg.putString("place", activity.addEventPresenter.event!!._location)
            f.arguments = arg
        }else {
            val arg = Bundle()
            val txtLocation = activity.findViewById<AppCompatEditText>(R.id.txtEventPlace)
            // For a new event, a start point is passed only once place text has been typed; with
            // empty text the dialog gets no arguments.
            if (txtLocation.text.toString().isNotEmpty()) {
                arg.putDouble("latitude", activity.addEventPresenter.event!!._latitude)
                arg.putDouble("longitude", activity.addEventPresenter.event!!._longitude)
                arg.putString("place", activity.findViewById<AppCompatEditText>(R.id.txtEventPlace).text.toString())
                f.arguments = arg
            }
        }
        // Closing the dialog sets the activity's canDisplayDialog flag back to true.
        f.dismissListener = LocationClickListenerDismiss(this)
        val fm = activity.supportFragmentManager
        f.show(fm, "loading")
        val et = activity.findViewById<AppCompatEditText>(R.id.txtEventPlace)
        et.clearFocus()
    }

}
