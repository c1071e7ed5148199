// Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves and which needs
// Google's ad servers: loads complete at once and ads show as plain placeholders.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, appId: String) {
        Log.i("MobileAds", "ads stand-in initialised for $appId")
    }
}
