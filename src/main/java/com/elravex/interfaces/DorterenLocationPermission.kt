package com.elravex.interfaces

/**
 * Callbacks that report the user's answer to a location permission request, one method per
 * outcome.
 */
interface DorterenLocationPermission {

    /**
     * Permission is accepted by user
     */
    fun permissionLocationAccepted()

    /**
     * Permission is denied by user
     */
    fun permissionLocationDenied()
}
