// Stand-in for Google Play services' ads InterstitialAd (plain ad stand-in): loadAd reports
// onAdLoaded on the main thread and makes it loaded; show() reports onAdOpened, then onAdClosed,
// and uses the ad up.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            isLoaded = true
            adListener?.onAdLoaded()
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        // Closes at once here; the real ad waits for the user to dismiss it.
        adListener?.onAdOpened()
        adListener?.onAdClosed()
    }
}
