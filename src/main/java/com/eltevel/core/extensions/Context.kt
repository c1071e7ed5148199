/*
 * Reads the active network from the ConnectivityManager; null when no network is active.
 */
package com.eltevel.core.extensions

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

val Context.networkInfo: NetworkInfo?
    get() = (this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
