// Stand-in for Google Play services' LocationSettingsResult: the status of a settings check.
package com.google.android.gms.location

import com.google.android.gms.common.api.Status

data class LocationSettingsResult(val status: Status)
