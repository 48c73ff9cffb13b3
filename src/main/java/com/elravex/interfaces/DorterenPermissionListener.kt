package com.elravex.interfaces

/**
 * Callbacks that report the user's answer to a permission request, one method per outcome.
 */
interface DorterenPermissionListener {

    /**
     * Permission is accepted by user
     */
    fun permissionAccepted()

    /**
     * Permission is denied by user
     */
    fun permissionDenied()

}
