// Stand-in for Google Play services' ConnectionResult: what a failed GoogleApiClient connection
// reports (this stand-in's connections do not fail).
package com.google.android.gms.common

class ConnectionResult
