// Stand-in for Google Play services' ResultCallback: receives a PendingResult's result.
package com.google.android.gms.common.api

interface ResultCallback<R> {
    fun onResult(result: R)
}
