// Stand-in for Google Play services' Status: a call's status code.
package com.google.android.gms.common.api

data class Status(val statusCode: Int)
