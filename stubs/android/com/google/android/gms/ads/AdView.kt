// Stand-in for Google Mobile Ads' banner view (see MobileAds.kt): a loaded banner shows a plain
// grey placeholder with the word "Ad".
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.DKGRAY)
        adListener?.onAdLoaded()
    }
}
