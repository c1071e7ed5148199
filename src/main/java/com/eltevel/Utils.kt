/*
 * Builds an ad request with only the builder's defaults.
 */
package com.eltevel

import android.content.Context
import com.google.android.gms.ads.AdRequest

object Utils {
    fun createAdRequest(context: Context): AdRequest = AdRequest.Builder().build()
}
