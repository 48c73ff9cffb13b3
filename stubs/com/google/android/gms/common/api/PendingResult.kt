// Stand-in for Google Play services' PendingResult: the result of a call, handed to the callback
// that is set on it (the stand-in's calls finish before they return).
package com.google.android.gms.common.api

class PendingResult<R> internal constructor(private val result: R) {
    fun setResultCallback(callback: ResultCallback<R>) {
        callback.onResult(result)
    }
}
