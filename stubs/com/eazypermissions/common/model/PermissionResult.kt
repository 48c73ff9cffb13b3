// Replacement for com.eazypermissions' PermissionResult (the library is not served): the outcome of
// PermissionManager.requestPermissions.
package com.eazypermissions.common.model

/**
 * Unlike the library's results, these carry no request code.
 */
sealed class PermissionResult {
    /** Every permission is held. */
    object PermissionGranted : PermissionResult()

    /** The request was cancelled before the user answered. */
    object PermissionDenied : PermissionResult()

    /** A permission was denied and may be asked for again, with an explanation. */
    object ShowRational : PermissionResult()

    /** A permission was denied and Android will not ask for it again. */
    object PermissionDeniedPermanently : PermissionResult()
}
