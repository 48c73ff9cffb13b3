// Stand-in for Google Play services' ads AdRequest (plain ad stand-in): the request that AdView and
// InterstitialAd load; it carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build() = AdRequest()
    }
}
