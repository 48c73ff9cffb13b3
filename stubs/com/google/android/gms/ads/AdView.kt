// Stand-in for Google Play services' ads AdView (plain ad stand-in): the banner view that layouts
// hold; loading shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * Empty here; the real AdView fetches and shows an ad.
     */
    fun loadAd(request: AdRequest) {}
}
