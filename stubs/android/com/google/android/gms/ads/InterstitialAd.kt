// Stand-in for Google Mobile Ads' full-screen ad (see MobileAds.kt): a load completes at once; show()
// opens the ad and then closes it, on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(private val context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    var isLoaded: Boolean = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        val main = Handler(Looper.getMainLooper())
        main.post { adListener?.onAdOpened() }
        main.post { adListener?.onAdClosed() }
    }
}
