/*
 * Dismiss callback for the map dialog that sets the activity's canDisplayDialog flag back to true,
 * whichever dialog closed.
 */
package com.dorteren.gift.secret.activities

import androidx.fragment.app.DialogFragment

internal class LocationClickListenerDismiss(listener: LocationClickListener) :
    (DialogFragment) -> Unit {

    private val listener: LocationClickListener = listener

    override fun invoke(dialog: DialogFragment) {
        listener.activity.canDisplayDialog = true
    }

}
